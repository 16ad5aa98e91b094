/*
 * Carries one record as an id plus JSON object text, and keeps both the raw string and its parsed
 * JSONObject so readers can use either. It passes between processes as a field-tagged parcel.
 * Every constructor ends with all three fields set, and text that does not parse becomes an
 * unchecked RuntimeException. Equality and hashing look only at id and the raw record string.
 */
package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.common.parcel.SafeParcelable;
import ashy.earl.common.parcel.SafeParcelReader;
import ashy.earl.common.parcel.SafeParcelWriter;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PosRecord implements SafeParcelable {

    public static final Parcelable.Creator<PosRecord> CREATOR = new Parcelable.Creator<PosRecord>() {
        @Override
        public PosRecord createFromParcel(Parcel in) {
            return new PosRecord(in);
        }

        @Override
        public PosRecord[] newArray(int size) {
            return new PosRecord[size];
        }
    };

    public final JSONObject json;
    public final String id;
    public final String record;

    public PosRecord(String id, String record) {
        this.id = id;
        this.record = record;
        // The JSONException is wrapped so callers need no checked handling, but they must pass
        // text that parses as a JSON object.
        try {
            json = new JSONObject(record);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the given JSONObject reference and snapshots its text once. Later changes to that
     * object show in json but not in record, equals or hashCode.
     */
    public PosRecord(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.record = json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 and 2 must stay in step with the cases in the parcel constructor. The
        // position returned by beginObject is what finishObject needs to close the object.
        int __aidl_write_pos = SafeParcelWriter.beginObject(dest);
        SafeParcelWriter.writeString(dest, 1, this.id);
        SafeParcelWriter.writeString(dest, 2, this.record);
        SafeParcelWriter.finishObject(dest, __aidl_write_pos);
    }

    /**
     * Reads tagged fields until the end position given by the object header, so field order does
     * not matter and unknown ids are skipped. A field missing from the parcel keeps its
     * empty-string default before parsing.
     */
    protected PosRecord(Parcel in) {
        String __aidl_mId = "";
        String __aidl_mRecord = "";
        {
            int _aidl_end_pos = SafeParcelReader.readObjectHeader(in);
            while (in.dataPosition() < _aidl_end_pos) {
                int _aidl_list_header = SafeParcelReader.readHeader(in);
                switch (SafeParcelReader.getFieldId(_aidl_list_header)) {
                    case 1:
                        __aidl_mId = SafeParcelReader.readString(in, _aidl_list_header);
                        break;
                    case 2:
                        __aidl_mRecord = SafeParcelReader.readString(in, _aidl_list_header);
                        break;
                    default:
                        SafeParcelReader.skipField(in, _aidl_list_header);
                }
            }
            // Ending anywhere but exactly at the end position means a field length disagreed with
            // the header, so the parcel is rejected.
            if (in.dataPosition() != _aidl_end_pos) {
                throw new SafeParcelReader.ParseException(_aidl_end_pos, in);
            }
        }
        id = __aidl_mId;
        record = __aidl_mRecord;
        try {
            json = new JSONObject(record);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PosRecord posRecord = (PosRecord) o;
        // Compares raw text, so records holding the same JSON with different key order or spacing
        // are unequal.
        return id.equals(posRecord.id) && record.equals(posRecord.record);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, record);
    }

    @Override
    public String toString() {
        return "PosRecord{" +
                "id='" + id + '\'' +
                ", record='" + record + '\'' +
                '}';
    }
}
