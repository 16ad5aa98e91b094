/*
 * Parses a dotted version string into integer parts, reading non-numeric parts as 0, and orders
 * versions by those parts.
 */
package com.dorsazo.network

class Version(v: String) : Comparable<Version> {
    private val version: String = v
    private val parts: IntArray = v.split(".").map {
        it.toIntOrNull() ?: 0
    }.toIntArray()

    companion object{
        private val ZERO = Version("0")
        val zero: Version
            get() = ZERO
    }

    /**
     * Versions with the same part count compare part by part, so "1.10" against "1.9" returns 10 -
     * 9 = 1.
     */
    override fun compareTo(other: Version): Int{
        val one = parts
        val another = other.parts

        if(one.size != another.size) return one.size - another.size

        for(i in one.indices) {
            if (one[i] != another[i]) return one[i] - another[i]
        }
        return 0
    }

    fun isZero(): Boolean {
        return parts.all { it == 0 }
    }
}
