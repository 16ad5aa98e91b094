package com.dorsazo.netcore

import android.os.Looper
import ashy.earl.app.App
import ashy.earl.magicshell.client.MagicShellClient
import ashy.earl.retry.DeviceUtils
import backend.Backend
import com.dorsazo.data.Token
import com.dorsazo.server.netcore.WifiMacFetcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.Executors

/** The server process's NetCore against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerNetCoreProcessTest {
    private var backendTime = System.currentTimeMillis()
    private val backend = Backend(0) { backendTime }.start()
    private val netCore by lazy { NetCore.getNetCore() }

    @Before
    fun setUp() {
        App.init(RuntimeEnvironment.getApplication())
        // The host: this is the server process, its device's shell tells the Wi-Fi MAC, and env.json's
        // backend address reaches the stand-in on its free port.
        DeviceUtils::class.java.getDeclaredField("processNameCache").apply { isAccessible = true }
            .set(DeviceUtils, "com.dorsazo.server")
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.port == Backend.DEFAULT_PORT) {
                Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", backend.port))
            } else {
                Proxy.NO_PROXY
            })

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        // A GC node that is down comes first.
        backend.addNode("GC", ServerSocket(0).use { it.localPort })
        MagicShellClient.getInstance().init(App.context)
        netCore.setImpl(EnvNetCore("public"))
        WifiMacFetcher.instance.start()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = backend.stop()

    private fun <T> offMain(call: () -> T): T = Executors.newSingleThreadExecutor().submit(call).get()

    private fun registerScreen() = offMain {
        netCore.callApi("GC", "/geo/api_digital_signage/json", "screen_register",
            """{"device_did":"${netCore.getClientInfo().did}"}""", ResponseParser { JSONObject(it).getLong("screen_id") })
    }

    private fun storedToken(): Token = offMain { netCore.getToken(-2) }

    @Test
    fun registersSignsInAndCallsGcPastADeadNodeAndAfterItsTokenExpires() {
        val screenId = registerScreen()
        val token = storedToken()
        // The dead node failed, so the live one now comes first.
        assertEquals(backend.port, offMain { netCore.getLookup().sortNodeOf("GC", "screen_register").first().port })

        backendTime += 25 * 3600 * 1000L
        assertEquals(screenId, registerScreen())
        assertNotEquals(token.authToken, storedToken().authToken)
    }
}
