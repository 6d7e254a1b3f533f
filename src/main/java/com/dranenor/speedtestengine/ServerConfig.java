package com.dranenor.speedtestengine;

import java.util.Comparator;

/**
 * A test server from the server list: id, name, sponsor, the URL its tests go to, its location
 * and its distance from the user in km.
 */
public class ServerConfig {
	public static final Comparator<ServerConfig> DISTANCE_ASCENDING_ORDER = new Comparator<ServerConfig>() {
		@Override
		public int compare(ServerConfig a, ServerConfig b) {
			return Double.compare(a.getDistance(), b.getDistance());
		}
	};

	private long mServerId;
	private String mName;
	private String mSponsor;
	private String mUrl;
	private double mLat;
	private double mLon;
	private double mDistance = -1;
	private int mLatency = -1;

	public ServerConfig(long serverId, String name, String sponsor, String url, double lat, double lon) {
		mServerId = serverId;
		mName = name;
		mSponsor = sponsor;
		mUrl = url;
		mLat = lat;
		mLon = lon;
	}

	public long getServerId() {
		return mServerId;
	}

	public String getName() {
		return mName;
	}

	public String getSponsor() {
		return mSponsor;
	}

	public String getUrl() {
		return mUrl;
	}

	public double getLat() {
		return mLat;
	}

	public double getLon() {
		return mLon;
	}

	public double getDistance() {
		return mDistance;
	}

	/** Sets the distance in km from the given point, along the earth's surface. */
	public void setDistanceFrom(LatLon from) {
		double lat1 = Math.toRadians(from.getLat());
		double lat2 = Math.toRadians(mLat);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(mLon - from.getLon());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		mDistance = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The lowest latency measured to this server in ms, -1 before any. */
	public int getLatency() {
		return mLatency;
	}

	public void setLatency(int latency) {
		mLatency = latency;
	}
}
