package ashy.earl.common.parcel;

import android.os.Parcelable;

/**
 * A Parcelable written with {@link SafeParcelWriter}: fields carry ids and sizes, so a reader skips
 * the fields it doesn't know and both sides may add fields.
 */
public interface SafeParcelable extends Parcelable {
}
