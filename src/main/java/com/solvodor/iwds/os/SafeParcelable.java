/*
 * A writer and Creator pair for SafeParcel; both sides must handle their fields in the same order.
 */
package com.solvodor.iwds.os;

/**
 * An object that writes itself to a SafeParcel, read back by its Creator.
 */
public interface SafeParcelable {

	void writeToParcel(SafeParcel dest, int flags);

	public interface Creator<T> {
		T createFromParcel(SafeParcel source);
	}
}
