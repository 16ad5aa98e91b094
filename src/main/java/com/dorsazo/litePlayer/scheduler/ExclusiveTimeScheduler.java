/*
 * Adds schedules to the TimeScheduler base, calling prepare first whenever nothing is scheduled
 * yet.
 */
package com.dorsazo.litePlayer.scheduler;

import ashy.earl.cache.core.CacheStore;
import ashy.earl.player_normal.schedule.ScheduleContainer;

public class ExclusiveTimeScheduler extends TimeScheduler {

    public ExclusiveTimeScheduler(CacheStore diskCache) {
        super(diskCache, "ExclusiveTimeScheduler");
    }

    @Override
    public void schedule(ScheduleContainer s) {
        if (getScheduled().isEmpty()) {
            prepare();
        }
        addSchedule(s);
    }
}
