package com.dorsazo.server.report

import ashy.earl.app.App
import ashy.earl.retry.Logger
import com.dorsazo.server.network.MockMsgHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {
    private val replies = ArrayList<String>()

    @After
    fun restoreLog() = Logger.setPrinter(Logger.LogcatPrinter())

    @Test
    fun reportedEventIsStoredAndShownByTheStateCommand() {
        App.init(RuntimeEnvironment.getApplication())
        Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!!.substringAfter(": ") }
        val reports = ReportManager.getInstance()
        reports.registerStateCommand()
        reports.reportEvent("com.dorsazo.server", "api_request", """{"m":"get_screen_info"}""")
        shadowOf(App.dbLoop.looper).idle()
        val shell = MockMsgHandler.getInstance()
        shell.handleMockMsg("dev@im.test", "dev:report")
        shadowOf(shell.scheduler.looper).idle()
        assertEquals("-------- report -------\napi_request: 1 events, 23 bytes, from com.dorsazo.server", replies.last())
    }
}
