/*
 * Mutable record pairing a PlayerItem with the PlayScheduler that owns it, plus start and stop
 * modes, times, priority and an enabled flag, with helpers that render it for logs.
 */
package ashy.earl.player;

import ashy.earl.player.timing.TimeFormat;

import java.util.Locale;

public class ScheduleInfo {
    /**
     * Start and stop mode codes share one numbering from 1 to 4, so modeName can name either kind.
     */
    private static final int STOP_MODE_PLAY_END = 1;
    private static final int START_MODE_RIGHT_NOW = 2;
    private static final int START_MODE_NEVER = 3;
    private static final int START_MODE_TIME = 4;

    public final PlayerItem<?> item;
    public final PlayScheduler schedule;
    public int startMode = START_MODE_RIGHT_NOW;
    public int stopMode = STOP_MODE_PLAY_END;
    public long startTime = 0;
    public long stopTime = 0;
    public int priority = 0;
    public boolean enabled = false;
    public Object tag;
    public Object extra;

    public static String modeName(int mode) {
        switch (mode) {
            case START_MODE_RIGHT_NOW: return "right-now";
            case START_MODE_NEVER: return "never";
            case START_MODE_TIME: return "time";
            case STOP_MODE_PLAY_END: return "play-end";
            default: return "unknow-" + mode;
        }
    }

    /**
     * Calls item.getState, which checks the thread, so this must run on the item's creator thread;
     * yields for example "tag - {item:video[2] - started, startAt:right-now, stopAt:play-end}".
     */
    public static String describe(ScheduleInfo info) {
        if ( info == null ) return null;

        String startMode;
        if ( info.startMode == START_MODE_TIME ) {
            startMode = String.format(Locale.CHINA, "time[%s]", TimeFormat.formatElapsed(info.startTime));
        } else {
            startMode = modeName(info.startMode);
        }

        String stopMode;
        // The stop time is formatted only when stopMode holds the START_MODE_TIME code; other
        // codes go through modeName.
        if ( info.stopMode == START_MODE_TIME ) {
            stopMode = String.format(Locale.CHINA, "time[%s]", TimeFormat.formatElapsed(info.stopTime));
        } else {
            stopMode = modeName(info.stopMode);
        }

        return String.format(Locale.CHINA,
                "%s - {item:%s[%d] - %s, startAt:%s, stopAt:%s}",
                info.schedule.logTag, info.item.name, info.item.index, PlayerItem.stateName(info.item.getState()),
                startMode, stopMode
        );
    }

    public ScheduleInfo(PlayerItem<?> item, PlayScheduler schedule) {
        this.item = item;
        this.schedule = schedule;
    }

    @Override
    public String toString() {
        // Prints raw startTime and stopTime numbers and never calls getState, so unlike describe
        // it has no thread requirement.
        return String.format(Locale.CHINA,
                "ScheduleInfo{item=%s, schedule=%s, startAt=%s, stopAt=%s, startAtTime=%d, stopAtTime=%d}",
                item, schedule, modeName(startMode), modeName(stopMode), startTime, stopTime
        );
    }
}
