package com.dranenor.speedtestengine;

/**
 * A latency reading: the lowest round trip seen so far, in milliseconds.
 */
public class TestParametersLatency extends TestParameters {
	private int mMinPing = -1;

	public TestParametersLatency() {
		super(SpeedTestType.Latency);
	}

	public int getMinPing() {
		return mMinPing;
	}

	/** Keeps the ping when it is the first or the lowest one. */
	public void addPing(int ping) {
		if (mMinPing < 0 || ping < mMinPing) {
			mMinPing = ping;
		}
	}
}
