/*
 * Writes the field layout SafeParcelReader parses. Fixed-width values get a one-int header with
 * their size in the high 16 bits. Variable values get a long-form header whose size int is first
 * written as 0 and patched by finishField once the value is complete. Null values write nothing,
 * so the field is simply absent. Every position returned by beginObject or beginField must go to
 * its own finish call.
 */
package ashy.earl.common.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * Writes objects as a header (id {@link #OBJECT_ID}, size) followed by fields, each a header (its
 * id in the low 16 bits, its size in the high 16 bits, or 0xFFFF and the size in the next int)
 * followed by its value.
 */
public final class SafeParcelWriter {
    static final int OBJECT_ID = 0x4F45;
    private static final int LONG_SIZE = 0xFFFF;

    private SafeParcelWriter() {
    }

    private static int beginField(Parcel p, int id) {
        // 0xFFFF in the size bits marks the long form; the 0 after it is the placeholder that
        // finishField overwrites.
        p.writeInt(LONG_SIZE << 16 | id);
        p.writeInt(0);
        return p.dataPosition();
    }

    private static void finishField(Parcel p, int start) {
        int end = p.dataPosition();
        // start - 4 is the placeholder: a value begun at 108 and ending at 140 writes 32 at 104,
        // then the position returns to 140 so later writes append.
        p.setDataPosition(start - 4);
        p.writeInt(end - start);
        p.setDataPosition(end);
    }

    private static void writeSmallHeader(Parcel p, int id, int size) {
        // id must fit in 16 bits and size must stay below 0xFFFF; otherwise they overlap, or the
        // size reads as the long-form marker.
        p.writeInt(size << 16 | id);
    }

    public static int beginObject(Parcel p) {
        return beginField(p, OBJECT_ID);
    }

    public static void finishObject(Parcel p, int start) {
        finishField(p, start);
    }

    public static void writeString(Parcel p, int id, String value) {
        if (value == null) return;
        int start = beginField(p, id);
        p.writeString(value);
        finishField(p, start);
    }

    public static void writeInt(Parcel p, int id, int value) {
        writeSmallHeader(p, id, 4);
        p.writeInt(value);
    }

    public static void writeLong(Parcel p, int id, long value) {
        writeSmallHeader(p, id, 8);
        p.writeLong(value);
    }

    public static void writeBoolean(Parcel p, int id, boolean value) {
        writeSmallHeader(p, id, 4);
        // Stored as a 4-byte int, 1 or 0, which readBoolean checks for size and reads as nonzero.
        p.writeInt(value ? 1 : 0);
    }

    public static void writeDouble(Parcel p, int id, double value) {
        writeSmallHeader(p, id, 8);
        p.writeDouble(value);
    }

    public static void writeParcelable(Parcel p, int id, Parcelable value, int flags) {
        if (value == null) return;
        int start = beginField(p, id);
        value.writeToParcel(p, flags);
        finishField(p, start);
    }

    public static <T extends Parcelable> void writeTypedList(Parcel p, int id, List<T> list, int flags) {
        if (list == null) return;
        int start = beginField(p, id);
        p.writeInt(list.size());
        for (T item : list) {
            // A 0 or 1 presence flag before each item lets null items survive the trip, as
            // readTypedList expects.
            p.writeInt(item == null ? 0 : 1);
            if (item != null) item.writeToParcel(p, flags);
        }
        finishField(p, start);
    }

    public static void writeStringList(Parcel p, int id, List<String> list) {
        if (list == null) return;
        int start = beginField(p, id);
        p.writeStringList(list);
        finishField(p, start);
    }

    public static void writeStringMap(Parcel p, int id, Map<String, String> map) {
        if (map == null) return;
        int start = beginField(p, id);
        // The count comes first, then the key and value strings in the map's iteration order.
        p.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            p.writeString(entry.getKey());
            p.writeString(entry.getValue());
        }
        finishField(p, start);
    }
}
