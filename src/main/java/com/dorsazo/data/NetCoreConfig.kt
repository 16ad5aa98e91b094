/*
 * Carries a log-level name and a trust-all flag, and maps the name to a LoggingInterceptor level.
 * Both values cross parcels in a tagged layout that the writer and CREATOR share: the string is
 * field 1 and the boolean is field 2.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import com.dorsazo.netcore.LoggingInterceptor
import com.dorsazo.server.client.ParcelWriter

@Suppress("unused")
data class NetCoreConfig(
    val defaultLogLevel: String,
    val defaultTrustAll: Boolean
): ParcelWriter() {
    fun logLevel(): LoggingInterceptor.Level {
        // Matching is exact and case-sensitive, so an unknown name, an empty string or "BODY" all
        // fall back to NONE.
        return when(defaultLogLevel) {
            "body" -> LoggingInterceptor.Level.BODY
            "basic" -> LoggingInterceptor.Level.BASIC
            "headers" -> LoggingInterceptor.Level.HEADERS
            "none" -> LoggingInterceptor.Level.NONE
            else -> LoggingInterceptor.Level.NONE
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObject(dest)
        SafeParcelWriter.writeString(dest, 1, defaultLogLevel)
        SafeParcelWriter.writeBoolean(dest, 2, defaultTrustAll)
        SafeParcelWriter.finishObject(dest, start)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<NetCoreConfig> = object : Parcelable.Creator<NetCoreConfig> {
            override fun createFromParcel(from: Parcel): NetCoreConfig {
                val end = SafeParcelReader.readObjectHeader(from)
                var logLevel = ""
                var trustAll = false
                // Fields that are never read keep their defaults: a parcel without field 1 gives
                // an empty level name, which logLevel() maps to NONE, and one without field 2
                // gives false.
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(from)
                    when (SafeParcelReader.getFieldId(header)) {
                        1 -> logLevel = SafeParcelReader.readString(from, header) ?: ""
                        2 -> trustAll = SafeParcelReader.readBoolean(from, header)
                        else -> SafeParcelReader.skipField(from, header)
                    }
                }
                // A position past end means the fields ran beyond the declared object size, so the
                // parcel is rejected.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, from)
                }
                return NetCoreConfig(logLevel, trustAll)
            }

            override fun newArray(size: Int): Array<NetCoreConfig?> = arrayOfNulls(size)
        }
    }
}
