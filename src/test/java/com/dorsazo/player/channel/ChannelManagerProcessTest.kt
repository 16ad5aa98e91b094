/*
 * Seeds SettingsStore with screen 1's base info and a stored group, then starts ChannelManager as
 * host and records each client change its GroupListener reports as "id:state:startPlay". A
 * LinkManager then plays screen 2 through the host's own message router: it joins, sends a play
 * state and stops. Finally a bare ClientConnection plays screen 3 and is expected to be closed by
 * the host. Each step waits through until, which polls in real time while the main looper runs.
 */
package com.dorsazo.player.channel

import android.os.Looper
import ashy.earl.app.App
import com.dorsazo.player.channel.ChannelManager.ClientInfo2
import com.dorsazo.player.channel.ChannelManager.MsgPlayState
import com.dorsazo.player.channel.sync.TimeSyncState
import com.dorsazo.player.linkmove.GroupInfo
import com.dorsazo.player.linkmove.GroupInfoService
import com.dorsazo.player.linkmove.LinkmovePlayList.ScreenLayout
import com.dorsazo.player.server2.ClientConnection
import com.dorsazo.player.server2.ClientMessage
import com.dorsazo.player.server2.MessageSink
import com.dorsazo.server.client.SettingsStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Two screens of one group: this screen (1) hosts it as its stored group says, screen 2 joins
 * through LinkManager on 127.0.0.1: found by the host's broadcast, hello, time sync, then its play
 * state reaches the host's group listeners; a screen not of the group is turned away.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelManagerProcessTest {
    /**
     * Each loop idles the main looper, running what is due without moving its clock, then sleeps
     * 10 ms of real time so socket threads can progress. It fails after 20 s of wall time.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun hostTakesAClientsHelloTimeSyncAndPlayState() {
        App.init(RuntimeEnvironment.getApplication())
        val store = SettingsStore.getInstance()
        // JSONObject.quote turns the JSON into a string literal, so the stored value is a JSON
        // string that holds the object.
        store.put("base_screen_info", JSONObject.quote("""{"screenId":1,"env":"public"}"""))
        // The group lists screens 1 and 2, one layout each. Its 7 is the same value screen 2
        // passes to LinkManager.start below.
        store.put("linkmove_group_info", store.typeOf(GroupInfoService.SERIALIZER),
            GroupInfo(2, listOf(1L, 2L), 2, 7, listOf(ScreenLayout(1), ScreenLayout(2))))
        val changes = ArrayList<String>()
        val host = ChannelManager.getInstance()
        host.addGroupListener(object : ChannelManager.GroupListener() {
            override fun onServerReady(clients: List<ClientInfo2>) {}
            override fun onGroupStopping() {}
            override fun onServerDown() {}
            override fun onGroupStarted() {}
            override fun onClientChanged(client: ClientInfo2, err: String?) {
                changes.add("${client.screenId}:${ClientInfo2.stateName(client.state)}:${client.startPlay}")
            }
        })
        host.startServices()
        // The host is taken as ready once it is inited, screen 2 from the stored group is known,
        // and its own screen 1 has reached state 4.
        until("the group hosted") { host.isInited && host.findClient(2) != null && host.findClient(1).state == 4 }

        // screen 2 speaks the message types that ChannelManager registers
        val sink = ChannelManager::class.java.getDeclaredField("msgRouter").apply { isAccessible = true }
            .get(host) as MessageSink
        val clock = TimeSyncState()
        // The client's callbacks do nothing; the test observes only the host side, through
        // changes.
        val client = LinkManager(object : LinkManager.Callback {
            override fun onStateChanged() {}
            override fun onMessage(type: Int, msg: Any?) {}
        }, clock, sink)
        // Screen id 2 is a group member and "public" matches the stored env, so the host accepts
        // this client.
        client.start(2, 7, "public")
        until("screen 2 ready") { client.isReady }
        // ":false" means screen 2 is ready but startPlay is not yet set.
        until("screen 2 online at the host") { "2:ready:false" in changes }
        // A non-negative accuracy is the test's sign that time sync filled the clock.
        assertTrue(clock.accuracy >= 0)

        // Sending MsgPlayState(true) is what should flip startPlay to true at the host.
        client.sendToServer(4, MsgPlayState(true))
        until("screen 2's play state at the host") { host.findClient(2).startPlay }
        assertEquals("2:ready:true", changes.last())
        client.stop()
        // The disconnect entry still carries startPlay as true.
        until("screen 2 gone") { "2:disconnected:true" in changes }

        val closed = ArrayList<Int>()
        // Screen 3 is not among the group's members 1 and 2, and it connects straight to the
        // host's port on 127.0.0.1.
        ClientConnection("linkmove", "127.0.0.1", 2334, object : ClientConnection.ConnectionListener {
            override fun onConnected(c: ClientConnection) =
                c.send(ClientMessage.create(4, 1).apply { setBody(ChannelManager.MsgHello(3, -1, 24, "WIFI")) })
            override fun onDisconnected(c: ClientConnection, code: Int, reason: String?) { closed.add(code) }
            override fun onMessage(c: ClientConnection, msg: ClientMessage) = sink.onMessage(msg)
            override fun onPayloadMessage(c: ClientConnection, msg: ClientMessage) {}
        }, ChannelManager.codec)
        until("screen 3, not of the group, turned away") { closed.isNotEmpty() }
        // CLOSE_BY_PEER shows that the host closed the link, not this side.
        assertEquals(ClientConnection.CLOSE_BY_PEER, closed[0])
        // The rejected screen was never added as a client.
        assertNull(host.findClient(3))
    }
}
