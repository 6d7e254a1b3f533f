package com.garbero.android.logic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.Configuration.Filter;
import com.garbero.android.common.Tree;
import com.garbero.android.util.Device;
import com.garbero.android.util.Files;
import com.garbero.android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This object is used for hooking device-specific events that relate to
 * the device's physical properties. Changes of such properties are reported
 * to a client object.
 * 
 */
public class Watcher {

	/**
	 * Log facility tag
	 */
	public static final String TAG = Watcher.class.getSimpleName();
	
	/**
	 * Minimum time between location updates, in seconds.
	 */
	public static final int LOCATION_MIN_UPDATE_TIME = 300;
	
	/**
	 * Signal levels will be reported with a period of this many seconds.
	 */
	public static final int SIGNAL_LEVEL_REPORT_INTERVAL = 30;

	/**
	 * The client object
	 */
	private final Client client;
	
	/**
	 * Snapshot of conditions the watcher keeps between events
	 */
	private Tree current = null;
	
	/**
	 * Count of subsystems being watched. If any of the elements of this array
	 * have a value greater than <code>0</code>, then the corresponding Android
	 * subsystem(s) are still hooked.
	 */
	private int[] hookCount;

	/**
	 * Construct a new Watcher associated with the specified client object.
	 * 
	 * @param client
	 *            client object
	 */
	public Watcher(Client client) {
		if (client == null)
			throw new IllegalArgumentException("Client must not be null");
		this.client = client;
		// One counter per filter, indexed by the filter's ordinal.
		this.hookCount = new int[Configuration.Filter.values().length];
		Arrays.fill(hookCount, 0);
	}

	/**
	 * Return associated client object.
	 * 
	 * @return associated client object
	 */
	public Client getClient() {
		return client;
	}
	/**
	 * Returns how many times the specified subsystem(s) have been hooked.
	 * 
	 * @param f
	 *            filter indicating the subsystem(s) in question
	 * @return hook count
	 */
	public int getHookCount(Filter f) {
		return this.hookCount[f.ordinal()];
	}
	
	/**
	 * Returns if the specified subsystem(s) have been hooked.
	 * 
	 * @param f
	 *            filter indicating the subsystem(s) in question
	 * @return <code>true</code> if the specified subsystem(s) are currently
	 *         hooked, possibly multiple times
	 */
	public boolean isHooked(Filter f) {
		// The count can be zero or negative, and both read as not hooked.
		return getHookCount(f) > 0;
	}

	/**
	 * Listens for screen orientation and rotation
	 */
	private final BroadcastReceiver screenBroadcastReceiver =
		new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (client == null)
				return;
			String action = intent.getAction();
			Tree data = null;
			if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				data = new Tree();
				Display d = ((WindowManager) context.getSystemService(
						Context.WINDOW_SERVICE))
					.getDefaultDisplay();
				data.setValue("screen/orientation", Device
					.getScreenOrientation(context, d));
				data.setValue("screen/rotation", Device
					.getScreenRotation(context, d));
			}
			reportChange(data, Filter.Screen);
		}
	};
	
	
	/**
	 * Listens for battery broadcasts reporting power and custom conditions
	 */
	private final BroadcastReceiver powerAndCustomBroadcastReceiver =
		new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (client == null)
				return;
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// One receiver serves both Power and Custom. Each battery broadcast is reported
				// under each filter whose count is positive, as separate changes.
				if (isHooked(Filter.Power)) {
					Tree data = new Tree();
					data.attachTree("power", Device.parseBatteryIntentForPowerCondition(intent));
					reportChange(data, Filter.Power);
				}
				if (isHooked(Filter.Custom)) {
					Tree data = new Tree();
					data.attachTree("custom", Device.parseBatteryIntentForCustomCondition(intent));
					reportChange(data, Filter.Custom);
				}
			}
		}
	};
	
	
	/**
	 * Listens for conditions specific to networking and Bluetooth
	 */
	private final BroadcastReceiver networkBroadcastReceiver =
		new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (client == null)
				return;
			String action = intent.getAction();
			Tree data = null;
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				data = new Tree();
				boolean noConn =
					intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConn) {
					Log.d(TAG, "Detected no connectivity.");
					data.setValue("networking/active-interface", "none");
				}
				else {
					// Networking details are attached only when there are any, so an empty subtree
					// never reaches the diff.
					Tree netCond = Device.getNetworkingCondition(client.getContext());
					if (netCond.getItems().size() > 0)
						data.attachTree("networking", netCond);
					NetworkInfo ni =
						(NetworkInfo) intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// The client is told about the new connection before the condition change is
					// reported below.
					if (ni.isConnected()) {
						// Detected new network connection
						client.onNetworkConnection();
					}
				}
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				data = new Tree();
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				data = new Tree();
				data.attachTree("networking/interfaces/bluetooth", Device.getBluetoothInterfaceInfoSafely(client.getContext()));
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				data = new Tree();
				int newBondState =
					intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				if (newBondState == BluetoothDevice.BOND_BONDED) {
					// a device has just been paired
					BluetoothDevice dev =
						(BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// The paired-devices value holds only the newly bonded device, as a
					// one-element array.
					if (dev != null)
						data.setValue("networking/interfaces/bluetooth/medium/paired-devices", new Tree[] {
							Device.describeBluetoothDevice(dev)
						});
				}
			}
			reportChange(data, Filter.Network);
		}
	};
	
	
	/**
	 * Listens for various system conditions, like locale changes and storage conditions
	 */
	private BroadcastReceiver systemBroadcastReceiver =
		new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (client == null)
				return;
			String action = intent.getAction();
			Tree data = new Tree();
			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				data.setValue("system/locale", Locale.getDefault().getDisplayName());
			} else {
				// Storage and media broadcasts: the storage figures are read again.
				for (Entry<String, Object> e: Device.getSystemCondition(context).toFlat().entrySet())
					if (e.getKey().startsWith("storage/"))
						data.setValue("system/" + e.getKey(), e.getValue());
			}
			reportChange(data, Filter.System);
		}
	};
	
	
	/**
	 * Uses a file observer to keep system memory statistics up to date
	 */
	private final FileObserver memoryObserver = new FileObserver("/proc/meminfo", FileObserver.MODIFY) {

		@Override
		public void onEvent(int event, String path) {
			Tree data = new Tree();
			Map<String, String> mem;
			// The file is read again on every modification. A key missing from it leaves a null
			// value under the matching path.
			mem = Files.readMap(new File("/proc/meminfo"));
			data.setValue("system/memory/total", mem.get("MemTotal"));
			data.setValue("system/memory/free", mem.get("MemFree"));
			reportChange(data, Filter.System);
		}
		
	};
	
	
	/**
	 * Receives location updates
	 */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onLocationChanged(Location location) {
			Tree data = new Tree();
			// The location is wrapped in a one-element array, the same shape used for cell
			// locations below.
			data.attachTree("location", Device.formatLocations(new Object[] { location }));
			reportChange(data, Filter.Location);
		}

	};

	/**
	 * Listens to changes in telephony conditions (cell location, cell tower, signal strength)
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		/**
		 * Time of the last signal level update
		 */
		private long lastReportTime = System.currentTimeMillis();
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			Tree data = new Tree();
			// These two values are compared with the snapshot like any others, so an unchanged
			// carrier and roaming state is not reported again.
			data.setValue("telephony/carrier", serviceState.getOperatorAlphaLong());
			data.setValue("telephony/roaming", serviceState.getRoaming());
			reportChange(data, Filter.Telephony);
		}
		
		@Override
		public void onCellLocationChanged(CellLocation location) {
			Tree data = new Tree();
			data.attachTree("location", Device.formatLocations(new Object[] { location }));
			reportChange(data, Filter.Location);
		}
		
		@Override
		public void onSignalStrengthChanged(int asu) {
			long currTime = System.currentTimeMillis();
			// only report once per SIGNAL_LEVEL_REPORT_INTERVAL seconds
			if (currTime - lastReportTime >= 1000 * SIGNAL_LEVEL_REPORT_INTERVAL) {
				Tree data = new Tree();
				data.setValue("telephony/signal-level", asu);
				reportChange(data, Filter.Telephony);
				lastReportTime = currTime;
			}
		}
	};

	
	/**
	 * Updates condition tree (and differences tree) and reports changes to client object.
	 * 
	 * @param data
	 *            new condition data
	 * @param filter
	 *            condition type of the new data
	 */
	private void reportChange(Tree data, Filter filter) {
		if (data != null) {
			Tree diff;
			// The first non-null report becomes the snapshot itself, and all of it is reported as
			// the difference.
			if (current == null) {
				current = data;
				diff = data;
			}
			else {
				// check for differences between current data and new data
				Map<String, Object> flatCurrent = current.toFlat();
				Map<String, Object> flatNew = data.toFlat();
				diff = new Tree();
				for (Entry<String, Object> e: flatNew.entrySet()) {
					boolean add;
					if (!flatCurrent.containsKey(e.getKey()))
						add = true;
					else {
						// Two nulls count as equal, and a null old value against a non-null new
						// one counts as a change, so equals is never called on null.
						Object currVal = flatCurrent.get(e.getKey());
						if (currVal != null) {
							// object of old condition not null
							if (!currVal.equals(e.getValue()))
								// different objects
								add = true;
							else
								// same objects
								add = false;
						}
						else {
							// object of old condition was null
							if (e.getValue() != null)
								// but the new isn't
								add = true;
							else
								// so is the new
								add = false;
						}
					}
					if (add)
						diff.setValue(e.getKey(), e.getValue());
					// The snapshot is updated for every key, changed or not, so the next
					// comparison runs against the latest values.
					current.setValue(e.getKey(), e.getValue());
				}
			}
			// An empty difference is not reported. This covers repeated identical values and empty
			// data trees, such as the one built for RSSI changes.
			if (diff.getItems().size() > 0) {
				client.reportConditionChange(diff, filter);
			}
		}
	}

	/**
	 * Stop observing the specified condition type. Pending updates through the
	 * client object are lost.
	 * 
	 * @param filter
	 *            condition type to be ignored in the future
	 */
	public void unhook(Filter filter) {
		if (client == null)
			throw new IllegalStateException("No client object provided.");
		if (!isHooked(filter)) {
			// Only a warning is logged; the decrement still happens.
			Log.w(TAG, "Hook count for " + filter.toString() + "turns negative");
		}
		int newHookCount = hookCount[filter.ordinal()] - 1;
		// The subsystem is released once the count reaches zero or less. The new count is stored
		// as it is, so it can go below zero when unhook outruns hook.
		if (newHookCount <= 0) {
			Context context = client.getContext();
			switch (filter) {
				case Screen:
					com.garbero.android.util.System
						.unregisterReceiverSafely(context, screenBroadcastReceiver);
					break;
				case Power:
				case Custom:
					// The receiver serves both filters, so it stays while the other is hooked.
					if (!isHooked(filter == Filter.Power ? Filter.Custom : Filter.Power))
						com.garbero.android.util.System
							.unregisterReceiverSafely(context, powerAndCustomBroadcastReceiver);
					break;
				case Location:
					LocationManager locMgr =
						(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					locMgr.removeUpdates(locationListener);
					break;
				case Network:
					com.garbero.android.util.System
						.unregisterReceiverSafely(context, networkBroadcastReceiver);
					break;
				case Telephony:
					TelephonyManager teleMgr =
						(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// LISTEN_NONE removes every telephony event this listener was listening for,
					// in one call.
					teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
					break;
				case System:
					com.garbero.android.util.System
						.unregisterReceiverSafely(context, systemBroadcastReceiver);
					memoryObserver.stopWatching();
					break;
				default:
					break;
			}
		}
		hookCount[filter.ordinal()] = newHookCount;
	}

	/**
	 * Observe conditions of the specified type.
	 * 
	 * @param filter
	 *            type of conditions to be observed
	 */
	public void hook(Configuration.Filter filter) {
		if (filter == null)
			throw new IllegalArgumentException("Filter cannot be null");
		if (client == null)
			throw new IllegalStateException("No client object provided.");
		Context context = client.getContext();
		switch (filter) {
			case Screen:
				context.registerReceiver(screenBroadcastReceiver, new IntentFilter(
					Intent.ACTION_CONFIGURATION_CHANGED));
				break;
			case Power:
				context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
				if (Device.supportsApiVersion(Build.VERSION_CODES.DONUT)) {
					// >=1.6, new battery actions also supported
					context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(
						Intent.ACTION_POWER_CONNECTED));
					context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(
						Intent.ACTION_POWER_DISCONNECTED));
				}
				break;
			case Location:
				while (true) {
					try {
						LocationManager locMgr =
							(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
						// 300 s * 1000L = 300000 ms between updates, and minimum distance 0, so
						// updates are limited by time only.
						// Updates are delivered on the main looper, which runs whichever thread hooks.
						try {
							locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								LOCATION_MIN_UPDATE_TIME * 1000L, 0, locationListener, Looper.getMainLooper());
						} catch (IllegalArgumentException e) {
							// no network provider on this device; GPS is still requested
						}
						locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							LOCATION_MIN_UPDATE_TIME * 1000L, 0, locationListener, Looper.getMainLooper());
					} catch (IllegalArgumentException e) {
						break;
					} catch (SecurityException e) {
						Log
							.w(TAG,
								"Permission denied for requesting location updates (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)");
						break;
					}
					catch (RuntimeException e) {
						// requesting updates needs a Looper on this thread; prepare one and retry
						Looper.prepare();
						Log.v(TAG, "Had to prepare Looper to request location updates");
						continue;
					}
					break;
				}
				
				break;
			case Network:
				context.registerReceiver(networkBroadcastReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
				context.registerReceiver(networkBroadcastReceiver, new IntentFilter(
					WifiManager.RSSI_CHANGED_ACTION));
				if (Device.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
					// >=2.0
					context.registerReceiver(networkBroadcastReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED));
					context.registerReceiver(networkBroadcastReceiver, new IntentFilter(
						BluetoothDevice.ACTION_BOND_STATE_CHANGED));
				}
				break;
			case Telephony:
				TelephonyManager teleMgr =
					(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Each listen call replaces the listener's events, so each one asks for those
				// granted so far as well.
				int events = PhoneStateListener.LISTEN_SERVICE_STATE;
				teleMgr.listen(phoneStateListener, events);
				// Signal strength and cell location are each requested in their own try, so a
				// denied permission for one does not stop the other.
				try {
					teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
					events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
				} catch (SecurityException e) {
					Log.w(TAG, "Permission denied for requesting singnal strength updates (READ_PHONE_STATE)");
				}
				try {
					teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_CELL_LOCATION);
				} catch (SecurityException e) {
					Log.w(TAG, "Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)");
				}
				break;
			case System:
				context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_DEVICE_STORAGE_LOW));
				context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_DEVICE_STORAGE_OK));
				context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_MEDIA_MOUNTED));
				context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_MEDIA_BAD_REMOVAL));
				context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_MEDIA_REMOVED));
				if (Device.supportsApiVersion(Build.VERSION_CODES.ECLAIR_MR1)) {
					// >=2.1
					context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
						Intent.ACTION_LOCALE_CHANGED));
				}
				memoryObserver.startWatching();
				break;
			case Custom:
				// Power's receiver serves Custom too; it is registered here when Power has not done so.
				if (!isHooked(Filter.Power))
					context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED));
				break;
			default:
				break;
		}
		// Registration happens on every call, and the count goes up once per call whatever the
		// switch did, including when location or telephony permissions were denied.
		hookCount[filter.ordinal()]++;
	}

	/**
	 * Stop hooking all subsystems for notifications
	 */
	public void unhookAll() {
		Log.v(TAG, "Unhooking all condition watcher subsystems");
		for (Filter f: Filter.values()) {
			if (isHooked(f)) {
				// Forcing the count to 1 makes the following unhook drop it to 0, so the subsystem
				// is released however many times it was hooked.
				hookCount[f.ordinal()] = 1;
				unhook(f);
			}
		}
		Log.d(TAG, "Unhooked all condition watcher subsystems");
	}
}
