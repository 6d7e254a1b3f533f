package com.dranenor.speedtestengine;

/**
 * Runs when an HttpPostTask ends; mResult holds the number the server answered, 0 if none.
 */
public abstract class HttpPostTaskComplete implements Runnable {
	public int mResult = 0;
}
