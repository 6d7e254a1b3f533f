/*
 * Holds one lazily created engine that owns the app context, the listeners, location tracking,
 * thread counts and the device id. init resets its state, hands the context to the settings store
 * and the database, and loads or creates the device id; it must run before the stores or
 * getContext are used. Location fixes from enabled providers replace mLocation and go to every
 * registered delegate, and getLocation falls back to the point given through setIpLocation. Thread
 * counts change only while they are not marked fixed.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.dranenor.delegates.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The engine's shared state: the stores, the location, the thread counts and the device id.
 * init(context) must run before anything else uses it.
 */
public class SpeedTestEngine {
	/** What the engine tells the screens that listen to it. */
	public interface SpeedTestEngineDelegate {
		void speedTestEngineLocationUpdated(Location newLocation, Location oldLocation);

		void speedTestEngineServersUpdated();

		void speedTestClientAppVersion(String latestVersion);
	}

	public static final int DEFAULT_DOWNLOAD_THREAD_COUNT = 4;
	public static final int DEFAULT_UPLOAD_THREAD_COUNT = 2;

	private static SpeedTestEngine sInstance = null;

	private Context mContext = null;
	/**
	 * A delegate is registered once at most; notifications loop over a copy, so a delegate may add
	 * or remove itself during its callback without a ConcurrentModificationException.
	 */
	private final ArrayList<SpeedTestEngineDelegate> mDelegates = new ArrayList<SpeedTestEngineDelegate>();
	private final Logger mLogger = new Logger.AndroidLogger();
	private boolean mDebug = false;

	private int mDownloadThreadCount = DEFAULT_DOWNLOAD_THREAD_COUNT;
	private boolean mDownloadThreadCountFixed = false;
	private int mUploadThreadCount = DEFAULT_UPLOAD_THREAD_COUNT;
	private boolean mUploadThreadCountFixed = false;
	private String mDeviceId = null;
	private int mMaxUpdateCount = 5;
	private float mDensity = 1.0f;
	private int mPingClosestServersCount = 5;

	private LocationManager mLocationManager = null;
	private Location mLocation = null;
	private LatLon mIpLocation = null;
	private boolean mLocationUpdating = false;
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Location old = mLocation;
			mLocation = location;
			for (SpeedTestEngineDelegate delegate : new ArrayList<SpeedTestEngineDelegate>(mDelegates)) {
				delegate.speedTestEngineLocationUpdated(location, old);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Synchronized so two threads cannot create two instances; the instance lives for the process
	 * and init may run on it again.
	 */
	public static synchronized SpeedTestEngine getInstance() {
		if (sInstance == null) {
			sInstance = new SpeedTestEngine();
		}
		return sInstance;
	}

	public void init(Context context) {
		mContext = context;
		// A second init drops delegates registered before and forgets both the device location and
		// the IP location.
		mDelegates.clear();
		mLocation = null;
		mIpLocation = null;
		mLocationUpdating = false;
		SettingsDb.setContext(context);
		SpeedTestDB.init(context);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Read from settings first, so once stored the id stays the same across starts; otherwise
		// ANDROID_ID is used, or a random UUID when that is null, and the value is saved.
		mDeviceId = SettingsDb.getSettingString(context, "DeviceId", null);
		if (mDeviceId == null) {
			mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (mDeviceId == null) {
				mDeviceId = UUID.randomUUID().toString();
			}
			SettingsDb.setSettingString(context, "DeviceId", mDeviceId);
		}

		// Distances show in miles where the device's country gives road distances in miles.
		String country = context.getResources().getConfiguration().locale.getCountry();
		// Rewritten on every init, so it follows the current locale; country "GB" gives true, "DE"
		// gives false.
		SettingsDb.setSettingBoolean(context, "UseMiles", Arrays.asList("US", "GB", "LR", "MM").contains(country));
	}

	public Context getContext() {
		return mContext;
	}

	/** The address the config, server list and results go through, from the settings. */
	public String getServerUrl() {
		// Read on each call, so a changed setting applies to the next request; the default applies
		// when none is stored.
		return SettingsDb.getSettingString(mContext, SettingsDb.SETTING_SERVER_URL, SettingsDb.DEFAULT_SERVER_URL);
	}

	public void addDelegate(SpeedTestEngineDelegate delegate) {
		if (!mDelegates.contains(delegate)) {
			mDelegates.add(delegate);
		}
	}

	public void removeDelegate(SpeedTestEngineDelegate delegate) {
		mDelegates.remove(delegate);
	}

	void notifyServersUpdated() {
		for (SpeedTestEngineDelegate delegate : new ArrayList<SpeedTestEngineDelegate>(mDelegates)) {
			delegate.speedTestEngineServersUpdated();
		}
	}

	void notifyClientAppVersion(String latestVersion) {
		for (SpeedTestEngineDelegate delegate : new ArrayList<SpeedTestEngineDelegate>(mDelegates)) {
			delegate.speedTestClientAppVersion(latestVersion);
		}
	}

	// Location

	public void startLocationUpdates() {
		// Returns before init and while updates already run, so the listener is not registered
		// twice.
		if (mLocationManager == null || mLocationUpdating) {
			return;
		}
		try {
			// getProviders(true) lists only enabled providers; the first last-known fix found
			// becomes the location when none is held yet.
			for (String provider : mLocationManager.getProviders(true)) {
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null && mLocation == null) {
					mLocation = last;
				}
				// Each provider reports at most every 60000 ms and only after a move of at least
				// 100 m.
				mLocationManager.requestLocationUpdates(provider, 60000, 100, mLocationListener);
			}
			mLocationUpdating = true;
		} catch (SecurityException ex) {
			mLogger.e("SpeedTestEngine", "No permission for location updates", ex);
		}
	}

	public void stopLocationUpdates() {
		if (mLocationManager != null && mLocationUpdating) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationUpdating = false;
		}
	}

	/**
	 * The device's own location when it has one, else the one the config gave for its IP, else
	 * null.
	 */
	public Location getLocation() {
		if (mLocation != null) {
			return mLocation;
		}
		if (mIpLocation != null) {
			// A fresh Location with provider "ip" is built on each call from the stored lat and
			// lon.
			Location location = new Location("ip");
			location.setLatitude(mIpLocation.getLat());
			location.setLongitude(mIpLocation.getLon());
			return location;
		}
		return null;
	}

	void setIpLocation(LatLon ipLocation) {
		mIpLocation = ipLocation;
	}

	// Thread counts: a fixed count is kept until it is unfixed.

	public int getDownloadThreadCount() {
		return mDownloadThreadCount;
	}

	public void setDownloadThreadCount(int count) {
		// While fixed, set calls are ignored: fixed at 4, setDownloadThreadCount(8) leaves 4.
		if (!mDownloadThreadCountFixed) {
			mDownloadThreadCount = count;
		}
	}

	public void setDownloadThreadCountFixed(boolean fixed) {
		mDownloadThreadCountFixed = fixed;
	}

	public int getUploadThreadCount() {
		return mUploadThreadCount;
	}

	public void setUploadThreadCount(int count) {
		if (!mUploadThreadCountFixed) {
			mUploadThreadCount = count;
		}
	}

	public void setUploadThreadCountFixed(boolean fixed) {
		mUploadThreadCountFixed = fixed;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
		// Persisted so the next init reuses this id.
		SettingsDb.setSettingString(mContext, "DeviceId", deviceId);
	}

	public void setMaxUpdateCount(int maxUpdateCount) {
		mMaxUpdateCount = maxUpdateCount;
	}

	public void setDensity(float density) {
		mDensity = density;
	}

	public int getPingClosestServersCount() {
		return mPingClosestServersCount;
	}

	public void setPingClosestServersCount(int count) {
		mPingClosestServersCount = count;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public Logger getLogger() {
		return mLogger;
	}
}
