/*
 * Verifies that on a board with model st-968-p301-01, the started server sets persist.sys.rotate
 * through the device shell to follow the backend's display. It first sets 0. After the display
 * turns vertical and a start control message arrives, it sets 3 and records a rotate-screen
 * reboot.
 */
package com.dorsazo.server.screen

import ashy.earl.magicshell.server.MagicShellServer
import com.dorsazo.server.im.ImManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A board whose model matches (S968) rotates to the server's display through the device shell. */
@RunWith(RobolectricTestRunner::class)
class RotationProcessTest : ScreenProcess("st-968-p301-01") {
    @Test
    fun rotatesToTheServersDisplayThroughTheShell() {
        val manager = ScreenManager.getInstance()
        until("the screen's info") { manager.getScreenInfo()?.id ?: 0L > 0 }
        val record = MagicShellServer.record
        until("the landscape rotation") { record.properties["persist.sys.rotate"] == "0" }

        // The display becomes vertical and not reversed, which must end in rotate value 3; the
        // start message is how the test gets the change picked up.
        backend.screens.setDisplay(manager.getScreenInfo()!!.id, vertical = true, reverse = false)
        ImManager.getInstance().mockImMsg("admin@im.test", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]")
        until("the portrait rotation") { record.properties["persist.sys.rotate"] == "3" }
        // The last reboot the shell recorded must be rotate-screen.
        assertEquals("rotate-screen", record.reboots.last())
    }
}
