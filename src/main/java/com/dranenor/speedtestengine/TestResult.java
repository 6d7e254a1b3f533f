/*
 * A plain holder for one run's values, with a getter and setter per field. Every field starts with
 * a value, so a new result reads as an empty run instead of holding nulls. The date is the
 * creation time, the connection type is Unknown, strings are empty and numbers are zero. Latitude
 * and longitude are set together, and the rest are set one by one.
 */
package com.dranenor.speedtestengine;

import java.util.Date;

/**
 * One finished run as the history keeps it. Speeds are in bytes per second, latency in ms. The
 * result id is the one the server gave when the result was posted, 0 if it gave none.
 */
public class TestResult {
	private long mResultId = 0;
	/**
	 * Set when the object is built, not when the run ends; setDate replaces it.
	 */
	private Date mDate = new Date();
	private ConnectionType mConnectionType = ConnectionType.Unknown;
	private double mLatitude = 0;
	private double mLongitude = 0;
	private String mServerName = "";
	private String mInternalIp = "";
	private String mExternalIp = "";
	private int mDownload = 0;
	private int mUpload = 0;
	private int mLatency = 0;

	public long getResultId() {
		return mResultId;
	}

	public void setResultId(long resultId) {
		mResultId = resultId;
	}

	public Date getDate() {
		return mDate;
	}

	/**
	 * The given Date is stored as it is, so changing that Date object later also changes this
	 * result.
	 */
	public void setDate(Date date) {
		mDate = date;
	}

	public ConnectionType getConnectionType() {
		return mConnectionType;
	}

	public void setConnectionType(ConnectionType connectionType) {
		mConnectionType = connectionType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * Latitude and longitude can only be set as a pair.
	 */
	public void setLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public String getServerName() {
		return mServerName;
	}

	public void setServerName(String serverName) {
		mServerName = serverName;
	}

	public String getInternalIp() {
		return mInternalIp;
	}

	public void setInternalIp(String internalIp) {
		mInternalIp = internalIp;
	}

	public String getExternalIp() {
		return mExternalIp;
	}

	public void setExternalIp(String externalIp) {
		mExternalIp = externalIp;
	}

	public int getDownload() {
		return mDownload;
	}

	public void setDownload(int download) {
		mDownload = download;
	}

	public int getUpload() {
		return mUpload;
	}

	public void setUpload(int upload) {
		mUpload = upload;
	}

	public int getLatency() {
		return mLatency;
	}

	public void setLatency(int latency) {
		mLatency = latency;
	}
}
