/*
 * Carries a locale as two strings, Language and Country, across process boundaries. Both
 * writeToParcel methods write Language and then Country, and the matching Creator methods read
 * them back in that same order, so a change to one side must be made on the other. The Creator
 * serves both the Android Parcel path and the SafeParcel path.
 */
package com.solvodor.iwds.datatransactor.elf;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvodor.iwds.os.SafeParcel;
import com.solvodor.iwds.os.SafeParcelable;

public class LocaleInfo implements Parcelable, SafeParcelable
{
	public final static Creator CREATOR = new Creator();
	/**
	 * Language and Country start as empty strings only for objects made with new; objects built by
	 * the Creator hold whatever the parcel returned.
	 */
	public String Language = "";
	public String Country = "";

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order here must match the read order in Creator.createFromParcel(Parcel), or
		// the two fields would come back swapped.
		parcel.writeString(Language);
		parcel.writeString(Country);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(SafeParcel dest, int flags) {
		// This mirrors the Parcel version; Creator.createFromParcel(SafeParcel) depends on this
		// same order.
		dest.writeString(Language);
		dest.writeString(Country);
	}

	@Override
	public String toString() {
		return "LocaleInfo: Language " + Language
				+ " Country:" + Country;
	}

	public static final class Creator implements
			Parcelable.Creator<LocaleInfo>, SafeParcelable.Creator<LocaleInfo> {

		@Override
		public LocaleInfo createFromParcel(Parcel parcel) {
			LocaleInfo info = new LocaleInfo();
			info.Language = parcel.readString();
			info.Country = parcel.readString();

			return info;
		}

		@Override
		public LocaleInfo createFromParcel(SafeParcel parcel) {
			LocaleInfo info = new LocaleInfo();
			info.Language = parcel.readString();
			info.Country = parcel.readString();

			return info;
		}

		@Override
		public LocaleInfo[] newArray(int size) {
			return new LocaleInfo[size];
		}
	}
}
