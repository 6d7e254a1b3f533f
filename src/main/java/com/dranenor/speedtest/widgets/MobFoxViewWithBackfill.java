/*
 * Shows a MobFoxView as the first child of a ViewFlipper. It flips to an inflated backfill child
 * when MobFox fails or finds no ad, and flips back when a MobFox banner loads. onFinishInflate
 * links the backfill both ways, and the backfill reports its ads through backfillAdReceived.
 * onCreate starts a looper thread whose handler runs REFRESH_AD messages as MobFox requests.
 * onResume asks for an ad at once, and onPause cancels pending requests and pauses both ad views.
 */
package com.dranenor.speedtest.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;

public class MobFoxViewWithBackfill extends ViewFlipper 
	implements BannerListener
{
	public static final String LOGTAG = "MobFoxViewWithBackfill";
	private static final boolean LOGGING = false;

	private static final int REFRESH_AD = 101;	
	private static final long REFRESH_INTERVAL = 30000;	
	private static final String MOBFOX_PUBLISHER_ID = "YOUR_MOBFOX_PUBLISHER_ID";
	private static final boolean MOBFOX_USE_ANIMATIONS = true;
	private static final boolean MOBFOX_DISABLED = true;
	private static final boolean MOBFOX_INCLUDE_LOCATION = true;
	
	private MobFoxView mMobFoxView = null;
	private MobFoxBackfill mBackfill = null;
	private Looper mRefreshLooper = null;
	private Handler mRefreshHandler = null;
	
	public MobFoxViewWithBackfill(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Setup MobFox
		mMobFoxView = new MobFoxView(context, MOBFOX_PUBLISHER_ID, Mode.LIVE, MOBFOX_INCLUDE_LOCATION, MOBFOX_USE_ANIMATIONS);
		// This view receives the banner callbacks below, which decide which child is shown.
		mMobFoxView.setBannerListener(this);
		
		// Set animations
		final Animation fadeInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
		// The new child slides up from one parent height below over 1000 ms, and the old one
		// slides up by one height, so each flip scrolls vertically.
		fadeInAnimation.setDuration(1000);
		
		final Animation fadeOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f
        );
		fadeOutAnimation.setDuration(1000);
		
		this.setInAnimation(fadeInAnimation);
		this.setOutAnimation(fadeOutAnimation);
		this.setAnimateFirstView(true);
	}

	public MobFoxViewWithBackfill(final Context context) {
		this(context, null);
	}
	
	/**
	 * Any previous backfill has its back-reference cleared before the new one is linked; passing
	 * null just unlinks.
	 */
	public void setBackfill(final MobFoxBackfill backfillView) {
		if (mBackfill != null) {
			mBackfill.backfillSetMobFoxView(null);
		}
		mBackfill = backfillView;
		if (mBackfill != null) {
			mBackfill.backfillSetMobFoxView(this);
		}
	}
	
	/**
	 * The handler is created on the new thread, so mRefreshHandler stays null until that thread
	 * has run, and onResume skips its request until then.
	 */
	public void onCreate() {
		
    	final Thread refreshThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mRefreshLooper = Looper.myLooper();
				mRefreshHandler = new Handler(mRefreshLooper) {
					@Override
					public void handleMessage(final Message msg) {
						switch (msg.what) {
						case REFRESH_AD:
							// Runs on the refresh thread, not the UI thread.
							loadNextAd();
							break;
						}
					}
				};
				Looper.loop();
			}
		};
		refreshThread.start();
	}
	
	private void loadNextAd() {
		mMobFoxView.loadNextAd();
	}
	
	public void onResume() {
		
		if (mRefreshHandler != null) {
			mRefreshHandler.removeMessages(REFRESH_AD);
			mRefreshHandler.sendEmptyMessage(REFRESH_AD);
		}

		if (mBackfill != null) {
			mBackfill.backfillResume();
		}
	}
	
	public void loadNewAd() {
		if (isOnMobFoxView()) {
			loadNextAd();
		} else if (mBackfill != null) {
			mBackfill.backfillLoadAd();
		}
	}
	
	public void onPause(boolean fullgarbagecollect) {
		
		if (mRefreshHandler != null) {
			mRefreshHandler.removeMessages(REFRESH_AD);
		}
		
		if (mBackfill != null) {
			mBackfill.backfillPause();
		}
		
		mMobFoxView.pause();
				
		// Quitting ends the refresh thread's loop; a new thread only starts through another
		// onCreate call.
		if (fullgarbagecollect && mRefreshLooper != null) {
			mRefreshLooper.quit();
			mRefreshLooper = null;
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		//might need to shuffle order of MobFoxView with other view.
		addView(mMobFoxView, 0);
		
		// Adding MobFox at index 0 shifts inflated children to index 1 onward; each MobFoxBackfill
		// child is linked in turn, so the last one found stays linked.
		final int n = getChildCount();
		for (int i = 0; i < n; ++i) {
			final View v = getChildAt(i);
			if (v instanceof MobFoxBackfill) {
				setBackfill((MobFoxBackfill)v);
			}
		}
		
		setDisplayedChild(0);
	}

	public boolean isOnMobFoxView() {
		return getCurrentView() == mMobFoxView;
	}
	
	/**
	 * Posting runs the flip on the view's UI thread whatever thread reports the ad; it shows index
	 * 1, the first inflated child, only while MobFox is on screen.
	 */
	public void backfillAdReceived() {
		
		if (mBackfill != null) {
			final Runnable r = new Runnable() {
				public void run() {
					if (mMobFoxView != null && isOnMobFoxView()) {
						setDisplayedChild(1);
					}
				}
			};
			
			post(r);

			if (mRefreshHandler != null) {
				// While the backfill is showing, MobFox is asked again after 30 s; removing first
				// leaves at most one refresh pending.
				mRefreshHandler.removeMessages(REFRESH_AD);
				mRefreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			// If the flipper's detach throws IllegalArgumentException, flipping is stopped
			// instead.
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException ex) {
			stopFlipping();
		}
	}

	/**
	 * The backfill takes over; a MobFox retry is queued only if that call throws.
	 */
	@Override
	public void bannerLoadFailed(final RequestException e) {
		try {
			if (mBackfill != null) {
				mBackfill.backfillLoadAd();
			}
		} catch (Exception ex) {
			if (mRefreshHandler != null) {
				mRefreshHandler.removeMessages(REFRESH_AD);
				mRefreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
			}
		}
	}

	@Override
	public void bannerLoadSucceeded() {
		Runnable r = new Runnable() {
			public void run() {
				// Switch back to the MobFox view
				if (!isOnMobFoxView()) {
					// Flips only when another child is showing, so repeated successes cause no
					// extra animation.
					setDisplayedChild(0);
				}
			}
		};
		
		post(r);
	}

	@Override
	public void noAdFound() {
		try {
			if (mBackfill != null) {
				mBackfill.backfillLoadAd();
			}
		} catch (Exception ex) {
			if (mRefreshHandler != null) {
				mRefreshHandler.removeMessages(REFRESH_AD);
				mRefreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
			}
		}
	}
}
