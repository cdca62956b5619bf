/*
 * Turns a SafeParcelable into bytes and back through SafeParcel objects taken with obtain and
 * given back with recycle.
 */
package com.solvodor.iwds.utils.serializable;

import com.solvodor.iwds.os.SafeParcel;
import com.solvodor.iwds.os.SafeParcelable;

public class SafeParcelableUtils {

    public static byte[] marshall(SafeParcelable p) {
        SafeParcel parcel = SafeParcel.obtain();

        p.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * The parcel is positioned at its start for reading; the caller owns it and must recycle it.
     */
    public static SafeParcel unmarshall(byte[] bytes) {
        SafeParcel parcel = SafeParcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }

    public static <T> T unmarshall(byte[] bytes, SafeParcelable.Creator<T> creator) {
        final SafeParcel parcel = unmarshall(bytes);
        // The parcel is recycled only after the creator has read from it.
        T instance = creator.createFromParcel(parcel);
        parcel.recycle();
        return instance;
    }

}
