/*
 * Holds one screen's identity, shop binding and playback settings as an immutable value that can
 * be serialized with kotlinx.serialization and also carried through an Android Parcel.
 * writeToParcel writes each property as a tagged field numbered 1 to 16. CREATOR reads those tags
 * back in whatever order they arrive, up to the object's end position, so the field ids in both
 * places must stay in step.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.parcel.SafeParcelReader as ParcelFieldReader
import ashy.earl.common.parcel.SafeParcelWriter as ParcelFieldWriter
import com.dorsazo.server.client.ParcelWriter
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 屏幕信息
 */
@Serializable
data class ScreenInfo(
        @JvmField val envToken: String = "",
        @JvmField val version: String = "",
        @JvmField val id: Long = 0,
        @JvmField val key: String = "",
        @JvmField val name: String = "",
        @JvmField val label: String = "",
        @JvmField val did: String = "",
        @JvmField val uid: Long = 0,
        @JvmField val orientation: Int = 0,
        @JvmField val supportRotate: Boolean = false,
        @JvmField val shopId: Long = 0,
        @JvmField val shopName: String = "",
        @JvmField val bind: Boolean = false,
        @JvmField val bindUid: Long = 0,
        @JvmField val joinGroup: Boolean = false,
        @JvmField val startPlay: Boolean = false
) : ParcelWriter() {
    @Transient
    @JvmField
    val versionLong: Long = version.toLongOrNull() ?: 0

    companion object {
        /**
         * One shared all-default instance that empty() returns on every call; sharing it works
         * because every property is a val.
         */
        private val EMPTY = ScreenInfo()
        fun empty(): ScreenInfo = EMPTY

        /**
         * Codes stored in orientation; the constructor default of 0 matches none of them.
         */
        const val ORIENTATION_LANDSCAPE = 1
        const val ORIENTATION_PORTRAIT = 2
        const val ORIENTATION_REVERSE_LANDSCAPE = 3
        const val ORIENTATION_REVERSE_PORTRAIT = 4

        @JvmStatic
        fun orientationToString(o: Int): String = when (o) {
            ORIENTATION_LANDSCAPE -> "landscape"
            ORIENTATION_PORTRAIT -> "portrait"
            ORIENTATION_REVERSE_PORTRAIT -> "reverse-portrait"
            ORIENTATION_REVERSE_LANDSCAPE -> "reverse-landscape"
            else -> "unknow-${o}"
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ScreenInfo> = object : Parcelable.Creator<ScreenInfo> {
            override fun createFromParcel(from: Parcel): ScreenInfo {
                // Returns the parcel position where this object's data ends, and the loop below
                // stops there.
                val end = ParcelFieldReader.readObjectHeader(from)
                var envToken = ""
                var version = ""
                var id = 0L
                var key = ""
                var name = ""
                var label = ""
                var did = ""
                var uid = 0L
                // Orientation defaults to landscape when the field is absent from the parcel
                var orientation = 1
                var supportRotate = false
                var shopId = 0L
                var shopName = ""
                var bind = false
                var bindUid = 0L
                var joinGroup = false
                var startPlay = false
                // Each header carries a field id that picks the target variable. Ids this reader
                // does not know are skipped, so extra fields from another writer are tolerated.
                // Ids that never appear keep the defaults above, and a repeated id overwrites the
                // earlier value.
                while (from.dataPosition() < end) {
                    val header = ParcelFieldReader.readHeader(from)
                    when (ParcelFieldReader.getFieldId(header)) {
                        // A null string read from the parcel is stored as an empty string,
                        // matching the constructor defaults.
                        1 -> envToken = ParcelFieldReader.readString(from, header) ?: ""
                        2 -> version = ParcelFieldReader.readString(from, header) ?: ""
                        3 -> id = ParcelFieldReader.readLong(from, header)
                        4 -> key = ParcelFieldReader.readString(from, header) ?: ""
                        5 -> name = ParcelFieldReader.readString(from, header) ?: ""
                        6 -> label = ParcelFieldReader.readString(from, header) ?: ""
                        7 -> did = ParcelFieldReader.readString(from, header) ?: ""
                        8 -> uid = ParcelFieldReader.readLong(from, header)
                        9 -> orientation = ParcelFieldReader.readInt(from, header)
                        10 -> supportRotate = ParcelFieldReader.readBoolean(from, header)
                        11 -> shopId = ParcelFieldReader.readLong(from, header)
                        12 -> shopName = ParcelFieldReader.readString(from, header) ?: ""
                        13 -> bind = ParcelFieldReader.readBoolean(from, header)
                        14 -> bindUid = ParcelFieldReader.readLong(from, header)
                        15 -> joinGroup = ParcelFieldReader.readBoolean(from, header)
                        16 -> startPlay = ParcelFieldReader.readBoolean(from, header)
                        else -> ParcelFieldReader.skipField(from, header)
                    }
                }
                // Reading past the end position means a field was longer than the object allowed,
                // so it throws instead of returning a partly read object.
                if (from.dataPosition() != end) {
                    throw ParcelFieldReader.ParseException(end, from)
                }
                return ScreenInfo(
                        envToken,
                        version,
                        id,
                        key,
                        name,
                        label,
                        did,
                        uid,
                        orientation,
                        supportRotate,
                        shopId,
                        shopName,
                        bind,
                        bindUid,
                        joinGroup,
                        startPlay
                        )
            }

            // Standard Parcelable array factory; the slots start out null.
            override fun newArray(size: Int): Array<ScreenInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The ids passed here must match the branches in createFromParcel, or values land in the wrong
     * properties. flags is not used. The position returned by beginObject is handed to
     * finishObject to close the object.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val pos = ParcelFieldWriter.beginObject(dest)
        ParcelFieldWriter.writeString(dest, 1, envToken)
        ParcelFieldWriter.writeString(dest, 2, version)
        ParcelFieldWriter.writeLong(dest, 3, id)
        ParcelFieldWriter.writeString(dest, 4, key)
        ParcelFieldWriter.writeString(dest, 5, name)
        ParcelFieldWriter.writeString(dest, 6, label)
        ParcelFieldWriter.writeString(dest, 7, did)
        ParcelFieldWriter.writeLong(dest, 8, uid)
        ParcelFieldWriter.writeInt(dest, 9, orientation)
        ParcelFieldWriter.writeBoolean(dest, 10, supportRotate)
        ParcelFieldWriter.writeLong(dest, 11, shopId)
        ParcelFieldWriter.writeString(dest, 12, shopName)
        ParcelFieldWriter.writeBoolean(dest, 13, bind)
        ParcelFieldWriter.writeLong(dest, 14, bindUid)
        ParcelFieldWriter.writeBoolean(dest, 15, joinGroup)
        ParcelFieldWriter.writeBoolean(dest, 16, startPlay)
        ParcelFieldWriter.finishObject(dest, pos)
    }
}
