package com.dorsazo.server

import android.app.Application
import com.dorsazo.litePlayer.app.DeamonService
import android.os.Looper
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import android.content.ComponentName
import android.content.Intent
import backend.Backend
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import org.robolectric.Robolectric
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.network.MockMsgHandler
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.time.Duration

/**
 * The host of a server-process test: this JVM is process com.dorsazo.server, and env.json's
 * backend address reaches the backend stand-in, started on free ports.
 */
abstract class ServerProcess(clock: () -> Long = System::currentTimeMillis) {
    protected val backend = Backend(0, clock = clock).start()
    protected val app = RuntimeEnvironment.getApplication()!!

    @Before
    fun host() {
        App.init(app)
        process("com.dorsazo.server")
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.port == Backend.DEFAULT_PORT) {
                Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", backend.port))
            } else {
                Proxy.NO_PROXY
            })

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    @After
    fun stopBackend() = backend.stop()

    /** Names the process this JVM plays (the app reads it through DeviceUtils). */
    protected fun process(name: String) = nameProcess(name)

    /**
     * Both processes in this JVM: the player process binds the server's binder host, the server process starts,
     * and the JVM goes on as the player process.
     */
    protected fun startServerAndPlayer() {
        process("com.dorsazo.litePlayer.shafa")
        val host = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), host)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(DorsazoServerClient.serverSignature)
        DorsazoServerClient.client
        shadowOf(Looper.getMainLooper()).idle()
        process("com.dorsazo.server")
        startServer()
        process("com.dorsazo.litePlayer.shafa")
    }

    /** Starts the server process as MApp's server branch does. */
    protected open fun startServer() {
        ServerBootstrap.init(app, "public", 104129, "1.4.129", null)
        MockMsgHandler.getInstance().start()
    }

    /** Posts form to the backend's admin route at path, as an operator's curl does; returns the reply. */
    protected fun admin(path: String, form: String) =
        (URL("http://127.0.0.1:${backend.port}$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write(form.toByteArray()) }
            inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        }

    /** Lets the main loop and its clock run, 100 ms a step, until done. */
    protected fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}

/** Names the process this JVM plays (the app reads it through DeviceUtils). */
fun nameProcess(name: String) = DeviceUtils::class.java.getDeclaredField("processNameCache")
    .apply { isAccessible = true }.set(DeviceUtils, name)

/**
 * MApp as Android brings it up: the player process's bindService reaches the server's binder host and the
 * crash daemon, MApp comes up in the server process, then in the player process, and the JVM goes on as
 * the player process.
 */
fun startMApp(app: Application) {
    nameProcess("com.dorsazo.litePlayer.shafa")
    val host = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), host)
    val daemon = Robolectric.setupService(DeamonService::class.java).onBind(Intent())
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, DeamonService::class.java),
        ComponentName(app, DeamonService::class.java), daemon)
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
        arrayOf(DorsazoServerClient.serverSignature)
    DorsazoServerClient.client
    shadowOf(Looper.getMainLooper()).idle()
    nameProcess("com.dorsazo.server")
    app.onCreate()
    nameProcess("com.dorsazo.litePlayer.shafa")
    app.onCreate()
}
