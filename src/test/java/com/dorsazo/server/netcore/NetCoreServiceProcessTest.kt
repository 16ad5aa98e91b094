/*
 * Verifies that the token and data NetCoreManager holds in the server process are the same ones
 * the netcore debug command prints and the player process gets over the server's binder.
 * DeviceUtils' cached process name is overwritten so one JVM acts first as the player process,
 * binding the signed DorsazoServer, and then as the server process, whose HTTP all goes through a
 * proxy at the backend's port. offMain runs blocking calls on another thread while the main looper
 * is idled. Logger lines tagged shell are collected as replies.
 */
package com.dorsazo.server.netcore

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import ashy.earl.app.App
import ashy.earl.magicshell.client.MagicShellClient
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import backend.Backend
import com.dorsazo.data.ErrorInfo
import com.dorsazo.netcore.EnvNetCore
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.NetCoreIpcClient
import com.dorsazo.netcore.NetCoreListener
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.network.MockMsgHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.Executors

/**
 * NetCoreManager's data (signed in as ServerBootstrap sets netcore up): the netcore command prints
 * it, and the player process reaches it through the server's "netcore" binder service. The JVM
 * plays the server process first, then the player process.
 */
@RunWith(RobolectricTestRunner::class)
class NetCoreServiceProcessTest {
    /**
     * Started when the test instance is built; its port is what the proxy selector points at, and
     * tearDown stops it.
     */
    private val backend = Backend(0).start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so NetCore is first reached at setImpl, after App.init has run.
     */
    private val netCore by lazy { NetCore.getNetCore() }
    private val replies = ArrayList<String>()

    @After
    fun tearDown() {
        // Puts back the logcat printer that the test replaced with its collector.
        Logger.setPrinter(Logger.LogcatPrinter())
        backend.stop()
    }

    /**
     * Overwrites DeviceUtils' private processNameCache by reflection; the test calls this to
     * switch which process the JVM plays.
     */
    private fun process(name: String) = DeviceUtils::class.java.getDeclaredField("processNameCache")
        .apply { isAccessible = true }.set(DeviceUtils, name)

    /**
     * Runs call on a fresh single thread and idles the main looper until it is done, so a call
     * that waits on work posted to the main looper can finish. get then returns the result or
     * throws its failure wrapped in an ExecutionException.
     */
    private fun <T> offMain(call: () -> T): T {
        val result = Executors.newSingleThreadExecutor().submit(call)
        while (!result.isDone) shadowOf(Looper.getMainLooper()).idle()
        return result.get()
    }

    @Test
    fun theNetcoreCommandPrintsTheDataThePlayerProcessReachesOverBinder() {
        App.init(app)
        // The host: the player process is up and binds the server process's binder host; the
        // server process signs in as ServerBootstrap sets netcore up.
        process("com.dorsazo.litePlayer.shafa")
        val server = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), server)
        // Without the server signature on the package the client does not bind, as
        // ServerClientProcessTest shows with state 4.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(DorsazoServerClient.serverSignature)
        // The client is touched and the main looper idled so the player-side bind completes before
        // the process name switches to the server.
        DorsazoServerClient.client
        shadowOf(Looper.getMainLooper()).idle()
        process("com.dorsazo.server")
        // Every URI goes through an HTTP proxy at the backend on localhost; connect failures are
        // ignored.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", backend.port)))

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        MagicShellClient.getInstance().init(app)
        netCore.setImpl(EnvNetCore("public"))
        NetCoreManager.getInstance().registerDebugCommand()
        NetCoreManager.getInstance().start()
        // getToken is given 10_000 and must return non-null; the !! fails the test otherwise.
        val token = offMain { NetCoreManager.getInstance().getToken(10_000)!! }

        // Only shell-tagged lines are kept, minus everything up to the first ": "; a line without
        // ": " is kept whole.
        Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!!.substringAfter(": ") }
        MockMsgHandler.getInstance().handleMockMsg("dev@im.test", "dev:netcore token")
        // The command is answered on MockMsgHandler's scheduler looper, so that looper is idled
        // before replies is read.
        shadowOf(MockMsgHandler.getInstance().scheduler.looper).idle()
        // The last reply must open with the token header followed by the same token; the reply
        // itself is the failure message.
        assertTrue(replies.last(), replies.last().startsWith("-------- token -------\n$token"))

        // The player process's netcore.
        val player = NetCoreIpcClient(netCore)
        player.init(app, object : NetCoreListener {
            override fun onDataChanged(changeType: Int) {}
            override fun onErrorChanged(err: ErrorInfo) {}
        })
        // Each value the player fetches over binder, with 5000 as its wait, must equal what the
        // server-side NetCore returns for the same call.
        assertEquals(token, offMain { player.getToken(5000) })
        assertEquals(offMain { netCore.getLookup() }, offMain { player.getLookup(5000) })
        assertEquals(offMain { netCore.getUserInfo() }, offMain { player.getUserInfo(5000) })
        assertEquals(offMain { netCore.getClientInfo() }, offMain { player.getClientInfo(5000) })
    }
}
