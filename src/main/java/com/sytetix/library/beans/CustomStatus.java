/*
 * Holds an immutable pair of strings, both final and set once by a constructor. In a Parcel it is
 * two strings, date then text, and CREATOR rebuilds it through the Parcel constructor.
 */
package com.sytetix.library.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A status text the user set earlier, with the UTC date string it was set at. It is Serializable
 * because the service puts the list into a broadcast as a Serializable extra, and Parcelable
 * because the receiver reads that extra as a Parcelable list.
 */
public class CustomStatus implements Parcelable, Serializable {
	/**
	 * Fixed, so Java-serialized copies stay readable while the two fields keep their names and
	 * types.
	 */
	private static final long serialVersionUID = 1L;

	private final String statusDate;
	private final String statusText;

	/**
	 * The date comes first, as in the "date"/"status" pairs of the favorites response.
	 */
	public CustomStatus(String statusDate, String statusText) {
		this.statusDate = statusDate;
		this.statusText = statusText;
	}

	/**
	 * The fields must be read in the same order writeToParcel writes them.
	 */
	public CustomStatus(Parcel in) {
		statusDate = in.readString();
		statusText = in.readString();
	}

	public String getStatusDate() {
		return statusDate;
	}

	public String getStatusText() {
		return statusText;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel.writeString accepts null, so a missing date or text comes back as null.
		dest.writeString(statusDate);
		dest.writeString(statusText);
	}

	/**
	 * The platform looks up this exact field name when it unparcels the list; newArray serves
	 * typed arrays.
	 */
	public static final Parcelable.Creator<CustomStatus> CREATOR = new Parcelable.Creator<CustomStatus>() {
		@Override
		public CustomStatus createFromParcel(Parcel in) {
			return new CustomStatus(in);
		}

		@Override
		public CustomStatus[] newArray(int size) {
			return new CustomStatus[size];
		}
	};
}
