/*
 * Base class for Parcelable types that write themselves in the SafeParcelWriter format. writeTo
 * brackets the caller's writes between beginObject and finishObject, and hands the start position
 * returned by beginObject back to finishObject. Each Parcel extension helper forwards one indexed
 * field to the matching SafeParcelWriter call.
 */
package com.dorsazo.server.client

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.parcel.SafeParcelWriter
import ashy.earl.common.parcel.SafeParcelable

abstract class ParcelWriter: SafeParcelable {
    companion object {}

    /**
     * Zero tells Android the parcel carries no file descriptors.
     */
    override fun describeContents() = 0
    /**
     * If action throws, finishObject is skipped and the object begun at pos stays unfinished.
     */
    inline fun writeTo(dest: Parcel, action:(Parcel) -> Any?) {
        val pos = SafeParcelWriter.beginObject(dest)
        action(dest)
        SafeParcelWriter.finishObject(dest, pos)
    }
    fun Parcel.writeSafeString(index: Int, value: String?) = SafeParcelWriter.writeString(this, index, value)
    fun Parcel.writeSafeStringList(index: Int, value: List<String>?) = SafeParcelWriter.writeStringList(this, index, value)
    fun<T: Parcelable> Parcel.writeSafeParcelableList(index: Int, value: List<T>?, flg: Int = 0) = SafeParcelWriter.writeTypedList(this, index, value, flg)
    fun Parcel.writeSafeInt(index: Int, value: Int) = SafeParcelWriter.writeInt(this, index, value)
    fun Parcel.writeSafeLong(index: Int, value: Long) = SafeParcelWriter.writeLong(this, index, value)
    fun Parcel.writeSafeBoolean(index: Int, value: Boolean) = SafeParcelWriter.writeBoolean(this, index, value)
    fun Parcel.writeSafeDouble(index: Int, value: Double) = SafeParcelWriter.writeDouble(this, index, value)
    fun <T: Parcelable> Parcel.writeParcelable(index: Int, value: T?, flg: Int = 0) = SafeParcelWriter.writeParcelable(this, index, value, flg)
    fun Parcel.writeSafeStringStringMap(index: Int, value: Map<String, String>) = SafeParcelWriter.writeStringMap(this, index, value)
}
