/*
 * Publishes version 9.0 of this app, starts the server process and waits until it is registered,
 * has IM in the state the test treats as online, has fetched dispatch versions and has an upgrade
 * entry for itself. Then a Smack connection logs in as admin on the backend's XMPP port. dev:pkg
 * is sent to the client's IM user and the shell's reply must come back to the admin.
 * dev:screenInfo, which the server shell lacks, must reach IM's listeners unchanged.
 */
package com.dorsazo.server.app

import backend.Backend
import com.dorsazo.client.DefaultImListener
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.api.PkgManager
import com.dorsazo.server.dispatch.DispatchManager
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.screen.ScreenManager
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import java.util.concurrent.CopyOnWriteArrayList

/** The server process started as MApp's server branch starts it, against the backend stand-in (JDK TLS: see ImManagerProcessTest). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ServerBootstrapProcessTest : ServerProcess() {
    @Test
    fun signsInRegistersGoesOnlineFetchesVersionsChecksUpgradesAndAnswersItsShellOverIm() {
        val self = app.packageName
        // Publishing version 9.0 gives the upgrade check an entry for this package.
        backend.pkg.publish(self, 1, "9.0", "apk".toByteArray())
        startServer()
        val im = ImManager.getInstance()
        val screen = ScreenManager.getInstance()
        // Elvis binds tighter than >, so missing screen info counts as id 0 and the wait lasts
        // until a positive id exists.
        until("online and registered") { im.getState() == 5 && screen.getScreenInfo()?.id ?: 0L > 0 }
        val netCore = NetCoreManager.getInstance()
        // The backend's session found by the device id and auth token gives the client record that
        // the server signed in as.
        val client = backend.session(netCore.getClientInfo()!!.did, netCore.getToken()!!.authToken).client
        // The screen the backend registered carries this client's device id.
        assertEquals(client.did, backend.screens.screen(screen.getScreenInfo()!!.id)!!.did)
        until("the versions") { DispatchManager.getInstance().getVersion()?.get("chk_apk_update")?.version == 1L }
        until("the upgrade check") { PkgManager.getSelf().getUpdateInfoList().any { it.pkg == self } }

        // The debug shell takes its commands over IM and answers the sender there.
        backend.xmpp.setAccount("admin", "admin")
        val admin = XMPPConnection(ConnectionConfiguration("127.0.0.1", backend.xmpp.port, Backend.XMPP_DOMAIN).apply {
            setSelfSignedCertificateEnabled(true)
        })
        admin.connect()
        admin.login("admin", "admin", "test")
        val replies = CopyOnWriteArrayList<String>()
        // Filled from the connection's listener and read by the test thread.
        admin.addPacketListener({ replies += (it as Message).body }, MessageTypeFilter(Message.Type.chat))
        backend.xmpp.sendChat(client.userId.toString(), "dev:pkg")
        until("the reply") { replies.isNotEmpty() }
        // Exactly one reply is expected, and it must include this package's line.
        assertTrue(replies.single(), replies.single().contains("app-$self - "))

        // A command the server's shell lacks goes on to IM's listeners, the player's console among them.
        val passedOn = CopyOnWriteArrayList<String>()
        im.addListener(object : DefaultImListener() {
            override fun onNewMsg(from: String, msg: String) {
                passedOn += msg
            }
        })
        backend.xmpp.sendChat(client.userId.toString(), "dev:screenInfo")
        // The equality check also proves that only this one message reached the listener.
        until("the player's command passed on") { passedOn == listOf("dev:screenInfo") }
    }
}
