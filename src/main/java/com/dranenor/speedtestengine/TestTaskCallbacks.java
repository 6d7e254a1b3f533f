package com.dranenor.speedtestengine;

import com.dranenor.enums.SpeedTestError;

/**
 * How a test task reports to the one that runs it, on the main thread.
 */
public interface TestTaskCallbacks {
	void testProgress(TestParameters reading);

	void testSuccess(TestParameters reading);

	void testFailed(SpeedTestType type, SpeedTestError error);
}
