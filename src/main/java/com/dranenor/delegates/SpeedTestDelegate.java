package com.dranenor.delegates;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;

/**
 * What a SpeedTestHandler tells the screen that drives it. Every call comes on the main thread.
 */
public interface SpeedTestDelegate {
	/** The engine is being prepared: config and server list are on their way. */
	void speedTestPreparingEngine();

	/** The config and the server list have arrived. */
	void speedTestNewTestConfigComplete();

	/** Latency to the closest servers is being measured; current is the server's number. */
	void speedTestFindingClosestServer(int current);

	void speedTestFindingClosestServerComplete();

	/** A current server is set and a test can start. */
	void speedTestReady();

	void speedTestThrottlingCountdown(int secondsLeft);

	void speedTestError(SpeedTestError errorType);

	void speedTestResultError(SpeedTestType speedTestType, SpeedTestError errorType);

	/**
	 * A run is about to start. True means the delegate calls nextTest itself when it is ready.
	 */
	boolean speedTestsWillStart();

	/**
	 * The given test is about to start. True means the delegate starts it itself.
	 */
	boolean speedTestCurrentTestPrepare(SpeedTestType speedTestType);

	void speedTestResultUpdate(TestParameters readings);

	void speedTestResultComplete(TestParameters readings);

	/**
	 * The given test is over. True means the delegate calls nextTest itself.
	 */
	boolean speedTestCurrentTestFinalize(SpeedTestType speedTestType);

	/** Every test of the run is over. */
	void speedTestsComplete();
}
