/*
 * Describes what the client may do (run and/or log) and, optionally, an available update (version,
 * link, changelog), and carries this across process boundaries as a Parcelable. Permissions are a
 * two-bit mask of FLAG_RUN and FLAG_LOG. The update details exist only when one of the
 * update-aware constructors was used or the parcel said so; otherwise their getters yield null.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Bootstrap implements Parcelable {
	
	/**
	 * FULL is binary 11 = 3 (run and log), DONT_LOG is 01 = 1 (only FLAG_RUN set), NONE is 0; test
	 * bits with e.g. (permissions & FLAG_LOG) != 0.
	 */
	public static final int 	FULL 			= Integer.parseInt("11", 2);
	public static final int 	DONT_LOG 		= Integer.parseInt("01", 2);
	public static final int 	NONE 			= Integer.parseInt("00", 2);
	
	public static final int		FLAG_RUN		= Integer.parseInt("01" ,2);
	public static final int		FLAG_LOG		= Integer.parseInt("10" ,2);
	
	private int permissions = 0;
	private boolean update = false;
	private Version currentVersion = null;
	private String updateLink = null;
	private String changelog = null;
	
	/**
	 * Semantically null value.
	 */
	public Bootstrap() {}
	
	public Bootstrap(int permissions) {
		super();
		this.permissions = permissions;
	}

	/**
	 * Any constructor taking a Version marks an update as present, even when link and changelog
	 * stay null.
	 */
	public Bootstrap(int permissions, Version currentVersion) {
		this(permissions, currentVersion, null, null);
	}

	public Bootstrap(int permissions, Version currentVersion, String updateLink, String changeLog) {
		super();
		this.permissions = permissions;
		this.update = true;
		this.currentVersion = currentVersion;
		this.updateLink = updateLink;
		this.changelog = changeLog;
	}
	
	public Bootstrap(Parcel src) {
		readFromParcel(src);
	}
	
	public int getPermissions() {
		return permissions;
	}

	public boolean hasUpdate() {
		return update;
	}

	public Version getCurrentVersion() {
		// Gated on hasUpdate so stale update fields are never exposed for a no-update bootstrap.
		return hasUpdate() ? currentVersion : null;
	}

	public String getUpdateLink() {
		return hasUpdate() ? updateLink : null;
	}

	public String getChangeLog() {
		return hasUpdate() ? changelog : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(permissions);
		// Written as a boxed Boolean so readFromParcel can read it back with readValue and unbox
		// it.
		dest.writeValue(update);
		// The three update fields are written only when an update exists; readFromParcel mirrors
		// this exact order and condition, so both methods must change together.
		if(update) {
			dest.writeValue(currentVersion);
			dest.writeString(updateLink);
			dest.writeString(changelog);
		}
	}
	
	public final void readFromParcel(Parcel src) {
		permissions = src.readInt();
		update = (Boolean) src.readValue(null);
		if(update) {
			currentVersion = (Version) src.readValue(null);
			updateLink = src.readString();
			changelog = src.readString();
		}
	}

	public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap>() {
		
		@Override
		public Bootstrap[] newArray(int size) {
			return new Bootstrap[size];
		}
		
		@Override
		public Bootstrap createFromParcel(Parcel source) {
			return new Bootstrap(source);
		}
	};
	
}
