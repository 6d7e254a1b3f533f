package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A version of an application or of the library: its number (version code) and its name.
 */
public final class Version implements Parcelable {

	private int number;

	private String name;

	public Version(int number, String name) {
		this.number = number;
		this.name = name;
	}

	public Version(Parcel src) {
		number = src.readInt();
		name = src.readString();
	}

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/** The version as the collector reads it: "number" and "name". */
	public Tree toTree() {
		Tree tree = new Tree();
		tree.setValue("number", number);
		tree.setValue("name", name);
		return tree;
	}

	@Override
	public String toString() {
		return name + " (" + number + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(number);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
		@Override
		public Version createFromParcel(Parcel source) {
			return new Version(source);
		}

		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}
	};
}
