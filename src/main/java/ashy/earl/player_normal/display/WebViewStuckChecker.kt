/*
 * Counts reported stalls. From the fifth call onward, it logs an error when error-level logging is
 * enabled and then kills the app's own process. reset() sets the count back to zero.
 */
package ashy.earl.player_normal.display

import android.os.Process
import ashy.earl.retry.Logger

internal object WebViewStuckChecker {

    private var stuckCount = 0

    fun checkStuck() {
        stuckCount += 1
        if (stuckCount >= 5) {
            val message = "WebViewStuckChecker~ stuck too many times[$stuckCount vs 5], " +
                        "reboot player..."
            // 6: error level
            if (Logger.isLoggable("app", 6)) {
                Logger.error("app", null, message)
            }
            Process.killProcess(Process.myPid())
        }
    }

    fun reset() {
        stuckCount = 0
    }
}
