/*
 * Drives MockMsgHandler's debug shell with dev: messages and reads its answers from shell-tagged
 * log lines. connect makes Robolectric's ConnectivityManager report an active network of a given
 * type and type name. send hands a message to the shell and idles its scheduler looper, so the
 * answer is logged before the assertions read replies.last().
 */
package com.dorsazo.server.network

import android.net.ConnectivityManager
import android.net.NetworkInfo
import ashy.earl.app.App
import ashy.earl.magicshell.client.EthernetClient
import ashy.earl.magicshell.client.MagicShellClient
import ashy.earl.magicshell.data.ethernet.EthernetConfig
import ashy.earl.retry.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * Covers eth-config static against the active network type and address validity, and how the shell
 * treats non-shell messages and unknown commands.
 */
@RunWith(RobolectricTestRunner::class)
class DebugShellTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shell = MockMsgHandler.getInstance()
    private val replies = ArrayList<String>()

    @Before
    fun startShell() {
        App.init(app)
        MagicShellClient.getInstance().init(app)
        shell.start()
        Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!!.substringAfter(": ") }
    }

    @After
    fun restoreLog() = Logger.setPrinter(Logger.LogcatPrinter())

    /**
     * mTypeName is set by reflection because the shell's error names the network by it, as WIFI in
     * Current not connect eth:WIFI.
     */
    private fun connect(type: Int, name: String) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED).also { ReflectionHelpers.setField(it, "mTypeName", name) })

    private fun send(msg: String) {
        shell.handleMockMsg("dev@im.test", msg)
        shadowOf(shell.scheduler.looper).idle()
    }

    @Test
    fun ethConfigStaticSetsTheEthernetConfigurationAndRejectsABadAddress() {
        connect(ConnectivityManager.TYPE_WIFI, "WIFI")
        send("dev:eth-config static -ip 192.168.1.23")
        // On Wi-Fi the command is refused before any configuration is set.
        assertEquals("Error:Current not connect eth:WIFI", replies.last())
        connect(ConnectivityManager.TYPE_ETHERNET, "ETHERNET")

        send("dev:eth-config static -ip 192.168.1.23 -prefix 16")
        val config = EthernetClient.getInstance().configuration
        assertEquals(EthernetConfig.Mode.STATIC, config.mode)
        val st = config.staticConfig
        assertEquals("192.168.1.23/16 192.168.0.1 [/192.168.0.1]", "${st.subnet} ${st.gateway.hostAddress} ${st.dnsServers}")

        // 300 is outside the 0 to 255 range of an address part, so the address is rejected.
        send("dev:eth-config static -ip 192.168.1.300")
        assertEquals("Error:Invalid ip address:192.168.1.300", replies.last())
        // assertSame shows the rejected command left the earlier configuration object in place.
        assertSame(config, EthernetClient.getInstance().configuration)
    }

    @Test
    fun messagesNotForTheShellAreLeftAndAnUnknownCommandIsAnsweredWithTheCommandList() {
        // A control JSON message is not a dev: command, so handleMockMsg returns false and no idle
        // is needed.
        assertFalse(shell.handleMockMsg("dev@im.test", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]"))
        send("dev:no-such")
        // The answer starts with the error naming no-such and then lists the commands, eth-config
        // among them.
        assertEquals(true, replies.last().startsWith("Error:unknow command:no-such\nCommands:") && replies.last().contains("\n  eth-config: Config ethernet."))
    }
}
