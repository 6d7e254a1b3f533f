package com.dranenor.speedtestengine;

import java.text.DecimalFormat;

/**
 * The units speeds are shown in, at the indices the settings store: kbps 0, Mbps 1, kBps 2.
 * Speeds come in bytes per second, and a kilo is 1024.
 */
public enum SpeedUnit {
	kbps("kbps"),
	Mbps("Mbps"),
	kBps("kB/s");

	private final String mLabel;

	private SpeedUnit(String label) {
		mLabel = label;
	}

	/** An index outside 0 to 2 gives kbps. */
	public static SpeedUnit getSpeedUnit(int index) {
		SpeedUnit[] units = values();
		return (index >= 0 && index < units.length) ? units[index] : kbps;
	}

	/**
	 * 131072 bytes per second gives "1024" in kbps, "1.00" in Mbps and "128.0" in kBps.
	 */
	public String getSpeedText(int bytesPerSecond) {
		switch (this) {
			case Mbps:
				return new DecimalFormat("0.00").format(bytesPerSecond * 8.0f / 1024.f / 1024.f);
			case kBps:
				return new DecimalFormat("0.0").format(bytesPerSecond / 1024.f);
			default:
				return new DecimalFormat("0").format(bytesPerSecond * 8.0f / 1024.f);
		}
	}

	@Override
	public String toString() {
		return mLabel;
	}
}
