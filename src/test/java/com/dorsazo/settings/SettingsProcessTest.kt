/*
 * Tests the settings app's screens: the five-item grid driven only by key events, the diagnosis of
 * the stored play task against cached files, and log collection to a USB mass-storage device. Keys
 * go through the decor view's ViewRootImpl after the window is given focus, so DPAD keys move
 * focus and ENTER or CENTER opens the focused item. Diagnosis reads a play task put in
 * SettingsStore and cache/lite_player.json in filesDir. Log collect zips files from filesDir into
 * a per-device folder under the external usb directory and reports through a tip text.
 */
package com.dorsazo.settings

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.View
import android.widget.GridView
import android.widget.TextView
import ashy.earl.app.App
import ashy.earl.player_normal.model.PlayerCodecs
import ashy.earl.player_normal.schedule.ScheduleRequest
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.settings.ui.AboutActivity
import com.dorsazo.settings.ui.DiagnosticActivity
import com.dorsazo.settings.ui.LogCollectActivity
import com.dorsazo.settings.ui.NetworkDiagnosisActivity
import com.dorsazo.settings.ui.ParameterActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File
import java.util.zip.ZipFile

/** The settings grid and the screens it opens: diagnosis of the play task and cache, log collect to a USB stick. */
@RunWith(RobolectricTestRunner::class)
class SettingsProcessTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the main looper, idled after each step so posted UI work runs.
     */
    private val main = shadowOf(Looper.getMainLooper())

    @Before
    fun init() = App.init(app)

    /** Keys go through the window's ViewRootImpl as a remote's do: to the view in focus, DPAD moving the focus. */
    @Test
    fun eachGridItemOpensItsScreenByRemote() {
        val extras = Intent().putExtra("versionName", "1.4.129").putExtra("applicationId", app.packageName)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, extras).setup().get()
        val window = activity.window.decorView.viewRootImpl
        // Gives the window focus so the keys sent below reach the view in focus.
        Shadow.extract<ShadowViewRootImpl>(window).callWindowFocusChanged(true)
        main.idle()
        // Five items, one for each screen expected to open below.
        assertEquals(5, activity.findViewById<GridView>(R.id.gridView)!!.adapter.count)
        val opened = ArrayList<Intent>()
        // Five moves, each followed by ENTER or CENTER so both confirm keys are covered; each
        // confirm must open exactly one screen, in the order asserted below.
        for (key in listOf(KEYCODE_DPAD_RIGHT, KEYCODE_ENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT,
                KEYCODE_ENTER, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)) {
            // Down and up are both sent, as a remote sends them.
            window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            main.idle()
            // nextStartedActivity removes the intent it returns, so each start is collected once
            // and a key that opens nothing adds nothing.
            shadowOf(activity).nextStartedActivity?.let { opened += it }
        }
        assertEquals(listOf(NetworkDiagnosisActivity::class.java, DiagnosticActivity::class.java, ParameterActivity::class.java,
            AboutActivity::class.java, LogCollectActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        // The fourth opened screen, About, must get the versionName extra given to
        // SettingsActivity.
        assertEquals("1.4.129", opened[3].getStringExtra("versionName"))
    }

    @Test
    fun diagnosisChecksThePlayTaskAndTheCache() {
        // s1's file exists with content; s2 lists no files, so only s2 is expected as not cached.
        val cached = File(app.filesDir, "a.png").apply { writeText("png") }
        File(app.filesDir, "cache").mkdirs()
        File(app.filesDir, "cache/lite_player.json").writeText("""[
            {"id":"s1","urls":["u1"],"files":[{"url":"u1","path":"$cached","mime":"image/png","encoding":""}]},
            {"id":"s2","urls":["u2"],"files":[]}]""")
        // the play task as ScheduleRequest gives it, its second snapshot's signature flag not 1
        val task = PlayerCodecs.SCHEDULE_CONTAINER.toJson(ScheduleRequest.scheduleConverter.fromJson(JSONObject(
            """{"sections":[{"big_tpl_snap":"u1","tpl_name":"one"},{"big_tpl_snap":"u2","tpl_name":"two"}]}""")))
        // Snap 1 belongs to template two, so two must get the signature error while one stays ok.
        task.getJSONArray("schedules").getJSONObject(0).getJSONArray("snaps").getJSONObject(1).put("snapOssFlag", 0)
        val store = SettingsStore.getInstance()
        // The task is stored under litePlayer_play_task with the container's type, the form the
        // diagnosis screen reads.
        store.put("litePlayer_play_task", store.typeOf(PlayerCodecs.SCHEDULE_CONTAINER), PlayerCodecs.SCHEDULE_CONTAINER.fromJson(task))
        val activity = Robolectric.buildActivity(DiagnosticActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.auto_diagnostic)!!.performClick()
        main.idle()
        val log = activity.findViewById<TextView>(R.id.process)!!.text.toString()
        assertTrue(log, log.contains("Not cached: s2") && !log.contains("Not cached: s1"))
        assertTrue(log, log.contains("Signature ok: one") && log.contains("Signature error :two"))
        // With one uncached item and one bad signature, the completion text must read Diagnosis
        // failed.
        assertEquals("Diagnosis failed", activity.findViewById<TextView>(R.id.textCompletion)!!.text.toString())
    }

    @Test
    fun logCollectWritesTheLogsToTheUsbStick() {
        File(app.filesDir, "log_player.txt").writeText("played")
        // One configuration with a single interface of class USB_CLASS_MASS_STORAGE makes the
        // device look like a USB stick.
        val stick = UsbConfiguration(1, "c", 0, 0).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "i", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)))
        }
        // The device name /dev/bus/usb/001/002 gives the folder _dev_bus_usb_001_002, each /
        // turned into _, as the zip path below shows.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, null, null, "1", arrayOf(stick), null,
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(pkg: String?) = "1"
        })
        // The second argument grants permission for the device.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        val activity = Robolectric.buildActivity(LogCollectActivity::class.java).setup().get()
        // The attach broadcast tells the open activity about the stick before the check button is
        // pressed.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        main.idle()
        activity.findViewById<View>(R.id.btn_uCheck)!!.performClick()
        val collect = activity.findViewById<View>(R.id.btn_logCollect)!!
        // Checking for the stick must make the collect button visible.
        assertEquals(View.VISIBLE, collect.visibility)
        collect.performClick()
        val zip = File(app.getExternalFilesDir("usb"), "_dev_bus_usb_001_002/log.zip")
        val tip = activity.findViewById<TextView>(R.id.textTip)!!
        // Polls up to 100 times, 50 ms apart, about 5 s, idling the main looper each round; the
        // sleeps give the copy time to finish.
        for (i in 0 until 100) {
            main.idle()
            if (tip.text.toString() == "应用日志U盘拷贝完成") break
            Thread.sleep(50)
        }
        assertEquals("应用日志U盘拷贝完成", tip.text.toString())
        // The zip must hold log_player.txt with the text written at the start.
        assertEquals("played", ZipFile(zip).use { z -> z.getInputStream(z.getEntry("log_player.txt")).reader().readText() })

        // A stick that can't be written to shows the failure, not the copy's completion.
        zip.parentFile!!.deleteRecursively()
        // With the device folder deleted, this second collect must end on the failure text.
        collect.performClick()
        for (i in 0 until 100) {
            main.idle()
            if (tip.text.toString() == "应用日志U盘拷贝失败") break
            Thread.sleep(50)
        }
        assertEquals("应用日志U盘拷贝失败", tip.text.toString())
    }
}
