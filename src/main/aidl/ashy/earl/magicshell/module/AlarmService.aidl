package ashy.earl.magicshell.module;

/** Module "alarm": the device clock and time zone. */
interface AlarmService {
    boolean setTime(long when);
    boolean setTimeZone(String zoneId);
}
