/*
 * A model is written as a SafeParcel object whose field 1 is its JSON text, encoded with
 * defaultJson. JsonCreator reads that object back by scanning its fields, keeping field 1 and
 * skipping the rest, then decodes the text with the serializer it was built with. Both sides use
 * the same Json setup.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.parcel.SafeParcelReader
import com.dorsazo.server.client.ParcelWriter
import com.dorsazo.server.json.defaultJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * A @Serializable model that crosses binder as its JSON text, field 1 of a SafeParcel object.
 */
abstract class JsonParcelable : ParcelWriter() {
    override fun writeToParcel(dest: Parcel, flags: Int) = writeTo(dest) {
        it.writeSafeString(1, Json.defaultJson().encodeToString(serializer(javaClass), this))
    }
}

class JsonCreator<T>(private val serializer: KSerializer<T>) : Parcelable.Creator<T> {
    override fun createFromParcel(from: Parcel): T {
        val end = SafeParcelReader.readObjectHeader(from)
        var text = ""
        // Fields are read up to the end offset given by the object header; unknown field ids are
        // skipped, so extra fields from a writer do not break reading.
        while (from.dataPosition() < end) {
            val header = SafeParcelReader.readHeader(from)
            when (SafeParcelReader.getFieldId(header)) {
                1 -> text = SafeParcelReader.readString(from, header) ?: ""
                else -> SafeParcelReader.skipField(from, header)
            }
        }
        // Stopping anywhere other than exactly at the end means a field ran past the object, and
        // the parcel is rejected.
        if (from.dataPosition() != end) {
            throw SafeParcelReader.ParseException(end, from)
        }
        return Json.defaultJson().decodeFromString(serializer, text)
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = arrayOfNulls<Any>(size) as Array<T?>
}
