/*
 * Verifies that NtpManager in the server process sets the device time and zone from the backend. A
 * later sync within a small offset must leave the clock alone while the ntp command reports its
 * source, network and zone. setUp makes the JVM the server process in a mobile cell, routes all
 * HTTP to the backend, sets the backend's zone, starts the Wi-Fi MAC fetcher and the debug shell,
 * and collects shell log lines. The backend's clock is the local clock plus clockOffset, which the
 * test changes between the two syncs.
 */
package com.dorsazo.server.netcore

import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import ashy.earl.app.App
import ashy.earl.magicshell.client.MagicShellClient
import ashy.earl.magicshell.server.MagicShellServer
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import backend.Backend
import com.dorsazo.netcore.EnvNetCore
import com.dorsazo.netcore.NetCore
import com.dorsazo.server.network.MockMsgHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import java.net.SocketAddress
import java.net.URI
import java.util.TimeZone
import kotlin.math.abs

/** The server process's time sync and time zone against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NtpProcessTest {
    /**
     * Milliseconds the backend runs ahead of the local clock; the backend's time lambda reads this
     * var on each call, so a change takes effect at once.
     */
    private var clockOffset = 60_000L
    private val backend = Backend(0) { System.currentTimeMillis() + clockOffset }.start()
    private val app = RuntimeEnvironment.getApplication()
    private val replies = ArrayList<String>()

    @Before
    fun setUp() {
        App.init(app)
        // The host: the server process on a device in a mobile cell; all HTTP goes to the backend.
        // Netcore is set up as ServerBootstrap does.
        DeviceUtils::class.java.getDeclaredField("processNameCache").apply { isAccessible = true }
            .set(DeviceUtils, "com.dorsazo.server")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkOperator("46000")
            setCellLocation(GsmCellLocation().apply { setLacAndCid(7, 12345) })
        }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", backend.port)))

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        backend.time.zone = TimeZone.getTimeZone("America/New_York")
        MagicShellClient.getInstance().init(app)
        NetCore.getNetCore().setImpl(EnvNetCore("public"))
        WifiMacFetcher.instance.start()
        MockMsgHandler.getInstance().start()
        Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!!.substringAfter(": ") }
    }

    @After
    fun tearDown() {
        Logger.setPrinter(Logger.LogcatPrinter())
        backend.stop()
    }

    /**
     * Polls done every 20 ms, idling the main looper each round, and fails with the label once 20
     * s have passed; a condition already true returns at once without idling.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun setsTheBackendsTimeAndZoneWhenOffAndLeavesTheClockWithin3s() {
        // The test treats a time of 0 and a null zone in this record as not yet set by the shell.
        val record = MagicShellServer.record
        NtpManager.instance.start()
        until("time set") { record.time != 0L }
        // The set time must be strictly within 2 s of local time plus 60_000 ms; for local
        // 1_000_000 that is 1_058_001 to 1_061_999.
        assertTrue(abs(record.time - (System.currentTimeMillis() + 60_000)) < 2000)
        until("zone set") { record.timeZone != null }
        assertEquals("America/New_York", record.timeZone)

        // With the backend only 1 s ahead, inside the 3 s the test name allows, the sync must not
        // set the clock; time is reset to 0 so any new set would show.
        clockOffset = 1000
        record.time = 0
        MockMsgHandler.getInstance().handleMockMsg("dev@im.test", "dev:ntp --sync")
        // The wait ends once any reply holds the time zone section header.
        until("synced again") { replies.any { it.contains("---time zone---") } }
        assertEquals(0L, record.time)
        // The last reply must name a local NTP source and give the network and zone lines; the
        // reply doubles as the failure message.
        assertTrue(replies.last(), replies.last().contains("Source: ntp://127.0.0.1:") &&
            replies.last().contains("Network: 460_0_12345\ndorsazo=> America/New York, America/New_York"))
    }
}
