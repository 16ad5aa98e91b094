package com.dorsazo.litePlayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import ashy.earl.retry.DeviceUtils
import backend.Backend
import com.dorsazo.litePlayer.app.DeamonService
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The README's start command: the program as Android runs it, with Robolectric as the host and
 * stubs/backend (env.json's 127.0.0.1:18080) as the cloud. The host names the process, hands the server's
 * binder host and the daemon's to the player's bindService, feeds the key codes of -Dkeys (one a second, e.g.
 * KEYCODE_MENU) and gives the loopers time; MApp comes up in the server process, then in the player
 * process, and PlayActivity opens. The log is printed for -Dseconds (30). JDK TLS for IM, as in the IM tests.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class Start {
    private fun process(name: String) = DeviceUtils::class.java.getDeclaredField("processNameCache")
        .apply { isAccessible = true }.set(DeviceUtils, name)

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val backend = Backend().start()
        val app = RuntimeEnvironment.getApplication() as MApp
        process("com.dorsazo.litePlayer.shafa")
        val host = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), host)
        val daemon = Robolectric.setupService(DeamonService::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, DeamonService::class.java),
            ComponentName(app, DeamonService::class.java), daemon)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(DorsazoServerClient.serverSignature)
        DorsazoServerClient.client
        shadowOf(Looper.getMainLooper()).idle()
        process("com.dorsazo.server")
        app.onCreate()
        process("com.dorsazo.litePlayer.shafa")
        app.onCreate()
        val activity = Robolectric.buildActivity(PlayActivity::class.java).setup().get()

        val keys = System.getProperty("keys", "").split(',').filter { it.isNotBlank() }.map { KeyEvent.keyCodeFromString(it.trim()) }
        val seconds = System.getProperty("seconds", "30").toInt()
        for (second in 0 until seconds) {
            keys.getOrNull(second)?.let {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
            }
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
        }
        backend.stop()
    }
}
