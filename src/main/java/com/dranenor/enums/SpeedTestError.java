package com.dranenor.enums;

/**
 * What went wrong in the engine; None when nothing did.
 */
public enum SpeedTestError {
	None,
	INIT_ENGINE,
	DEVICE_NOT_ONLINE,
	CONFIG_RETRIEVAL,
	SERVER_LIST_EMPTY,
	FIND_CLOSEST_SERVER,
	TEST_RUN,
	TEST_RUN_IO
}
