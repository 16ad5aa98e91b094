package com.github.quaveto.libaums.d;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps entries in a bounded, access-ordered map.
 */
public class a_2<K, V> extends LinkedHashMap<K, V> {
    private int maxSize;

    public a_2(int maxSize) {
        super(16, 0.75f, true);

        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Evicts the least recently used entry; e.g. maxSize 3 keeps at most 3 entries.
        return size() > maxSize;
    }
}
