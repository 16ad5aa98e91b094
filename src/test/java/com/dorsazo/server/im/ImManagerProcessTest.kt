/*
 * Drives ImManager against the backend's XMPP server: it logs in, passes incoming chat to message
 * handlers and listeners, and reconnects after the server drops the session. NetCore's
 * implementation is swapped for a LocalNetcore with a fixed MAC. A handler records the cmd of each
 * message ImClient.parseJson can read, and a listener records the messages it is given. States 5
 * and 7 are the values the test waits for as online and as dropped.
 */
package com.dorsazo.server.im

import com.dorsazo.client.DefaultImListener
import com.dorsazo.client.ImClient
import com.dorsazo.netcore.LocalNetcore
import com.dorsazo.netcore.NetCore
import com.dorsazo.server.ServerProcess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import java.util.concurrent.Executors

/**
 * ImManager against the backend stand-in's XMPP server. The host's TLS is the JDK's: under Robolectric's Conscrypt,
 * Smack 3.2.1's STARTTLS handshake (started on its reader thread while its writer writes) stalls.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ImManagerProcessTest : ServerProcess() {
    @Test
    fun logsInHandsControlMessagesToHandlersAndReconnectsAfterTheServerDropsIt() {
        NetCore.getNetCore().setImpl(object : LocalNetcore(NetCore.getNetCore()) {
            override fun getMac(from: String) = "02:1a:11:f0:00:02"
        })
        val im = ImManager.getInstance()
        val handled = ArrayList<String>()
        val heard = ArrayList<String>()
        // The handler returns true only when parseJson gives an object, because let then yields
        // Unit, which is non-null. The assertions expect that handled control message to stay out
        // of onNewMsg while plain hello reaches it.
        im.addMsgHandler { _, msg -> ImClient.parseJson(msg)?.let { handled += it.getString("cmd") } != null }
        im.addListener(object : DefaultImListener() {
            override fun onNewMsg(from: String, msg: String) {
                heard += msg
            }
        })
        im.start()
        until("online") { im.getState() == 5 }

        // The user id is read off the test thread and awaited; it is the recipient of the chats
        // and of the drop.
        val user = Executors.newSingleThreadExecutor().submit<Long> { NetCore.getNetCore().getUserInfo().id }.get().toString()
        backend.xmpp.sendChat(user, "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]")
        backend.xmpp.sendChat(user, "hello")
        until("the messages") { heard.isNotEmpty() && handled.isNotEmpty() }
        assertEquals(listOf("start"), handled)
        assertEquals(listOf("hello"), heard)

        backend.xmpp.drop(user)
        until("the drop") { im.getState() == 7 }
        // State 5 must come back after the drop without the test calling start again.
        until("online again") { im.getState() == 5 }
    }
}
