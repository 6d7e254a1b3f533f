/*
 * Holds a latitude/longitude pair with its source and update time, and maps the source to the
 * integer codes -1 (Unknown), 0 (IP) and 1 (GPS) and back.
 */
package com.dranenor.speedtestengine;

import java.util.Date;

public class LatLon {
	public enum Source {
		Unknown,
		IP,
		GPS
	}
	
	protected Source mSource = Source.Unknown;
	/**
	 * Coordinates default to -1 until a constructor sets them.
	 */
	protected double mLat = -1;
	protected double mLon = -1;
	protected Date	 mLastUpdate = null;
	
	public LatLon() {
		mLastUpdate = new Date();
	}
	
	public LatLon(Source source, double lat, double lon) {
		mSource = source;
		mLat = lat;
		mLon = lon;
		mLastUpdate = new Date();
	}
	
	public LatLon(Source source, double lat, double lon, Date lastUpdate) {
		mSource = source;
		mLat = lat;
		mLon = lon;
		mLastUpdate = lastUpdate;
	}
	
	public void setSourceInt(int sourceInt) {
		// Any code other than 0 or 1, including -1, gives Unknown, so setSourceInt(getSourceInt())
		// always restores the same source.
		switch (sourceInt) {
			case 0:
				mSource = Source.IP;
				break;
			case 1:
				mSource = Source.GPS;
				break;
				
			default:
				mSource = Source.Unknown;
				break;
		}
	}
	
	public double getLat() {
		return mLat;
	}
	
	public double getLon() {
		return mLon;
	}
	
	public Source getSource() {
		return mSource;
	}
	
	protected static int getSourceInt(Source source) {
		int sourceInt = -1;
		switch (source) {
			case Unknown:
				sourceInt = -1;
				break;
			case IP:
				sourceInt = 0;
				break;
			case GPS:
				sourceInt = 1;
				break;
		}
		return sourceInt;
	}
	
	public int getSourceInt() {
		return getSourceInt(mSource);
	}
}
