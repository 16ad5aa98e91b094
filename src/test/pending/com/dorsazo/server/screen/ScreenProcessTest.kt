package com.dorsazo.server.screen

import android.os.Looper
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import backend.Backend
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.screen.ScreenListener
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.im.ImManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/** The server process started as MApp starts it, its screen module against the backend stand-in. */
abstract class ScreenProcess(private val model: String) {
    protected val backend = Backend(0).start()
    protected val infos = ArrayList<ScreenInfo>()

    @Before
    fun setUp() {
        ShadowBuild.setModel(model)
        val app = RuntimeEnvironment.getApplication()
        App.init(app)
        DeviceUtils::class.java.getDeclaredField("processNameCache").apply { isAccessible = true }
            .set(DeviceUtils, "com.dorsazo.server")
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.port == Backend.DEFAULT_PORT) {
                Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", backend.port))
            } else {
                Proxy.NO_PROXY
            })

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        ServerBootstrap.init(app, "public", 104129, "1.4.129", null)
        ScreenManager.getInstance().addScreenListener(object : ScreenListener {
            override fun onScreenInfo(info: ScreenInfo, str: String) {
                infos += info
            }

            override fun onState(state: ScreenState) {}
        })
    }

    protected fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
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

        // DiskMonitor reports its first check and, as the start-up report, the next one; after
        // that a change of more than 100 MB once.
        until("the start-up disk reports") { after(60_000); screen.edits.size == 2 }
        RandomAccessFile(File(App.context.cacheDir, "content"), "rw").use { it.setLength(101L shl 20) }
        // The next check may still read the measure taken before; the one after sees the change.
        repeat(2) { after(5 * 60 * 1000L + 10_000) }
        until("the disk change report") { screen.edits.size == 3 }
        assertTrue(screen.edits.last().toString().contains("\"available_space\":101,"))
        after(5 * 60 * 1000L + 10_000)
        assertEquals(3, screen.edits.size)
    }
}
