package com.dorsazo.player.server2;

import android.net.NetworkStats;

import com.dorsazo.network.NetworkUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;

/**
 * Names the traffic tags of the player's network users (requests, the linkmove channel) and reads
 * the traffic counted under each (TrafficStats tags).
 */
public class NetworkMonitor {
    private static final Map<Integer, String> names = new TreeMap<>();

    public static synchronized void register(Class<?> owner, String name, int tag) {
        names.put(tag, name);
    }

    /**
     * The traffic counted so far under each registered tag, in tag order.
     */
    public static synchronized List<NetworkRecord> getStats() {
        NetworkStats stats = NetworkUtils2.INSTANCE.getDataLayerSnapshot();
        List<NetworkRecord> records = new ArrayList<>();
        for (Map.Entry<Integer, String> e : names.entrySet()) {
            Pair<Long, Long> traffic = NetworkUtils2.INSTANCE.getTrafficByTag(stats, e.getKey());
            records.add(new NetworkRecord(e.getKey(), e.getValue(), traffic.getFirst(), traffic.getSecond()));
        }
        return records;
    }

    public static class NetworkRecord {
        public final int tag;
        public final String name;
        public final long rxBytes;
        public final long txBytes;

        NetworkRecord(int tag, String name, long rxBytes, long txBytes) {
            this.tag = tag;
            this.name = name;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }
    }
}
