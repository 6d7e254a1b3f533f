/*
 * Adds pause and resume to an AdWhirl layout and lets it serve as the backfill for
 * MobFoxViewWithBackfill. pause hides the layout and pauses timers of WebViews found anywhere in
 * its child tree. resume restores the saved visibility and resumes those timers. The
 * MobFoxBackfill callbacks map onto these two methods, and a received ad is reported back to the
 * linked MobFox view.
 */
package com.dranenor.speedtest.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adwhirl.AdWhirlLayout;

/**
 * PausableAdwhirlLayout extends AdwhirlLayout, exposing the same interface
 * with one addition: pause() and resume().
 * 
 * Calling pause() will immediately hide the ad. Resume undoes the effects of pause.
 */
public class PausableAdwhirlLayout extends AdWhirlLayout 
	implements MobFoxBackfill
{
	public static final String LOGTAG = "PausableAdwhirlLayout";
	
	// Visibility logic
	private boolean mChangedSincePause = false;
	/**
	 * -99 means no visibility has been saved.
	 */
	private int mPauseVisibility = -99;
	private boolean mPauseCalled = false;
	private MobFoxViewWithBackfill mMobFoxView = null;
	
	public PausableAdwhirlLayout(final Activity context, final String keyAdWhirl) {
		super(context, keyAdWhirl);
	}
	
	public PausableAdwhirlLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void pause() {
		mPauseCalled = true;
		mPauseVisibility = getVisibility();
		onWindowVisibilityChanged(View.INVISIBLE);
		setVisibility(View.INVISIBLE);
		// Cleared after setVisibility, because the overridden setVisibility sets it true on every
		// call.
		mChangedSincePause = false;
		pauseWebviews(PausableAdwhirlLayout.this);
	}
	
	private static void pauseWebviews(final ViewGroup vg) {
		final int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			final View child = vg.getChildAt(i);
			if (child instanceof WebView) {
				final WebView wv = (WebView)child;
				// Timers are resumed first and then paused again.
				wv.resumeTimers();
				wv.pauseTimers();
			} else if (child instanceof ViewGroup) {
				pauseWebviews((ViewGroup)child);
			}
		}
	}
	
	private static void resumeWebviews(final ViewGroup vg) {
		final int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			final View child = vg.getChildAt(i);
			if (child instanceof WebView) {
				final WebView wv = (WebView)child;
				wv.resumeTimers();
			} else if (child instanceof ViewGroup) {
				resumeWebviews((ViewGroup)child);
			}
		}
	}
	
	public void resume() {
		if (mPauseCalled) {
			mPauseCalled = false;
			onWindowVisibilityChanged(View.VISIBLE);
			// Restores only if nothing changed visibility since pause; after two pauses in a row
			// the saved value is INVISIBLE, so the layout stays hidden.
			if (!mChangedSincePause && mPauseVisibility != -99) {
				setVisibility(mPauseVisibility);
				mPauseVisibility = -99;
			}
		}
		// Timers are resumed even when pause was not called.
		resumeWebviews(PausableAdwhirlLayout.this);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		mChangedSincePause = true;
	}

	@Override
	public void backfillPause() {
		pause();
	}

	@Override
	public void backfillResume() {
		resume();
	}

	@Override
	public void backfillLoadAd() {
		// A paused layout is made visible again before rotateThreadedNow is called.
		resume(); // Make sure the layout is not paused
		rotateThreadedNow();
	}

	@Override
	public void backfillReceivedAd() {
		if (mMobFoxView != null) {
			mMobFoxView.backfillAdReceived();
		}
	}
	
	@Override
	public void backfillSetMobFoxView(final MobFoxViewWithBackfill mobfox) {
		mMobFoxView = mobfox;
	}
	
	@Override
	public MobFoxViewWithBackfill backfillGetMobFoxView() {
		return mMobFoxView;
	}
}
