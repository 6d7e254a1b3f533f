package com.dranenor.speedtestengine;

/**
 * One reading of a running test: its type, how far it is (0 to 1) and whether it succeeded.
 */
public class TestParameters {
	protected SpeedTestType mType;
	protected float mProgress = 0f;
	protected boolean mSuccess = false;

	public TestParameters(SpeedTestType type) {
		mType = type;
	}

	public SpeedTestType getType() {
		return mType;
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = progress;
	}

	public void clearProgress() {
		mProgress = 0f;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	public void setSuccess(boolean success) {
		mSuccess = success;
	}
}
