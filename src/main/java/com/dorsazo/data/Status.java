/*
 * Describes a lifecycle state as a state string, a timestamp and optional extra text, and passes
 * it between processes as a field-tagged parcel. The factory methods stamp updateTime with
 * SystemClock.uptimeMillis(), which counts milliseconds since boot and excludes deep sleep. Two
 * statuses therefore compare in time only within one boot, and the value is not a wall-clock time.
 * The factories produce the starting, error and ok states; any other state needs the public
 * constructor.
 */
package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import ashy.earl.common.parcel.SafeParcelable;
import ashy.earl.common.parcel.SafeParcelReader;
import ashy.earl.common.parcel.SafeParcelWriter;

import java.util.Objects;

public class Status implements SafeParcelable {

    static public final String STATE_STARTING = "start";
    static public final String STATE_STOP = "stop";
    static public final String STATE_ERROR = "error";
    static public final String STATE_OK = "ok";

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    public final String state;
    /**
     * Milliseconds of uptime when built by a factory; 0 when a parcel lacks field 2.
     */
    public final long updateTime;
    public final String extra;

    public Status(String state, long updateTime, String extra) {
        this.state = state;
        this.updateTime  = updateTime;
        this.extra = extra;
    }

    static public Status makeStart(String extra) {
        return new Status(STATE_STARTING, SystemClock.uptimeMillis(), extra);
    }

    static public Status makeError(String extra) {
        return new Status(STATE_ERROR, SystemClock.uptimeMillis(), extra);
    }

    /**
     * A null error gives an empty extra, while an error whose getMessage() returns null gives a
     * null extra.
     */
    static public Status makeError(Throwable error) {
        return new Status(STATE_ERROR, SystemClock.uptimeMillis(), error == null ? "" : error.getMessage());
    }

    /**
     * Leaves extra null; equals and hashCode accept that through Objects.equals and Objects.hash.
     */
    static public Status makeOk() {
        return new Status(STATE_OK, SystemClock.uptimeMillis(), null);
    }

    static public Status makeOk(String extra) {
        return new Status(STATE_OK, SystemClock.uptimeMillis(), extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 3 must match the cases read back in the parcel constructor.
        int __aidl_write_pos = SafeParcelWriter.beginObject(dest);
        SafeParcelWriter.writeString(dest, 1, this.state);
        SafeParcelWriter.writeLong(dest, 2, this.updateTime);
        SafeParcelWriter.writeString(dest, 3, this.extra);
        SafeParcelWriter.finishObject(dest, __aidl_write_pos);
    }

    /**
     * Reads tagged fields in any order up to the header's end position and skips unknown ids.
     * Absent fields fall back to empty strings and 0.
     */
    protected Status(Parcel in) {
        String __aidl_mState = "";
        long __aidl_mUpdateTime = 0L;
        String __aidl_mExtra = "";
        {
            int _aidl_end_pos = SafeParcelReader.readObjectHeader(in);
            while (in.dataPosition() < _aidl_end_pos) {
                int _aidl_list_header = SafeParcelReader.readHeader(in);
                switch (SafeParcelReader.getFieldId(_aidl_list_header)) {
                    case 1:
                        __aidl_mState = SafeParcelReader.readString(in, _aidl_list_header);
                        break;
                    case 2:
                        __aidl_mUpdateTime = SafeParcelReader.readLong(in, _aidl_list_header);
                        break;
                    case 3:
                        __aidl_mExtra = SafeParcelReader.readString(in, _aidl_list_header);
                        break;
                    default:
                        SafeParcelReader.skipField(in, _aidl_list_header);
                }
            }
            // Stopping short of or past the end position means field lengths disagreed with the
            // header, so the parcel is rejected.
            if (in.dataPosition() != _aidl_end_pos) {
                throw new SafeParcelReader.ParseException(_aidl_end_pos, in);
            }
        }
        state = __aidl_mState;
        updateTime = __aidl_mUpdateTime;
        extra = __aidl_mExtra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Status status = (Status) o;
        // updateTime takes part, so two statuses with the same state and extra built a millisecond
        // apart are unequal.
        return updateTime == status.updateTime && Objects.equals(state, status.state) && Objects.equals(extra, status.extra);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, updateTime, extra);
    }

    @Override
    public String toString() {
        return "Status{" +
                "state='" + state + '\'' +
                ", updateTime=" + updateTime +
                ", extra='" + extra + '\'' +
                '}';
    }
}
