/*
 * Drives the speed test screen. It takes callbacks from the engine, the arms view, the restart bar
 * and the ad layout, and turns them into view visibility changes, animations and delayed steps
 * posted on one Handler. The usual path is: onResume, checkDeviceOnline, deviceOnline, the arms
 * shutting, prepareEngine while the arms scan, speedTestReady turning the arms into a button, a
 * press sending the arms off screen, presentAllControls, startTest, speedTestsWillStart, then
 * prepare, update, complete and finalize callbacks for each test, and finally speedTestsComplete
 * with the restart bar. Boolean fields carry state between these callbacks, and most steps wait
 * for the previous animation by posting with its duration plus 50 ms.
 */
package com.dranenor.speedtest.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout.AdWhirlInterface;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.adapters.AdSenseAdapter;
import com.dranenor.controls.ProgressView;
import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.utils.AnimationFactory;
import com.dranenor.speedtest.utils.FontFactory;
import com.dranenor.speedtest.utils.PulseAnimationHandler;
import com.dranenor.speedtest.widgets.ArmsView;
import com.dranenor.speedtest.widgets.ArmsView.ArmsViewDelegate;
import com.dranenor.speedtest.widgets.ArmsView.ArmsViewState;
import com.dranenor.speedtest.widgets.GaugeView;
import com.dranenor.speedtest.widgets.GraphView;
import com.dranenor.speedtest.widgets.MobFoxViewWithBackfill;
import com.dranenor.speedtest.widgets.PausableAdwhirlLayout;
import com.dranenor.speedtest.widgets.RestartBarView;
import com.dranenor.speedtest.widgets.RestartBarView.RestartBarViewDelegate;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestEngine.SpeedTestEngineDelegate;
import com.dranenor.speedtestengine.SpeedTestHandler;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersLatency;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.zwanooutils.StringUtils;

import org.syrario.android.speedtes.R;

/**
 * Adds itself to the engine singleton's delegates in onCreate and removes itself in onDestroy. It
 * is also passed to the SpeedTestHandler constructor, so both sources call back into the methods
 * below.
 */
public class SpeedTestActivity extends BaseActivity implements ArmsViewDelegate,
        SpeedTestDelegate, RestartBarViewDelegate, AdWhirlInterface, SpeedTestEngineDelegate {

    public static final String LOGTAG = "SpeedTestActivity";

    /**
     * Ids passed to showDialog; onCreateDialog switches on them, and any other id goes to the
     * superclass.
     */
    private static final int DIALOG_SHOW_UPGRADE_PROMPT = 0;
    private static final int DIALOG_SHOW_PRIVACY_POLICY = 1;

    private View mAdLayout = null;
    private View mHeader = null;
    private View mResultsDisplay = null;
    private View mResultsDisplayBarLit = null;
    private View mHudLit = null;
    private RestartBarView mRestartBar = null;
    private GaugeView mGauge = null;
    private View mHud = null;
    private TextView mMessage = null;
    private TextView mHudText = null;
    /**
     * Created in onCreate with no Looper argument, so it binds to the thread running onCreate.
     * Every delayed step posted here therefore runs on the UI thread, where the views may be
     * touched.
     */
    private Handler mHandler = null;

    private ProgressView mLatencyProgress = null;
    private ProgressView mDownloadProgress = null;
    private ProgressView mUploadProgress = null;
    private TextView mLatencyProgressText = null;
    private TextView mDownloadProgressText = null;
    private TextView mUploadProgressText = null;
    private TextView mHostedBy = null;

    private View mHudDownload = null;
    private View mHudUpload = null;
    private GraphView mDownloadGraph = null;
    private GraphView mUploadGraph = null;

    private PulseAnimationHandler mHudIconHandler = null;

    private ArmsView mArmsView;
    /**
     * Set by speedTestError and cleared by onResume and ArmsViewButtonPressed. While it is set, a
     * finished arms-shut animation routes back into speedTestError instead of moving on, and the
     * off-screen callback does not present the controls.
     */
    private boolean mErrorOccured = false;

    private ImageView mHubBloom = null;
    /**
     * Minimum rise in transfer progress, as a fraction of 1, between two gauge and progress-bar
     * redraws in speedTestResultUpdate; onResume recomputes it from the stored setting.
     */
    private float mUpdateRate = SpeedTestApplication.DEFAULT_SPEED_UI_UPDATE_RATE;

    private PausableAdwhirlLayout mAdWhirlLayout = null;
    private MobFoxViewWithBackfill mMobfox = null;
    /**
     * Holds the single pending network recheck posted by checkDeviceOnline. onPause sets it to
     * null, so a recheck that still runs while offline skips reporting an error.
     */
    private Runnable mRecheckNetworkRunnable = null;

    private boolean mDidGoToReadPolicy = false;
    /**
     * Set by onPause when the hosted-by loop was running, so that onResume starts it again.
     */
    private boolean mWasHostedByCycling = false;

    private SpeedTestHandler mSpeedTestHandler;
    /**
     * Becomes true on the first speedTestReady. Before that, a finished arms-shut animation starts
     * a server search; after it, the arms either show the start button or leave the screen.
     */
    private boolean mSearchForClosestServersComplete = false;
    /**
     * Set when the start button is pressed and cleared when the arms finish leaving the screen. It
     * decides whether a finished shut animation sends the arms out or shows the button, and it
     * gates presentAllControls.
     */
    private boolean mStartingTest = false;
    /**
     * True from presentAllControls until hideAllControls. A button press while it is set restarts
     * the test instead of replaying the arms, and speedTestError hides the controls only when it
     * is set.
     */
    private boolean mControlsVisible = false;

    /**
     * Progress value at the last throttled redraw of the running transfer test.
     * speedTestCurrentTestPrepare resets it to 0, so each download or upload measures its
     * thresholds from zero.
     */
    private float mCurrentProgress = 0f;

    /**
     * Taken from the handler in speedTestsWillStart. The hosted-by loop reads its name and sponsor
     * and does not start while it is null.
     */
    private ServerConfig mCurrentServer = null;
    private boolean mHostedByCycling = false;
    /**
     * Chooses the text flipHostedBy shows next: false means the server name is due, true means the
     * sponsor line.
     */
    private boolean mHostedByShowingName = false;
    /**
     * Hosted-by timings in milliseconds, -1 until startHostedByRoller sets them to 150 for each
     * fade, 2500 for the half wait and 5000 for the hold.
     */
    private long mHostedByShowHideDuration = -1;
    private long mHostedByHalfWaitDuration = -1;
    private long mHostedByWaitDuration = -1;
    /**
     * Opacity the hosted-by fade sequence last aimed at. Each new fade request starts from this
     * value, so it is updated right after each request.
     */
    private float mHostedByAlpha = 0.0f;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speedtest);

        // if we are in a low density device we need to scale some views
        if (SpeedTestApplication.getDensityScaleDiff() != 1.0f) {
            SpeedTestApplication.setDimenForMarginTop(this, R.id.init_dranenor_logo,
                    R.dimen.dranenor_logo_margin_top);

            // fix the hud graphs
            SpeedTestApplication.setDimenForWidth(this, R.id.hud_download_graph,
                    R.dimen.graph_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.hud_upload_graph,
                    R.dimen.graph_width);
            SpeedTestApplication.setDimenForHeight(this, R.id.hud_download_graph,
                    R.dimen.graph_height);
            SpeedTestApplication.setDimenForHeight(this, R.id.hud_upload_graph,
                    R.dimen.graph_height);
            SpeedTestApplication.setDimenForMarginLeft(this, R.id.hud_download_graph,
                    R.dimen.graph_xoffset);
            SpeedTestApplication.setDimenForMarginRight(this, R.id.hud_upload_graph,
                    R.dimen.graph_xoffset);
            SpeedTestApplication.setDimenForMarginTop(this, R.id.hud_download_graph,
                    R.dimen.graph_yoffset);
            SpeedTestApplication.setDimenForMarginTop(this, R.id.hud_upload_graph,
                    R.dimen.graph_yoffset);
            SpeedTestApplication.setDimenForMarginTop(this, R.id.hud_text, R.dimen.graph_yoffset);

            SpeedTestApplication.setDimenForMarginTop(this, R.id.results_display,
                    R.dimen.results_display_margin_top);
            SpeedTestApplication.setDimenForHeight(this, R.id.results_display,
                    R.dimen.results_display_height);
            SpeedTestApplication.setDimenForHeight(this, R.id.adlayout, R.dimen.ad_area_height);

            SpeedTestApplication.setDimenForMarginTop(this, R.id.restart_bar,
                    R.dimen.restart_bar_margintop);
            SpeedTestApplication.setDimenForMarginBottom(this, R.id.gauge,
                    R.dimen.gauge_marginbottom);
            SpeedTestApplication.setDimenForMarginBottom(this, R.id.hud, R.dimen.hud_marginbottom);
            SpeedTestApplication.setDimenForHeight(this, R.id.hud, R.dimen.hud_height);
            SpeedTestApplication.setDimenForHeight(this, R.id.controls, R.dimen.controls_height);

            SpeedTestApplication.setDimenForMarginTop(this, R.id.results_ping_value,
                    R.dimen.results_value_margint_top);
            SpeedTestApplication.setDimenForMarginTop(this, R.id.results_ping_label,
                    R.dimen.results_label_margin_top);

            SpeedTestApplication.setDimenForWidth(this, R.id.results_ping_label,
                    R.dimen.results_ping_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_ping_value,
                    R.dimen.results_ping_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_ping_progress_label,
                    R.dimen.results_ping_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_ping_progress,
                    R.dimen.results_ping_progress_width);

            SpeedTestApplication.setDimenForMarginLeft(this, R.id.results_download_label,
                    R.dimen.results_download_margin_left);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_download_label,
                    R.dimen.results_download_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_download_value,
                    R.dimen.results_download_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_download_progress_label,
                    R.dimen.results_download_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_download_progress,
                    R.dimen.results_download_progress_width);

            SpeedTestApplication.setDimenForMarginLeft(this, R.id.results_upload_label,
                    R.dimen.results_upload_margin_left);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_upload_label,
                    R.dimen.results_upload_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_upload_value,
                    R.dimen.results_upload_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_upload_progress_label,
                    R.dimen.results_upload_progress_width);
            SpeedTestApplication.setDimenForWidth(this, R.id.results_upload_progress,
                    R.dimen.results_upload_progress_width);
        }

        mHandler = new Handler();

        // we want to get notified about what is going on inside the engine
        // (errors, info, etc)
        SpeedTestEngine.getInstance().addDelegate(this);

        mArmsView = (ArmsView) findViewById(R.id.arms);
        mArmsView.setDelegate(this);

        mAdLayout = findViewById(R.id.adlayout);
        // Most parts start INVISIBLE. presentAllControls and the test callbacks reveal them later,
        // while the arms view runs the opening sequence on its own.
        mAdLayout.setVisibility(View.INVISIBLE);

        mHeader = findViewById(R.id.header);
        mHeader.setVisibility(View.INVISIBLE);

        mResultsDisplay = findViewById(R.id.results_display);
        mResultsDisplay.setVisibility(View.INVISIBLE);

        mResultsDisplayBarLit = findViewById(R.id.resultsbar_lit);
        mResultsDisplayBarLit.setVisibility(View.INVISIBLE);

        mGauge = (GaugeView) findViewById(R.id.gauge);
        // why set these to invisible instead of just gone? Because they won't
        // animate if gone,
        // but if invisible, will animate and then clear out nicely.
        mGauge.setVisibility(View.INVISIBLE);
        mGauge.initStates();

        mHud = findViewById(R.id.hud);
        mHud.setVisibility(View.INVISIBLE);

        mHudLit = findViewById(R.id.hud_lit);
        mHudLit.setVisibility(View.INVISIBLE);

        mHudDownload = findViewById(R.id.hud_download);
        mHudDownload.setVisibility(View.INVISIBLE);

        mHudUpload = findViewById(R.id.hud_upload);
        mHudUpload.setVisibility(View.INVISIBLE);

        mDownloadGraph = (GraphView) findViewById(R.id.hud_download_graph);
        mDownloadGraph.setUpdateRate(SpeedTestApplication.GRAPH_UPDATE_RATE);

        mUploadGraph = (GraphView) findViewById(R.id.hud_upload_graph);
        mUploadGraph.setUpdateRate(SpeedTestApplication.GRAPH_UPDATE_RATE);

        mHudText = (TextView) findViewById(R.id.hud_text);
        mHudText.setText("");
        FontFactory.setTypefaceOnTextView(mHudText, SpeedTestApplication.getDinTypeface());

        mRestartBar = (RestartBarView) findViewById(R.id.restart_bar);
        // GONE rather than INVISIBLE, so the bar takes no layout space until speedTestsComplete
        // shows it and slides it in.
        mRestartBar.setVisibility(View.GONE);
        mRestartBar.setDelegate(this);

        mMessage = (TextView) findViewById(R.id.message);
        mMessage.setVisibility(View.INVISIBLE);
        FontFactory.setTypefaceOnTextView(mMessage, SpeedTestApplication.getDinTypeface());

        mHostedBy = (TextView) findViewById(R.id.hosted_by);
        mHostedBy.setText("");
        FontFactory.setTypefaceOnTextView(mHostedBy, SpeedTestApplication.getDinTypeface());

        mLatencyProgress = (ProgressView) findViewById(R.id.results_ping_progress);
        mLatencyProgress.setVisibility(View.INVISIBLE);

        mDownloadProgress = (ProgressView) findViewById(R.id.results_download_progress);
        mDownloadProgress.setVisibility(View.INVISIBLE);

        mUploadProgress = (ProgressView) findViewById(R.id.results_upload_progress);
        mUploadProgress.setVisibility(View.INVISIBLE);

        mLatencyProgressText = (TextView) findViewById(R.id.results_ping_progress_label);
        FontFactory.setTypefaceOnTextView(mLatencyProgressText, SpeedTestApplication
                .getDinTypeface());

        mDownloadProgressText = (TextView) findViewById(R.id.results_download_progress_label);
        FontFactory.setTypefaceOnTextView(mDownloadProgressText, SpeedTestApplication
                .getDinTypeface());

        mUploadProgressText = (TextView) findViewById(R.id.results_upload_progress_label);
        FontFactory.setTypefaceOnTextView(mUploadProgressText, SpeedTestApplication
                .getDinTypeface());

        // Each format string takes one integer percentage. It starts at 0 here, and
        // speedTestResultUpdate fills in the running value.
        mLatencyProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), 0));
        mUploadProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), 0));
        mDownloadProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), 0));

        // A blank value and unit still produce the ## markers, so the result views go through the
        // same span handling that later results use.
        setSpeedTestResult(R.id.results_ping_value, "", "");
        setSpeedTestResult(R.id.results_download_value, "", "");
        setSpeedTestResult(R.id.results_upload_value, "", "");

        FontFactory.setTypefaceOnTextView(findTextViewById(R.id.results_ping_label),
                SpeedTestApplication.getDinTypeface());
        FontFactory.setTypefaceOnTextView(findTextViewById(R.id.results_download_label),
                SpeedTestApplication.getDinTypeface());
        FontFactory.setTypefaceOnTextView(findTextViewById(R.id.results_upload_label),
                SpeedTestApplication.getDinTypeface());

        mHubBloom = (ImageView) findViewById(R.id.hub_bloom);
        mHubBloom.setVisibility(View.INVISIBLE);

        // If the handler cannot be built, the screen goes straight into the error state with the
        // message and a try-again button. Otherwise setSpeedTestHandler stores the handler on the
        // application instance.
        try {
            mSpeedTestHandler = new SpeedTestHandler(this);
            SpeedTestApplication.sInstance.setSpeedTestHandler(mSpeedTestHandler);
        } catch (Exception e) {
            speedTestError(SpeedTestError.INIT_ENGINE);
        }

        configureAdWhirl();
    }

    /**
     * Sets global ad library options, then gives the layout a maximum size of 320 by 52 dips
     * converted to pixels. For example, density 1.5 gives 480 by 78 pixels. The int cast drops any
     * fraction, so density 1.33 gives 425 by 69.
     */
    private void configureAdWhirl() {
        // Set the default ad timeout - adwhirl CONFIG data (you not set this
        // per ad)
        // as in, the time they will wait for requesting a new config data file
        // before
        // we use whatever they had in the local cache.
        AdWhirlManager.setConfigExpireTimeout(5 * 60 * 1000); // 5 minutes

        AdSenseAdapter.setGoogleAdSenseAppName("Sample Bandwidth Meter");
        AdSenseAdapter.setGoogleAdSenseCompanyName("Example Company");

        mAdWhirlLayout = (PausableAdwhirlLayout) findViewById(R.id.adwhirl_layout);

        // hard coding the ad size because that is all we have room for
        int diWidth = 320; // in dips
        int diHeight = 52; // in dips also
        float density = this.getResources().getDisplayMetrics().density; // density of device

        // Registers this activity as the layout's AdWhirlInterface; its adWhirlGeneric method near
        // the end of the class is empty.
        mAdWhirlLayout.setAdWhirlInterface(this);

        mAdWhirlLayout.setMaxWidth((int) (diWidth * density));
        mAdWhirlLayout.setMaxHeight((int) (diHeight * density));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shown on every resume until the policy is accepted. This covers returning from the
        // policy screen opened by the Read button; cancelling the dialog finishes the activity.
        if (!SpeedTestApplication.sInstance.privacyPolicyUserHasAccepted()) {
            showDialog(DIALOG_SHOW_PRIVACY_POLICY);
        }

        SpeedTestApplication.sInstance.speedTestActivityResumed();
        // The stored setting, 4 by default, is cast to float before the division, so the ratio
        // keeps its fraction. With a maximum of 8, setting 4 gives 0.5 rather than the integer 0,
        // and the rate becomes half of UPDATE_RATE_MAX_VALUE.
        float newUpdateRate = SettingsActivity.UPDATE_RATE_MAX_VALUE * ((float) SettingsDb.getSettingInt(this,
                SettingsActivity.PREF_UPDATE_RATE, 4) / SettingsActivity.PREF_UPDATE_RATE_MAX);
        if (newUpdateRate != mUpdateRate) {
            mUpdateRate = newUpdateRate;
        }

        // Each resume starts clean: the error flag and message are cleared before the online check
        // may set them again.
        mErrorOccured = false;
        mMessage.setText("");
        SpeedTestEngine.getInstance().startLocationUpdates();

        // The gauge takes its unit from the handler after refresh, so it shows whatever unit the
        // handler holds at resume time.
        mSpeedTestHandler.refresh();

        if (mGauge != null) {
            mGauge.setSpeedUnit(mSpeedTestHandler.getSpeedUnit());
        }

        checkDeviceOnline();

        if (mWasHostedByCycling) {
            mWasHostedByCycling = true;
            startHostedByRoller();
        }

        mArmsView.resumeAnimations();

        SpeedTestApplication.getGaTracker().trackPageView(SpeedTestApplication.GA_TRACKER_PAGEVIEW_SPEEDTESTVIEW);

        // Only one ad view is resumed: the MobFox view when it exists, otherwise the AdWhirl
        // layout.
        if (mMobfox != null) {
            mMobfox.onResume();
        } else if (mAdWhirlLayout != null) {
            mAdWhirlLayout.resume();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_UPGRADE_PROMPT:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.we_have_a_new_version_available_would_you_like_to_upgrade_now_))
                        .setPositiveButton(getString(R.string.yes_),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Opens the store listing through a market: URI. If no
                                            // app handles that URI, startActivity throws and the
                                            // error is only logged; the dialog has already closed
                                            // on the button press.
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri
                                                    .parse("market://details?id=org.syrario.android.speedtest"));
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            SpeedTestApplication.sInstance.getLogger().e(LOGTAG,
                                                    "Could not launch to market", ex);
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.no_thanks), null)
                        .setCancelable(true)
                        .create();
                break;
            case DIALOG_SHOW_PRIVACY_POLICY:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.privacy_policy))
                        .setMessage(getString(R.string.privacy_policy_text))
                        .setPositiveButton(getString(R.string.read),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Opens the policy screen. The dialog closes without
                                            // the policy being accepted, so onResume shows it
                                            // again when the user comes back.
                                            mDidGoToReadPolicy = true;
                                            Intent intent = new Intent(SpeedTestActivity.this,
                                                    PrivacyPolicyActivity.class);
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            SpeedTestApplication.sInstance.getLogger().e(LOGTAG,
                                                    "Could not launch to market", ex);
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.i_agree),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDidGoToReadPolicy = false;
                                        // Records acceptance so later resumes skip the dialog,
                                        // then discards the cached dialog instance.
                                        SpeedTestApplication.sInstance.privacyPolicyAccept();
                                        removeDialog(DIALOG_SHOW_PRIVACY_POLICY);
                                    }
                                })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Backing out of the dialog without accepting closes this screen,
                                // so it cannot be used until the policy is accepted.
                                SpeedTestActivity.this.finish();
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Starts the arms sequence when the device is online. When offline it schedules one recheck
     * 100 ms later instead of polling. That recheck either starts the sequence or shows the
     * not-online error with a try-again button.
     */
    private void checkDeviceOnline() {
        // if we are not online we move to error mode!
        if (!SpeedTestHandler.isOnline(SpeedTestActivity.this)) {
            // we add a check here so we can easily cancel the recheck network
            // event from another event if we need to
            mRecheckNetworkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (SpeedTestHandler.isOnline(SpeedTestActivity.this)) {
                        mRecheckNetworkRunnable = null;
                        mMessage.setVisibility(View.INVISIBLE);
                        // we just enabled the test - so start up the
                        // ArmsView
                        deviceOnline();
                    } else if (mRecheckNetworkRunnable != null) {
                        // The field is non-null here unless onPause cleared it, so a screen paused
                        // in the meantime does not switch into the error state.
                        speedTestError(SpeedTestError.DEVICE_NOT_ONLINE);
                    }
                }
            };
            mHandler.postDelayed(mRecheckNetworkRunnable, 100);
        } else {
            mMessage.setVisibility(View.INVISIBLE);
            // we just enabled the test - so start up the ArmsView
            deviceOnline();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing()) {
        }
        // clear out any location updating just to be safe
        SpeedTestEngine.getInstance().stopLocationUpdates();

        // Remembers that the hosted-by loop was running so onResume can restart it. Stopping only
        // clears the flag, so steps already posted still run their fades and then stop before the
        // next flip.
        if (mHostedByCycling) {
            mWasHostedByCycling = true;
            stopHostedByRoller();
        }

        // immediately stop the arms animation (if we have one)
        mArmsView.pauseAnimations();
        // Clearing this makes a recheck still queued on mHandler skip its error branch; the
        // runnable itself stays posted.
        mRecheckNetworkRunnable = null;

        // Pauses the same single ad view that onResume chose.
        if (mMobfox != null) {
            mMobfox.onPause(false);
        } else if (mAdWhirlLayout != null) {
            mAdWhirlLayout.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with addDelegate in onCreate, so the shared engine instance no longer calls into
        // this activity after it is destroyed.
        SpeedTestEngine.getInstance().removeDelegate(this);
    }

    /**
     * Labels the arms button first. If the handler reports that preparation has not succeeded, it
     * then brings the arms in and shuts them 100 ms later; the finished shut animation leads on to
     * the server search. If preparation has already succeeded, only the label changes.
     */
    private void deviceOnline() {
        mArmsView.setButtonText(getString(R.string.begin_test_uppercase));
        if (!mSpeedTestHandler.getPreperationSuccess()) {
            mMessage.setVisibility(View.INVISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mArmsView.setVisibility(View.VISIBLE);
                    mArmsView.changeArmsViewState(ArmsViewState.ArmsShut);
                }
            }, 100);
        }
    }

    /**
     * Runs from the shut callback while mSearchForClosestServersComplete is false. The first
     * speedTestReady that follows sets that flag and turns the scanning arms into the start
     * button.
     */
    private void searchForClosestServers() {
        // kick off the prepare engine
        mSpeedTestHandler.prepareEngine();
        // change arms to scanning mode so we have a progress during the
        // prepareEngine process
        mArmsView.changeArmsViewState(ArmsViewState.Scanning);
    }

    /**
     * Returns the message shown for an error; currently the same for every error type.
     */
    private String getErrorString(SpeedTestError error) {
        return getString(R.string.network_communication_issues);
    }

    /*
     * @region ArmsViewDelegate
     */
    @Override
    public void ArmsViewArmsShutAnimationDone(ArmsView armsView) {
        // we want to make sure we then change state
        if (!mErrorOccured && SpeedTestHandler.isOnline(this)) {
            // While the first server search is unfinished, a shut animation starts it. Otherwise
            // the arms either leave the screen for a pending test start or show the start button.
            if (!mSearchForClosestServersComplete) {
                searchForClosestServers();
            } else {
                // The init icons are hidden once the servers are known, whichever way the arms go
                // next.
                findViewById(R.id.init_icons).setVisibility(View.INVISIBLE);

                if (!mSearchForClosestServersComplete || mStartingTest) {
                    mArmsView.changeArmsViewState(ArmsViewState.OutOfScreen);
                } else {
                    mArmsView.setButtonText(getString(R.string.begin_test_uppercase));
                    mArmsView.changeArmsViewState(ArmsViewState.Button);
                }
            }
        } else {
            // Offline or already in error, so speedTestError runs again. If the arms now report
            // ArmsShut, it only turns them into the button. The message text stays the same
            // because getErrorString returns one string for every type.
            speedTestError(SpeedTestError.DEVICE_NOT_ONLINE);
        }
    }

    @Override
    public void ArmsViewOutOfScreenAnimationDone(ArmsView armsView) {
        // GONE once out of view. The controls appear only when a button press started this exit
        // and no error arrived during the animation. Clearing mStartingTest lets the next shut
        // animation show the button again.
        armsView.setVisibility(View.GONE);
        if (!mErrorOccured && mStartingTest) {
            mStartingTest = false;
            presentAllControls();
        }
    }

    @Override
    public void ArmsViewButtonPressed(ArmsView armsView) {
        // A press is also the try-again action after an error, so the error flag and message are
        // reset first.
        mErrorOccured = false;
        mMessage.setText("");

        SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, SpeedTestApplication.GA_TRACKER_EVENT_BEGIN_TEST, null, -1);

        mStartingTest = true;
        // With the controls hidden, the arms replay the shut animation, and its callback now sends
        // them off screen because a start is pending. With the controls showing, the restart path
        // runs with a null bar, which skips its restart analytics event.
        if (!mControlsVisible) {
            mArmsView.setVisibility(View.VISIBLE);
            mArmsView.changeArmsViewState(ArmsViewState.ArmsShut);
        } else {
            // if the controls are already visible let's make like we restart
            RestartBarViewButtonPressed(null);
        }
    }

    /*
     * @endregion
     */

    /*
     * @region SpeedTestDelegate
     */
    @Override
    public void speedTestReady() {
        // The first call finishes the server search and moves the arms to the start button. Later
        // calls only bring the arms back in while the controls are hidden.
        mArmsView.setButtonText(getString(R.string.begin_test_uppercase));
        ArmsViewState armsState = mArmsView.getArmsViewState();
        if (!mSearchForClosestServersComplete) {
            if (armsState != ArmsView.ArmsViewState.Button) {
                // Arms that are shut or scanning switch straight to the button. From any other
                // state they are first brought back and shut, and because the flag below is then
                // true, the shut callback shows the button.
                if (armsState == ArmsView.ArmsViewState.ArmsShut
                        || armsState == ArmsView.ArmsViewState.Scanning) {
                    mArmsView.changeArmsViewState(ArmsViewState.Button);
                } else {
                    // we might be at 'init' or out of screen, so bring the
                    // arms back in
                    mArmsView.setVisibility(View.VISIBLE);
                    mArmsView.changeArmsViewState(ArmsViewState.ArmsShut);
                }
            } else {
                // we have already hit the button state, let's make sure all
                // other changes
                // are triggered - for example, if we were scanning during an
                // error or
                // something.
                if (!mSpeedTestHandler.isEngineBusy()) {
                    if (armsState == ArmsView.ArmsViewState.OutOfScreen
                            || armsState == ArmsViewState.Init) {
                        mArmsView.setVisibility(View.VISIBLE);
                        mArmsView.changeArmsViewState(ArmsViewState.ArmsShut);
                    }
                }
            }
            mSearchForClosestServersComplete = true;
        } else {
            // if the controls are not visible, let's update the arms to come
            // back in
            if (!mControlsVisible) {
                if (armsState == ArmsView.ArmsViewState.OutOfScreen
                        || armsState == ArmsView.ArmsViewState.Init) {
                    mArmsView.setVisibility(View.VISIBLE);
                    mArmsView.changeArmsViewState(ArmsViewState.ArmsShut);
                }
            }
        }
        // Every branch clears any visible error message once the engine reports ready.
        mMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void speedTestThrottlingCountdown(int secondsLeft) {
    }

    @Override
    public void speedTestError(SpeedTestError errorType) {
        // Marks the error and calls SpeedTestApplication.testComplete, as speedTestsComplete does,
        // so a failed run is closed the same way as a finished one.
        mErrorOccured = true;
        SpeedTestApplication.testComplete();

        mMessage.setText(getErrorString(errorType));
        // The 300 ms fade-in runs only when the message was hidden, so repeated errors update the
        // text without replaying the fade.
        if (mMessage.getVisibility() != View.VISIBLE) {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.clearAnimation();
            mMessage.startAnimation(AnimationFactory.animationFade(0, 1, 300, null));
        }

        mArmsView.setButtonText(getString(R.string.try_again_uppercase));
        if (mArmsView != null) {
            // Arms in any other state, such as off screen or init, are shut first. Arms that are
            // shut or scanning become the try-again button, and arms already at the button stay
            // there. A shut animation that finishes while mErrorOccured is set calls back into
            // this method, which completes the move to the button.
            if (mArmsView.getArmsViewState() != ArmsViewState.ArmsShut
                    && mArmsView.getArmsViewState() != ArmsViewState.Button
                    && mArmsView.getArmsViewState() != ArmsViewState.Scanning) {
                mArmsView.changeArmsViewState(ArmsViewState.ArmsShut);
            } else {
                if (mArmsView.getArmsViewState() != ArmsViewState.Button) {
                    mArmsView.changeArmsViewState(ArmsViewState.Button);
                }
            }
        }

        // Controls are torn down only if they were presented; hideAllControls also brings back the
        // init items behind the arms.
        if (mControlsVisible) {
            hideAllControls();
        }
    }

    @Override
    public void speedTestResultError(SpeedTestType speedTestType, SpeedTestError errorType) {
        // any result error is treated as a failure of the entire test
        speedTestError(errorType);
    }

    @Override
    public boolean speedTestCurrentTestPrepare(SpeedTestType speedTestType) {
        // No branch changes this value, so the method returns false for every test type; it only
        // prepares the HUD for the coming test.
        boolean willCallStartTestManually = false;

        switch (speedTestType) {
            case Latency:
                mHudText.setText(getString(R.string.testing_ping_uppercase));
                // Text sizes are multiplied by the density scale difference; for example, 14
                // becomes 10.5 at a scale of 0.75.
                mHudText.setTextSize(14 * SpeedTestApplication.getDensityScaleDiff());
                mHudText.setTextColor(0xFFFFFFFF);
                break;
            case Download:
                mHudDownload.setVisibility(View.VISIBLE);
                mHudText.setText(mSpeedTestHandler.getSpeedUnit().getSpeedText(0));
                mHudText.setTextSize(26 * SpeedTestApplication.getDensityScaleDiff());
                mHudText.setTextColor(0xFFFFFFFF);
                // Resets the throttle baseline, so the first download reading that reaches
                // mUpdateRate redraws the gauge.
                mCurrentProgress = 0;
                break;
            case Upload:
                mHudUpload.setVisibility(View.VISIBLE);
                mHudText.setText(mSpeedTestHandler.getSpeedUnit().getSpeedText(0));
                mHudText.setTextSize(26 * SpeedTestApplication.getDensityScaleDiff());
                mHudText.setTextColor(0xFFFFFFFF);
                mCurrentProgress = 0;
                break;
        }

        return willCallStartTestManually;
    }

    @Override
    public void speedTestsComplete() {
        // Marks the run finished and switches the HUD to the complete label in its own color at a
        // scaled size of 14. It then slides the restart bar in over 300 ms.
        mGauge.dimGauge();
        SpeedTestApplication.testComplete();

        mHudText.setTextColor(0xFF07BBC3);
        mHudText.setTextSize(14 * SpeedTestApplication.getDensityScaleDiff());
        mHudText.setText(getString(R.string.speed_test_complete_uppercase));

        mRestartBar.setVisibility(View.VISIBLE);
        long duration = 300;
        mRestartBar.clearAnimation();
        mRestartBar.startAnimation(AnimationFactory.animationMove(0, 0, -1, 0, duration, null));

        // Pulsing starts 350 ms after the slide begins, so it begins once the 300 ms slide has
        // ended.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRestartBar.startPulseButton();
            }
        }, 50 + duration);
    }

    @Override
    public void speedTestNewTestConfigComplete() {
    }

    @Override
    public boolean speedTestCurrentTestFinalize(SpeedTestType speedTestType) {
        // Returns true for download and upload, where this activity itself calls nextTest after
        // the gauge resets. Latency returns false and schedules nothing here.
        boolean handled = false;
        // reset runs for every type, including latency. It returns how long the gauge needs, and
        // that value becomes the delay before the next test.
        long duration = mGauge.reset();
        switch (speedTestType) {
            case Download:
                if (mHudIconHandler != null && mHudIconHandler.isRunning()) {
                    mHudIconHandler.stopPulse(0.0f);
                }

                mHudDownload.setVisibility(View.INVISIBLE);
                // start the next test once the gauge has finished resetting
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSpeedTestHandler.nextTest();
                    }
                }, duration);
                handled = true;
                break;

            case Upload:
                if (mHudIconHandler != null && mHudIconHandler.isRunning()) {
                    mHudIconHandler.stopPulse(0.0f);
                }

                mHudUpload.setVisibility(View.INVISIBLE);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSpeedTestHandler.nextTest();
                    }
                }, duration);
                handled = true;
                break;

        }
        return handled;
    }

    /**
     * Reverses presentAllControls. The init items and logo come back at once and the restart bar
     * is removed without animation; 350 ms later the controls, results, HUD, gauge, ad area and
     * header are hidden.
     */
    private void hideAllControls() {
        mControlsVisible = false;
        findViewById(R.id.init_items).setVisibility(View.VISIBLE);

        long duration = 300;
        findViewById(R.id.init_logo).setVisibility(View.VISIBLE);

        mRestartBar.clearAnimation();
        mRestartBar.setVisibility(View.GONE);

        // we wait a moment and then hide all parts, and then hand control
        // back to the ArmsView
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.controls).setVisibility(View.INVISIBLE);
                mResultsDisplay.setVisibility(View.INVISIBLE);
                mHud.clearAnimation();
                mHud.setVisibility(View.INVISIBLE);
                mGauge.setVisibility(View.INVISIBLE);
                mAdLayout.setVisibility(View.INVISIBLE);
                mHeader.setVisibility(View.INVISIBLE);
            }
        }, 50 + duration);
    }

    /**
     * Shows every test part at once. 1550 ms later it makes the init items GONE and starts the
     * test, and it returns that same 1550 ms delay.
     */
    private long presentAllControls() {
        mControlsVisible = true;
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        long duration = 1500;

        mAdLayout.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.VISIBLE);
        mResultsDisplay.setVisibility(View.VISIBLE);
        mHud.setVisibility(View.VISIBLE);
        mGauge.setVisibility(View.VISIBLE);

        // once the controls are shown, hide the init items and start the test
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.init_items).setVisibility(View.GONE);
                startTest();
            }
        }, duration + 50);

        return duration + 50;
    }

    private void startTest() {
        // a little bit of logic to catch if we don't have internet
        if (SpeedTestHandler.isOnline(SpeedTestActivity.this)) {
            if (mMobfox != null) {
                mMobfox.loadNewAd();
            }
            mHudText.setText("");

            // Clears the three result values without the ## unit markers; speedTestResultComplete
            // writes them back through setSpeedTestResult.
            TextView text = (TextView) findViewById(R.id.results_ping_value);
            text.setText("");
            FontFactory.setTypefaceOnTextView(text, SpeedTestApplication.getDinTypeface());

            text = (TextView) findViewById(R.id.results_download_value);
            text.setText("");
            FontFactory.setTypefaceOnTextView(text, SpeedTestApplication.getDinTypeface());

            text = (TextView) findViewById(R.id.results_upload_value);
            text.setText("");
            FontFactory.setTypefaceOnTextView(text, SpeedTestApplication.getDinTypeface());

            // start the test once the gauge has reset
            long gaugeResetDuration = mGauge.reset();
            // For example, a gauge reset of 400 ms starts the test 450 ms later.
            startTest(50 + gaugeResetDuration);
        } else {
            speedTestError(SpeedTestError.DEVICE_NOT_ONLINE);
        }
    }

    /**
     * Posts the handler's startTest on mHandler after the given delay; speedTestsWillStart then
     * schedules the first nextTest.
     */
    private void startTest(long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSpeedTestHandler.startTest();
            }
        }, delay);
    }

    @Override
    public void speedTestResultUpdate(TestParameters readings) {

        // Progress above 1 is clamped on the readings object itself, so any holder of the same
        // object sees the clamped value; for example, 1.04 becomes 1.
        if (readings.getProgress() > 1) {
            readings.setProgress(1);
        }

        switch (readings.getType()) {
            case Latency:
                // percentComplete is declared in this case. Java switch cases share one scope, so
                // the download and upload cases reuse the variable after assigning it.
                float percentComplete = readings.getProgress() <= 1 ? readings.getProgress() : 1;
                mLatencyProgress.setPercentComplete(percentComplete);
                // Latency redraws on every reading. The int cast truncates, so 0.237 shows as 23.
                mLatencyProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), (int)(percentComplete * 100)));
                break;
            case Download: {
                TestParametersTransfer transferReadings = (TestParametersTransfer) readings;
                percentComplete = transferReadings.getProgress() <= 1 ? transferReadings.getProgress() : 1;
                // Redraws only when progress has risen by at least mUpdateRate since the last
                // redraw. With a rate of 0.05 and a last redraw at 0.20, a reading of 0.23 is
                // skipped, while 0.26 redraws and becomes the new baseline.
                if (percentComplete >= mCurrentProgress + mUpdateRate) {
                    mCurrentProgress = percentComplete;
                    mGauge.setSpeed(transferReadings.getSpeed());

                    mDownloadProgress.setPercentComplete(percentComplete);
                    mDownloadProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), (int)(percentComplete * 100)));
                    mDownloadGraph.invalidate();
                }

                // The graph receives every reading but is invalidated only on throttled redraws,
                // while the HUD speed text updates on every reading.
                mDownloadGraph.setReading(transferReadings.getBytes(), percentComplete);
                mHudText.setText(mSpeedTestHandler.getSpeedUnit().getSpeedText(transferReadings.getSpeed()));

            }
                break;
            case Upload: {
                TestParametersTransfer transferReadings = (TestParametersTransfer) readings;
                percentComplete = transferReadings.getProgress() <= 1 ? transferReadings.getProgress() : 1;
                // Same throttle as download, sharing mCurrentProgress, which
                // speedTestCurrentTestPrepare reset to 0 for this test.
                if (percentComplete >= mCurrentProgress + mUpdateRate) {
                    mCurrentProgress = percentComplete;
                    mGauge.setSpeed(transferReadings.getSpeed());

                    mUploadProgress.setPercentComplete(percentComplete);
                    mUploadProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), (int)(percentComplete * 100)));
                    mUploadGraph.invalidate();
                }

                mUploadGraph.setReading(transferReadings.getBytes(), percentComplete);
                mHudText.setText(mSpeedTestHandler.getSpeedUnit().getSpeedText(transferReadings.getSpeed()));
            }
                break;
        }
    }

    /**
     * Used to format the way we show ping, download speed, or upload speed.
     * 
     * @param whichValue
     * @param value
     * @param unit
     */
    private void setSpeedTestResult(int whichValue, String value, String unit) {

        // Builds value##unit## and passes it to StringUtils.setSpanBetweenTokens with a 0.7
        // RelativeSizeSpan, tying the span to the text between the markers. For example, 23 and ms
        // give 23##ms##.
        TextView tv = (TextView) findViewById(whichValue);
        String format = String.format("%s##%s##", value, unit);
        tv.setText(StringUtils.setSpanBetweenTokens(format, "##", new RelativeSizeSpan(0.7f)));
        FontFactory.setTypefaceOnTextView(tv, SpeedTestApplication.getDinTypeface());
    }

    @Override
    public void speedTestResultComplete(TestParameters readings) {
        // Replaces each progress bar with the final figure once its test ends. Latency shows the
        // minimum ping in ms; transfers show the final speed in the handler's current unit.
        switch (readings.getType()) {
            case Latency:
                TestParametersLatency latencyReadings = (TestParametersLatency) readings;
                mLatencyProgress.setVisibility(View.INVISIBLE);
                mLatencyProgressText.setVisibility(View.INVISIBLE);

                setSpeedTestResult(R.id.results_ping_value, Integer.toString(latencyReadings
                        .getMinPing()), "ms");
                break;
            case Download: {
                TestParametersTransfer transferReadings = (TestParametersTransfer) readings;
                mDownloadProgress.setVisibility(View.INVISIBLE);
                mDownloadProgressText.setVisibility(View.INVISIBLE);

                // The final speed, and a graph reading at progress 1, are pushed even if the last
                // throttled update skipped them, so the gauge and graph end on the finished
                // values.
                mGauge.setSpeed(transferReadings.getSpeed());

                mDownloadGraph.setReading(transferReadings.getBytes(), 1);
                mDownloadGraph.invalidate();

                // The unit text is the SpeedUnit's toString, and the value text comes from the
                // same unit's getSpeedText.
                SpeedUnit su = mSpeedTestHandler.getSpeedUnit();
                setSpeedTestResult(R.id.results_download_value, su.getSpeedText(transferReadings
                        .getSpeed()), su.toString());
            }
                break;
            case Upload: {
                TestParametersTransfer transferReadings = (TestParametersTransfer) readings;
                mUploadProgress.setVisibility(View.INVISIBLE);
                mUploadProgressText.setVisibility(View.INVISIBLE);
                mGauge.setSpeed(transferReadings.getSpeed());

                mUploadGraph.setReading(transferReadings.getBytes(), 1);
                mUploadGraph.invalidate();

                SpeedUnit su = mSpeedTestHandler.getSpeedUnit();
                setSpeedTestResult(R.id.results_upload_value, su.getSpeedText(transferReadings.getSpeed()),
                        su.toString());
            }
                break;
        }
    }

    /**
     * These engine callbacks are empty: server search progress, engine preparation, server list
     * changes and location changes are not shown on this screen.
     */
    @Override
    public void speedTestFindingClosestServer(int current) {
    }

    @Override
    public void speedTestFindingClosestServerComplete() {
    }

    @Override
    public void speedTestPreparingEngine() {
    }

    @Override
    public void speedTestEngineServersUpdated() {
    }

    @Override
    public void speedTestEngineLocationUpdated(Location newLocation, Location oldLocation) {
    }

    @Override
    public void speedTestClientAppVersion(String latestVersion) {
        // Prompts at most once for each reported version. The last prompted version is stored
        // under versionUpdateWarning, and a report equal to it, ignoring case, skips the check.
        try {
            SharedPreferences prefs = SpeedTestApplication.getSharedPreferences();
            String lastVersionUpdateWarning = prefs.getString("versionUpdateWarning", "");
            if (!lastVersionUpdateWarning.equalsIgnoreCase(latestVersion)) {
                String currentAppVersion = SpeedTestApplication.getAppVersionString();
                int currentAppVersionCode = SpeedTestApplication.getAppVersionCode(currentAppVersion);
                int latestAppVersionCode = SpeedTestApplication.getAppVersionCode(latestVersion);

                // Only a higher latest version code prompts. Equal or lower codes leave the stored
                // value unchanged, so the same version is compared again on its next report.
                if (currentAppVersionCode < latestAppVersionCode) {
                    // commit writes the value synchronously before the dialog is shown, so the
                    // prompt is not repeated even if the user dismisses it.
                    prefs.edit().putString("versionUpdateWarning", latestVersion).commit();

                    // warn the user
                    showDialog(DIALOG_SHOW_UPGRADE_PROMPT);
                }
            }
        } catch (Exception ex) {
            // Any exception from reading preferences or converting version strings is logged, and
            // no prompt is shown.
            SpeedTestApplication.sInstance.getLogger().e(LOGTAG,
                    "There was an issue checking version codes", ex);
        }
    }

    /*
     * @endregion
     */

    /*
     * @region RestartBarViewDelegate
     */
    @Override
    public void RestartBarViewButtonPressed(RestartBarView restartBar) {
        // restartBar is null when ArmsViewButtonPressed reuses this path, so only taps on the
        // restart bar itself are tracked.
        if (restartBar != null) {
            SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, SpeedTestApplication.GA_TRACKER_EVENT_RESTART_TEST,
                    null, -1);
        }
        mRestartBar.stopPulseButton();

        // Slides the bar out over 300 ms. After 350 ms it removes the bar and runs startTest,
        // which resets the gauge before the new run.
        long duration = 300;
        mRestartBar.clearAnimation();
        mRestartBar.startAnimation(AnimationFactory.animationMove(0, 0, 0, -1, duration, null));
        // we wait until the restart bar has completed it's animation, then
        // hide it and start the test
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRestartBar.clearAnimation();
                mRestartBar.setVisibility(View.GONE);
                startTest();
            }
        }, 50 + duration);
    }

    /*
     * @endregion
     */

    private void startHostedByRoller() {
        // Needs a known server, and a call while the loop is already cycling returns at once.
        if (mCurrentServer == null || mHostedByCycling) {
            return;
        }

        mHostedByCycling = true;
        // Each flip holds for 5000 ms and spends 150 ms on each fade, so flips come every 5150 ms.
        // Half the hold, 2500 ms, is used for the settle fade.
        mHostedByShowHideDuration = 150;
        mHostedByWaitDuration = 5000;
        mHostedByHalfWaitDuration = mHostedByWaitDuration / 2;

        // let's start it moving...
        flipHostedBy();
    }

    private void stopHostedByRoller() {
        // Only clears the flag. Steps already posted on mHandler still run, and the last one
        // checks the flag before calling flipHostedBy again.
        mHostedByCycling = false;
    }

    private void flipHostedBy() {
        // The text is chosen from the flag before it is toggled at the end: false shows the server
        // name, true shows the hosted-by label with the sponsor.
        if (!mHostedByShowingName) {
            mHostedBy.setText(mCurrentServer.getName());
        } else {
            mHostedBy.setText(String.format("%s %s", getString(R.string.hosted_by_colon),
                    mCurrentServer.getSponsor()));
        }

        // The name is aimed at full opacity and the sponsor line at 0.6. The end listener then
        // requests a 2500 ms fade toward 0.6 and records 0.6.
        float newAlphaValue = !mHostedByShowingName ? 1.0f : 0.6f;
        AnimationFactory.animationFade(mHostedByAlpha, newAlphaValue, mHostedByShowHideDuration,
                new AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        AnimationFactory.animationFade(mHostedByAlpha, 0.6f,
                                mHostedByHalfWaitDuration, null);
                        mHostedByAlpha = 0.6f;
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
        // Recorded straight after the request, ahead of the listener, so the next fade request
        // starts from this target.
        mHostedByAlpha = newAlphaValue;

        // After the 5000 ms hold a fade to 0 is requested, and 150 ms later the next flip runs if
        // the loop is still on.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationFactory.animationFade(mHostedByAlpha, 0.0f, mHostedByShowHideDuration,
                        null);
                mHostedByAlpha = 0.0f;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mHostedByCycling) {
                            flipHostedBy();
                        }
                    }
                }, mHostedByShowHideDuration);
            }
        }, mHostedByWaitDuration);

        // Toggled last so the next call shows the other text; starting from false, the sequence is
        // name, sponsor, name, and so on.
        mHostedByShowingName = !mHostedByShowingName;
    }

    @Override
    public boolean speedTestsWillStart() {
        // Resets the graphs, progress bars and labels to 0 and makes them visible. It then turns
        // on the gauge and fades in the lit HUD and results bar over the gauge's turn-on time.
        SpeedTestApplication.testInProgress();

        mDownloadGraph.clearPath();
        mUploadGraph.clearPath();

        mLatencyProgress.setPercentComplete(0);
        mLatencyProgress.setVisibility(View.VISIBLE);

        mDownloadProgress.setPercentComplete(0);
        mDownloadProgress.setVisibility(View.VISIBLE);

        mUploadProgress.setPercentComplete(0);
        mUploadProgress.setVisibility(View.VISIBLE);

        mLatencyProgressText.setVisibility(View.VISIBLE);
        mLatencyProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), 0));
        mDownloadProgressText.setVisibility(View.VISIBLE);
        mDownloadProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), 0));
        mUploadProgressText.setVisibility(View.VISIBLE);
        mUploadProgressText.setText(String.format(getString(R.string.percent_d_percent_percent_complete), 0));

        long duration = mGauge.turnOnGauge();

        mHudLit.setVisibility(View.VISIBLE);
        Animation animation = AnimationFactory.animationFade(0, 1, duration, null);
        mHudLit.clearAnimation();
        mHudLit.startAnimation(animation);

        mResultsDisplayBarLit.setVisibility(View.VISIBLE);
        animation = AnimationFactory.animationFade(0, 1, duration, null);
        mResultsDisplayBarLit.clearAnimation();
        mResultsDisplayBarLit.startAnimation(animation);

        // now start the ball rolling on the actual speedTest
        // the reason we delay this is so the gauge has time to turn on
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSpeedTestHandler.nextTest();
            }
        }, 50 + duration);

        // lets get the current server for later!
        mCurrentServer = mSpeedTestHandler.getCurrentServer();
        // flipHostedBy reads mCurrentServer on every flip, so a loop already running from an
        // earlier test picks up this server at its next flip.
        startHostedByRoller();

        return true;
    }

    @Override
    public void adWhirlGeneric() {
    }
}
