/*
 * Runs a screen's speed tests in two stages chained through completion callbacks. Preparation
 * fetches the config, then the server list, sorts the stored servers by distance and measures
 * latency to the nearest few in turn, keeping the lowest as best; the current server is the
 * Settings choice if still stored, else the best. A run queues latency, download and upload,
 * starts them one at a time, collects each reading into a TestResult, then posts it and saves it
 * under the id the server answers. mBusy blocks overlapping starts and is cleared when a stage
 * ends or fails.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.tasks.DownloadTestTask;
import com.dranenor.speedtestengine.tasks.LatencyTestTask;
import com.dranenor.speedtestengine.tasks.UploadTestTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Drives one screen's speed tests. prepareEngine fetches the config and the server list, measures
 * the latency to the closest servers and makes the best one, or the one chosen in Settings,
 * current. startTest then runs latency, download and upload in turn against it, and the finished
 * result is posted and saved in the history. Every call to the delegate comes on the main thread.
 */
public class SpeedTestHandler implements TestTaskCallbacks {
	private static final String LOGTAG = "SpeedTestHandler";
	public static final String SETTING_CURRENT_SERVER_ID = "CurrentServerId";
	public static final String SETTING_CURRENT_SERVER_CHANGED = "CurrentServerChanged";

	private final SpeedTestDelegate mDelegate;
	private final SpeedTestEngine mEngine;
	private final Context mContext;

	/**
	 * mBusy refuses a new preparation or run while one is in progress; mPreparationSuccess gates
	 * startTest and refresh.
	 */
	private boolean mBusy = false;
	private boolean mPreparationSuccess = false;
	private ServerConfig mBestServer = null;
	private ServerConfig mCurrentServer = null;

	/**
	 * Tests left in the current run; nextTest takes them from the head.
	 */
	private final LinkedList<SpeedTestType> mPendingTests = new LinkedList<SpeedTestType>();
	private TestResult mTestResult = null;

	public SpeedTestHandler(SpeedTestDelegate delegate) {
		mDelegate = delegate;
		mEngine = SpeedTestEngine.getInstance();
		// The context comes from the engine, so SpeedTestEngine.init must have run before a
		// handler is built.
		mContext = mEngine.getContext();
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service, no active network, or a network not connected all count as
		// offline.
		return info != null && info.isConnected();
	}

	/** Takes the server chosen in Settings when the choice changed since it was last taken. */
	public void refresh() {
		// Only after a successful preparation, so mBestServer is there as a fallback; the flag is
		// cleared first so one change is taken once.
		if (mPreparationSuccess && SettingsDb.getSettingBoolean(mContext, SETTING_CURRENT_SERVER_CHANGED, false)) {
			SettingsDb.setSettingBoolean(mContext, SETTING_CURRENT_SERVER_CHANGED, false);
			chooseCurrentServer();
		}
	}

	private void chooseCurrentServer() {
		long serverId = SettingsDb.getSettingLong(mContext, SETTING_CURRENT_SERVER_ID, -1L);
		// Ids below 0, such as the -1 default, mean no choice; a stored id no longer in the
		// servers table also falls back to the best server.
		ServerConfig chosen = serverId >= 0 ? SpeedTestDB.getServer(serverId) : null;
		mCurrentServer = chosen != null ? chosen : mBestServer;
	}

	public ServerConfig getCurrentServer() {
		refresh();
		return mCurrentServer;
	}

	public SpeedUnit getSpeedUnit() {
		// Index 0 is used when none is stored.
		return SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(mContext, "speedUnitIndex", 0));
	}

	public boolean getPreperationSuccess() {
		return mPreparationSuccess;
	}

	public boolean isEngineBusy() {
		return mBusy;
	}

	private void fail(SpeedTestError error) {
		mBusy = false;
		// Clearing the queue keeps a later nextTest from resuming the abandoned run.
		mPendingTests.clear();
		mDelegate.speedTestError(error);
	}

	// Preparation

	public void prepareEngine() {
		if (mBusy) {
			return;
		}
		// Offline is reported without setting mBusy, so prepareEngine can be called again at once.
		if (!isOnline(mContext)) {
			mDelegate.speedTestError(SpeedTestError.DEVICE_NOT_ONLINE);
			return;
		}
		mBusy = true;
		// Reset first so startTest stays blocked until this preparation ends well.
		mPreparationSuccess = false;
		mDelegate.speedTestPreparingEngine();

		RetrieveServerListTask configTask = new RetrieveServerListTask();
		configTask.setContext(mContext);
		// This first request, to the config address, is set to ignore servers; the list comes from
		// the second request in retrieveServers.
		configTask.setIgnoreServers(true);
		configTask.setCustomClientFeed(true);
		configTask.setPostExecute(new RetrieveServerListTaskComplete() {
			@Override
			public void run() {
				if (mResult) {
					retrieveServers();
				} else {
					fail(SpeedTestError.CONFIG_RETRIEVAL);
				}
			}
		});
		configTask.execute(mEngine.getServerUrl() + "config");
	}

	private void retrieveServers() {
		RetrieveServerListTask serversTask = new RetrieveServerListTask();
		serversTask.setContext(mContext);
		serversTask.setParseLocation(false);
		serversTask.setPostExecute(new RetrieveServerListTaskComplete() {
			@Override
			public void run() {
				if (!mResult) {
					// A failed server list also reports CONFIG_RETRIEVAL; there is no separate
					// error for it.
					fail(SpeedTestError.CONFIG_RETRIEVAL);
					return;
				}
				mDelegate.speedTestNewTestConfigComplete();
				// Engine listeners hear of the new list, and of a stored latest version if any,
				// before the closest servers are searched.
				mEngine.notifyServersUpdated();
				String latestVersion = SettingsDb.getSettingString(mContext, XmlConfigHandler.SETTING_LATEST_VERSION, null);
				if (latestVersion != null) {
					mEngine.notifyClientAppVersion(latestVersion);
				}
				findClosestServers();
			}
		});
		serversTask.execute(mEngine.getServerUrl() + "servers");
	}

	private void findClosestServers() {
		Location location = mEngine.getLocation();
		// Without a location every distance is -1, all compare equal, and the stable sort keeps id
		// order, so the lowest ids are measured.
		LatLon from = location == null ? null
				: new LatLon(LatLon.Source.GPS, location.getLatitude(), location.getLongitude());
		ArrayList<ServerConfig> servers = SpeedTestDB.getAllServersIntoArray(from);
		if (servers.isEmpty()) {
			fail(SpeedTestError.SERVER_LIST_EMPTY);
			return;
		}
		Collections.sort(servers, ServerConfig.DISTANCE_ASCENDING_ORDER);
		mBestServer = null;
		// Example: with 5 to measure and 3 servers, subList(0, 3) takes all three; the copy
		// detaches the list from the sorted one.
		pingServer(new ArrayList<ServerConfig>(
				servers.subList(0, Math.min(mEngine.getPingClosestServersCount(), servers.size()))), 0);
	}

	/** Measures the latency of closest[index], then of the next, keeping the quickest. */
	private void pingServer(final List<ServerConfig> closest, final int index) {
		// Past the last server: if none answered the result is FIND_CLOSEST_SERVER, otherwise the
		// handler becomes ready.
		if (index >= closest.size()) {
			if (mBestServer == null) {
				fail(SpeedTestError.FIND_CLOSEST_SERVER);
				return;
			}
			mDelegate.speedTestFindingClosestServerComplete();
			mBusy = false;
			mPreparationSuccess = true;
			// The pending-change flag is cleared because chooseCurrentServer reads the Settings
			// choice right now anyway.
			SettingsDb.setSettingBoolean(mContext, SETTING_CURRENT_SERVER_CHANGED, false);
			chooseCurrentServer();
			mDelegate.speedTestReady();
			return;
		}
		final ServerConfig server = closest.get(index);
		// Reports the 0-based index of the server being measured.
		mDelegate.speedTestFindingClosestServer(index);
		try {
			new LatencyTestTask(new TestTaskCallbacks() {
				@Override
				public void testProgress(TestParameters reading) {
				}

				@Override
				public void testSuccess(TestParameters reading) {
					server.setLatency(((TestParametersLatency) reading).getMinPing());
					// Strictly lower wins, so on a tie the nearer server, measured earlier, stays
					// best.
					if (mBestServer == null || server.getLatency() < mBestServer.getLatency()) {
						mBestServer = server;
					}
					// Each server is measured only after the previous one finished or failed, so
					// measurements never overlap.
					pingServer(closest, index + 1);
				}

				@Override
				public void testFailed(SpeedTestType type, SpeedTestError error) {
					pingServer(closest, index + 1);
				}
			}).start(testUrl(server, SpeedTestType.Latency));
		} catch (MalformedURLException ex) {
			pingServer(closest, index + 1);
		}
	}

	/** The server's URL is its upload address; the others stand beside it. */
	static URL testUrl(ServerConfig server, SpeedTestType type) throws MalformedURLException {
		String url = server.getUrl();
		String base = url.substring(0, url.lastIndexOf('/') + 1);
		switch (type) {
			case Latency:
				return new URL(base + "latency.txt");
			case Download:
				return new URL(base + "download");
			default:
				return new URL(url);
		}
	}

	// Tests

	public void startTest() {
		if (mBusy || !mPreparationSuccess) {
			return;
		}
		// A Settings change made since preparation is applied before the run starts.
		refresh();
		mBusy = true;
		mPendingTests.clear();
		mPendingTests.add(SpeedTestType.Latency);
		mPendingTests.add(SpeedTestType.Download);
		mPendingTests.add(SpeedTestType.Upload);
		mTestResult = new TestResult();
		// mBusy is already set, so startTest cannot run again while the delegate holds the start.
		if (!mDelegate.speedTestsWillStart()) {
			nextTest();
		}
	}

	public void nextTest() {
		SpeedTestType type = mPendingTests.poll();
		if (type == null) {
			// An empty queue with mBusy false means the run already ended or failed, so finishRun
			// does not run twice.
			if (mBusy) {
				finishRun();
			}
			return;
		}
		if (!mDelegate.speedTestCurrentTestPrepare(type)) {
			try {
				switch (type) {
					case Latency:
						new LatencyTestTask(this).start(testUrl(mCurrentServer, type));
						break;
					case Download:
						new DownloadTestTask(this, mEngine.getDownloadThreadCount()).start(testUrl(mCurrentServer, type));
						break;
					case Upload:
						new UploadTestTask(this, mEngine.getUploadThreadCount()).start(testUrl(mCurrentServer, type));
						break;
				}
			} catch (MalformedURLException ex) {
				// A malformed URL fails the test like a run failure, which stops the whole run.
				testFailed(type, SpeedTestError.TEST_RUN);
			}
		}
	}

	@Override
	public void testProgress(TestParameters reading) {
		mDelegate.speedTestResultUpdate(reading);
	}

	@Override
	public void testSuccess(TestParameters reading) {
		// Each reading is cast to its own parameters class; for latency only the minimum ping is
		// kept.
		switch (reading.getType()) {
			case Latency:
				mTestResult.setLatency(((TestParametersLatency) reading).getMinPing());
				break;
			case Download:
				mTestResult.setDownload(((TestParametersTransfer) reading).getSpeed());
				break;
			case Upload:
				mTestResult.setUpload(((TestParametersTransfer) reading).getSpeed());
				break;
		}
		mDelegate.speedTestResultComplete(reading);
		// Unless the delegate takes over, the next queued test starts at once, and an empty queue
		// finishes the run.
		if (!mDelegate.speedTestCurrentTestFinalize(reading.getType())) {
			nextTest();
		}
	}

	@Override
	public void testFailed(SpeedTestType type, SpeedTestError error) {
		// One failed test ends the whole run: the remaining tests are dropped and no result is
		// posted or saved.
		mBusy = false;
		mPendingTests.clear();
		mDelegate.speedTestResultError(type, error);
	}

	/** Posts the run's result, saves it under the id the server answers, and tells the delegate. */
	private void finishRun() {
		mBusy = false;
		// Held in a final local so the post callback saves this run's result even if a new run
		// replaces mTestResult.
		final TestResult result = mTestResult;
		result.setDate(new Date());
		result.setConnectionType(getConnectionType());
		Location location = mEngine.getLocation();
		if (location != null) {
			result.setLocation(location.getLatitude(), location.getLongitude());
		}
		result.setServerName(mCurrentServer.getName());
		result.setInternalIp(SettingsDb.getLocalAddressText(true));
		// Empty string when no external address was stored.
		result.setExternalIp(SettingsDb.getSettingString(mContext, XmlConfigHandler.SETTING_MY_IP, ""));

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("download", Integer.toString(result.getDownload())));
		data.add(new BasicNameValuePair("upload", Integer.toString(result.getUpload())));
		data.add(new BasicNameValuePair("ping", Integer.toString(result.getLatency())));
		data.add(new BasicNameValuePair("serverid", Long.toString(mCurrentServer.getServerId())));
		data.add(new BasicNameValuePair("deviceid", mEngine.getDeviceId()));
		data.add(new BasicNameValuePair("connectiontype", result.getConnectionType().toString()));
		HttpPostTask post = new HttpPostTask(mEngine.getServerUrl() + "result", data);
		post.setPostComplete(new HttpPostTaskComplete() {
			@Override
			public void run() {
				// mResult is the id the server answered, 0 when none; the result reaches the
				// history from this callback.
				result.setResultId(mResult);
				SpeedTestDB.addResult(result);
			}
		});
		post.execute();
		mDelegate.speedTestsComplete();
	}

	private ConnectionType getConnectionType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return ConnectionType.Unknown;
		}
		// Wi-Fi by network type; otherwise the mobile subtype is mapped, and any subtype that maps
		// to Unknown counts as Cell.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return ConnectionType.Wifi;
		}
		ConnectionType type = ConnectionType.fromNetworkType(info.getSubtype());
		return type == ConnectionType.Unknown ? ConnectionType.Cell : type;
	}
}
