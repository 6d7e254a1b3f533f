/*
 * Gathers a snapshot of the Android device's state into Tree objects: screen, battery, location,
 * network interfaces, telephony and system details. Each get...Condition method takes a Context,
 * looks up the matching system service and writes labelled values under slash-separated keys.
 * getFullCondition attaches the six section results under fixed names. Helpers such as
 * parseBatteryIntentForPowerCondition, formatLocations, getIpInformation and
 * describeBluetoothDevice take raw platform objects, so they can also be called on their own.
 * Missing permissions are mostly caught per section and logged, which leaves the affected keys out
 * instead of failing the whole snapshot.
 */
package com.garbero.android.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.garbero.android.common.Tree;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Static-only utility: every field and method is static, and the private constructor keeps the
 * class from being instantiated.
 */
public final class Device {

	/**
	 * Log tag for the permission warnings written by the location, Bluetooth and networking
	 * collectors.
	 */
	private static final String TAG = Device.class.getSimpleName();

	private Device() {
	}

	/**
	 * Detects an emulator.<br/>
	 * <br/>
	 * <b>WARNING:</b> Should be used to propose to user a test mode rather than
	 * restricting a bug tracking functionality.
	 * 
	 * @param context
	 *            current application context
	 * @return <b>true</b> if an emulator detected, <b>false</b> otherwise
	 */
	public static boolean isEmulator(Context context) {
		// Known emulator product names. A match returns true before the context is checked, so a
		// null context only throws when Build.PRODUCT matches none of the three.
		String products[] = { "google_sdk", "sdk", "generic" };
		for (String p : products) {
			if (Build.PRODUCT.equals(p)) {
				return true;
			}
		}
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// When the product name gives no answer, a missing ANDROID_ID setting counts as an
		// emulator. Otherwise the result depends on whether the telephony service reports a
		// software version.
		String id = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id == null) {
			return true;
		} else {
			TelephonyManager teleMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return (teleMgr.getDeviceSoftwareVersion() == null);
		}
	}

	/**
	 * Compares the platform level with the given API level by parsing Build.VERSION.SDK as a
	 * decimal string. For example, "7" against ECLAIR (5) gives true.
	 */
	public static boolean supportsApiVersion(int version) {
		return (Integer.parseInt(Build.VERSION.SDK) >= version);
	}

	/**
	 * Prefers the orientation from the current resource configuration and only compares display
	 * width and height when that is undefined. For example, a 600 by 600 display then gives
	 * ORIENTATION_SQUARE.
	 */
	@SuppressWarnings("deprecation")
	private static int getOrientationSmartly(Context context, Display display) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		if (display == null) {
			throw new IllegalArgumentException("Display must not be null.");
		}
		Configuration config = context.getResources().getConfiguration();
		int orientation = config.orientation;
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			if (display.getWidth() == display.getHeight()) {
				orientation = Configuration.ORIENTATION_SQUARE;
			}
			else if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}
			else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * Turns a Configuration orientation constant into its lower-case label. Any other value leaves
	 * the name null, and getScreenCondition checks for that null before storing it.
	 */
	private static String mapScreenOrientation(int orientation) {
		String name = null;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			name = "landscape";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			name = "portrait";
			break;
		case Configuration.ORIENTATION_SQUARE:
			name = "square";
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			name = "undefined";
			break;
		}
		return name;
	}

	public static String getScreenOrientation(Context context, Display display) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		if (display == null) {
			throw new IllegalArgumentException("Display must not be null.");
		}
		// Decides from the display's current pixel size alone, ignoring the resource
		// configuration. For example, a 480 by 800 display yields "portrait" and 800 by 480 yields
		// "landscape".
		int width = display.getWidth();
		int height = display.getHeight();
		int orientation;
		if (width > height) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (height > width) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (width == height) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			orientation = Configuration.ORIENTATION_UNDEFINED;
		}
		return mapScreenOrientation(orientation);
	}

	/**
	 * Returns the display rotation in degrees, one of 0, 90, 180 or 270. A null display is
	 * replaced by the default display from the window service.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenRotation(Context context, Display display) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		if (display == null) {
			display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		int degrees = 0;
		try {
			// getRotation is looked up by reflection, so the code still runs where Display lacks
			// it. The returned Surface constant maps to degrees, and unrecognised values give 0.
			// When the method is missing, an older orientation value of 1 gives 0 degrees and any
			// other value gives 90.
			Class<?> displayClass = display.getClass();
			Method getRotation = displayClass.getMethod("getRotation");
			int rot = (Integer) getRotation.invoke(display);
			switch (rot) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
				break;
			}
		} catch (NoSuchMethodException e) {
			// getRotation() is not available, fall back to the older orientation API
			degrees = (display.getOrientation() == 1 ? 0 : 90);
		} catch (Exception e) {
			// fail silently
		}
		// Any failure other than a missing method leaves degrees at its initial 0.
		return degrees;
	}

	public static Tree getScreenCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Collects size, orientation label, rotation, density and colour count for the default
		// display. The orientation key is omitted when no label applies.
		Tree res = new Tree();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// getPixelFormatInfo fills pf in place for the display's pixel format. This supplies the
		// bitsPerPixel used for the colour count below.
		PixelFormat pf = new PixelFormat();
		PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pf);
		res.setValue("width", display.getWidth());
		res.setValue("height", display.getHeight());
		// The same display object is passed to both orientation and rotation, so both describe the
		// default display.
		String orientation = getScreenOrientation(context, display);
		if (orientation != null) {
			res.setValue("orientation", orientation);
		}
		res.setValue("rotation", getScreenRotation(context, display));
		res.setValue("density", dm.density);
		// 2 raised to bitsPerPixel, as a long shift so 32 bits do not overflow. For example, a
		// 16-bit format gives 1 << 16 = 65536 colors.
		res.setValue("colors", 1L << pf.bitsPerPixel);
		return res;
	}

	public static Tree parseBatteryIntentForPowerCondition(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException("Intent must not be null.");
		}
		// Only ACTION_BATTERY_CHANGED intents are accepted, because the extras read below belong
		// to that broadcast.
		if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			throw new IllegalArgumentException("Invalid intent action.");
		}
		Tree data = new Tree();
		// Below ECLAIR the battery extras are not read and an empty tree is returned.
		if (supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
			// Missing scale and level extras default to 0, and a missing plugged extra defaults to
			// -1.
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			String state;
			switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
			case -1:
				// plugged state not reported
				state = null;
				break;
			case 0:
				state = "battery";
				break;
			// Any nonzero plugged value counts as external power. The state is charging only while
			// level is below a positive scale, so level 100 of scale 100 gives charged, as does
			// any reading with scale 0.
			default:
				if ((scale > 0) && (level < scale)) {
					state = "charging";
				} else {
					state = "charged";
				}
				break;
			}
			data.setValue("state", state);
			// The level is stored as a percentage when a scale is reported; for example, level 45
			// of scale 50 gives 90.0. With scale 0 the raw level is stored. A missing
			// EXTRA_PRESENT extra counts as present.
			if (intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true))
				data.setValue("battery/level",
						(scale > 0 ? (float) level / (float) scale * 100f : (float) level));
		}
		return data;
	}
	
	public static Tree parseBatteryIntentForCustomCondition(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException("Intent must not be null.");
		}
		// Validates the intent the same way as parseBatteryIntentForPowerCondition, so bad input
		// fails identically in both parsers.
		if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			throw new IllegalArgumentException("Invalid intent action.");
		}
		Tree data = new Tree();
		// no custom battery characteristics are collected
		return data;
	}

	public static Tree getPowerCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Registering a null receiver for the sticky battery broadcast returns the last
		// ACTION_BATTERY_CHANGED intent without subscribing. If none is available the result is
		// null, and an empty tree is returned.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return (batteryIntent != null ? Device.parseBatteryIntentForPowerCondition(batteryIntent) : new Tree());
	}

	/**
	 * Merges cell and geographic locations into one tree. The array itself must be non-null; null
	 * elements are skipped and elements of other types are ignored. A later element of the same
	 * kind overwrites the keys an earlier one set.
	 */
	public static Tree formatLocations(Object[] locs) {
		Tree res = new Tree();
		for (Object loc : locs) {
			if (loc != null) {
				if (loc instanceof CellLocation) {
					String cellLoc = null;
					if (loc instanceof GsmCellLocation) {
						GsmCellLocation gsmCell = (GsmCellLocation) loc;
						// GSM cells are written as cid:lac; for example, cid 1234 and lac 56 give
						// "1234:56".
						cellLoc = gsmCell.getCid() + ":" + gsmCell.getLac();
					}
					// CDMA cells are read only from ECLAIR on. They are written as base station,
					// network and system ids joined by colons.
					if (supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
						if (loc instanceof CdmaCellLocation) {
							CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;
							cellLoc = cdmaCell.getBaseStationId()
									+ ":" + cdmaCell.getNetworkId()
									+ ":" + cdmaCell.getSystemId();
						}
					}
					if (cellLoc != null) {
						res.setValue("cell", cellLoc);
					}
				}
				// Latitude and longitude are always written for a Location. Altitude and accuracy
				// are written only when the location reports them.
				if (loc instanceof Location) {
					Location geoLocation = (Location) loc;
					res.setValue("geo/latitude", geoLocation.getLatitude());
					res.setValue("geo/longitude", geoLocation.getLongitude());
					if (geoLocation.hasAltitude())
						res.setValue("geo/altitude", geoLocation.getAltitude());
					// The single accuracy radius is stored as both the horizontal and the vertical
					// accuracy.
					if (geoLocation.hasAccuracy()) {
						float accuracy = geoLocation.getAccuracy();
						res.setValue("geo/accuracy/horizontal", accuracy);
						res.setValue("geo/accuracy/vertical", accuracy);
					}
				}
			}
		}
		return res;
	}

	public static Tree getLocationCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Each lookup catches SecurityException on its own, so a missing permission drops only
		// that location. The null left behind is skipped by formatLocations.
		LocationManager systemService = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		Location geoLocation = null;
		try {
			geoLocation = systemService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			Log.w(TAG, "Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
		}
		TelephonyManager telephonyMgr = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		CellLocation cellLocation = null;
		try {
			cellLocation = telephonyMgr.getCellLocation();
		} catch (SecurityException e) {
			Log.w(TAG, "Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
		}
		// Cell location is passed first and geo location second. The two write different keys, so
		// the order does not change the result.
		return formatLocations(new Object[] { cellLocation, geoLocation });
	}

	public static Tree getIpInformation(DhcpInfo dhcpInfo) {
		if (dhcpInfo == null) {
			throw new IllegalArgumentException("DHCP info must not be null.");
		}
		// Each int field of the DHCP info is rendered as dotted-quad text by
		// Formatter.formatIpAddress.
		Tree res = new Tree();
		res.setValue("ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
		res.setValue("netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
		res.setValue("gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
		return res;
	}

	/**
	 * Returns null below ECLAIR and an empty tree when there is no default adapter. A disabled
	 * adapter gives only its name. An enabled adapter gives its name plus MAC, state, scan mode
	 * and paired devices.
	 */
	private static Tree getBluetoothInterfaceInfo(Context context) {
		Tree bt = null;
		if (Device.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
			bt = new Tree();
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (ba != null) {
				// A NullPointerException while reading the name returns the tree as it stands,
				// before any adapter state is read.
				try {
					bt.setValue("medium/device-name", ba.getName());
				} catch (NullPointerException e) {
					return bt;
				}
				if (ba.isEnabled()) {
					bt.setValue("mac", ba.getAddress());
					
					String state;
					// Adapter state constants map to readable labels, and any other value gives
					// unknown.
					switch (ba.getState()) {
					case BluetoothAdapter.STATE_OFF:
						state = "off";
						break;
					case BluetoothAdapter.STATE_ON:
						state = "on";
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						state = "turning off";
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						state = "turning on";
						break;
					default:
						state = "unknown";
						break;
					}
					bt.setValue("state", state);
					
					String availability;
					// Scan modes map to availability labels, and any other value gives unknown.
					switch (ba.getScanMode()) {
					case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
						availability = "connectable";
						break;
					case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
						availability = "discoverable";
						break;
					case BluetoothAdapter.SCAN_MODE_NONE:
						availability = "none";
						break;
					default:
						availability = "unknown";
						break;
					}
					bt.setValue("medium/availability", availability);
					
					// Each bonded device is described by describeBluetoothDevice, and the list is
					// stored as a single value.
					List<Tree> devices = new ArrayList<Tree>();
					for (BluetoothDevice dev : ba.getBondedDevices())
						devices.add(Device.describeBluetoothDevice(dev));
					bt.setValue("medium/paired-devices", devices);
					
				}
			}
		}
		return bt;
	}
	
	public static Tree describeBluetoothDevice(BluetoothDevice dev) {
		if (dev == null) {
			throw new IllegalArgumentException("Device can not be null.");
		}
		// Maps the device's major class and full device class to readable labels, falling back to
		// unknown for values not listed. Several minor classes share the label uncategorized, so
		// the minor label is only distinct when read together with the major one.
		Tree res = new Tree();
		res.setValue("name", dev.getName());
		res.setValue("mac", dev.getAddress());
		BluetoothClass bc = dev.getBluetoothClass();
		String major;
		switch (bc.getMajorDeviceClass()) {
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			major = "audio/video";
			break;
		case BluetoothClass.Device.Major.COMPUTER:
			major = "computer";
			break;
		case BluetoothClass.Device.Major.HEALTH:
			major = "health";
			break;
		case BluetoothClass.Device.Major.IMAGING:
			major = "imaging";
			break;
		case BluetoothClass.Device.Major.MISC:
			major = "miscellanuous";
			break;
		case BluetoothClass.Device.Major.NETWORKING:
			major = "networking";
			break;
		case BluetoothClass.Device.Major.PERIPHERAL:
			major = "peripheral";
			break;
		case BluetoothClass.Device.Major.PHONE:
			major = "phone";
			break;
		case BluetoothClass.Device.Major.TOY:
			major = "toy";
			break;
		case BluetoothClass.Device.Major.UNCATEGORIZED:
			major = "uncategorized";
			break;
		case BluetoothClass.Device.Major.WEARABLE:
			major = "wearable";
			break;
		default:
			major = "unknown";
			break;
		}
		String minor;
		switch (bc.getDeviceClass()) {
		case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
			minor = "camcorder";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
			minor = "car audio";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
			minor = "hands-free";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
			minor = "headphones";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
			minor = "Hi-Fi audio";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
			minor = "loudspeaker";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
			minor = "microphone";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
			minor = "portable audio";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
			minor = "set top box (?)";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
			minor = "uncategorized";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VCR:
			minor = "VCR";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
			minor = "video camera";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
			minor = "video conferencing";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
			minor = "video display & loudspeaker";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
			minor = "video gaming toy";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
			minor = "video monitor";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
			minor = "wearable headset";
			break;
		case BluetoothClass.Device.COMPUTER_DESKTOP:
			minor = "desktop";
			break;
		case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
			minor = "handheld PC (PDA)";
			break;
		case BluetoothClass.Device.COMPUTER_LAPTOP:
			minor = "laptop";
			break;
		case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
			minor = "palm-size PC (PDA)";
			break;
		case BluetoothClass.Device.COMPUTER_SERVER:
			minor = "server";
			break;
		case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
			minor = "uncategorized";
			break;
		case BluetoothClass.Device.COMPUTER_WEARABLE:
			minor = "wearable";
			break;
		case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
			minor = "blood pressure";
			break;
		case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
			minor = "data display";
			break;
		case BluetoothClass.Device.HEALTH_GLUCOSE:
			minor = "glucose";
			break;
		case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
			minor = "pulse oximeter";
			break;
		case BluetoothClass.Device.HEALTH_PULSE_RATE:
			minor = "pulse rate";
			break;
		case BluetoothClass.Device.HEALTH_THERMOMETER:
			minor = "thermometer";
			break;
		case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
			minor = "uncategorized";
			break;
		case BluetoothClass.Device.HEALTH_WEIGHING:
			minor = "weighing";
			break;
		case BluetoothClass.Device.PHONE_CELLULAR:
			minor = "cellular";
			break;
		case BluetoothClass.Device.PHONE_CORDLESS:
			minor = "cordless";
			break;
		case BluetoothClass.Device.PHONE_ISDN:
			minor = "ISDN";
			break;
		case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
			minor = "modem/gateway";
			break;
		case BluetoothClass.Device.PHONE_SMART:
			minor = "smartphone";
			break;
		case BluetoothClass.Device.PHONE_UNCATEGORIZED:
			minor = "uncategorized";
			break;
		case BluetoothClass.Device.TOY_CONTROLLER:
			minor = "controller";
			break;
		case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
			minor = "doll action figure";
			break;
		case BluetoothClass.Device.TOY_GAME:
			minor = "game";
			break;
		case BluetoothClass.Device.TOY_ROBOT:
			minor = "robot";
			break;
		case BluetoothClass.Device.TOY_UNCATEGORIZED:
			minor = "uncategorized";
			break;
		case BluetoothClass.Device.TOY_VEHICLE:
			minor = "vehicle";
			break;
		case BluetoothClass.Device.WEARABLE_GLASSES:
			minor = "glasses";
			break;
		case BluetoothClass.Device.WEARABLE_HELMET:
			minor = "helmet";
			break;
		case BluetoothClass.Device.WEARABLE_JACKET:
			minor = "jacket";
			break;
		case BluetoothClass.Device.WEARABLE_PAGER:
			minor = "pager";
			break;
		case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
			minor = "uncategorized";
			break;
		case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
			minor = "wrist watch";
			break;
		default:
			minor = "unknown";
			break;
		}
		res.setValue("class/major", major);
		res.setValue("class/minor", minor);
		return res;
	}

	public static Tree getBluetoothInterfaceInfoSafely(Context context) {
		// Wraps getBluetoothInterfaceInfo so that a missing Bluetooth permission yields null
		// instead of an exception.
		Tree result = null;
		try {
			result = getBluetoothInterfaceInfo(context);
		} catch (SecurityException e) {
			Log.w(TAG, "Permission denied for getting Bluetooth info (BLUETOOTH)");
		} catch (RuntimeException e) {
			// Bluetooth calls may fail on a thread without a Looper;
			// prepare one if the thread has none and retry.
			if (Looper.myLooper() == null)
				Looper.prepare();
			// The retry is the only further attempt after a Looper is ensured. A SecurityException
			// is logged and leaves the result null, while any other failure now reaches the
			// caller.
			try {
				result = getBluetoothInterfaceInfo(context);
			} catch (SecurityException e2) {
				Log.w(TAG, "Permission denied for getting Bluetooth info (BLUETOOTH)");
			}
		}
		return result;
	}

	public static Tree getNetworkingCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Interface subtrees are collected in ifaces, which is attached to the result only when at
		// least one interface was found.
		Tree ifaces = new Tree();
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// The wifi subtree is built only when the Wi-Fi state is known. When Wi-Fi is not
			// connected, the subtree holds just the MAC address.
			if (wifiMgr.getWifiState() != WifiManager.WIFI_STATE_UNKNOWN) {
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				NetworkInfo netInfo = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				Tree wifi;
				if (netInfo.isConnected()) {
					// When connected, IP details from DHCP form the base of the wifi tree, and the
					// medium keys are added to it.
					DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
					wifi = Device.getIpInformation(dhcpInfo);
					String ssid = wifiInfo.getSSID();
					wifi.setValue("medium/ssid", ssid);
					wifi.setValue("medium/bssid", wifiInfo.getBSSID());
					wifi.setValue("medium/hidden", wifiInfo.getHiddenSSID());
					wifi.setValue("medium/signal-level", wifiInfo.getRssi());
					// Link speed is stored as text with a Mbps suffix; for example, 54 becomes
					// "54Mbps".
					wifi.setValue("medium/data-rate", Integer.toString(wifiInfo.getLinkSpeed()) + "Mbps");
					WifiConfiguration wifiCfg = null;
					// Finds the saved configuration for the current network by matching the SSID
					// either bare or wrapped in double quotes. For example, MyNet matches both
					// MyNet and "MyNet". The first match wins.
					for (WifiConfiguration wc : wifiMgr.getConfiguredNetworks()) {
						if (wc.SSID.equals(ssid) || wc.SSID.equals("\"" + ssid + "\"")) {
							wifiCfg = wc;
							break;
						}
					}
					if (wifiCfg != null) {
						List<String> algorithms = new ArrayList<String>();
						// Allowed authentication algorithms, protocols and key-management schemes
						// are each read from their bit sets into label lists. The RSN protocol is
						// labelled WPA2.
						if (wifiCfg.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN)) {
							algorithms.add("OPEN");
						}
						if (wifiCfg.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED)) {
							algorithms.add("SHARED");
						}
						if (wifiCfg.allowedAuthAlgorithms.get(AuthAlgorithm.LEAP)) {
							algorithms.add("LEAP");
						}
						String algos = Strings.join(algorithms, "/");
						List<String> protocols = new ArrayList<String>();
						if (wifiCfg.allowedProtocols.get(Protocol.WPA)) {
							protocols.add("WPA");
						}
						if (wifiCfg.allowedProtocols.get(Protocol.RSN)) {
							protocols.add("WPA2");
						}
						String protos = Strings.join(protocols, "/");
						List<String> keyMgts = new ArrayList<String>();
						if (wifiCfg.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
							keyMgts.add("WPA-EAP");
						}
						if (wifiCfg.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
							keyMgts.add("WPA-PSK");
						}
						if (wifiCfg.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
							keyMgts.add("IEEE 802.1X");
						}
						if (wifiCfg.allowedKeyManagement.get(KeyMgmt.NONE)) {
							keyMgts.add("no key man.");
						}
						// Key-management labels are joined with " or " and wrapped in parentheses.
						// An empty list gives an empty string instead of empty parentheses.
						String keyMans = keyMgts.isEmpty() ? "" : "(" + Strings.join(keyMgts, " or ") + ")";
						// Only non-empty parts are kept. For example, OPEN, RSN and WPA_PSK give
						// the parts OPEN, WPA2 and (WPA-PSK), joined with spaces. Nothing is
						// stored when all three parts are empty.
						List<String> sec = new ArrayList<String>();
						if (!Strings.isEmptyString(algos)) {
							sec.add(algos);
						}
						if (!Strings.isEmptyString(protos)) {
							sec.add(protos);
						}
						if (!Strings.isEmptyString(keyMans)) {
							sec.add(keyMans);
						}
						String security = Strings.join(sec, " ");
						if (!Strings.isEmptyString(security)) {
							wifi.setValue("medium/security", security);
						}
					}
				}
				else {
					wifi = new Tree();
				}
				wifi.setValue("mac", wifiInfo.getMacAddress());
				ifaces.attachTree("wifi", wifi);
			}
		} catch (SecurityException e) {
			// A permission failure anywhere in the Wi-Fi block drops the whole wifi subtree.
			// Bluetooth and active-interface collection still run afterwards.
			Log.w(TAG, "Permission denied for reading network state " +
					"(ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE)", e);
		}
		Tree bt = getBluetoothInterfaceInfoSafely(context);
		if (bt != null) {
			ifaces.attachTree("bluetooth", bt);
		}
		String activeInterface;
		try {
			// The active network's type name is lower-cased with a fixed locale, so WIFI becomes
			// wifi. When there is no active network the key is left out.
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			activeInterface = netInfo == null ?
					null : netInfo.getTypeName().toLowerCase(Locale.US);
		} catch (SecurityException e) {
			activeInterface = null;
			Log.w(TAG, "Permission denied for getting active network info (ACCESS_NETWORK_STATE)");
		}
		Tree res = new Tree();
		if (ifaces.getItems().size() > 0) {
			res.attachTree("interfaces", ifaces);
		}
		if (activeInterface != null) {
			res.setValue("active-interface", activeInterface);
		}
		return res;
	}

	public static Tree getTelephonyCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Reads phone type, network type, SIM state, country, carrier, roaming and device id from
		// the telephony service. Values outside the listed constants are stored as unidentified
		// with the raw number, for example "unidentified (7)". No SecurityException is caught
		// here.
		Tree res = new Tree();
		TelephonyManager teleMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String medium;
		switch (teleMgr.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			medium = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			medium = "GSM";
			break;
		default:
			medium = "unidentified (" + teleMgr.getPhoneType() + ")";
			break;
		}
		res.setValue("medium", medium);

		String networkType;
		switch (teleMgr.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkType = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkType = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkType = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkType = "unknown";
			break;
		default:
			networkType = "unidentified (" +
					teleMgr.getNetworkType() + ")";
			break;
		}
		res.setValue("network-type", networkType);

		String state;
		switch (teleMgr.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			state = "absent";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			state = "locked (network PIN required)";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			state = "locked (PIN required)";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			state = "locked (PUK required)";
			break;
		// SIM serial and provider are read only when the SIM is ready. The provider combines
		// operator name and operator code as "name (code)".
		case TelephonyManager.SIM_STATE_READY:
			state = "ready";
			res.setValue("sim/id", teleMgr.getSimSerialNumber());
			String provider = teleMgr.getSimOperatorName()
					+ " (" + teleMgr.getSimOperator() + ")";
			res.setValue("sim/provider", provider);
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			state = "unknown";
			break;
		default:
			state = "unidentified (" + teleMgr.getSimState() + ")";
			break;
		}
		res.setValue("sim/country", teleMgr.getSimCountryIso());
		res.setValue("sim/state", state);
		res.setValue("carrier", teleMgr.getNetworkOperatorName());
		res.setValue("roaming", teleMgr.isNetworkRoaming());
		res.setValue("device-id", teleMgr.getDeviceId());
		return res;
	}

	public static String getDeviceId(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		TelephonyManager teleMgr =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back from the telephony device id to the ANDROID_ID setting, and from there to a
		// value from Strings.randomString when both are null.
		String devId = teleMgr.getDeviceId();
		if (devId == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			devId = (androidId == null ? Strings.randomString() : androidId);
		}
		return devId;
	}
	
	public static Tree getSystemCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		Tree res = new Tree();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills mi in place, and its availMem is stored further down as
		// memory/available.
		am.getMemoryInfo(mi);
		res.setValue("device/model", Build.MODEL);
		res.setValue("device/id", getDeviceId(context));
		// Files.readMap is applied to /proc/cpuinfo. Its Processor, Hardware, Features and
		// BogoMIPS entries are combined into one semicolon-separated string, and optional entries
		// that are absent are left out.
		Map<String, String> cpu = Files.readMap(new File("/proc/cpuinfo"));
		StringBuilder sb = new StringBuilder();
		sb.append(cpu.get("Processor"));
		if (cpu.containsKey("Hardware")) {
			sb.append("; " + cpu.get("Hardware"));
		}
		if (cpu.containsKey("Features")) {
			sb.append("; " + cpu.get("Features"));
		}
		if (cpu.containsKey("BogoMIPS")) {
			sb.append("; " + cpu.get("BogoMIPS") + " bogoMIPS");
		}
		res.setValue("cpu", sb.toString());
		Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));
		// Total and free memory are stored as the values read from /proc/meminfo, alongside the
		// activity manager's available figure.
		res.setValue("memory/total", mem.get("MemTotal"));
		res.setValue("memory/free", mem.get("MemFree"));
		res.setValue("memory/available", mi.availMem);
		StatFs stat = new StatFs("/data");
		// Block counts are widened to long before multiplying so that large volumes do not
		// overflow int. For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes,
		// above the int maximum of 2,147,483,647.
		res.setValue("storage/internal/capacity",
				(long)stat.getBlockCount() * (long)stat.getBlockSize());
		res.setValue("storage/internal/free",
				(long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
		// External storage figures are added only while the external media state is mounted.
		if (Environment.MEDIA_MOUNTED.equals((Environment.getExternalStorageState()))) {
			StatFs externalStat = new StatFs("/sdcard");
			res.setValue("storage/external/capacity",
					(long)externalStat.getBlockCount() * (long)externalStat.getBlockSize());
			res.setValue("storage/external/free",
					(long)externalStat.getAvailableBlocks() * (long)externalStat.getBlockSize());
		}
		res.setValue("os/name", "Android");
		res.setValue("os/version", Build.VERSION.SDK);
		res.setValue("os/info", Build.VERSION.RELEASE + " (" + Build.VERSION.INCREMENTAL + ")");
		// Every environment variable and system property is copied under its own key, prefixed by
		// its kind.
		for (Map.Entry<String, String> e : java.lang.System.getenv().entrySet()) {
			res.setValue("environment/variables/" + e.getKey(), e.getValue());
		}
		Properties props = java.lang.System.getProperties();
		if (props != null) {
			for (Map.Entry<Object, Object> e : props.entrySet()) {
				res.setValue("environment/properties/" + e.getKey().toString(),
						e.getValue().toString());
			}
		}
		res.setValue("locale", Locale.getDefault().getDisplayName());
		return res;
	}

	public static Tree getFullCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Sections are collected in a fixed order: screen, power, location, networking, telephony
		// and system, each attached under its own name. Any exception a collector does not catch
		// reaches the caller, and no partial tree is returned.
		Tree cond = new Tree();
		cond.attachTree("screen", Device.getScreenCondition(context));
		cond.attachTree("power", Device.getPowerCondition(context));
		cond.attachTree("location", Device.getLocationCondition(context));
		cond.attachTree("networking", Device.getNetworkingCondition(context));
		cond.attachTree("telephony", Device.getTelephonyCondition(context));
		cond.attachTree("system", Device.getSystemCondition(context));
		return cond;
	}

}
