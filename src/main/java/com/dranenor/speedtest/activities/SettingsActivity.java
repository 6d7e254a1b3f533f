/*
 * Drives the speed-test settings screen: two segmented controls and a slider store display options
 * in SettingsDb, and text views show the current server, IP addresses and engine location. The
 * change button slides a server-list panel in and out, and picking a row stores the chosen server
 * id. The activity registers as a SpeedTestEngine delegate in onCreate, so location updates
 * refresh the coordinates and server updates reload the list. Taps on the segmented controls also
 * build a digit string that, when it matches a stored code, reveals an extra panel that edits
 * engine thread counts and the device id.
 */
package com.dranenor.speedtest.activities;

import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.utils.AnimationFactory;
import com.dranenor.speedtest.utils.FontFactory;
import com.dranenor.speedtest.widgets.SegmentedControl;
import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestHandler;
import com.dranenor.speedtestengine.XmlConfigHandler;

import java.util.ArrayList;
import java.util.Collections;

import org.syrario.android.speedtes.R;

/**
 * Acts as an engine delegate for location and server callbacks, and as the item-click handler for
 * the server list; rows also route their own clicks to onItemClick.
 */
public class SettingsActivity extends BaseListActivity implements SpeedTestEngine.SpeedTestEngineDelegate, AdapterView.OnItemClickListener
{
	private static final String LOGTAG = "SettingsActivity";
	private TextView mCurrentServerTextView;
	private TextView mExternalIp;
	private TextView mInternalIp;
	private TextView mLongitude;
	private TextView mLatitude;
	private SeekBar  mAnimationQuality;

	private Button        mChangeButton;
	private ListView      mChangeListView;
	private ServerListAdapter  mListAdapter;

	/**
	 * Boxed id of the checked server; -1 means none. It is loaded from SettingsDb when the panel
	 * first opens and compared against each row's server id.
	 */
	private Long          mCurrentSelectedServerId = -1L;
	private int           mCurrentSelectedServerPosition = -1;
	/**
	 * The row view that currently shows the checkmark, so onItemClick can hide it before checking
	 * another; null when no checked row has been seen.
	 */
	private View          mCurrentSelectedServerRow = null;
	private View          mChange;
	
	/**
	 * Read from the "UseMiles" setting only when the server list is first built; picks mi or km
	 * for row distances.
	 */
	private boolean mUseMiles = false;

	public static final String PREF_UPDATE_RATE = "UpdateRate";
	/**
	 * Slider maximum; with UPDATE_RATE_MAX_VALUE it gives the default stored rate, (int)(100 *
	 * 0.2f) = 20.
	 */
	public static final int PREF_UPDATE_RATE_MAX = 100;
	public static final float UPDATE_RATE_MAX_VALUE = 0.2f;
	/**
	 * Null until the panel first opens; that null check is what makes the list and adapter get
	 * built only once.
	 */
	private ArrayList<ServerConfig> mServerList = null;

	// True if the user has changed the server AND we have updated the database
	protected boolean mCurrentSelectedServerChanged = false;

    private static final String HIDDEN_CODE = "120453102435";
	/**
	 * Collects digits from segmented-control taps; it is cleared on every change-button click, so
	 * the digits must be entered after the last click.
	 */
	private StringBuffer mHiddenTracker = new StringBuffer();
	/**
	 * True while the server panel is shown; flipped only at the end of showHideChangeServers.
	 */
	private boolean mShowingChangeServers = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		
		// Density differs from the default?
		if(SpeedTestApplication.getDensityScaleDiff() != 1)
		{
			// Sizes
			SpeedTestApplication.setDimenForHeight(this, R.id.header, R.dimen.settings_header);
			// Each call resizes the named view from a dimension resource; this only runs when the
			// density scale is not 1.
			SpeedTestApplication.setDimenForHeight(this, R.id.toppanel, R.dimen.settings_toppanel_height);
			SpeedTestApplication.setDimenForMarginBottom(this, R.id.change_button, R.dimen.change_button_margin_bottom);
			SpeedTestApplication.setDimenForWidth(this, R.id.change_button, R.dimen.change_button_width);
			SpeedTestApplication.setDimenForHeight(this, R.id.change_button, R.dimen.change_button_height);
			SpeedTestApplication.setDimenForMarginTop(this, R.id.toggles, R.dimen.toggles_margin_top);

			// Margins
			SpeedTestApplication.setDimenForMarginTop(this, R.id.display_speeds_in_label, R.dimen.settings_spacing_top);
			SpeedTestApplication.setDimenForMarginTop(this, R.id.sort_history_label, R.dimen.settings_spacing_top);
			SpeedTestApplication.setDimenForMarginTop(this, R.id.animations_label, R.dimen.settings_spacing_top);
		}

		// Speed Unit
		SegmentedControl         displaySpeeds = (SegmentedControl)findViewById(R.id.display_speeds);
		// Shows the stored unit index, defaulting to the first segment, before the listener is
		// attached.
		displaySpeeds.setSelectedItem(SettingsDb.getSettingInt("speedUnitIndex", 0));
		displaySpeeds.setOnSelectedItemChange(new SegmentedControl.OnSetSelectedItemListener() {
			@Override
			public void onChange(View v, int newValue)
			{
				SettingsDb.setSettingInt(SettingsActivity.this, "speedUnitIndex", newValue);
	   			SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, // Category
	   					SpeedTestApplication.GA_TRACKER_EVENT_SPEED_UNIT_CHANGED,  // Action
	   					"newIndex",  // Label
	   					newValue); // Value
	   			// Speed-unit taps add the raw index, while sort-order taps add the index plus 3,
	   			// so the two controls contribute different digits to the tracker.
	   			mHiddenTracker.append(newValue);
			}
		});
		displaySpeeds.setTypeface(SpeedTestApplication.getDinTypeface());
		displaySpeeds.sizeButtons(this);

		// History Sort Order
		SegmentedControl         sortHistory = (SegmentedControl)findViewById(R.id.sort_history);
		sortHistory.setSelectedItem(SettingsDb.getSettingInt("historySortOrder", 0));
		sortHistory.setOnSelectedItemChange(new SegmentedControl.OnSetSelectedItemListener() {
			@Override
			public void onChange(View v, int newValue)
			{
				SettingsDb.setSettingInt(SettingsActivity.this, "historySortOrder", newValue);
	   			SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, // Category
	   					SpeedTestApplication.GA_TRACKER_EVENT_SORT_UNIT_CHANGED,  // Action
	   					"newIndex",  // Label
	   					newValue); // Value				
	   			mHiddenTracker.append(newValue + 3);
			}
		});
		sortHistory.setTypeface(SpeedTestApplication.getDinTypeface());
		sortHistory.sizeButtons(this);

		// Text views
		mCurrentServerTextView = (TextView)findViewById(R.id.current_server);
		FontFactory.setTypefaceOnTextView(mCurrentServerTextView, SpeedTestApplication.getDinTypeface());
		
		mExternalIp = (TextView)findViewById(R.id.external_ip);
		FontFactory.setTypefaceOnTextView(mExternalIp, SpeedTestApplication.getDinTypeface());
		
		mInternalIp = (TextView)findViewById(R.id.internal_ip);
		FontFactory.setTypefaceOnTextView(mInternalIp, SpeedTestApplication.getDinTypeface());
		
		mLongitude = (TextView)findViewById(R.id.longitude);
		FontFactory.setTypefaceOnTextView(mLongitude, SpeedTestApplication.getDinTypeface());

		mLatitude = (TextView)findViewById(R.id.latitude);
		FontFactory.setTypefaceOnTextView(mLatitude, SpeedTestApplication.getDinTypeface());

		mChange = findViewById(R.id.change);
		// Both the server panel and the hidden panel start out GONE and are shown only on demand.
		mChange.setVisibility(View.GONE);

		View v = findViewById(R.id.hidden);
		v.setVisibility(View.GONE);

		mChangeListView = (ListView)findViewById(android.R.id.list);

		mChangeButton = (Button)findViewById(R.id.change_button);
		mChangeButton.setOnClickListener(new View.OnClickListener()
		{                
			@Override
			public void onClick(View view)
			{
				// A match shows the hidden panel instead of toggling the server list; either way
				// the tracker is emptied.
				if(mHiddenTracker.toString().equalsIgnoreCase(HIDDEN_CODE))
				{
					showHiddenSettings();
					mHiddenTracker.setLength(0);
				}
				else
				{
					mHiddenTracker.setLength(0);
					showHideChangeServers(true);
					// showHideChangeServers sets the selected state first (false when opening,
					// true when closing), and this toggle flips it, so the button ends up selected
					// while the panel is open.
					mChangeButton.setSelected(!mChangeButton.isSelected());
				}
			}
		});
		FontFactory.setTypefaceOnTextView(mChangeButton, SpeedTestApplication.getDinTypeface());

		// Animation speed slider
		mAnimationQuality = (SeekBar)findViewById(R.id.update_quality);
		mAnimationQuality.setMax(PREF_UPDATE_RATE_MAX);
		mAnimationQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The value is saved only when the user lets go of the thumb; the progress
				// callbacks do nothing.
				SettingsDb.setSettingInt(SettingsActivity.this, PREF_UPDATE_RATE, mAnimationQuality.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}
		});

		// Registered here, but removed in onPause only when finishing and again in onDestroy.
		SpeedTestEngine.getInstance().addDelegate(this);
		
		// Hide animation speed on short screens
		if(SpeedTestApplication.getScreenHeight() * 1.0f / SpeedTestApplication.getDensity() < 480.0f)
		{
			// Height in density-independent units: for example 800 px at density 2.0 gives 400,
			// which is under 480, so the slider row is hidden.
			findViewById(R.id.animations_slider).setVisibility(View.GONE);
		}
	}
	
    /**
     * Shows the hidden panel, fills it with the engine's current values and attaches watchers.
     * Each call adds new watchers to the same EditTexts, and setText runs before
     * addTextChangedListener, so filling the field does not fire the watcher it adds.
     */
    private void showHiddenSettings()
    {
    	findViewById(R.id.hidden).setVisibility(View.VISIBLE);

		final EditText downloadThreadCount = (EditText)findViewById(R.id.download_thread_count);
		downloadThreadCount.setText(Integer.toString(SpeedTestEngine.getInstance().getDownloadThreadCount()));
		downloadThreadCount.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable)
			{
				try
				{
					if(editable.length() > 0)
					{
						// Non-numeric or out-of-range text makes parseInt throw before anything
						// changes; the catch below logs it and the engine keeps its count and its
						// pinned state.
						int count = Integer.parseInt(editable.toString());
						// The count is written while the fixed flag is false, and the flag is set
						// to true afterwards.
						SpeedTestEngine.getInstance().setDownloadThreadCountFixed(false);
						SpeedTestEngine.getInstance().setDownloadThreadCount(count);
						SpeedTestEngine.getInstance().setDownloadThreadCountFixed(true);
					}
				}
				catch(Exception ex)
				{
					// Just eat it
					SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "Cannot update value", ex);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		final EditText uploadThreadCount = (EditText)findViewById(R.id.upload_thread_count);
		uploadThreadCount.setText(Integer.toString(SpeedTestEngine.getInstance().getUploadThreadCount()));
		uploadThreadCount.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable)
			{
				try
				{
					if(editable.length() > 0)
					{
						// Same parse, unfix, set, fix order as the download count; empty text is
						// ignored and parse failures are only logged.
						int count = Integer.parseInt(editable.toString());
						SpeedTestEngine.getInstance().setUploadThreadCountFixed(false);
						SpeedTestEngine.getInstance().setUploadThreadCount(count);
						SpeedTestEngine.getInstance().setUploadThreadCountFixed(true);
					}
				}
				catch(Exception ex)
				{
					// Just eat it
					SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "Cannot update value", ex);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		final EditText deviceId = (EditText)findViewById(R.id.device_id);
		deviceId.setText(SpeedTestEngine.getInstance().getDeviceId());
		deviceId.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable)
			{
				try
				{
					// Empty text is skipped, so clearing the field keeps the previous device id in
					// the engine.
					if(editable.length() > 0)
					{
						SpeedTestEngine.getInstance().setDeviceId(editable.toString());
					}
				}
				catch(Exception ex)
				{
					// Just eat it
					SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "Cannot update value", ex);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
    }

	@Override
	protected void onResume()
	{
		super.onResume();

		// Paired with stopLocationUpdates in onPause, so updates run only while the screen is in
		// the foreground.
		SpeedTestEngine.getInstance().startLocationUpdates();
		updateCurrentServer();
		mExternalIp.setText(SettingsDb.getSettingString(this, XmlConfigHandler.SETTING_MY_IP, "unknown"));
		mInternalIp.setText(SettingsDb.getLocalAddressText(true));
		// With no stored value the slider starts at 20 of 100.
		mAnimationQuality.setProgress(SettingsDb.getSettingInt(this, PREF_UPDATE_RATE, (int)(PREF_UPDATE_RATE_MAX * UPDATE_RATE_MAX_VALUE)));
		updateLocation();

		// Hide the change button if there is no other server to choose.
		Button changeButton = (Button)this.findViewById(R.id.change_button);
		// INVISIBLE rather than GONE keeps the button's layout space when there are not at least
		// two servers.
		if (SpeedTestDB.countAllServers() > 1)
		{
			changeButton.setVisibility(View.VISIBLE);
		}
		else
		{
			changeButton.setVisibility(View.INVISIBLE);
		}
		
		SpeedTestApplication.getGaTracker().trackPageView(SpeedTestApplication.GA_TRACKER_PAGEVIEW_SETTINGSVIEW);		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		SpeedTestEngine.getInstance().stopLocationUpdates();

		// Closes the panel without animation so it is hidden when the screen comes back.
		if(mShowingChangeServers)
		{
			showHideChangeServers(false);
		}
		
		if(isFinishing())
		{
			SpeedTestEngine.getInstance().removeDelegate(this);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back while the panel is open closes it with the animation and consumes the key;
        // otherwise default handling applies.
        if((mShowingChangeServers) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
        	showHideChangeServers(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	private void updateCurrentServer()
	{
		ServerConfig serverConfig = SpeedTestApplication.sInstance.getSpeedTestHandler().getCurrentServer();
		// A missing server or a server without a name both fall back to the not_set string.
		if (serverConfig != null && serverConfig.getName() != null)
		{
			mCurrentServerTextView.setText(serverConfig.getName());
		}
		else
		{
			mCurrentServerTextView.setText(R.string.not_set);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		SpeedTestEngine.getInstance().removeDelegate(this);
	}
	
	// SpeedTestEngineDelegate callbacks
	@Override
	public void speedTestEngineLocationUpdated(Location location, Location rawLocation)
	{
		// Posting through a view queues updateLocation on the thread that owns the views.
		this.mCurrentServerTextView.post(new Runnable()
		{
			@Override
			public void run()
			{
				updateLocation();
			}			
		});
	}

	@Override
	public void speedTestEngineServersUpdated()
	{
		// Without an adapter the panel has never been opened, so there is no list to reload yet.
		if (null != this.mListAdapter)
		{
			getServers();
			this.mListAdapter.notifyDataSetChanged();
		}
	}

	private void updateLocation()
	{
		Location location = SpeedTestEngine.getInstance().getLocation();
		if (location != null)
		{
			mLatitude.setText(SpeedTestDB.getGeoFormat().format(location.getLatitude()));
			mLongitude.setText(SpeedTestDB.getGeoFormat().format(location.getLongitude()));
		}
		else
		{
			mLatitude.setText("?");
			mLongitude.setText("?");
		}
	}

	private void getServers()
	{
		LatLon ll = null;
		// With no location, ll stays null and is passed to SpeedTestDB as is.
		Location location = SpeedTestEngine.getInstance().getLocation();
		if (location != null)
			ll = new LatLon(LatLon.Source.GPS, location.getLatitude(), location.getLongitude());
		mServerList = SpeedTestDB.getAllServersIntoArray(ll);
		// Nearest servers first, using the distance values set on each ServerConfig.
		Collections.sort(mServerList, ServerConfig.DISTANCE_ASCENDING_ORDER);
	}
	
    private void showHideChangeServers(boolean animated)
    {
		// Made visible in both branches so the open or close animation has something to draw;
		// closing hides it again.
		mChange.setVisibility(View.VISIBLE);
		long duration = 500;
    	if(!mShowingChangeServers)
    	{
    		mChangeButton.setSelected(false);
    		// First opening only: loads servers, the miles flag and the stored server id, and
    		// wires the adapter and click handler.
    		if (null == mServerList)
    		{
	    		getServers();
	    		mUseMiles = SettingsDb.getSettingBoolean(this, "UseMiles", mUseMiles);
	    		mCurrentSelectedServerId = SettingsDb.getSettingLong(this, SpeedTestHandler.SETTING_CURRENT_SERVER_ID, -1L);
				this.mListAdapter = new ServerListAdapter();
	    		mChangeListView.setAdapter(mListAdapter);
	    		mChangeListView.setOnItemClickListener(this);
	    		this.mListAdapter.notifyDataSetChanged();
    		}
        	if(animated)
        	{
				mChange.startAnimation(
					AnimationFactory.animationMove(
							0, 0,
							-2, 0,
							duration, null));
        	}
    	}
    	else
    	{
    		// Closing: when animated the panel stays visible until the animation ends, then it is
    		// cleared and set to GONE; without animation it is hidden at once.
    		mChangeButton.setSelected(true);
			if(animated)
			{
				mChange.startAnimation(
						AnimationFactory.animationMove(
								0, 0,
								0,-2,
								duration, 
								new Animation.AnimationListener()
								{
									@Override
									public void onAnimationStart(Animation ani)
									{
									}
									
									@Override
									public void onAnimationRepeat(Animation ani)
									{
									}
									
									@Override
									public void onAnimationEnd(Animation ani)
									{
										mChange.clearAnimation();
										mChange.setVisibility(View.GONE);
									}
								}));
			}
			else
			{
				mChange.setVisibility(View.GONE);
			}

    	}
    	// Flipped after either branch, so each call moves the panel to the opposite state.
    	mShowingChangeServers = !mShowingChangeServers;
    }
	
    /**
     * Adapts mServerList to rows showing name, distance and a checkmark for the stored server;
     * position doubles as item id.
     */
    private class ServerListAdapter extends BaseAdapter
    {
        public ServerListAdapter()
        {
        }

		@Override
		public int getCount() {
            // Reads mServerList directly, so getServers followed by notifyDataSetChanged is what
            // refreshes the list.
            return mServerList.size();
        }

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// convertView is not reused; every row is inflated anew
			final View v = getLayoutInflater().inflate(R.layout.changeserver_row, mChangeListView, false);
			// Positions past the end of the list return no view.
			if (position >= mServerList.size()) return null;
			ServerConfig serverConfig = mServerList.get(position);

			TextView tv;
			tv = (TextView) v.findViewById(R.id.changeserver_servername);
			tv.setText(serverConfig.getName());
			tv.setTypeface(SpeedTestApplication.getDinTypeface());
			tv = (TextView) v.findViewById(R.id.changeserver_distance);
			tv.setTypeface(SpeedTestApplication.getDinTypeface());
			if (mUseMiles)
			{
				// Distances are treated as kilometres and divided by 1.609344 for miles, so
				// 16.09344 becomes 10 before formatting.
				tv.setText(String.format("%smi", SpeedTestDB.getDistanceFormat().format(serverConfig.getDistance() / 1.609344)));
			}
			else
			{
				tv.setText(String.format("%s km", SpeedTestDB.getDistanceFormat().format(serverConfig.getDistance())));
			}
			ImageView checkBox = (ImageView)v.findViewById(R.id.changeserver_x);
			// The matching row is recorded as the checked one, so after a scroll the most recently
			// built matching row is the one onItemClick will clear.
			if (serverConfig.getServerId() == mCurrentSelectedServerId.longValue())
			{
				checkBox.setVisibility(View.VISIBLE);
				mCurrentSelectedServerRow   = v;
				mCurrentSelectedServerPosition = position;
			}
			else
			{
				checkBox.setVisibility(View.INVISIBLE);
			}
			
			// Pass the row's position on so the click handler knows which server was selected.
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View clickedView)
				{
					// Passes the row itself as the view, which lets onItemClick compare it against
					// mCurrentSelectedServerRow.
					onItemClick(mChangeListView, v, position, getItemId(position));
				}
			});

			return v;
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The previous checkmark is hidden first in both branches.
		if (null != mCurrentSelectedServerRow)
		{
			ImageView ivCheck = (ImageView)mCurrentSelectedServerRow.findViewById(R.id.changeserver_x);
			ivCheck.setVisibility(View.INVISIBLE);
		}
							
		// A different row becomes the current server: its id is stored, the changed flag is saved
		// as true and the header text is refreshed.
		if (mCurrentSelectedServerRow != view)
		{
			// set this one to current
			mCurrentSelectedServerChanged = true;
			ServerConfig config = mServerList.get(position);
			mCurrentSelectedServerId = config.getServerId();
			mCurrentSelectedServerPosition = position;
			mCurrentSelectedServerRow = view;
			ImageView ivCheck = (ImageView)view.findViewById(R.id.changeserver_x);
			ivCheck.setVisibility(View.VISIBLE);

			SettingsDb.setSettingBoolean(this, SpeedTestHandler.SETTING_CURRENT_SERVER_CHANGED, mCurrentSelectedServerChanged);
			SettingsDb.setSettingLong(this, SpeedTestHandler.SETTING_CURRENT_SERVER_ID, mCurrentSelectedServerId);

			updateCurrentServer();

			SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, // Category
					SpeedTestApplication.GA_TRACKER_EVENT_SERVER_CHANGE,  // Action
					null,  // Label
					-1); // Value
		}
		else
		{
			// Tapping the checked row again leaves no row checked and stores -1 as the server id,
			// still flagged as changed.
			mCurrentSelectedServerRow = null;
			SettingsDb.setSettingBoolean(this, SpeedTestHandler.SETTING_CURRENT_SERVER_CHANGED, true);
			SettingsDb.setSettingLong(this, SpeedTestHandler.SETTING_CURRENT_SERVER_ID, -1L);
		}
	}

	/**
	 * Required by the delegate interface; the version string is not used here.
	 */
	@Override
	public void speedTestClientAppVersion(String version)
	{

	}
}
