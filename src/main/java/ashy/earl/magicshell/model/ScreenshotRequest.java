/*
 * Describes a screenshot request, built through Builder and sent across binder as a Parcelable of
 * four ints. The order is type, width, height, rotation, and writeToParcel and createFromParcel
 * must keep it the same.
 */
package ashy.earl.magicshell.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a screenshot of the "display" module is to be: its type, size and rotation (0..3).
 */
public class ScreenshotRequest implements Parcelable {
    public final int type;
    public final int width;
    public final int height;
    public final int rotation;

    private ScreenshotRequest(int type, int width, int height, int rotation) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public static class Builder {
        private int type;
        private int width;
        private int height;
        /**
         * Builder fields left unset stay 0, so build() without setSize yields a 0x0 request; build
         * checks none of the values.
         */
        private int rotation;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Stored as given; the 0..3 range in the class comment is not checked here or in build.
         */
        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ScreenshotRequest build() {
            return new ScreenshotRequest(type, width, height, rotation);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
    }

    public static final Creator<ScreenshotRequest> CREATOR = new Creator<ScreenshotRequest>() {
        @Override
        public ScreenshotRequest createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads fill type, width, height
            // and rotation in the order they were written.
            return new ScreenshotRequest(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ScreenshotRequest[] newArray(int size) {
            return new ScreenshotRequest[size];
        }
    };
}
