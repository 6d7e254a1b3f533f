package com.dranenor.speedtestengine;

/**
 * The tests of one run, in the order they run.
 */
public enum SpeedTestType {
	Latency,
	Download,
	Upload
}
