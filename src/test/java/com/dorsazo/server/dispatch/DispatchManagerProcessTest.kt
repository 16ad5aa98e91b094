/*
 * Runs DispatchManager in the started server and checks that a single content_updated control
 * message over IM leads to one delivery of new versions. A listener collects each DispatchVersion
 * handed to it. Once the server is online and the first versions have come, the main looper is run
 * 3 s ahead and the list is cleared, so deliveries from start-up don't count. The backend then
 * marks content changed, and the control message is sent as chat to the user id read from NetCore.
 */
package com.dorsazo.server.dispatch

import android.os.Looper
import com.dorsazo.data.DispatchVersion
import com.dorsazo.dispatch.VersionChangeListener
import com.dorsazo.netcore.NetCore
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.time.Duration
import java.util.concurrent.Executors

/** DispatchManager of the started server against the backend stand-in, told of changes over IM (JDK TLS: see ImManagerProcessTest). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DispatchManagerProcessTest : ServerProcess() {
    @Test
    fun aVersionChangeAnnouncedOverImIsFetchedAndDeliveredOnce() {
        val delivered = ArrayList<DispatchVersion?>()
        DispatchManager.getInstance().addListener(VersionChangeListener { delivered += it })
        startServer()
        until("online and the versions") { ImManager.getInstance().getState() == 5 && delivered.isNotEmpty() }
        // Running 3 s ahead before clearing keeps a start-up delivery that is still queued from
        // landing after the clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        delivered.clear()

        backend.dispatch.changed("content")
        // getUserInfo runs on its own single thread and is awaited with get; its numeric id, as a
        // string, is the chat recipient.
        val user = Executors.newSingleThreadExecutor().submit<Long> { NetCore.getNetCore().getUserInfo().id }.get().toString()
        backend.xmpp.sendChat(user, "[@ds_control@][[##json##:{\"cmd\":\"content_updated\"}]]")
        until("the new versions") { delivered.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After another 3 s exactly one delivery must remain, with its content entry at version 1;
        // a second delivery would make the mapped list longer and fail the check.
        assertEquals(listOf(1L), delivered.map { it!!["content"]!!.version })
    }
}
