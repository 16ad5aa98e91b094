/*
 * Joins the string's lines into one, trimming each and dropping newlines.
 */
package com.dorsazo.network

fun String.joinTrimmedLines() = buildString {
    this@joinTrimmedLines.split('\n').forEach {
        append(it.trim())
    }
}
