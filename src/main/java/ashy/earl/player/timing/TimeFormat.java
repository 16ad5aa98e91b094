/*
 * Formats millisecond timestamps as "yyyy/MM/dd-HH:mm:ss" strings using one shared Calendar, which
 * is why formatTime asserts that it runs on the main thread.
 */
package ashy.earl.player.timing;

import android.os.SystemClock;

import ashy.earl.retry.DeviceUtils;

import java.util.Calendar;
import java.util.Locale;

public class TimeFormat {

    public static String formatTime(long timestamp) {
        DeviceUtils.assertMainThread();
        calendar.setTimeInMillis(timestamp);
        // Calendar.MONTH counts from 0, so 1 is added to print January as 01.
        return String.format(Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    public static String formatElapsed(long now) {
        // Shifts a boot-relative time to wall-clock time: with now = 5000, elapsedRealtime 8000
        // and currentTimeMillis 1,000,000, the result is 997,000.
        return formatTime(now - SystemClock.elapsedRealtime() + System.currentTimeMillis());

    }

    private static Calendar calendar = Calendar.getInstance();
}
