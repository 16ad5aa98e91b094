package com.dorsazo.server.screen

import android.os.Looper
import ashy.earl.app.App
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.screen.ScreenListener
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** The server process started as MApp starts it, its screen module against the backend stand-in. */
abstract class ScreenProcess(private val model: String) : ServerProcess() {
    protected val infos = ArrayList<ScreenInfo>()

    @Before
    fun setUp() {
        ShadowBuild.setModel(model)
        startServer()
        ScreenManager.getInstance().addScreenListener(object : ScreenListener {
            override fun onScreenInfo(info: ScreenInfo, str: String) {
                infos += info
            }

            override fun onState(state: ScreenState) {}
        })
    }

    /** Lets ms pass on the main loop, with the measures and API calls it hands on done. */
    protected fun after(ms: Long) {
        shadowOf(App.bgLoop.looper).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(App.apiLoop.looper).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenProcessTest : ScreenProcess("robolectric") {
    @Test
    fun registersFetchesInfoAndConfigIsBoundByBindSwitchAndReportsABigDiskChangeOnce() {
        val manager = ScreenManager.getInstance()
        until("the screen's info") { manager.getScreenInfo()?.id ?: 0L > 0 }
        val id = manager.getScreenInfo()!!.id
        assertFalse(infos.last().bind)
        until("the config") { manager.getConfigInfo() != null }
        assertEquals(ScreenState("ok"), manager.getFetchState())

        backend.screens.bind(id, 10001)
        ImManager.getInstance().mockImMsg("admin@im.test", "[@ds_control@][[##json##:{\"cmd\":\"bind_switch\"}]]")
        until("the bind") { manager.getScreenInfo()!!.bind }
        assertEquals(10001L, infos.last().bindUid)
        val screen = backend.screens.screen(id)!!
        until("the bind report") { screen.reportedBinds == listOf("bind") }

        // DiskMonitor reports its first check and the start-up one (an equal list sends nothing);
        // after that a change of more than 100 MB once.
        until("the first disk report") { after(60_000); screen.edits.isNotEmpty() }
        repeat(2) { after(5 * 60 * 1000L + 10_000) }
        val reported = screen.edits.size
        RandomAccessFile(File(App.context.cacheDir, "content"), "rw").use { it.setLength(101L shl 20) }
        // The next check may still read the measure taken before; the one after sees the change.
        repeat(2) { after(5 * 60 * 1000L + 10_000) }
        until("the disk change report") { screen.edits.size == reported + 1 }
        assertTrue(screen.edits.last().toString().contains("\"available_space\":101,"))
        after(5 * 60 * 1000L + 10_000)
        assertEquals(reported + 1, screen.edits.size)
    }
}
