/*
 * Growable list of primitive longs that extends its backing array by `chunkSize` slots whenever it
 * is full.
 */
package com.dorsazo.server.util

import java.util.Arrays

class LongList(private val chunkSize: Int = 12) {
    private var values = longArrayOf()
    private var size = 0

    fun add(value: Long) {
        if (size == values.size) {
            // With the default of 12, the 13th add grows the array from 12 slots to 24.
            values = Arrays.copyOf(values, size + chunkSize)
        }
        values[size++] = value
    }

    fun getSize(): Int {
        return size
    }

    fun toArray(): LongArray {
        // Returns a copy trimmed to the filled length.
        return Arrays.copyOf(values, size)
    }
}
