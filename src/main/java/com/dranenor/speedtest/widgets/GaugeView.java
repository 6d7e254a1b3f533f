/*
 * Draws a speedometer-style gauge as a custom ViewGroup. A static child group holds the dim and
 * lit backgrounds, seven scale labels, the unit caption, the needle hub and the dim hub ring. The
 * outer view owns the rotating needle, the lit hub ring and an optional intro overlay. setSpeed
 * turns a bytes-per-second value into an angle by piecewise-linear interpolation over a static
 * speed-to-angle table chosen by setSpeedUnit, then rotates the needle and ring matrices by the
 * change from their last angles. onLayout fixes the pivots and rebuilds the needle matrix, laying
 * out the static group first so its hub position is ready for the needle. turnOnGauge and dimGauge
 * fade the outer and inner elements together, sharing an alpha field so each fade starts from the
 * previous target.
 */
package com.dranenor.speedtest.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.utils.AnimationFactory;
import com.dranenor.speedtest.utils.FontFactory;
import com.dranenor.speedtest.utils.Frame;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.zwanooutils.StringUtils;

import java.text.DecimalFormat;

import org.syrario.android.speedtes.R;

/**
 * Children are placed by explicit frames in onLayout rather than by measuring them; only the intro
 * overlay gets a measure call in onMeasure.
 */
public class GaugeView extends ViewGroup {
	
	/**
	 * Column indexes into each row of mGaugeSpeedsAndAngles: column 0 is the needle angle in
	 * degrees, column 1 the speed the lookup compares against, in kilobits per second.
	 */
	public final static int GAUGESPEEDANDANGLES_ANGLE_INDEX = 0;
	public final static int GAUGESPEEDANDANGLES_SPEED_INDEX = 1;
	
	protected static final String LOGTAG = "GaugeView";
	
	protected static double piOver180 = 0.017453292519943295;
	protected static DecimalFormat mZeroPlaceFormat = new DecimalFormat("0");
	protected static DecimalFormat mOnePlaceFormat = new DecimalFormat("0.0");
	protected static DecimalFormat mTwoPlaceFormat = new DecimalFormat("0.00");
	/**
	 * Static, so one table is shared by every GaugeView, and setSpeedUnit on any instance replaces
	 * it for all. It stays null until the first setSpeedUnit call, which setupView makes before
	 * setSpeed so getGaugeAngle does not index a null table.
	 */
	protected static int[][] mGaugeSpeedsAndAngles = null;
	/**
	 * -1 marks a value not yet read; the application value is fetched once and then kept for all
	 * instances, scaling the needle drawable bounds and matrix.
	 */
	private static float SCALE_FROM_NORM = -1;
	
	/**
	 * Half the laid-out width, set in onLayout; mCenterX is the horizontal origin for the gauge
	 * labels.
	 */
	private float mCenterX = -1;
	private float mCenterY = -1;
	/**
	 * Vertical origin for the gauge labels: the view height minus 19 scaled units, set in
	 * onLayout.
	 */
	private float mGaugeHubCenter = -1;
	
	/**
	 * Last speed in bytes per second, kept so setSpeedUnit can move the needle against the new
	 * table.
	 */
	protected int mSpeed = 0;
	/**
	 * Needle angle derived from mSpeed; onLayout reapplies it after rebuilding the needle matrix.
	 */
	protected float mGaugeAngle = 0.0f;
	protected SpeedUnit mSpeedUnit = SpeedUnit.kbps;
	
	protected ImageView mGaugeNeedle = null;
	
	/**
	 * Last target alpha of the lit background, read by GaugeViewStatic so its next fade starts
	 * where the previous one ended.
	 */
	private float mGaugeBgHighlightAlpha = 0.0f;
	/**
	 * Last target alpha of the needle, readings and unit caption, shared by both classes; it
	 * starts at 0.4, the dimmed level.
	 */
	private float mGaugeElementsAlpha = 0.4f;
	
	private ImageView mGaugeRingLit = null;
	private Matrix mGaugeRingMatrix = null;											// Used for gauge ring rotations
	private Matrix mGaugeNeedleMatrix = null;										// Used for gauge pivot rotations
		
	private Frame mGaugeRingFrame = null;
	private boolean mLayoutComplete = false;
	private GaugeViewStatic mGaugeViewStatic = null;
	
	/**
	 * Angle already baked into mGaugeNeedleMatrix. rotateImage posts only the difference from it,
	 * so it must be zeroed whenever the matrix is rebuilt.
	 */
	private float mLastGaugeNeedleAngle = 0.0f;
		
	/**
	 * The scaler to use to move the gauge readings away from the gauge hub
	 */
	private float mPositionGaugeScaler = 1.18f;
	
	
	/**
	 * Needle pivot in the needle ImageView's own coordinates; -1 until the first changed layout.
	 */
	private float mPivotX = -1.0f;
	private float mPivotY = -1.0f;
	
	/**
	 * Same delta scheme as the needle, for the lit hub ring; the pivot is the bottom centre of the
	 * ring frame.
	 */
	private float lastGaugeRingAngle = 0.0f;
	private float gaugeRingPivotX = -1.0f;
	private float gaugeRingPivotY = -1.0f;
	
	/**
	 * Set once the intro overlay is built, so every later layout stretches it over the whole view.
	 */
	private boolean mGaugeIntroLayoutEnabled = false;
	private LinearLayout mGaugeIntroLayout = null;
	private ImageView mArcBloomLeft = null;
	private ImageView mArcBloomRight = null;
	private ImageView mArmBloomLeft = null;
	private ImageView mArmBloomRight = null;
	
	/**
	 * Intrinsic widths of the bloom drawables, used to shift the mirrored right-side images back
	 * into view.
	 */
	private float mArcBloomWidth = -1;
	private float mArmBloomWidth = -1;
	

	public GaugeView(Context context) {
		super(context);
	}

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Children are created only here, through setupView; the constructors add none.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Get the global resource scale the first time we are inflated
		if (SCALE_FROM_NORM == -1) {
			SCALE_FROM_NORM = SpeedTestApplication.getScaleFromNorm();
		}
		setupView(getContext());
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if (changed) {
			// Built from the parent-relative bounds, but only its width and height are used below,
			// so children are placed in this view's own coordinates.
			Frame frame = new Frame(l, t, r - l, b - t);
			
			mCenterX = (float) frame.getWidth() / 2.0f;
			mCenterY = (float) frame.getHeight() / 2.0f;
			mGaugeHubCenter = frame.getHeight() - getScaledInt(19);
			
			//		GaugeViewStatic
			mGaugeViewStatic.layout(0, 0, frame.getWidth(), frame.getHeight());
			
			
			
			//		Center the needle in the GaugeView.
			int gaugeNeedleHeight = (int) (130f * SpeedTestApplication.getResourceScale());
			// The static group was laid out just above, so getGaugeHubY is current when the needle
			// is placed. The needle frame is as wide as the view and as tall as the 130-unit
			// needle length plus the drawable width, which is divided by the application's density
			// scale difference.
			int gaugeNeedleWidth = (int)((float) mGaugeNeedle.getDrawable().getIntrinsicWidth() / SpeedTestApplication.getDensityScaleDiff());
			Frame gaugeNeedleImageViewFrame = new Frame(0, 0, frame.getWidth(), gaugeNeedleHeight + gaugeNeedleWidth);
			gaugeNeedleImageViewFrame.setX((frame.getWidth() - gaugeNeedleImageViewFrame.getWidth()) / 2);
			// Frame top = hubY + 18s − (height + width) + width = hubY + 18s − needleHeight, so
			// the pivot row at needleHeight lands 18 scaled units below the hub top. Example at
			// scale 1 with hubY 200: the top is 88 and the pivot sits at 218.
			gaugeNeedleImageViewFrame.setY(mGaugeViewStatic.getGaugeHubY() + getScaledInt(18) - gaugeNeedleImageViewFrame.getHeight() + gaugeNeedleWidth);
			
			gaugeNeedleImageViewFrame.layout(mGaugeNeedle);
			
			// The pivot is the horizontal centre of the frame at the needle length, the point the
			// needle turns around.
			mPivotX = (float)gaugeNeedleImageViewFrame.getWidth() / 2.0f;
			mPivotY = (float)gaugeNeedleHeight;
			
			// Rebuilt from identity so repeated layouts do not stack scale or translation. The
			// drawable is scaled by the global factor and shifted so that half its intrinsic width
			// sits left of the pivot column.
			mGaugeNeedleMatrix.reset();
			mGaugeNeedleMatrix.setScale(SCALE_FROM_NORM, SCALE_FROM_NORM);
			mGaugeNeedleMatrix.postTranslate(mPivotX - (mGaugeNeedle.getDrawable().getIntrinsicWidth() / 2), 0);
			mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
			// The rebuilt matrix is unrotated: zero the last angle and turn back to the current one.
			mLastGaugeNeedleAngle = 0;
			rotateImage(mGaugeNeedle, mGaugeAngle, mPivotX, mPivotY);
			
			//		Position gauge labels
			positionGaugeLabels(getContext());

			//		Setup and position GaugeRing
			
			mGaugeRingMatrix.setTranslate(0, mGaugeRingLit.getDrawable().getIntrinsicHeight() / 2);
			// The dim and lit rings are given the same matrix: a downward shift of half the lit
			// ring's intrinsic height.
			mGaugeViewStatic.getGaugeRingDim().setImageMatrix(mGaugeRingMatrix);
			mGaugeRingLit.setImageMatrix(mGaugeRingMatrix);
			
			// The ring frame takes the lit drawable's intrinsic size, centred horizontally with
			// its bottom 10 scaled units above the view bottom. Both rings use this frame so they
			// overlap exactly.
			mGaugeRingFrame = new Frame(0, 0, mGaugeRingLit.getDrawable().getIntrinsicWidth(), mGaugeRingLit.getDrawable().getIntrinsicHeight());
			mGaugeRingFrame.setX((frame.getWidth() - mGaugeRingFrame.getWidth()) / 2);
			mGaugeRingFrame.setY(frame.getHeight() - mGaugeRingFrame.getHeight() - getScaledInt(10));
			mGaugeRingFrame.layout(mGaugeViewStatic.getGaugeRingDim());
			mGaugeRingFrame.layout(mGaugeRingLit);
			
			// The bottom centre of the ring frame, used as the pivot by rotateGaugeRing.
			gaugeRingPivotX = (mGaugeRingFrame.getWidth() / 2);
			gaugeRingPivotY = mGaugeRingFrame.getHeight();
		}
		
		// Runs on every layout, changed or not, once animationGaugeIntro has built the overlay.
		if (mGaugeIntroLayoutEnabled) {
			Frame frame = new Frame(l, t, r - l, b - t);
			
			Frame gaugeIntroLayoutFrame = new Frame(0, 0, frame.getWidth(), frame.getHeight());
			gaugeIntroLayoutFrame.layout(mGaugeIntroLayout);
		}
		
		// Gates rotateGaugeRing, because the ring pivots are only valid after the first layout.
		mLayoutComplete = true;
	}
	
	/**
	 * Converts unscaled units to pixels by the application's resource scale, truncating: 19 at
	 * scale 1.5 gives 28.
	 */
	private int getScaledInt(int value) {
		return (int) ((float)value * SpeedTestApplication.getResourceScale());
	}
	
	/**
	 * Angles are absolute degrees and pivots are absolute pixels. Fill-after keeps the end angle
	 * once the animation stops, and the decelerate interpolator slows the turn toward its end.
	 */
	private static Animation getRotateAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, long duration) {
		Animation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
		rotateAnimation.setDuration(duration);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		return rotateAnimation;
	}
	
	public static void rotateImageAnimation(ImageView imageToRotate, float fromDegrees, float toDegrees, float pivotX, float pivotY, long duration) {
		Animation rotateAnimation = getRotateAnimation(fromDegrees, toDegrees, pivotX, pivotY, duration);
		imageToRotate.startAnimation(rotateAnimation);
	}
	
	/**
	 * Posts only the change from the last applied angle onto the needle matrix, so rotations
	 * accumulate: going from −60 to −15.7 posts 44.3 degrees. It always works on
	 * mGaugeNeedleMatrix and mGaugeNeedle. An equal angle skips both the post and the matrix
	 * update.
	 */
	public void rotateImage(ImageView imageToRotate, float toDegrees, float pivotX, float pivotY) {
		if (mLastGaugeNeedleAngle != toDegrees) {
			mGaugeNeedleMatrix.postRotate(toDegrees - mLastGaugeNeedleAngle, pivotX, pivotY);
			mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
			mLastGaugeNeedleAngle = toDegrees;
		}
	}
	
	/**
	 * Turn on gauge with default duration of 300ms
	 */
	public long turnOnGauge() {
		return turnOnGauge(300);
	}
	
	/**
	 * Fades the static group first, which reads the shared element alpha before it changes, then
	 * the needle and the lit ring. Returns the duration so callers can time what follows.
	 */
	public long turnOnGauge(long duration) {
		Animation animationOnNeedle = null;
		mGaugeViewStatic.turnOnGauge(duration);
		
		if (mGaugeNeedle.getVisibility() != View.VISIBLE) {
			mGaugeNeedle.setVisibility(View.VISIBLE);
		}
		
		// The needle fades up from the last element alpha, 0.4 when dimmed, to full.
		animationOnNeedle = AnimationFactory.animationFade(mGaugeElementsAlpha, 1, duration, null);
		mGaugeNeedle.startAnimation(animationOnNeedle);
		
	
		//	GaugeRingLit
		mGaugeRingLit.setVisibility(View.VISIBLE);
		// The lit ring always fades in from zero, whatever its previous state.
		Animation GaugeRingLitFadeAnimation = AnimationFactory.animationFade(0.0f, 1.0f, duration, null);
		mGaugeRingLit.startAnimation(GaugeRingLitFadeAnimation);

		// Updated only after both classes have read the old value as their fade start.
		mGaugeElementsAlpha = 1.0f;
		
		return duration;
	}
	
	/**
	 * Dim out gauge with default duration of 300ms
	 */
	public long dimGauge() {
		long duration = 300;
		return dimGauge(duration);
	}
	
	/**
	 * Returns the duration so callers can time the steps that follow; a duration of 0 dims at
	 * once, as initStates uses.
	 */
	public long dimGauge(long duration) {
		Animation animationDimNeedle = null;
		// The static part sets the shared alpha to 0.4, so the needle fades from the alpha before it.
		float fromAlpha = mGaugeElementsAlpha;

		// The static part dims over the same duration, so both animations end together.
		mGaugeViewStatic.dimGauge(duration);

		//	Gauge Needle is set to visible while dim so it looks correct. 
		//	If not, it would be invisible at 0 if the gauge is off and you wouldn't be able to see it
		mGaugeNeedle.setVisibility(View.VISIBLE);
		
		//	GaugeRingLit
		mGaugeRingLit.startAnimation(AnimationFactory.animationFade(1.0f, 0.0f, duration, null));
		
		//	Gauge Needle
		animationDimNeedle = AnimationFactory.animationFade(fromAlpha, 0.4f, duration, null);
		mGaugeNeedle.startAnimation(animationDimNeedle);
		mGaugeElementsAlpha = 0.4f;
		
		return duration;
	}
	
	/**
	 * Rebuilds the needle matrix and zeroes the tracked angle without applying the matrix.
	 * setSpeed(0) then computes −85 degrees, which differs from 0, so rotateImage posts −85 and
	 * pushes the matrix to the needle. The ring keeps its own delta tracking. Always returns 0,
	 * since nothing is animated.
	 */
	public long reset() {
		long animationDuration = 0;
		
		mGaugeNeedleMatrix.reset();
		mGaugeNeedleMatrix.setScale(SCALE_FROM_NORM, SCALE_FROM_NORM);
		mGaugeNeedleMatrix.postTranslate(mPivotX - (mGaugeNeedle.getDrawable().getIntrinsicWidth()/2), 0);
		mLastGaugeNeedleAngle = 0;
		
		setSpeed(0);
		
		return animationDuration;
	}
	
	/**
	 * Resolves one dimension: EXACTLY takes the spec size, AT_MOST caps the suggestion, and any
	 * other mode keeps the suggestion. For a suggestion of 480: EXACTLY 600 gives 600, AT_MOST 400
	 * gives 400, AT_MOST 500 gives 480.
	 */
	private int sizeByMeasureSpec(int suggestedSize, int specSize, int specMode) {
		int measuredSize = suggestedSize;
		// No constraints means that preferred size is the suggested size: do nothing.
		if (specMode == View.MeasureSpec.EXACTLY) {
			// The parent has determined that I have a FIXED size (layout_width, layout_height or both),
			// and I must fill in that size by measuring all of my children
			measuredSize = specSize;
		} else if (specMode == View.MeasureSpec.AT_MOST && (measuredSize > specSize)) {
			// The parent has determined that I have a ranged size (layout_width and/or layout_height is WRAP CONTENT),
			// but I know my actual requested size so I should try to not go over the maximum
			measuredSize = specSize;
		}
		return measuredSize;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// The preferred size is 320 scaled units wide, with a height that keeps the dim
		// background's aspect ratio.
		int measuredWidth = sizeByMeasureSpec(getCalculatedWidth(), specWidthSize, specWidthMode);
		int mesauredHeight = sizeByMeasureSpec(getCalculatedHeight(), specHeightSize, specHeightMode);

		//	Measure the gauge intro layout
		if (null != mGaugeIntroLayout) {
			// The overlay is forced to the gauge width and may be shorter than its height. It is
			// measured only once animationGaugeIntro has created it.
			mGaugeIntroLayout.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mesauredHeight, MeasureSpec.AT_MOST));
		}
		
		setMeasuredDimension(measuredWidth, mesauredHeight);
	}
		
	private int getCalculatedWidth() {
		return (int) ((float)320 * SpeedTestApplication.getResourceScale());
	}

	private int getCalculatedHeight() {
		// The height keeps the background's aspect ratio. At scale 1.5 the width is 480; a 640×400
		// drawable then gives perc 0.75 and a height of 300. This reads the static group's
		// drawable, so setupView must have run before the first measure.
		float perc = (float)getCalculatedWidth() / (float)mGaugeViewStatic.getGaugeBgDim().getDrawable().getIntrinsicWidth();
		int height = (int)((float)mGaugeViewStatic.getGaugeBgDim().getDrawable().getIntrinsicHeight() * perc);
		return height;
	}
	
	private void setupView(Context context) {
		// Get the global resource scale the first time we are inflated
		if (SCALE_FROM_NORM == -1) {
			SCALE_FROM_NORM = SpeedTestApplication.getScaleFromNorm();
		}
		
		// Order matters: the static group is added first, so it draws beneath the needle and lit
		// ring added after it.
		mGaugeNeedleMatrix = new Matrix();
		//		Add the static gauge view (the background numbers and needle hub)
		mGaugeViewStatic = new GaugeViewStatic(context);
		addView(mGaugeViewStatic);
		
		//		Gauge Needle
		mGaugeNeedle = new ImageView(context);
		mGaugeNeedle.setImageResource(R.drawable.speed_needle);
		// Hidden until turnOnGauge or dimGauge makes it visible.
		mGaugeNeedle.setVisibility(View.INVISIBLE);
		
		//	Put ImageView in MATRIX mode
		mGaugeNeedle.setScaleType(ImageView.ScaleType.MATRIX);
		Drawable d = mGaugeNeedle.getDrawable();
		// The drawable bounds are set to its intrinsic size times SCALE_FROM_NORM.
		d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * SCALE_FROM_NORM), (int) (d.getIntrinsicHeight() * SCALE_FROM_NORM));
		
		addView(mGaugeNeedle);
		
		//		Lit ring around the needle hub
		mGaugeRingMatrix	= new Matrix();
		mGaugeRingLit = new ImageView(context);
		mGaugeRingLit.setImageResource(R.drawable.speed_hublight_lit);
		mGaugeRingLit.setScaleType(ImageView.ScaleType.MATRIX);
		mGaugeRingLit.setImageMatrix(mGaugeRingMatrix);
		// Starts hidden; turnOnGauge shows it and fades it in.
		mGaugeRingLit.setVisibility(View.INVISIBLE);
		addView(mGaugeRingLit);
		
		// The unit must be set before the speed, because setSpeedUnit builds the static angle
		// table that getGaugeAngle indexes. The pivots are still −1 here, but onLayout rebuilds
		// the needle matrix and reapplies the angle.
		try {
			setSpeedUnit(SpeedUnit.kbps);
			setSpeed(0);
		} catch (Exception ex) {
			SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "Error adding digital speed reading TextView", ex);
		}
	}
	
	public void initStates() {
		//		Start in the dimmed state without animating
		dimGauge(0);
	}
	
	/**
	 * White 16-sp text in the application's typeface, applied to each of the seven readings.
	 */
	private void styleGaugeReadingTextView(TextView textView) {
		textView.setTextColor(0xffffffff);
		textView.setTextSize(16);
		FontFactory.setTypefaceOnTextView(textView, SpeedTestApplication.getDinTypeface());
	}
	
	private void positionGaugeLabels(Context context) {
		// Each label gets a horizontal offset (second argument) and a vertical offset (third
		// argument) in unscaled units from the hub point. The offsets run from the left (−90, 0)
		// over the top (0, −90) to the right (90, 0).
		positionGaugeLabel(mGaugeViewStatic.getGaugeReading0(), -90.0f, 0.0f);
		positionGaugeLabel(mGaugeViewStatic.getGaugeReading1(), -78.0f, -45.0f);
		positionGaugeLabel(mGaugeViewStatic.getGaugeReading2(), -45.0f, -78.0f);
		positionGaugeLabel(mGaugeViewStatic.getGaugeReading3(), 0.0f, -90.0f);
		positionGaugeLabel(mGaugeViewStatic.getGaugeReading4(), 45.0f, -78.0f);
		positionGaugeLabel(mGaugeViewStatic.getGaugeReading5(), 78.0f, -45.0f);
		positionGaugeLabel(mGaugeViewStatic.getGaugeReading6(), 90.0f, 0.0f);
	}
	
	/**
	 * The offsets are scaled by the resource scale and pushed outward by 1.18, then a per-band
	 * nudge fits the 65×33 label box. Example at scale 1 for (0, −90): the y offset is −106.2, and
	 * the top band sets an x delta of −29.25 and a y delta of −8.25 with centred text. The box
	 * then starts at centreX − 29.25, hubCenter − 114.45.
	 */
	private void positionGaugeLabel(TextView textView, float angle, float angleLength) {
		//	First multiply the angle length by the resource scale
		float gaugeLabelX = angle * SpeedTestApplication.getResourceScale();
		gaugeLabelX = gaugeLabelX * mPositionGaugeScaler;
		float gaugeLabelY = angleLength * SpeedTestApplication.getResourceScale();
		gaugeLabelY = gaugeLabelY * mPositionGaugeScaler;
		
		try {
			//	Default gravity to the left
			int gravity = Gravity.LEFT;
			
			float textWidth = 65 * SpeedTestApplication.getResourceScale();
			float textHeight = 33 * SpeedTestApplication.getResourceScale();
			float gaugeLabelXDelta = 0.0f;
			float gaugeLabelYDelta = 0.0f;
			
			// Bands by vertical offset choose how far the label box is raised and shifted.
			if (angleLength >= 45) {
				gaugeLabelXDelta = -1 * (.05f * textWidth);
				gaugeLabelYDelta = -1 * (.80f * textHeight);
			} else if (angleLength >= 0) {
				gaugeLabelXDelta = 0;
				gaugeLabelYDelta = -1 * (.70f * textHeight);
			} else if (angleLength >= -45) {
				gaugeLabelXDelta = 0;
				gaugeLabelYDelta = -1 * (.40f * textHeight);
			} else if (angleLength >= -78) {
				gaugeLabelXDelta = -1 * (.10f * textWidth);
				gaugeLabelYDelta = -1 * (.20f * textHeight);
			} else {
				//	top middle
				gaugeLabelXDelta = -(.45f * textWidth);
				gaugeLabelYDelta = -(.25f * textHeight);
				
				//	Center the text
				gravity = Gravity.CENTER;
			}

			// Right-side labels negate the left nudge and shift left by 90% of the box width. For
			// (90, 0) at scale 1, the x delta becomes 0 − 65 + 6.5 = −58.5, so the right-aligned
			// box starts at centreX + 106.2 − 58.5. The top label has angle 0 and keeps centred
			// text.
			if (angle > 0) {
				//	Right side labels are mirrored and right aligned
				gaugeLabelXDelta = ((-1 * gaugeLabelXDelta) - textWidth + (0.10f * textWidth));
				gravity = Gravity.RIGHT;
			}
			
			gaugeLabelX = mCenterX + gaugeLabelX + gaugeLabelXDelta;
			gaugeLabelY = mGaugeHubCenter + gaugeLabelY + gaugeLabelYDelta;
			// Laid out directly with the computed box; the readings layout spans the static group
			// from its origin.
			textView.layout((int)gaugeLabelX, (int)gaugeLabelY, (int)(gaugeLabelX + textWidth), (int)(gaugeLabelY + textHeight));
			textView.setGravity(gravity);
		} catch (Exception ex) {
			SpeedTestApplication.sInstance.getLogger().e(LOGTAG, String.format("Error adding label to gauge readings"), ex);
		}
	}
	
	/**
	 * The second column is compared with a kilobit value. The kBps rows 400, 800 … 16000 therefore
	 * correspond to the labels 50, 100 … 2000 kilobytes per second (400 / 8 = 50). Any unit not
	 * listed leaves the previous table in place.
	 */
	private static void setGaugeIncrementsMapping(SpeedUnit unit) {
		switch (unit) {
		case kbps:
		case Mbps:
			mGaugeSpeedsAndAngles = new int [][] {{-85, 0},{-60, 512},{-30, 1024},{0, 3072},{30, 5120},{60, 10240},{85, 20480}};
			break;
		case kBps:
			mGaugeSpeedsAndAngles = new int [][] {{-85, 0},{-60, 400},{-30, 800},{0, 2400},{30, 4000},{60, 8000},{85, 16000}};
			break;
		}
	}
	
	/**
	 * Piecewise-linear lookup. It finds the first row whose speed exceeds the input in kilobits
	 * (bytes / 128, truncated) and interpolates the angle from the row before it. Example with the
	 * bit table: 256000 B/s is 2000 kbit, between 1024 (−30°) and 3072 (0°), so (2000 − 1024) /
	 * 2048 ≈ 0.477 gives ≈ −15.7°. Zero gives −85°.
	 */
	private static float getGaugeAngle(int speedBytesPerSecond) {
		float rslt = 0.0f;
		int speedKbps = speedBytesPerSecond / 128;

		boolean foundIncrement = false;
		for (int i = 1; i < mGaugeSpeedsAndAngles.length; ++i) {
			
			if (speedKbps < mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_SPEED_INDEX]) {
				int upperSpeed = mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_SPEED_INDEX];
				int lowerSpeed = mGaugeSpeedsAndAngles[i-1][GAUGESPEEDANDANGLES_SPEED_INDEX];
				
				float upperRange = (float) mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_ANGLE_INDEX];
				float lowerRange = (float) mGaugeSpeedsAndAngles[i-1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
				
				// A negative speed passes the first comparison and extrapolates below the first
				// angle: −1 kbit gives about −85.05°.
				float Xstar = (float)speedKbps;
				Xstar = (Xstar - (float)lowerSpeed) / ((float)upperSpeed - (float)lowerSpeed);
				rslt = Xstar*(upperRange - lowerRange) + lowerRange;
				foundIncrement = true;
				break;
			}
		}
		
		// At or above the last speed, 20480 kbit in the bit table, the needle pins at the last
		// angle, 85°.
		if (foundIncrement == false) {
			rslt = mGaugeSpeedsAndAngles[mGaugeSpeedsAndAngles.length-1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
		}
		
		return rslt;
	}
	
	/**
	 * Sets the speed in bytes per second
	 * @param bytesPerSecond
	 */
	public void setSpeed(int bytesPerSecond) {
		// Stores the raw value so a later unit change can recompute the angle, then turns the
		// needle and ring by the change from their last angles.
		mSpeed = bytesPerSecond;
		mGaugeAngle = getGaugeAngle(bytesPerSecond);
		
		rotateImage(mGaugeNeedle, mGaugeAngle, mPivotX, mPivotY);
		rotateGaugeRing(mGaugeAngle);
	}
	
	private void rotateGaugeRing(float toDegrees)
	{	
		// Skipped before the first layout, so lastGaugeRingAngle stays at 0 and the first later
		// call turns the ring the whole way from 0.
		if (mLayoutComplete) {
			float deltaDegrees = toDegrees - lastGaugeRingAngle;
			
			//	Post this rotation to the current image
			
			mGaugeRingMatrix.postRotate(deltaDegrees, gaugeRingPivotX, gaugeRingPivotY);
			mGaugeRingLit.setImageMatrix(mGaugeRingMatrix);
			
			//	Reset the last degree
			lastGaugeRingAngle = toDegrees;
		}
	}
	
	/**
	 * Formats bytes per second in the unit's own scale with 1024-based steps. 128 B/s shows 1 in
	 * kbps, 1310720 B/s shows 10.00 in Mbps, and 1536 B/s shows 1.5 in kBps, with the decimal
	 * separator of the default locale. Returns null for any unit the switch does not list.
	 */
	protected static String getSpeedText(int bytesPerSecond, SpeedUnit unit) {
	
		String text = null;
		
		switch (unit) {
		
		case kbps:
			//	Convert to kilobits
			float kiloBitsPerSecond = (float)bytesPerSecond * 8.0f / 1024.f;
			text = mZeroPlaceFormat.format(kiloBitsPerSecond);
			break;
		case Mbps:
			float megaBitsPerSecond = (float)bytesPerSecond * 8.0f / 1024.f / 1024.f;
			text = mTwoPlaceFormat.format(megaBitsPerSecond);
			break;
		case kBps:
			float kiloBytesPerSecond = (float)bytesPerSecond  / 1024.f;
			text = mOnePlaceFormat.format(kiloBytesPerSecond);
			break;
		}
		return text;
	}
	
	protected String getSpeedText(int bytesPerSecond) { 
		return getSpeedText(bytesPerSecond, mSpeedUnit);
	}
	
	public int getSpeedUnitInt() {
		return getSpeedUnitInt(mSpeedUnit);
	}
	
	/**
	 * Converts a speed unit to an integer
	 */
	public static int getSpeedUnitInt(SpeedUnit speedUnit) {
		
		// Fixed codes 0, 1 and 2 for kbps, Mbps and kBps; −1 remains only for a unit the switch
		// does not list.
		int rslt = -1;
		
		switch (speedUnit) {
			case kbps:
				rslt = 0;
				break;
			case Mbps:
				rslt = 1;
				break;
			case kBps:
				rslt = 2;
				break;
		}
		return rslt;
	}
	
	/**
	 * Sets the text for the speed gauge readings based on a specific SpeedUnit
	 */
	private void setGaugeReadings(SpeedUnit unit) {
		// The label text follows the same scale as the angle table. Both bit units share labels,
		// which are passed through StringUtils with the ## marker and a 0.9 relative size span.
		switch (unit) {
		case kbps:
		case Mbps:
			mGaugeViewStatic.getGaugeReading0().setText("0");
			mGaugeViewStatic.getGaugeReading1().setText(StringUtils.setSpanBetweenTokens("512##k##", "##", new RelativeSizeSpan(.9f)));
			mGaugeViewStatic.getGaugeReading2().setText(StringUtils.setSpanBetweenTokens("1##M##", "##", new RelativeSizeSpan(.9f)));
			mGaugeViewStatic.getGaugeReading3().setText(StringUtils.setSpanBetweenTokens("3##M##", "##", new RelativeSizeSpan(.9f)));
			mGaugeViewStatic.getGaugeReading4().setText(StringUtils.setSpanBetweenTokens("5##M##", "##", new RelativeSizeSpan(.9f)));
			mGaugeViewStatic.getGaugeReading5().setText(StringUtils.setSpanBetweenTokens("10##M##", "##", new RelativeSizeSpan(.9f)));
			mGaugeViewStatic.getGaugeReading6().setText(StringUtils.setSpanBetweenTokens("20##M##", "##", new RelativeSizeSpan(.9f)));
			break;
		case kBps:
			mGaugeViewStatic.getGaugeReading0().setText("0");
			
			mGaugeViewStatic.getGaugeReading1().setText("50");
			mGaugeViewStatic.getGaugeReading2().setText("100");
			mGaugeViewStatic.getGaugeReading3().setText("300");
			mGaugeViewStatic.getGaugeReading4().setText("500");
			mGaugeViewStatic.getGaugeReading5().setText("1000");
			mGaugeViewStatic.getGaugeReading6().setText("2000");
			break;
		}
		
		// Redraws the static group with the new text.
		mGaugeViewStatic.invalidate();
	}
	
	public SpeedUnit getSpeedUnit() {
		return mSpeedUnit;
	}
	
	/**
	 * Order: the table first, then the labels, then setSpeed reuses the stored speed so the needle
	 * moves to its angle on the new table, then the unit caption.
	 */
	public void setSpeedUnit(SpeedUnit unit) { 
		mSpeedUnit = unit;
		setGaugeIncrementsMapping(mSpeedUnit);
		
		setGaugeReadings(unit);
		
		setSpeed(mSpeed);
		
		mGaugeViewStatic.setSpeedUnitText(unit);
	}
	
	//	Static elements of the gauge
	//	Tightly bound with GaugeView but created so not all elements need to be drawn each frame
	private class GaugeViewStatic extends ViewGroup {
		
		public static final String LOGTAG = "GaugeViewStatic";
		
		private TextView mUnitText = null;
		
		private ImageView mGaugeHub = null;
		
		private RelativeLayout mGaugeReadings = null;
		
		private ImageView mGaugeBgDim = null;
		private ImageView mGaugeBgHighlight = null;
		
		private ImageView mGaugeRingDim = null;
		
		/**
		 * Top of the needle hub in this group's coordinates, set in onLayout and read by GaugeView
		 * to place the needle; −1 before layout.
		 */
		private int mGaugeHubY = -1;
		
		/**
		 * Forces a full draw on the next onDraw instead of using a cached bitmap; set by
		 * turnOnGauge and dimGauge.
		 */
		private boolean mChanged = false;
		
		private TextView mGaugeReading0 = null;
		private TextView mGaugeReading1 = null;
		private TextView mGaugeReading2 = null;
		private TextView mGaugeReading3 = null;
		private TextView mGaugeReading4 = null;
		private TextView mGaugeReading5 = null;
		private TextView mGaugeReading6 = null;
		
		/**
		 * Children are added in drawing order: the dim background, then the lit background, unit
		 * caption, readings, hub and dim ring, so the hub and ring draw above the labels.
		 */
		public GaugeViewStatic(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			
			//	Disable drawing cache for the ViewGroup
			setDrawingCacheEnabled(false);
			
			//	Gauge Dims
			mGaugeBgDim = new ImageView(context);
			mGaugeBgDim.setImageResource(R.drawable.speed_gaugedim);
			addView(mGaugeBgDim);
			
			//	Gauge Highlight
			mGaugeBgHighlight = new ImageView(context);
			mGaugeBgHighlight.setImageResource(R.drawable.speed_gaugelit);
			// Hidden until turnOnGauge shows it.
			mGaugeBgHighlight.setVisibility(View.INVISIBLE);
			addView(mGaugeBgHighlight);
			
			//		Units
			try {
				mUnitText = new TextView(context);
				mUnitText.setTextColor(0x4bffffff);
				mUnitText.setTextSize(13);
				mUnitText.setText(context.getString(R.string.megabits));
				mUnitText.setGravity(Gravity.CENTER);
				
				FontFactory.setTypefaceOnTextView(mUnitText, SpeedTestApplication.getDinTypeface());
				addView(mUnitText);
			} catch (Exception ex) {
				SpeedTestApplication.sInstance.getLogger().v(LOGTAG, "Error adding digital speed reading TextView");
			}
			
			//		Add gauge readings
			try {
				
				mGaugeReadings = new RelativeLayout(context);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				mGaugeReadings.setLayoutParams(params);
				mGaugeReadings.setVisibility(View.VISIBLE);
				mGaugeReading0 = new TextView(context);
				styleGaugeReadingTextView(mGaugeReading0);
				mGaugeReadings.addView(mGaugeReading0);
				
				mGaugeReading1 = new TextView(context);
				styleGaugeReadingTextView(mGaugeReading1);
				mGaugeReadings.addView(mGaugeReading1);
				
				mGaugeReading2 = new TextView(context);
				styleGaugeReadingTextView(mGaugeReading2);
				mGaugeReadings.addView(mGaugeReading2);
				
				mGaugeReading3 = new TextView(context);
				styleGaugeReadingTextView(mGaugeReading3);
				mGaugeReadings.addView(mGaugeReading3);
				
				mGaugeReading4 = new TextView(context);
				styleGaugeReadingTextView(mGaugeReading4);
				mGaugeReadings.addView(mGaugeReading4);
				
				mGaugeReading5 = new TextView(context);
				styleGaugeReadingTextView(mGaugeReading5);
				mGaugeReadings.addView(mGaugeReading5);
				
				mGaugeReading6 = new TextView(context);
				styleGaugeReadingTextView(mGaugeReading6);
				mGaugeReadings.addView(mGaugeReading6);
				
				addView(mGaugeReadings);
			} catch (Exception ex) {
				SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "Error adding Gauge Readings", ex);
			}
			
			//		Needle Hub
			mGaugeHub = new ImageView(context);
			mGaugeHub.setImageResource(R.drawable.speed_display_needlehub);
			mGaugeHub.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(mGaugeHub);
			
			//		Dim ring around the needle hub
			mGaugeRingDim = new ImageView(context);
			mGaugeRingDim.setImageResource(R.drawable.speed_hublight_dim);
			mGaugeRingDim.setScaleType(ImageView.ScaleType.MATRIX);
			addView(mGaugeRingDim);
		}
		
		public GaugeViewStatic(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}
		
		public GaugeViewStatic(Context context) {
			this(context, null, 0);
		}
		
		public ImageView getGaugeBgDim() {
			return mGaugeBgDim;
		}
		
		/**
		 * Draws the cached bitmap when nothing has changed and a cache exists. Otherwise it does a
		 * normal draw and clears the flag, so one forced full draw follows each turn-on or dim.
		 */
		protected void onDraw(Canvas canvas) {

			if (!mChanged) {
				// Drawing cache bitmap if ready
				Bitmap cache = getDrawingCache();
				if (cache != null) {
					canvas.drawBitmap(cache, null, null);
				} else {
					mChanged = true;
				}
					
			}
			
			if (mChanged) {
				super.onDraw(canvas);
				mChanged = false;
			}
		}
		
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			
			int width = r - l;
			int height = b - t;
			Frame gaugeBgHighlightFrame = new Frame(0, 0, width, height);
			
			gaugeBgHighlightFrame.layout(mGaugeBgDim);
			gaugeBgHighlightFrame.layout(mGaugeBgHighlight);
			
			
			Frame gaugeReadingsFrame = new Frame(0, 0, width, height);
			gaugeReadingsFrame.layout(mGaugeReadings);
			
			//		Scale the needle hub to the view width, keeping its aspect ratio
			float percDiff = (float)width / (float)mGaugeHub.getDrawable().getIntrinsicWidth();
			Frame gaugeHubImageViewFrame = new Frame(0, 0, (int) (mGaugeHub.getDrawable().getIntrinsicWidth() * percDiff), (int) (mGaugeHub.getDrawable().getIntrinsicHeight() * percDiff));
							
			// The hub's bottom extends 58 scaled units below the group's bottom edge. Example:
			// height 300, hub 480×120, scale 1.5 gives a top at 300 − 120 + 87 = 267.
			gaugeHubImageViewFrame.setY(height - gaugeHubImageViewFrame.getHeight() + getScaledInt(58));
			
			gaugeHubImageViewFrame.layout(mGaugeHub);
			mGaugeHubY = gaugeHubImageViewFrame.getY();
			
			//		Units text
			if (mUnitText != null) {
				// The caption strip sits 30 px in from each side and 60 scaled units above the
				// bottom, and is 18 scaled units tall.
				Frame unitTextFrame = new Frame(30, height - getScaledInt(60), width - (2 * 30), getScaledInt(18));
				unitTextFrame.layout(mUnitText);
			}
		}
		
		public int getGaugeHubY() {
			return mGaugeHubY;
		}
		
		public ImageView getGaugeRingDim() {
			return mGaugeRingDim;
		}
		
		/**
		 * Fades the lit background from its last alpha, and the readings and caption from the
		 * shared element alpha, up to full. It leaves mGaugeElementsAlpha unchanged, so
		 * GaugeView.turnOnGauge can read the same start value for the needle.
		 */
		public long turnOnGauge(long duration) {
			Animation animationOnGaugeHighlight = null;
			
			//	Force a redraw
			mChanged = true;
			
			//	Projected Image
			if (mGaugeBgHighlight.getVisibility() != View.VISIBLE) {
				mGaugeBgHighlight.setVisibility(View.VISIBLE);
			}
			animationOnGaugeHighlight = AnimationFactory.animationFade(mGaugeBgHighlightAlpha, 1, duration, null);
			mGaugeBgHighlight.startAnimation(animationOnGaugeHighlight);
			mGaugeBgHighlightAlpha = 1.0f;
			
	 		//	Gauge Readings
			mGaugeReadings.setVisibility(View.VISIBLE);
			mGaugeReadings.invalidate();
			mGaugeReadings.startAnimation(AnimationFactory.animationFade(mGaugeElementsAlpha, 1, duration, null));
			
			//	Unit Text
			mUnitText.startAnimation(AnimationFactory.animationFade(mGaugeElementsAlpha, 1, duration, null));
			
			return duration;
		}
		
		/**
		 * Dim gauge out with default duration of 300 ms
		 */
		public long dimGauge() {
			long duration = 300;
			return dimGauge(duration);
		}
		
		/**
		 * Fades the lit background, readings and caption down to 0.4 rather than hiding them, and
		 * leaves both tracked alphas at 0.4 for the next fade.
		 */
		public long dimGauge(long duration) {
			Animation animationDimGaugeHighlight = null;
			
			//	Force a redraw
			mChanged = true;
						
			//	Projected Image
			animationDimGaugeHighlight = AnimationFactory.animationFade(mGaugeBgHighlightAlpha, 0.4f, duration, null);
			mGaugeBgHighlight.startAnimation(animationDimGaugeHighlight);
			mGaugeBgHighlightAlpha = 0.4f;
			
	 		//	Gauge Readings
	 		Animation animationDimGaugeReadings = AnimationFactory.animationFade(mGaugeElementsAlpha, 0.4f, duration, null);
			mGaugeReadings.startAnimation(animationDimGaugeReadings);
				
			//	Unit text
			Animation animationDimUnitText = AnimationFactory.animationFade(mGaugeElementsAlpha, 0.4f, duration, null);
			mUnitText.startAnimation(animationDimUnitText);
			
			mGaugeElementsAlpha = 0.4f;
			
			return duration;
		}
		
		public TextView getGaugeReading0() {
			return mGaugeReading0;
		}
		
		public TextView getGaugeReading1() {
			return mGaugeReading1;
		}
		
		public TextView getGaugeReading2() {
			return mGaugeReading2;
		}
		
		public TextView getGaugeReading3() {
			return mGaugeReading3;
		}
		
		public TextView getGaugeReading4() {
			return mGaugeReading4;
		}
		
		public TextView getGaugeReading5() {
			return mGaugeReading5;
		}
		
		public TextView getGaugeReading6() {
			return mGaugeReading6;
		}
		
		/**
		 * kbps and Mbps show the same caption; any other unit leaves the text unchanged. The call
		 * does nothing if the caption failed to build.
		 */
		public void setSpeedUnitText(SpeedUnit speedUnit) {
			if (mUnitText != null) {
				switch(speedUnit) {
				case kbps:
					mUnitText.setText(R.string.bits_per_second);
					break;
				case Mbps:
					mUnitText.setText(R.string.bits_per_second);
					break;
				case kBps:
					mUnitText.setText(R.string.kilobytes);
					break;
				}
			}
		}

	}
	
	
	
	/**
	 * Builds the overlay once, on the first call: a bottom-centred row with a left and a right
	 * frame, each holding an arc and an arm bloom image. Every call brings the overlay to the
	 * front and restarts the four 1000 ms rotations, the left pair from 0 to 90° and the right
	 * pair from 0 to −90°. Returns 1000 ms.
	 */
	public long animationGaugeIntro() {
		long duration = 1000;
		
		//	Build the intro layout if it hasn't already been created
		if (null == mGaugeIntroLayout) {
					
			// Lets onLayout stretch the overlay over the whole view from now on.
			mGaugeIntroLayoutEnabled = true;
			
			//	Add an overlay layout with the gauge intro images positioned at the bottom center
			mGaugeIntroLayout = new LinearLayout(getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mGaugeIntroLayout.setLayoutParams(params);
			mGaugeIntroLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			
			RelativeLayout arcLeftLayout = new RelativeLayout(getContext());
			LinearLayout.LayoutParams arcLeftLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arcLeftLayout.setLayoutParams(arcLeftLayoutParams);
			
			//	Arc bloom left
			mArcBloomLeft = new ImageView(getContext());
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mArcBloomLeft.setLayoutParams(params);
			mArcBloomLeft.setImageResource(R.drawable.speedtest_arc_bloom);
			mArcBloomLeft.setScaleType(ImageView.ScaleType.MATRIX);
			arcLeftLayout.addView(mArcBloomLeft);
			
			//	Arm bloom left
			mArmBloomLeft = new ImageView(getContext());
			params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			mArmBloomLeft.setLayoutParams(params);
			mArmBloomLeft.setImageResource(R.drawable.speedtest_arm_bloom);
			arcLeftLayout.addView(mArmBloomLeft);
			
			mGaugeIntroLayout.addView(arcLeftLayout);
			
			RelativeLayout arcRightLayout = new RelativeLayout(getContext());
			arcLeftLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			//	Arc bloom right
			mArcBloomRight = new ImageView(getContext());
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mArcBloomRight.setLayoutParams(params);
			mArcBloomRight.setImageResource(R.drawable.speedtest_arc_bloom);
			
			//	Mirror horizontally and translate by the width to anchor a right scale
			Drawable arcBloomDrawable = mArcBloomRight.getDrawable();
			mArcBloomWidth = arcBloomDrawable.getIntrinsicWidth();
					
			Matrix arcBloomMatrix = new Matrix();
			// Flipping about x = 0 moves the image to negative x, and translating by its width
			// brings it back, mirroring it in place. With a 200-px drawable, x = 0 maps to 200 and
			// x = 200 maps to 0.
			arcBloomMatrix.postScale(-1, 1);
			arcBloomMatrix.postTranslate(mArcBloomWidth, 0);
			mArcBloomRight.setImageMatrix(arcBloomMatrix);
			mArcBloomRight.setScaleType(ImageView.ScaleType.MATRIX);
			arcRightLayout.addView(mArcBloomRight);
			
			//	Now add the right side layout to the intro layout
			mGaugeIntroLayout.addView(arcRightLayout);
		
			//	Arm bloom right
			mArmBloomRight = new ImageView(getContext());
			params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mArmBloomRight.setLayoutParams(params);
			mArmBloomRight.setImageResource(R.drawable.speedtest_arm_bloom);
			
			//	Mirror again using the arm bloom width
			arcBloomDrawable = mArmBloomRight.getDrawable();
			mArmBloomWidth = arcBloomDrawable.getIntrinsicWidth();
					
			// Reset and rebuilt for the arm image, shifted by the arm's own width.
			arcBloomMatrix.reset();
			arcBloomMatrix.postScale(-1, 1);
			arcBloomMatrix.postTranslate(mArmBloomWidth, 0);
			mArmBloomRight.setImageMatrix(arcBloomMatrix);
			mArmBloomRight.setScaleType(ImageView.ScaleType.MATRIX);
			arcRightLayout.addView(mArmBloomRight);
			
			//	Now add layout to this ViewGroup
			addView(mGaugeIntroLayout);
			

			invalidate();
		}
		
		//	Turn the layout to the front
		bringChildToFront(mGaugeIntroLayout);
		
		//	Animate each of the bloom components

		float arcOffsetLeft = 1.0204918f;
		float armOffsetLeft = 1.0204918f;
		float topOffset = 0.9385246f;
		// The left images turn by 90 degrees and the right images by −90, so the mirrored pairs
		// sweep in opposite directions. The pivot arguments are passed to AnimationFactory as
		// given.
		Animation rotateAnimation = AnimationFactory.animationRotate(0, 90, arcOffsetLeft, topOffset, 1000, null, AnimationFactory.AnimationInterpolatorType.Linear);
		mArcBloomLeft.startAnimation(rotateAnimation);
		
		rotateAnimation = AnimationFactory.animationRotate(0, 90, armOffsetLeft, topOffset, 1000, null, AnimationFactory.AnimationInterpolatorType.Linear);
		mArmBloomLeft.startAnimation(rotateAnimation);
		
		//	Do the same on the right	
		
		float arcOffsetRight = -0.020491803f;
		float armOffsetRight = -0.020491803f;
		rotateAnimation = AnimationFactory.animationRotate(0, -90, arcOffsetRight, topOffset, 1000, null, AnimationFactory.AnimationInterpolatorType.Linear);
		mArcBloomRight.startAnimation(rotateAnimation);
		
		rotateAnimation = AnimationFactory.animationRotate(0, -90, armOffsetRight, topOffset, 1000, null, AnimationFactory.AnimationInterpolatorType.Linear);
		mArmBloomRight.startAnimation(rotateAnimation);
		
		return duration;
	}
	
	/**
	 * Requires animationGaugeIntro to have built the overlay first. Fades it from 1 to 0 over 300
	 * ms and returns that duration; the overlay stays attached.
	 */
	public long fadeOutGaugeIntro() {
		Animation fadeOutIntro = null;
		long duration = 300;
		
		fadeOutIntro = AnimationFactory.animationFade(1, 0, duration, null);
		mGaugeIntroLayout.startAnimation(fadeOutIntro);
		return duration;
	}


}
