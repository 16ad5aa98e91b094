package com.dorsazo.remote;

import com.dorsazo.data.ZoneInfo;

/** TimezoneService: the zone of the device's network, read from a web page; null when none came in time. */
interface ITimezoneQuery {
    ZoneInfo queryZoneInfo(long timeoutMs);
}
