package com.dorsazo.litePlayer

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.dorsazo.server.startMApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The README's start command: the program as Android runs it, with Robolectric as the host and
 * stubs/backend (env.json's 127.0.0.1:18080) as the cloud. The host names the process, hands the server's
 * binder host and the daemon's to the player's bindService, brings each activity the app starts to the front,
 * feeds the key codes of -Dkeys (one a second, e.g. KEYCODE_MENU; an empty one is a second without a key) to the front one's window and gives the
 * loopers time; MApp comes up in the server process, then in the player process, and PlayActivity opens.
 * The log, with what the screen shows ("host: screen"), is printed for -Dseconds (30). JDK TLS for IM, as in
 * the IM tests.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val backend = Backend().start()
        val app = RuntimeEnvironment.getApplication() as MApp
        startMApp(app)
        tasks += Robolectric.buildActivity(PlayActivity::class.java).setup()
        focusFront()

        val keys = System.getProperty("keys", "").split(',').map { it.trim() }
        val seconds = System.getProperty("seconds", "30").toInt()
        for (second in 0 until seconds) {
            keys.getOrNull(second)?.takeIf { it.isNotEmpty() }?.let {
                println("host: key $it")
                val window = tasks.last().get().window.decorView.viewRootImpl
                window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(it)))
                window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString(it)))
            }
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
                hostActivities(app)
            }
        }
        backend.stop()
    }

    /** The activities of the app's task, the front one last, and what the screen showed last. */
    private val tasks = ArrayList<ActivityController<out Activity>>()
    private var screen = ""

    /**
     * Android's part in starting activities: each activity the app starts comes to the front (a
     * singleTask one that is in the task already comes back to the front, with the ones above it
     * finished); a finished one leaves, the one below it coming back. Prints what the screen shows
     * when that changes: the front activity and its texts.
     */
    private fun hostActivities(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val type = runCatching { Class.forName(intent.component!!.className).asSubclass(Activity::class.java) }.getOrNull()
            if (type == null) {
                println("host: no activity for $intent")
                continue
            }
            val index = tasks.indexOfFirst { it.get().javaClass == type }
            if (index >= 0 && app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                val inFront = index == tasks.size - 1
                while (tasks.size > index + 1) tasks.removeAt(tasks.size - 1).pause().stop().destroy()
                (if (inFront) tasks.last().pause() else tasks.last().restart()).newIntent(intent).resume()
            } else {
                tasks.last().pause()
                val below = tasks.last()
                tasks += Robolectric.buildActivity(type, intent).setup()
                below.stop()
            }
            focusFront()
        }
        while (tasks.size > 1 && tasks.last().get().isFinishing) {
            tasks.removeAt(tasks.size - 1).pause().stop().destroy()
            tasks.last().restart().resume()
            focusFront()
        }
        val front = tasks.last().get()
        val shown = "${front.javaClass.simpleName} (${tasks.size} in the task) ${texts(front.window.decorView)}"
        if (shown != screen) println("host: screen $shown").also { screen = shown }
    }

    private fun focusFront() = Shadow.extract<ShadowViewRootImpl>(tasks.last().get().window.decorView.viewRootImpl)
        .callWindowFocusChanged(true)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
