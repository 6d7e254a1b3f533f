/*
 * Sets up process-wide state once in onCreate and exposes it through static accessors that read
 * the instance stored in sInstance, so those accessors need onCreate to have run first. Startup
 * loads the shared font, configures the speed test engine and derives layout scale factors from
 * the display. The setDimenFor helpers then apply those factors to view sizes, margins and
 * padding. A resume counter and a delayed check on the main-thread handler decide when the app has
 * gone to the background, logging active and inactive events on a lazily created analytics
 * tracker. It also reads the package version and stores privacy policy acceptance in private
 * shared preferences.
 */
package com.dranenor.speedtest;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dranenor.delegates.Logger;
import com.dranenor.speedtest.utils.FontFactory;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestHandler;

public class SpeedTestApplication extends Application
{
	public static final boolean DEBUG = false;
	
	public static final boolean ANIMATIONS_ACTIVE = true;
	public static final boolean ANIMATIONS_BUTTON_PULSE = false;
	public static final boolean ANIMATIONS_PULSE_GRAPH_ICONS = false;
	public static final boolean ANIMATIONS_RESTART_BUTTON_PULSE = false;
	public static final boolean ANIMATIONS_GAUGE_ROTATE_NEEDLE = true;
	public static final boolean ANIMATIONS_GAUGE_BG_FADE = true;
	public static final boolean ANIMATIONS_GAUGE_INTRO = false;
	public static final boolean ANIMATIONS_PRESENT_CONTROLS_MOVE = false;
	public static final boolean ANIMATIONS_HOSTED_BY_FADING = false;
	public static final boolean ANIMATIONS_ARM_MOVEMENTS = true;
	public static final float ANIMATION_SCALER = 1.0f;
	
	public static final boolean UPDATE_HUD_TEXT = true;
	public static final boolean PROGRESS_UPDATE = true;
	public static final float DEFAULT_SPEED_UI_UPDATE_RATE = 0.04f;
	
	public static final boolean GRAPHING = true;
	public static final float GRAPH_UPDATE_RATE = 0.01f;
	
	public static final boolean TEXT_GLOWS = false;
	public static final boolean USE_32BIT_PIXEL_FORMAT = true;
	
	public static final boolean ADS_ACTIVE = true;
	public static final boolean CYCLE_HOSTED_BY_ACTIVE = true;
	
	
	// number of closest servers to ping
	public static final int PING_CLOSEST_SERVERS_COUNT = 5;
	/**
	 * Asset path resolved through FontFactory, which needs its asset manager set in onCreate
	 * first.
	 */
	public static final String FONT_DIN_PATH = "fonts/DINMittelschriftStd.otf";
	
	
	public static final String INTERNAL_SERVER_TEST_URL = "http://10.0.1.11:8888/speedtest/upload.php";
	
	/**
	 * Static so getDinTypeface works without an instance; filled in onCreate.
	 */
	private static Typeface mDinTypeface = null;
	/**
	 * Copied from DisplayMetrics in onCreate, for example 3.0 on an xxhdpi screen; 1.0 until then.
	 */
	private float mDensity = 1.0f;
	private float mResourceScale = 1.0f; // mDensity multiplied by mDensityScaleDiff
	private float mDensityScaleDiff = 1.0f; // app width in dp relative to 320dp
	/**
	 * Ends up as mDensityScaleDiff divided by 1.125, so it is 1.0 when the shorter side is 360dp.
	 */
	private float mScaleFromNorm = 1.0f;
	
	public static final boolean INTERNAL_SERVER_TEST = false;
	
	public static final String ADWHIRL_KEY = "YOUR_ADWHIRL_KEY";
	
	public static final boolean GARBERO_ENABLED = false;
	public static final String GARBERO_KEY = "YOUR_GARBERO_KEY";
	public static final boolean AD_TEST_MODE = false;
	
	// Google Analytics constants
	public static final String GA_TRACKER_ID = "YOUR_GA_TRACKER_ID";
	public static final String GA_TRACKER_EVENT = "Android_Speedtest";
	
	public static final String GA_TRACKER_PAGEVIEW_SPEEDTESTVIEW = "/speedtest";
	public static final String GA_TRACKER_PAGEVIEW_RESULTSVIEW = "/results";
	public static final String GA_TRACKER_PAGEVIEW_RESULTDETAILVIEW = "/result_detail";
	public static final String GA_TRACKER_PAGEVIEW_ABOUTVIEW = "/about";
	public static final String GA_TRACKER_PAGEVIEW_SERVERSVIEW = "/servers";
	public static final String GA_TRACKER_PAGEVIEW_PRIVACYVIEW = "/privacypolicy";
	public static final String GA_TRACKER_PAGEVIEW_SETTINGSVIEW = "/settings";
	
	public static final String GA_TRACKER_EVENT_BEGIN_TEST = "begin_test";
	public static final String GA_TRACKER_EVENT_RESTART_TEST = "restart_test";
	public static final String GA_TRACKER_EVENT_SERVER_CHANGE = "server_change";
	public static final String GA_TRACKER_EVENT_SPEED_UNIT_CHANGED = "speedunit_change";
	public static final String GA_TRACKER_EVENT_SORT_UNIT_CHANGED = "sorthistory_change";
	public static final String GA_TRACKER_EVENT_DELETE_RESULT = "delete_result";
	public static final String GA_TRACKER_EVENT_DELETE_ALL_RESULTS = "delete_all_results";
	public static final String GA_TRACKER_EVENT_MAKE_CSV_AND_EXPORT = "make_csv_export";
	public static final String GA_TRACKER_EVENT_EMAIL_RESULT = "email_result";
	public static final String GA_TRACKER_EVENT_APP_ACTIVE = "app_active";
	public static final String GA_TRACKER_EVENT_APP_INACTIVE = "app_inactive";
	
	/**
	 * Set at the start of onCreate; the static accessors read through it, and those without a null
	 * check need onCreate to have run.
	 */
	public static SpeedTestApplication sInstance = null;
    private static final String LOGTAG = "SpeedTestApplication";
	
    /**
     * Intermediary Handler class to track lifetime
     */
    private class SpeedTestApplicationHandler extends Handler {};
    /**
     * Created in onCreate on the main thread, so runnables posted to it, such as mAppCloseCheck,
     * run on the main looper.
     */
    private SpeedTestApplicationHandler mHandler = null;
    
    /**
     * Google Analytics tracker instance.
     */
	private GoogleAnalyticsTracker mGaTracker = null;

		
    /**
     * Lifetime management
     */
    private int mResumeCount = 0;
    /**
     * mResumeCount is the net count of activityResume minus activityPause calls, and this check
     * acts only if that count is still 0 when it runs.
     */
    private Runnable mAppCloseCheck = null; 
    
    /**
     * Longer screen side in raw pixels, -1 until onCreate sets it.
     */
    private int mScreenHeight = -1;
	/**
	 * Defaults replaced in onCreate by the shorter side and the longer side less 25dp, both capped
	 * for screens whose shorter side exceeds 360dp.
	 */
	private int mAppWidth = 320;
	private int mAppHeight = 480;
    // debug logging
    
	private Logger mLogger = null;
	
	//pointer to currently active SpeedTestHandler
	private SpeedTestHandler mSpeedTestHandler = null;
	private Runnable mGarberoShutdownRunnable = null;
	
	/**
	 * Part of the preference key, so raising it makes earlier acceptances no longer count.
	 */
	public static final int PRIVACY_POLICY_VERSION = 1;
	
	@Override
    public void onCreate()
    {
		// Stored before anything else so static helpers called during startup can reach this
		// instance.
		sInstance = this;
        mHandler = new SpeedTestApplicationHandler();     
        super.onCreate();
        
        // The asset manager must be set before getFont can load the typeface.
        FontFactory.setAssetManager(getAssets());
        mDinTypeface = FontFactory.getFont(FONT_DIN_PATH);
     
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();    
        mDensity = displayMetrics.density;
        
        // The engine gets the application context, an update cap of 5, the display density and how
        // many nearby servers to ping.
        SpeedTestEngine engine =  SpeedTestEngine.getInstance();
        engine.init(getApplicationContext());
        engine.setMaxUpdateCount(5);
        engine.setDensity(mDensity);
        engine.setPingClosestServersCount(PING_CLOSEST_SERVERS_COUNT);
        // Glowing text is turned on only for densities above 1.0.
        if(mDensity > 1)
        {
        	FontFactory.setGlowEffect(true);
        }
       
        //because we have a responsive layout, we want to respect the minimum width we want an ignore anything smaller;
    	int appWidth = (int)(Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) - (25 * mDensity));
    	// appWidth is the longer side less 25dp and appHeight the shorter side; a 1080x1920 screen
    	// at density 3.0 gives 1845 and 1080, so dpAppHeight is 360.
    	int appHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    	float dpAppHeight = appHeight / mDensity;
        // A shorter side over 360dp is clamped to 360dp and the longer side shrunk by the same
        // ratio; 1440x2560 at density 3.0 gives dpAppHeight 480, ratio 0.75, appHeight 1080 and
        // appWidth 2485 * 0.75 = 1863.
        if (dpAppHeight > 360.0f){
        	float appWidthToHeightRatio =  360.0f / dpAppHeight;
        	appHeight = (int) (360.0f*mDensity);
        	appWidth = (int) (appWidth * appWidthToHeightRatio);
        	dpAppHeight = 360.0f;
        }
        
		mAppWidth = appHeight; // the app width is the shorter screen side
		// mAppHeight takes the longer computed side, so the pair describes a portrait layout
		// whatever the current orientation.
		mAppHeight = appWidth;
		
        // After clamping dpAppHeight is at most 360, so this scales relative to 320dp: 360dp gives
        // 1.125, 320dp gives 1.0 and 300dp gives 0.9375.
        if(dpAppHeight <= 360 && dpAppHeight != 320)
        {
        	mDensityScaleDiff = (dpAppHeight/320.0f);
        }
        else
        {
        	mDensityScaleDiff = 1.0f;
        }
        mScaleFromNorm = dpAppHeight/360.0f;
        
        // used for drawing .dip sized stuff
        mResourceScale = mDensity * mDensityScaleDiff;
        // Density 3.0 with a 360dp side gives mResourceScale 3.375 and mScaleFromNorm 1.0; density
        // 1.5 with a 320dp side gives 1.5 and about 0.889.
        mScaleFromNorm = mDensityScaleDiff / 1.125f; // 1.125 = 360dp / 320dp
        
		// Taken as the longer side regardless of orientation, without the 25dp reduction used for
		// appWidth.
		mScreenHeight = Math.max(displayMetrics.widthPixels,displayMetrics.heightPixels);
		
		// Lifecycle
		getGoogleAnalyticsTracker();
        // The tracker is created eagerly just above; this check only acts when no activity has
        // resumed since the pause that posted it.
        mAppCloseCheck = new Runnable() { public void run()
		{
			if(mResumeCount == 0)
			{
				getGoogleAnalyticsTracker().trackEvent(GA_TRACKER_EVENT, GA_TRACKER_EVENT_APP_INACTIVE, null, -1);
				// Clearing stops the tracker, and the next getGoogleAnalyticsTracker call creates
				// and starts a fresh one.
				setGoogleAnalyticsTracker(null);
			}
		}};	
    }
	
	public void delayedGarberoShutdown()
	{
		
		
	}
	
	public void setSpeedTestHandler(SpeedTestHandler speedTestHandler)
	{
			mSpeedTestHandler = speedTestHandler;
		
	}
	
	public SpeedTestHandler getSpeedTestHandler()
	{
		
		return mSpeedTestHandler;
	}
	
	public void speedTestActivityResumed()
	{
		
		
	}
	
	/**
	 * Lazily creates an Android logger on first use and returns the same one afterwards.
	 */
	public Logger getLogger()
	{
		if (this.mLogger == null) {
			mLogger = new Logger.AndroidLogger();
		}
		return this.mLogger;
	}

	public int getAppWidth() {
		return mAppWidth;
	}
	
	public int getAppHeight() {
		return mAppHeight;
	}
	
    @Override
    public void onTerminate(){
    	super.onTerminate();
    }
    
    public static int getScreenHeight()
	{
		return sInstance.mScreenHeight;
	}
	
	public static float getDensity()
	{
		return sInstance.mDensity;
	}
	
	public static float getDensityScaleDiff()
	{
		return sInstance.mDensityScaleDiff;
	}
	
	public static float getResourceScale()
	{
		return sInstance.mResourceScale;
	}
	
	/**
	 * Overwrites the value computed in onCreate for the whole process; later getResourceScale
	 * calls see the new value.
	 */
	public static void setResourceScale(float resourceScale)
	{
		sInstance.mResourceScale = resourceScale;
	}
	
	public static float getScaleFromNorm()
	{
		return sInstance.mScaleFromNorm;
	}
	
	public static Typeface getDinTypeface()
	{
		return mDinTypeface;
	}
	
	/**
	 * Stops the tracker while a test runs, only if one already exists, so it never creates a
	 * tracker just to stop it.
	 */
	public static void testInProgress()
	{
		if(sInstance != null)
		{
			if(sInstance.mGaTracker != null)
			{
				SpeedTestApplication.getGoogleAnalyticsTracker().stop();
			}	
		}
	}
	
	/**
	 * Restarts an existing tracker with a period argument of 15 instead of the 60 used when it is
	 * created.
	 */
	public static void testComplete()
	{
		if(sInstance != null)
		{
			if(sInstance.mGaTracker != null)
			{
				SpeedTestApplication.getGoogleAnalyticsTracker().start(SpeedTestApplication.GA_TRACKER_ID, 15, sInstance.getApplicationContext());
			}	
		}
	}
	
	/**
	 * Lazily creates and starts the tracker on the shared instance; returns null only before
	 * onCreate has set sInstance.
	 */
	private static GoogleAnalyticsTracker getGoogleAnalyticsTracker()
	{
		if(sInstance != null)
		{
			if(sInstance.mGaTracker == null)
			{
				sInstance.mGaTracker = GoogleAnalyticsTracker.getInstance();
				sInstance.mGaTracker.start(SpeedTestApplication.GA_TRACKER_ID, 60, sInstance.getApplicationContext());
			}	
			return sInstance.mGaTracker;
		}
		return null;
	}
	
	/**
	 * Passing null stops the current tracker before dropping it, so a tracker must be present in
	 * that case.
	 */
	private static void setGoogleAnalyticsTracker(GoogleAnalyticsTracker tracker)
	{
		if(sInstance != null)
		{
			if(tracker == null)
			{
				sInstance.mGaTracker.stop();
			}
			sInstance.mGaTracker = tracker;
		}
	}
	
	/**
	 * The active event fires whenever the count goes from 0 to 1, then the count is raised.
	 */
	public static void activityResume()
	{
		if(sInstance != null)
		{
			if(sInstance.mResumeCount == 0)
			{
				SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, SpeedTestApplication.GA_TRACKER_EVENT_APP_ACTIVE, null, -1);
			}
			sInstance.mResumeCount++;
		}
	}
	
	/**
	 * Each pause cancels any pending close check and schedules a new one 5000 ms out, so only the
	 * last pause in a burst is evaluated, and a resume within that window keeps the count above 0
	 * so the check does nothing.
	 */
	public static void activityPause()
	{
		if(sInstance != null)
		{
			sInstance.mResumeCount--;
			
			sInstance.mHandler.removeCallbacks(sInstance.mAppCloseCheck);
			sInstance.mHandler.postDelayed(sInstance.mAppCloseCheck, 5000);
		}
	}
	
	public static GoogleAnalyticsTracker getGaTracker()
	{
		return getGoogleAnalyticsTracker();
	}
	
	/**
	 * Returns null before onCreate has run.
	 */
	public static Handler getHandler()
	{
		if(sInstance != null)
		{
			return sInstance.mHandler;
		}
		return null;
	}
	
	/**
	 * Looks up the view by parentId in the activity and sets its width through the overload below.
	 */
	public static void setDimenForWidth(Activity activity, int parentId, int id)
	{		
		View v  = activity.findViewById(parentId);
		setDimenForWidth(activity, v, id);
	}

	public static void setDimenForWidth(Activity activity, View v, int parentId, int id)
	{		
		View subview  = v.findViewById(parentId);
		setDimenForWidth(activity, subview, id);
	}
	
	/**
	 * getDimension returns the resource in pixels, which is scaled by getDensityScaleDiff and
	 * truncated: 100px at 1.125 becomes 112. Views without layout params are left unchanged.
	 */
	public static void setDimenForWidth(Activity activity, View subview, int id)
	{
		float size = activity.getResources().getDimension(id);
		ViewGroup.LayoutParams params = subview.getLayoutParams();
		if(params != null)
		{
			params.width = (int)(size * SpeedTestApplication.getDensityScaleDiff());
			subview.setLayoutParams(params);
		}
	}
	
	public static void setDimenForHeight(Activity activity, int parentId, int id)
	{		
		View v = activity.findViewById(parentId);
		setDimenForHeight(activity, v, parentId, id);
	}
	
	/**
	 * Same scaling as width, applied to v's height.
	 */
	public static void setDimenForHeight(Activity activity, View v, int parentId, int id)
	{		
		float size = activity.getResources().getDimension(id);
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if(params != null)
		{
			params.height = (int)(size * SpeedTestApplication.getDensityScaleDiff());
			v.setLayoutParams(params);
		}
	}

	public static void setDimenForMarginTop(Activity activity, int parentId, int id)
	{		
		View v = activity.findViewById(parentId);
		setDimenForMarginTop(activity, v, parentId, id);
	}
	
	/**
	 * topMargin is scaled the same way; v's layout params are cast to margin params.
	 */
	public static void setDimenForMarginTop(Activity activity, View v, int parentId, int id)
	{		
		float size = activity.getResources().getDimension(id);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		if(params != null)
		{
			params.topMargin = (int)(size * SpeedTestApplication.getDensityScaleDiff());
			v.setLayoutParams(params);
		}
	}
	
	public static void setDimenForMarginLeft(Activity activity, int parentId, int id)
	{		
		View v = activity.findViewById(parentId);
		setDimenForMarginLeft(activity, v, parentId, id);
	}
	
	public static void setDimenForMarginLeft(Activity activity, View v, int parentId, int id)
	{		
		float size = activity.getResources().getDimension(id);
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		// Only margin-capable layout params are changed; any others leave the view as it is.
		if(layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
			params.leftMargin = (int)(size * SpeedTestApplication.getDensityScaleDiff());
			v.setLayoutParams(params);
		}
	}
	
	/**
	 * Looks up the view itself and scales its right margin by getDensityScaleDiff; the bottom
	 * margin method below works the same way.
	 */
	public static void setDimenForMarginRight(Activity activity, int parentId, int id)
	{		
		float size = activity.getResources().getDimension(id);
		View v = activity.findViewById(parentId);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		if(params != null)
		{
			params.rightMargin = (int)(size * SpeedTestApplication.getDensityScaleDiff());
			v.setLayoutParams(params);
		}
	}
	
	public static void setDimenForMarginBottom(Activity activity, int parentId, int id)
	{		
		float size = activity.getResources().getDimension(id);
		View v = activity.findViewById(parentId);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		if(params != null)
		{
			params.bottomMargin = (int)(size * SpeedTestApplication.getDensityScaleDiff());
			v.setLayoutParams(params);
		}
	}
	
	public static void setDimenForPaddingLeft(Activity activity, int parentId, int id)
	{		
		View v = activity.findViewById(parentId);
		setDimenForPaddingLeft(activity, v, parentId, id);
	}
	
	public static void setDimenForPaddingLeft(Activity activity, View v, int parentId, int id)
	{		
		float size = activity.getResources().getDimension(id);
		// Only the left padding is replaced; top, right and bottom padding are kept.
		v.setPadding((int)(size * SpeedTestApplication.getDensityScaleDiff()), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
	}
	
	/**
	 * Returns "0" when the package cannot be found, otherwise the manifest versionName.
	 */
	public static String getAppVersionString()
	{
		String version = "0";
		try{
			PackageInfo pInfo = sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
			version = pInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
			Log.e("SpeedTestApplication", "Package name not found", e);
		};
		return version;
	}
	
	/**
	 * Packs dotted version parts into one int, two decimal digits per part after the first:
	 * "1.2.3" gives 1*10000000 + 2*100000 + 3*1000 = 10203000. A null name yields 0.
	 */
	public static int getAppVersionCode(String versionName)
	{
		int degree = 10000000; // allow space for up to 9.99.99.99
		int versionCode = 0;
		
		if(versionName != null)
		{
			String[] subVersions = versionName.split("\\.");
			
			for(int i = 0; i < subVersions.length; i++)
			{
				try{
					int subVersion = Integer.parseInt(subVersions[i]);
					versionCode += subVersion * degree;
				} catch (Exception ex) {
					
				}
				
				// A non-numeric part adds nothing but still uses up its place, so "1.x.3" gives
				// 10003000; after four parts degree becomes 0, so any fifth part adds nothing.
				degree /= 100;
			}
		}
		return versionCode;
	}
	
	public static SharedPreferences getSharedPreferences()
	{
		// All preference reads and writes here share the private "SpeedTestPrefs" file.
		return sInstance.getSharedPreferences("SpeedTestPrefs", Activity.MODE_PRIVATE);
	}
	
	private static String privacyPolicyKey()
	{
		// With version 1 the key is "privacy_policy_1".
		return String.format("privacy_policy_%d", PRIVACY_POLICY_VERSION);
	}
	
	public boolean privacyPolicyUserHasAccepted()
	{
		// Reads false until privacyPolicyAccept has stored true under the current key.
		return getSharedPreferences().getBoolean(privacyPolicyKey(), false);
	}
	
	public void privacyPolicyAccept()
	{
		final String key = privacyPolicyKey();
		SharedPreferences prefs = getSharedPreferences();
		// commit writes the value synchronously before returning.
		prefs.edit().putBoolean(key, true).commit();
	}
}
