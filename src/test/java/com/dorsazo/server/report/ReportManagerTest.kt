package com.dorsazo.server.report

import ashy.earl.app.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {
    @Test
    fun reportedEventIsStoredAndReadBack() {
        App.init(RuntimeEnvironment.getApplication())
        val reports = ReportManager.getInstance()
        reports.reportEvent("com.dorsazo.server", "api_request", """{"m":"get_screen_info"}""")
        shadowOf(App.dbLoop.looper).idle()
        val rows = reports.dao.getEventsPage("api_request", 0, 10)
        assertEquals(listOf("""{"m":"get_screen_info"}"""), rows.map { ReportManager.eventToString(it.event) })
        assertEquals("com.dorsazo.server", rows[0].pkg)
        assertEquals(1, reports.dao.getState("api_request")!!.count)
    }
}
