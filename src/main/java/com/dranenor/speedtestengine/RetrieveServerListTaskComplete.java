package com.dranenor.speedtestengine;

/**
 * Runs when a RetrieveServerListTask ends; mResult tells whether it succeeded.
 */
public abstract class RetrieveServerListTaskComplete implements Runnable {
	public Boolean mResult = false;
}
