/*
 * Parses the layout SafeParcelWriter produces. Each field is an int header followed by its value:
 * the header holds the id in its low 16 bits and the size in its high 16, and 0xFFFF there means
 * the size follows as an int. readObjectHeader returns where the object ends, so a caller can read
 * headers up to that point, choose a reader by getFieldId, or pass unknown ids to skipField. Each
 * reader takes the header just read and consumes the size itself.
 */
package ashy.earl.common.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what {@link SafeParcelWriter} wrote.
 */
public final class SafeParcelReader {
    public static class ParseException extends RuntimeException {
        public ParseException(int end, Parcel p) {
            super("Parse error: object ends at " + end + ", read up to " + p.dataPosition() + " of "
                    + p.dataSize());
        }

        public ParseException(String message) {
            super(message);
        }
    }

    private SafeParcelReader() {
    }

    public static int readHeader(Parcel p) {
        return p.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    private static int readSize(Parcel p, int header) {
        // The unsigned shift keeps the size positive. Header 0xFFFF0003 gives 0xFFFF, so the real
        // size is read from the next int, while 0x00040003 gives 4.
        int size = header >>> 16;
        return size == 0xFFFF ? p.readInt() : size;
    }

    /**
     * Reads an object's header and returns the position where the object ends.
     */
    public static int readObjectHeader(Parcel p) {
        int header = readHeader(p);
        if (getFieldId(header) != SafeParcelWriter.OBJECT_ID) {
            throw new ParseException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int size = readSize(p, header);
        int start = p.dataPosition();
        // Rejects a negative size or one that would run past the parcel's data, so the returned
        // end always lies within the data.
        if (size < 0 || start + size > p.dataSize()) {
            throw new ParseException("Bad object size " + size + " at " + start);
        }
        return start + size;
    }

    public static void skipField(Parcel p, int header) {
        int size = readSize(p, header);
        // Moves past the value by its recorded size; in the long form, readSize has already
        // consumed the extra size int.
        p.setDataPosition(p.dataPosition() + size);
    }

    private static void checkSize(Parcel p, int header, int expected) {
        int size = readSize(p, header);
        // Fixed-width readers require the exact size, so a field written with another width fails
        // here instead of being misread.
        if (size != expected) {
            throw new ParseException("Field " + getFieldId(header) + " has size " + size + ", expected " + expected);
        }
    }

    public static String readString(Parcel p, int header) {
        int size = readSize(p, header);
        int start = p.dataPosition();
        String value = p.readString();
        // Jumps to the recorded end rather than relying on how far readString moved, which keeps
        // the position in step with the size the writer stored.
        p.setDataPosition(start + size);
        return value;
    }

    public static int readInt(Parcel p, int header) {
        checkSize(p, header, 4);
        return p.readInt();
    }

    public static long readLong(Parcel p, int header) {
        checkSize(p, header, 8);
        return p.readLong();
    }

    public static boolean readBoolean(Parcel p, int header) {
        checkSize(p, header, 4);
        return p.readInt() != 0;
    }

    public static <T> List<T> readTypedList(Parcel p, int header, Parcelable.Creator<T> creator) {
        int size = readSize(p, header);
        int start = p.dataPosition();
        int count = p.readInt();
        List<T> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each item is preceded by an int flag, with 0 marking a null item, as writeTypedList
            // writes it.
            list.add(p.readInt() == 0 ? null : creator.createFromParcel(p));
        }
        p.setDataPosition(start + size);
        return list;
    }
}
