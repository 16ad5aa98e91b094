package com.dorsazo.netcore

import android.os.Looper
import android.os.SystemClock
import ashy.earl.app.App
import ashy.earl.magicshell.client.MagicShellClient
import com.dorsazo.data.Token
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.netcore.WifiMacFetcher
import java.net.ServerSocket
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The server process's NetCore against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerNetCoreProcessTest : ServerProcess({ backendTime }) {
    companion object {
        private var backendTime = System.currentTimeMillis()
    }

    private val netCore by lazy { NetCore.getNetCore() }

    @Before
    fun setUp() {
        // A GC node that is down comes first.
        backend.addNode("GC", ServerSocket(0).use { it.localPort })
        MagicShellClient.getInstance().init(App.context)
        netCore.setImpl(EnvNetCore("public"))
        WifiMacFetcher.instance.start()
        shadowOf(Looper.getMainLooper()).idle()
    }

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

/** A JVM where the Wi-Fi MAC was never fetched. */
@RunWith(RobolectricTestRunner::class)
class MacUnknownProcessTest {
    @Test
    fun aMacStillUnknownWhenTheWaitEndsIsATimeout() {
        val waiting = Executors.newSingleThreadExecutor().submit<Throwable?> {
            runCatching { WifiMacFetcher.instance.getMacBlocking(10) }.exceptionOrNull()
        }
        // The wait runs on the test clock, which only moves when the test moves it.
        while (!waiting.isDone) SystemClock.sleep(10)
        assertEquals(3, (waiting.get() as ApiException).type)
    }
}

/** NetCore's hard clock check, run on every TLS handshake unless trustAll is set. */
@RunWith(RobolectricTestRunner::class)
class NetCoreClockTest {
    @Test
    fun aCorrectClockPassesAndAnUnsetOneFails() {
        assertTrue(NetCore.isTimeValid(1796083200000L)) // 2026-12-01
        assertFalse(NetCore.isTimeValid(0))
    }
}
