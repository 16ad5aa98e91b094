/*
 * An immutable file description passed across binder: the path as a string, exists as an int 1 or
 * 0 and the length as a long, read back by CREATOR in that same order.
 */
package ashy.earl.magicshell.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file as the shell's "file" module sees it, with the shell's rights.
 */
public class FileHandle implements Parcelable {
    public final String path;
    public final boolean exists;
    public final long length;

    public FileHandle(String path, boolean exists, long length) {
        this.path = path;
        this.exists = exists;
        this.length = length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(exists ? 1 : 0);
        dest.writeLong(length);
    }

    public static final Creator<FileHandle> CREATOR = new Creator<FileHandle>() {
        @Override
        public FileHandle createFromParcel(Parcel in) {
            // Any int other than 1 reads as false, and a null path that was written reads back as
            // null.
            return new FileHandle(in.readString(), in.readInt() == 1, in.readLong());
        }

        @Override
        public FileHandle[] newArray(int size) {
            return new FileHandle[size];
        }
    };
}
