/*
 * A RelativeLayout that stacks two arm images with their backgrounds, a server-scanner strip and a
 * begin-test button, and fades them in and out across five display states. Callers drive it
 * through changeArmsViewState, which first stops the scanner or hides the highlight, then starts
 * the fades for the move from the current state and records the new state at once. Delayed
 * runnables hide the views that have faded out and report completion through ArmsViewDelegate. The
 * scanner moves an image back and forth by restarting its animation from each animation-end
 * callback until stopScannerAnimation clears its flag.
 */
package com.dranenor.speedtest.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.utils.AnimationFactory;
import com.dranenor.speedtest.utils.FontFactory;

import org.syrario.android.speedtes.R;

public class ArmsView extends RelativeLayout {
	
	public static final String LOGTAG = "ArmsView";
	
	/**
	 * Set by the first setupView call, so string resources are read once and every later instance
	 * reuses the two static labels below.
	 */
	private static boolean TEXT_UPDATED = false;
	private static String TEXT_FINDING_CLOSEST_SERVER = "FINDING CLOSEST SERVER";
	private static String TEXT_BEGIN_TEST              = "BEGIN TEST";
	
	/**
	 * Out-of-screen and arms-shut callbacks come from runnables posted on the application handler,
	 * 50 ms after the matching fade's duration; ArmsViewButtonPressed comes from the highlight's
	 * click listener and only in Button state.
	 */
	public interface ArmsViewDelegate {
		public void ArmsViewOutOfScreenAnimationDone(ArmsView armsView);
		public void ArmsViewArmsShutAnimationDone(ArmsView armsView);
		public void ArmsViewButtonPressed(ArmsView armsView);
	}
	
	public enum ArmsViewState { Init, OutOfScreen, ArmsShut, Scanning, Button };
	
	/**
	 * Assigned at the end of changeArmsViewState, before the runnables it posts have run, so it
	 * holds the target state while fades are still playing.
	 */
	private ArmsViewState mArmsViewState = ArmsViewState.Init;
	private ArmsViewDelegate mDelegate = null;
	
	// Button related components, they are shown and hidden as a group
	private TextView mButtonText = null;                         // Button text at initial state is "BEGIN TEST"
	
	// Arms related states
	private ImageView mLeftArm = null;
	private ImageView mRightArm = null;
	private ImageView mLeftArmBg = null;
	private ImageView mRightArmBg = null;
	
	// Server-Scanner state
	private RelativeLayout mScannerLayout = null;
	private ImageView mScannerImage = null;
	private TextView mScannerText = null;
	/**
	 * While true, each scannerAnimationStep starts another pass; stopScannerAnimation clears it.
	 */
	private boolean mScannerAnimating = false;
	/**
	 * Flipped at the start of every scannerAnimationStep; true means the pass being started runs
	 * from mScannerFromX to mScannerToX.
	 */
	private boolean mScannerDirection = false;
	/**
	 * startScannerAnimation sets this to 1000 before any pass reads it.
	 */
	private long mScannerDuration = 500;
	/**
	 * Start and end x passed to AnimationFactory.animationMove; the return pass swaps them.
	 */
	private float mScannerFromX = -1.0f;
	private float mScannerToX = 4.0f;
	private Matrix mScannerMatrix = new Matrix();                // this is used for bitmap transformation
	private Animation.AnimationListener mScannerAnimationListener = null;
	
	// Begin Test Button State
	private ImageButton mBeginButton = null;
	private ImageView mBeginButtonHighlight = null;
	private RelativeLayout mButtonLayout = null;
	private Runnable mPulseSwitcherRunnable = null;
	/**
	 * mPulseButtonHighlightOn chooses fade in (true) or fade out for the next switch,
	 * mPulseButtonRunning marks an active re-post chain, and mPulseButtonPaused asks that chain to
	 * stop at its next step.
	 */
	private boolean mPulseButtonHighlightOn = true;
	private boolean mPulseButtonRunning = false;
	private boolean mPulseButtonPaused = false;
	
	public ArmsView(Context context) {
		super(context);
		setupView(context, null, 0);
	}
	
	public ArmsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs, 0);
	}
	
	public ArmsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Children are added in call order: arm backgrounds, scanner, button, then arms, so the arms
	 * come last and draw above the rest.
	 */
	private void setupView(Context context, AttributeSet attrs, int defStyle)
	{
		if (!TEXT_UPDATED) {
			TEXT_UPDATED = true;
			TEXT_FINDING_CLOSEST_SERVER = context.getString(R.string.finding_closest_server_uppercase);
			TEXT_BEGIN_TEST              = context.getString(R.string.begin_test_uppercase);
		}
		
		// setting up
		setupArmsBg(context);
		setupScanner(context);
		setupButton(context);
		setupArms(context);
		
		// setup the view's background to dither mode
		Drawable d = getBackground();
		if (d != null)
		{
			d.setDither(true);
		}
	}
	
	/**
	 * The backgrounds stay visible until setupArms hides them; onLayout later replaces their
	 * wrap-content bounds with half-width boxes.
	 */
	private void setupArmsBg(Context context)
	{
		mLeftArmBg = new ImageView(context);
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLeftArmBg.setLayoutParams(lp);
		mLeftArmBg.setImageResource(R.drawable.init_arm_left_bg_dither);
		addView(mLeftArmBg);
		
		mRightArmBg = new ImageView(context);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRightArmBg.setLayoutParams(lp);
		mRightArmBg.setImageResource(R.drawable.init_arm_right_bg_dither);
		addView(mRightArmBg);
	}
	
	/**
	 * All four arm images start invisible; the ArmsShut transition from Init or OutOfScreen shows
	 * them.
	 */
	private void setupArms(Context context)
	{
		mLeftArm = new ImageView(context);
		RelativeLayout.LayoutParams lp;

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLeftArm.setLayoutParams(lp);
		mLeftArm.setImageResource(R.drawable.init_arm_left_dither);
		addView(mLeftArm);
		
		mRightArm = new ImageView(context);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRightArm.setLayoutParams(lp);
		mRightArm.setImageResource(R.drawable.init_arm_right_dither);
		addView(mRightArm);
		
		// set both mLeftArm/mRightArm & mLeftArmBg/mRightArmBg de-visible
		mLeftArm.setVisibility(View.INVISIBLE);
		mLeftArmBg.setVisibility(View.INVISIBLE);
		mRightArm.setVisibility(View.INVISIBLE);
		mRightArmBg.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The strip is full width and centered, hidden until the Scanning transition; image and text
	 * are built in separate try blocks, so a failure in one is logged and does not stop the other.
	 */
	private void setupScanner(Context context)
	{
		mScannerLayout = new RelativeLayout(context);
		mScannerLayout.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mScannerLayout.setLayoutParams(lp);

		try {
			// Scanner Image View
			mScannerImage = new ImageView(context);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mScannerImage.setImageResource(R.drawable.init_serverscanner);
			// MATRIX scale type makes the image draw through mScannerMatrix, which the listener
			// below swaps between identity and a half turn.
			mScannerImage.setScaleType(ImageView.ScaleType.MATRIX);
			mScannerImage.setVisibility(View.INVISIBLE);
			mScannerLayout.addView(mScannerImage);
		} catch (Exception e) {
			SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "TextView issue", e);
		}

		try {
			// Scanner Text View
			mScannerText = new TextView(context);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mScannerText.setLayoutParams(lp);
			// initial text
			mScannerText.setText(TEXT_FINDING_CLOSEST_SERVER);
			mScannerText.setTextColor(0xFFFFFFFF);
			mScannerText.setTextSize(18);
			mScannerText.setGravity(Gravity.CENTER);
			mScannerText.setPadding((int)(50 * SpeedTestApplication.getDensity()), 0, (int)(50 * SpeedTestApplication.getDensity()), 0);
			FontFactory.setTypefaceOnTextView(mScannerText, SpeedTestApplication.getDinTypeface());
			mScannerLayout.addView(mScannerText);
		} catch (Exception e) {
			SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "TextView issue", e);
		}
		
		// add mScannerLayout before mLeftArm
		final int armIndex = indexOfChild(mLeftArm);
		addView(mScannerLayout, armIndex);
	}
	
	// Start/Stop server scanner animation
	// Duration of start/stop animation (mScannerLayout in/out of the view) is 300ms
	public void startScannerAnimation()
	{
		mScannerDuration = 1000;                                       // 1s animation for server list scanning
		mScannerAnimating = true;
		// A scan stopped mid-pass may have left the direction flipped and the image mirrored.
		mScannerDirection = false;
		// Identity matrix, so the first pass draws the image unrotated.
		mScannerMatrix.reset();
		mScannerImage.setImageMatrix(mScannerMatrix);
		mScannerImage.setVisibility(View.VISIBLE);
		// The listener drives the loop: each time a pass ends it sets the image orientation for
		// the next pass, then starts that pass.
		mScannerAnimationListener = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// flip the Matrix
				if (mScannerDirection)
				{
					// Rotating 180 degrees about the origin maps the image into negative
					// coordinates; translating by width and height brings it back, e.g. for a
					// 40x10 image the corner (0,0) lands at (40,10) and (40,10) at (0,0). This
					// relies on the matrix being identity here, which the else branch guarantees
					// after every return pass.
					mScannerMatrix.postRotate(180);
					mScannerMatrix.postTranslate(mScannerImage.getWidth(), mScannerImage.getHeight());
				} else {
					mScannerMatrix.reset();
				}
				mScannerImage.setImageMatrix(mScannerMatrix);
				scannerAnimationStep(); // keep on with the same animation
			}

			public void onAnimationRepeat(Animation animation) {
				// NO ACTION
			}

			public void onAnimationStart(Animation animation) {
				// NO ACTION
			}
		};
		// With direction false, this first step flips it to true and starts the pass from
		// mScannerFromX to mScannerToX.
		scannerAnimationStep();
	}
	
	public void stopScannerAnimation()
	{
		// Only the flag and listener are cleared; the pass already running is not cancelled, and
		// any later scannerAnimationStep starts no new pass.
		if (mScannerAnimating)
		{
			mScannerAnimating = false;
			mScannerAnimationListener = null;
		}
	}
	
	/**
	 * Trace: direction false becomes true and the image moves from -1 to 4; at its end the image
	 * is turned, direction becomes false and it moves from 4 to -1; at that end the matrix resets,
	 * direction becomes true, and the cycle repeats.
	 */
	private void scannerAnimationStep()
	{
		mScannerDirection = !mScannerDirection;
		if (mScannerAnimating)
		{
			Animation anim = null;
			if (mScannerDirection)
			{
				anim = AnimationFactory.animationMove(mScannerFromX, mScannerToX, 0, 0, mScannerDuration, mScannerAnimationListener, AnimationFactory.AnimationInterpolatorType.Linear);
			} else {
				anim = AnimationFactory.animationMove(mScannerToX, mScannerFromX, 0, 0, mScannerDuration, mScannerAnimationListener, AnimationFactory.AnimationInterpolatorType.Linear);
			}
			mScannerImage.startAnimation(anim);
		}
	}
	
	/**
	 * The button is a group of three layers: a dim background button, a bright highlight that
	 * receives the touches, and the label on top; the group is hidden until the Button transition.
	 */
	private void setupButton(Context context)
	{
		mButtonLayout = new RelativeLayout(context);
		mButtonLayout.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp;
		// Fixed size scaled by the resource scale, e.g. at scale 2 it is 480 wide and 123 high,
		// since 61.62963 times 2 is 123.26 and the cast truncates.
		lp = new RelativeLayout.LayoutParams((int)(240 * SpeedTestApplication.getResourceScale()), (int)(61.62963f * SpeedTestApplication.getResourceScale()));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mButtonLayout.setLayoutParams(lp);
		
		// add button background
		try {
			mBeginButton = new ImageButton(context);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mBeginButton.setLayoutParams(lp);
			mBeginButton.setBackgroundResource(R.drawable.init_beginbutton_dim);
			mButtonLayout.addView(mBeginButton);
		} catch (Exception e) {
			SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "ImageButton issue", e);
		}

		// add button highlight
		mBeginButtonHighlight = new ImageView(context);
		mBeginButtonHighlight.setVisibility(View.INVISIBLE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mBeginButtonHighlight.setLayoutParams(lp);
		mBeginButtonHighlight.setImageResource(R.drawable.init_beginbutton_bright_sel);
		mBeginButtonHighlight.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside Button state touches change nothing, so the pressed look only appears
				// while the button is on offer.
				if (mArmsViewState == ArmsViewState.Button)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mBeginButtonHighlight.setVisibility(View.INVISIBLE);
						mBeginButton.setBackgroundResource(R.drawable.init_beginbutton_hit);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						mBeginButtonHighlight.setVisibility(View.VISIBLE);
						mBeginButton.setBackgroundResource(R.drawable.init_beginbutton_dim);
					}
				}
				// Returning false leaves the event to the highlight's own touch handling, so the
				// click listener below still fires.
				return false;
			}});
		mBeginButtonHighlight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mArmsViewState == ArmsViewState.Button && mDelegate != null)
				{
					mDelegate.ArmsViewButtonPressed(ArmsView.this);
				}
			}});
		mButtonLayout.addView(mBeginButtonHighlight);
		
		// add button text
		try {
			mButtonText = new TextView(context);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mButtonText.setLayoutParams(lp);
			// initial text
			mButtonText.setText(TEXT_BEGIN_TEST);
			mButtonText.setTextColor(0xFFFFFFFF);
			mButtonText.setTextSize(26);
			FontFactory.setTypefaceOnTextView(mButtonText, SpeedTestApplication.getDinTypeface());
			mButtonLayout.addView(mButtonText);
		} catch (Exception e) {
			SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "TextView issue", e);
		}
		
		addView(mButtonLayout);
	}
	
	/**
	 * Replaces the label that setupButton set from TEXT_BEGIN_TEST.
	 */
	public void setButtonText(String text)
	{
		mButtonText.setText(text);
	}
	
	/**
	 * After the normal pass, each arm and its background is forced into one half of the width,
	 * e.g. width 720 gives left 0 to 360 and right 360 to 720; with width 721 the right half gets
	 * the extra pixel.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		int layoutWidth = r - l;
		int layoutHalf = layoutWidth / 2;
		
		mLeftArm.layout(0, 0, layoutHalf, mLeftArm.getHeight());
		// The background takes its foreground arm's height, so each pair always shares one box.
		mLeftArmBg.layout(0, 0, layoutHalf, mLeftArm.getHeight());
		
		mRightArm.layout(layoutHalf, 0, layoutWidth, mRightArm.getHeight());
		mRightArmBg.layout(layoutHalf, 0, layoutWidth, mRightArm.getHeight());
	}
	
	public ArmsViewState getArmsViewState()
	{
		return mArmsViewState;
	}
	
	// Pulse Button Highlight Animation
	private void pulseButtonHighlightSwitcher()
	{
		if (mBeginButtonHighlight.getVisibility() != View.VISIBLE)
		{
			mBeginButtonHighlight.setVisibility(View.VISIBLE);
		}
		long duration = 5000;
		mBeginButtonHighlight.clearAnimation();
		if (mPulseButtonHighlightOn)
		{
			mBeginButtonHighlight.startAnimation(animationFadeIn(duration, null));
		} else {
			mBeginButtonHighlight.startAnimation(animationFadeOut(duration, null));
		}
		mPulseButtonHighlightOn = !mPulseButtonHighlightOn;
		if (!mPulseButtonPaused) {
			if (mPulseButtonRunning && mPulseSwitcherRunnable != null) {
				postDelayed(mPulseSwitcherRunnable, duration);
			}
		} else {
			mPulseButtonRunning = false;
		}
	}
	
	// Pause / Resume Button Highlight Animation
	public void pauseAnimations()
	{
		if (mPulseButtonRunning) {
			mPulseButtonPaused = true;
		}
	}
	/**
	 * If resumed before the pending step has run, the chain is still marked running, so only the
	 * flag is cleared and no second chain starts.
	 */
	public void resumeAnimations()
	{
		if (mPulseButtonPaused) {
			mPulseButtonPaused = false;
			if (!mPulseButtonRunning && mPulseSwitcherRunnable != null) {
				mPulseButtonRunning = true;
				mPulseSwitcherRunnable.run();
			}
		}
	}
	
	// Start/Stop Pulse Button Highlight Animation
	private void startPulseButtonHighlightSwitcher()
	{
        mBeginButtonHighlight.setVisibility(View.VISIBLE);
	}
	
	private void stopPulseButtonHighlightSwitcher()
	{
		mBeginButtonHighlight.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Entering Scanning hides the button highlight; every other target stops the scanner. The else
	 * branch runs only for Scanning, so its test always passes.
	 */
	private void changeArmsViewStateFrom(ArmsViewState oldArmsState, ArmsViewState newArmsState)
	{
		// Scanner animation special handling
		if (newArmsState != ArmsViewState.Scanning)
			stopScannerAnimation(); // Stop Scanner animation immediately
		else if (newArmsState != ArmsViewState.Button)
			stopPulseButtonHighlightSwitcher(); // Stop Button animation immediately
	}
	
	/**
	 * Each case is guarded against re-entering the current state. Work that must wait for a fade
	 * is posted with a delay, while mArmsViewState changes immediately at the end.
	 */
	public void changeArmsViewState(ArmsViewState newArmsState)
	{
		changeArmsViewStateFrom(mArmsViewState, newArmsState);
		switch (newArmsState)
		{
		case OutOfScreen:
			if (mArmsViewState != ArmsViewState.OutOfScreen)
			{
				// From Button, the button fades out first and the arm fade is deferred to a second
				// call.
				if (mArmsViewState == ArmsViewState.Button)
				{
					long fadeOutDuration = 300;  // button should fade out quickly
					mButtonLayout.startAnimation(animationFadeOut(fadeOutDuration, null));
					SpeedTestApplication.getHandler().postDelayed(new Runnable()
					{
						@Override
						public void run() {
							mButtonLayout.setVisibility(View.INVISIBLE);
							// Resetting to Init is needed because the outer call already stored
							// OutOfScreen; without it the guard above would skip the arm fade on
							// the second call.
							mArmsViewState = ArmsViewState.Init;
							changeArmsViewState(ArmsViewState.OutOfScreen);
						}
					}, fadeOutDuration + 50);
					break; // break out quickly
				} else if (mArmsViewState == ArmsViewState.Scanning) {
					// Already stopped by changeArmsViewStateFrom; the strip fades out over 300 ms,
					// inside the 1000 ms arm fade.
					stopScannerAnimation();
					mScannerLayout.startAnimation(AnimationFactory.animationFade(1, 0, 300, null));
				}
				// Fade out both arms
				long fadeOutDuration = 1000;
				mLeftArm.startAnimation(animationFadeOut(fadeOutDuration, null));
				mLeftArmBg.startAnimation(animationFadeOut(fadeOutDuration, null));
				mRightArm.startAnimation(animationFadeOut(fadeOutDuration, null));
				mRightArmBg.startAnimation(animationFadeOut(fadeOutDuration, null));
				// User notification after animation done
				SpeedTestApplication.getHandler().postDelayed(new Runnable()
				{
					@Override
					public void run() {
						mLeftArm.setVisibility(View.INVISIBLE);
						mLeftArmBg.setVisibility(View.INVISIBLE);
						mRightArm.setVisibility(View.INVISIBLE);
						mRightArmBg.setVisibility(View.INVISIBLE);
						mScannerLayout.setVisibility(View.INVISIBLE);
						// The whole view is hidden too, so each later transition sets it visible
						// again.
						ArmsView.this.setVisibility(View.INVISIBLE);
						if (mDelegate != null)
							mDelegate.ArmsViewOutOfScreenAnimationDone(ArmsView.this);
					}}, fadeOutDuration + 50);
			}
			break;
		case ArmsShut:
			if (mArmsViewState != ArmsViewState.ArmsShut)
			{
				this.setVisibility(View.VISIBLE);
				// Coming from Scanning neither branch runs: the view is only made visible and no
				// callback is made.
				if (mArmsViewState == ArmsViewState.Init || mArmsViewState == ArmsViewState.OutOfScreen)
				{
					// Fade in both arms
					mLeftArm.setVisibility(View.VISIBLE);
					mLeftArmBg.setVisibility(View.VISIBLE);
					mRightArm.setVisibility(View.VISIBLE);
					mRightArmBg.setVisibility(View.VISIBLE);
					long fadeInDuration = 1000;
					mLeftArm.startAnimation(animationFadeIn(fadeInDuration, null));
					mLeftArmBg.startAnimation(animationFadeIn(fadeInDuration, null));
					mRightArm.startAnimation(animationFadeIn(fadeInDuration, null));
					mRightArmBg.startAnimation(animationFadeIn(fadeInDuration, null));
					// User notification after animation done
					SpeedTestApplication.getHandler().postDelayed(new Runnable()
					{
						@Override
						public void run() {
							if (mDelegate != null)
								mDelegate.ArmsViewArmsShutAnimationDone(ArmsView.this);
						}}, fadeInDuration + 50);
				} else if (mArmsViewState == ArmsViewState.Button) {
					long fadeOutDuration = 300;  // button should fade out quickly
					mButtonLayout.startAnimation(animationFadeOut(fadeOutDuration, null));
					SpeedTestApplication.getHandler().postDelayed(new Runnable()
					{
						@Override
						public void run() {
							mButtonLayout.setVisibility(View.INVISIBLE);
							if (mDelegate != null)
								mDelegate.ArmsViewArmsShutAnimationDone(ArmsView.this);
						}
					}, fadeOutDuration + 50);
				}
			}
			break;
		case Scanning:
			if (mArmsViewState != ArmsViewState.Scanning)
			{
				this.setVisibility(View.VISIBLE);
				long fadeDuration = 300;
				mScannerLayout.setVisibility(View.VISIBLE);
				mScannerLayout.startAnimation(AnimationFactory.animationFade(0, 1, fadeDuration, null));
				// Starts the Animation Logic after the mScannerLayout fade in finished.
				mScannerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						startScannerAnimation();
					}}, fadeDuration);
			}
			break;
		case Button:
			if (mArmsViewState != ArmsViewState.Button)
			{
				this.setVisibility(View.VISIBLE);
				long fadeDuration = 300;
				// The button fades in while the strip fades out, both over 300 ms, so the two
				// cross-fade.
				if (mArmsViewState == ArmsViewState.Scanning)
				{
					// Hide Server Scanning
					mScannerLayout.startAnimation(AnimationFactory.animationFade(1, 0, fadeDuration, null));
				}
				// Animate in the Button
				mButtonLayout.setVisibility(View.VISIBLE);
				mButtonLayout.startAnimation(animationFadeIn(fadeDuration, null));
				// Hide the mScannerLayout and show the Button Highlight
				SpeedTestApplication.getHandler().postDelayed(new Runnable()
				{
					@Override
					public void run() {
						mScannerLayout.setVisibility(View.INVISIBLE);
						startPulseButtonHighlightSwitcher();
					}
				}, fadeDuration + 50);
			}
			break;
		default:
			break;
		}
		// Stored even when a case did nothing, so a repeated request for the same state is ignored
		// next time.
		mArmsViewState = newArmsState;
	}
	
	// ANIMATION TOOLS
	private Animation animationArmsMove(float fromXDelta, float toXDelta, long duration,
			Animation.AnimationListener listener) {
		return AnimationFactory.animationMove(fromXDelta, toXDelta, 0, 0, duration, listener);
	}
	
	private Animation animationFadeIn(long duration, Animation.AnimationListener listener)
	{
		return AnimationFactory.animationFade(0, 1, duration, listener);
	}
	
	private Animation animationFadeOut(long duration, Animation.AnimationListener listener)
	{
		return AnimationFactory.animationFade(1, 0, duration, listener);
	}
	
	/**
	 * May be null; every callback site checks before calling.
	 */
	public void setDelegate(ArmsViewDelegate delegate)
	{
		mDelegate = delegate;
	}
}
