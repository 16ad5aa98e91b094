/*
 * Verifies that when the build's model and device both match, and two board definitions fit,
 * ScreenManager.getInstance throws IllegalArgumentException with a message starting Rotate use.
 */
package com.dorsazo.server.screen

import ashy.earl.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BoardsProcessTest {
    @Test
    fun twoMatchingBoardsAreRefused() {
        App.init(RuntimeEnvironment.getApplication())
        // Model p212 together with device Hi3751V351 is the pair that two boards match.
        ShadowBuild.setModel("p212")
        ShadowBuild.setDevice("Hi3751V351")
        val e = assertThrows(IllegalArgumentException::class.java) { ScreenManager.getInstance() }
        assertEquals(true, e.message!!.startsWith("Rotate use "))
    }
}
