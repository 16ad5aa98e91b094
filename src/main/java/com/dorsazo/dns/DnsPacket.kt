package com.dorsazo.dns

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Builds an A query (RFC 1035) and reads the A/CNAME answers of its reply. */
object DnsPacket {
    fun buildQuery(domain: String, id: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // id, flags (recursion desired), one question, no other records
        for (v in intArrayOf(id, 0x0100, 1, 0, 0, 0)) {
            out.write(v shr 8 and 0xff)
            out.write(v and 0xff)
        }
        for (label in domain.trimEnd('.').split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        // end of name, QTYPE A, QCLASS IN
        out.write(byteArrayOf(0, 0, 1, 0, 1))
        return out.toByteArray()
    }

    /** Null when the reply is not the answer to query id, or reports an error. */
    fun parseResponse(bytes: ByteArray, id: Int, domain: String): List<DnsRecord>? {
        val buf = ByteBuffer.wrap(bytes)
        if (buf.short.toInt() and 0xffff != id) return null
        val flags = buf.short.toInt()
        if (flags and 0x8000 == 0 || flags and 0xf != 0) return null
        val questions = buf.short.toInt() and 0xffff
        val answers = buf.short.toInt() and 0xffff
        buf.position(12)
        repeat(questions) {
            skipName(buf)
            buf.position(buf.position() + 4)
        }
        val now = System.currentTimeMillis() / 1000
        val records = ArrayList<DnsRecord>()
        repeat(answers) {
            skipName(buf)
            val type = buf.short.toInt() and 0xffff
            buf.short
            val ttl = buf.int
            val length = buf.short.toInt() and 0xffff
            val data = ByteArray(length).also { buf.get(it) }
            val value = if (type == 1 && length == 4) {
                data.joinToString(".") { (it.toInt() and 0xff).toString() }
            } else {
                domain
            }
            records += DnsRecord(value, type, ttl, now)
        }
        return records
    }

    private fun skipName(buf: ByteBuffer) {
        while (true) {
            val len = buf.get().toInt() and 0xff
            when {
                len == 0 -> return
                // a pointer ends the name
                len and 0xc0 == 0xc0 -> { buf.get(); return }
                else -> buf.position(buf.position() + len)
            }
        }
    }
}
