package com.dranenor.speedtest.widgets;

/**
 * This interface is used in order to create a pausable backfill ad chain.
 */
public interface MobFoxBackfill 
{
	/**
	 * Called when the backfill should pause
	 */
	public void backfillPause();
	
	/**
	 * Called when the backfill should resume
	 */
	public void backfillResume();

	/**
	 * Called when the backfill should load a new ad
	 */
	public void backfillLoadAd();
	
	/**
	 * Called when the backfill is going to be showed so that it can refresh in the future.
	 */
	public void backfillReceivedAd();
	
	/**
	 * Called to give a backfill a reference back to the mobfox view.
	 */
	public void backfillSetMobFoxView(MobFoxViewWithBackfill mobfox);

	/**
	 * @return Returns the mobfox view this backfill refers to, or null if none is set.
	 */
	public MobFoxViewWithBackfill backfillGetMobFoxView();
}
