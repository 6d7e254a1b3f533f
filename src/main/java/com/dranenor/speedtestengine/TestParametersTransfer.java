package com.dranenor.speedtestengine;

/**
 * A download or upload reading: the bytes moved so far and the speed in bytes per second.
 */
public class TestParametersTransfer extends TestParameters {
	private int mBytes = 0;
	private int mSpeed = 0;

	public TestParametersTransfer(SpeedTestType type) {
		super(type);
	}

	public int getBytes() {
		return mBytes;
	}

	public void setBytes(int bytes) {
		mBytes = bytes;
	}

	public void clearBytes() {
		mBytes = 0;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public void setSpeed(int speed) {
		mSpeed = speed;
	}
}
