/*
 * Merges Parcelable and SafeParcelable, so one type and one Creator serve both parcel kinds.
 */
package com.solvodor.iwds.os;

import android.os.Parcelable;

public interface IwdsParcelable extends Parcelable, SafeParcelable {
	public interface Creator<T>
		extends android.os.Parcelable.Creator<T>, SafeParcelable.Creator<T> {
	}
}
