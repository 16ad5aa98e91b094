/*
 * Holds an environment token and a list of named numeric versions, and moves them across Android
 * parcels in a tagged field layout. Each writeToParcel puts its fields between beginObject and
 * finishObject. Each CREATOR reads tagged fields back until the object's end offset. The outer
 * list is written as a typed list, and Version.CREATOR decodes each item, so field ids must match
 * on the write and read sides. Name lookups use a map built once when the object is constructed.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import com.dorsazo.server.client.ParcelWriter
import kotlinx.serialization.Serializable

@Serializable
data class DispatchVersion(
    val envToken: String = "",
    val versions: List<Version> = emptyList()
) : ParcelWriter() {
    @Serializable
    data class Version(
        val name : String = "",
        val version: Long = 0
    ) : ParcelWriter() {
        /**
         * Field ids 1 and 2 must match the ids read in createFromParcel; changing only one side
         * sends the value to skipField or into the wrong variable.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val start = SafeParcelWriter.beginObject(dest)
            SafeParcelWriter.writeString(dest, 1, name)
            SafeParcelWriter.writeLong(dest, 2, version)
            SafeParcelWriter.finishObject(dest, start)
        }

        companion object {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<Version> = object : Parcelable.Creator<Version> {
                override fun createFromParcel(from: Parcel): Version {
                    val end = SafeParcelReader.readObjectHeader(from)
                    var version = 0L
                    var name = ""
                    // Reads tagged fields until the end offset taken from the object header;
                    // unknown ids are skipped, so a field missing from the parcel keeps its
                    // default of "" or 0.
                    while (from.dataPosition() < end) {
                        val header = SafeParcelReader.readHeader(from)
                        when (SafeParcelReader.getFieldId(header)) {
                            1 -> name = SafeParcelReader.readString(from, header) ?: ""
                            2 -> version = SafeParcelReader.readLong(from, header)
                            else -> SafeParcelReader.skipField(from, header)
                        }
                    }
                    // Ending past end means a field ran beyond the object's declared size, so the
                    // parcel is rejected instead of leaving the stream misaligned for the next
                    // reader.
                    if (from.dataPosition() != end) {
                        throw SafeParcelReader.ParseException(end, from)
                    }
                    return Version(name, version)
                }

                override fun newArray(size: Int): Array<Version?> = arrayOfNulls(size)
            }
        }
    }

    // Versions indexed by their name.
    @Suppress("unused")
    @kotlin.jvm.Transient
    private val mVersionMap = versions.associateBy { it.name }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObject(dest)
        SafeParcelWriter.writeString(dest, 1, envToken)
        SafeParcelWriter.writeTypedList(dest, 2, versions, 0)
        SafeParcelWriter.finishObject(dest, start)
    }

    /**
     * Returns null when no version has that name; with duplicate names, associateBy keeps the last
     * entry, so the later Version wins.
     */
    operator fun get(key: String) = mVersionMap[key]

    @Suppress("unused")
    companion object {
        /**
         * One shared instance with an empty token and no versions, returned by every empty() call.
         */
        private val EMPTY = DispatchVersion("")

        fun empty(): DispatchVersion = EMPTY

        @JvmField
        val CREATOR: Parcelable.Creator<DispatchVersion> = object : Parcelable.Creator<DispatchVersion> {
            override fun createFromParcel(from: Parcel): DispatchVersion {
                var versions: List<Version> = emptyList()
                val end = SafeParcelReader.readObjectHeader(from)
                var envToken = ""
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(from)
                    when (SafeParcelReader.getFieldId(header)) {
                        1 -> envToken = SafeParcelReader.readString(from, header) ?: ""
                        // A null typed list becomes an empty list, so versions is never null after
                        // decoding.
                        2 -> versions = SafeParcelReader.readTypedList(from, header, Version.CREATOR) ?: emptyList()
                        else -> SafeParcelReader.skipField(from, header)
                    }
                }
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, from)
                }
                return DispatchVersion(envToken, versions)
            }

            override fun newArray(size: Int): Array<DispatchVersion?> = arrayOfNulls(size)
        }
    }
}
