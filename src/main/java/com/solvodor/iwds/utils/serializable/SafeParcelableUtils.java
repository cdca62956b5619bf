package com.solvodor.iwds.utils.serializable;

import com.solvodor.iwds.os.SafeParcel;
import com.solvodor.iwds.os.SafeParcelable;

public class SafeParcelableUtils {

    /**
     * The parcel is recycled only after marshall() has produced the bytes.
     */
    public static byte[] marshall(SafeParcelable p) {
        SafeParcel parcel = SafeParcel.obtain();

        p.writeToParcel(parcel, 0);
        byte[] marshell = parcel.marshall();
        parcel.recycle();
        return marshell;
    }

    /**
     * Rewinds to 0 so reads start at the first byte; the caller owns the returned parcel and must
     * recycle it.
     */
    public static SafeParcel unmarshall(byte[] marshell) {
        SafeParcel parcel = SafeParcel.obtain();
        parcel.unmarshall(marshell, 0, marshell.length);
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * The parcel is recycled right after creation, so creator must not keep it.
     */
    public static <T> T unmarshall(byte[] marshell, SafeParcelable.Creator<T> creator) {
        final SafeParcel parcel = unmarshall(marshell);
        T instance = creator.createFromParcel(parcel);
        parcel.recycle();
        return instance;
    }

}
