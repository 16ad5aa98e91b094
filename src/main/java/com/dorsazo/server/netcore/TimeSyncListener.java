/*
 * Callback interface that receives a TimeSyncInfo value through onTimeSync.
 */
package com.dorsazo.server.netcore;

import com.dorsazo.data.TimeSyncInfo;

public interface TimeSyncListener {
    void onTimeSync(TimeSyncInfo info);
}
