/*
 * Holds one parsed DNS answer record: its value, type, TTL and the time it was received, which
 * NormalDns treats as seconds when computing expiry. Equality and hashing cover all four fields,
 * so records that differ only in timeStamp are unequal.
 */
package com.dorsazo.dns

class DnsRecord (
        @JvmField val value: String,
        @JvmField val type: Int,
        @JvmField val ttl: Int,
        val timeStamp: Long // 用整型表示unix时间戳，保存到结果里
){

        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is DnsRecord) return false

                if (value != other.value) return false
                if (type != other.type) return false
                if (ttl != other.ttl) return false
                return timeStamp == other.timeStamp
        }

        override fun hashCode(): Int {
                var result = value.hashCode()
                result = 31 * result + type
                result = 31 * result + ttl
                result = 31 * result + timeStamp.hashCode()
                return result
        }

        override fun toString(): String {
                return "Record(value=$value, type=$type, ttl=$ttl, timeStamp=$timeStamp)"
        }

        companion object
}
