/*
 * Draws a restart bar: a full-width background image with a centred button group on top. The group
 * stacks a dim ImageButton, a same-sized highlight ImageView and a centred label. The highlight is
 * the view that takes touches: pressing swaps the button to its hit-state image, and a click is
 * forwarded to the delegate. Helpers fade the highlight in and out, and the visible flag is kept
 * only as a property.
 */
package com.dranenor.speedtest.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;

import org.syrario.android.speedtes.R;

public class RestartBarView extends RelativeLayout {
    
    public static interface RestartBarViewDelegate {
        public void RestartBarViewButtonPressed(final RestartBarView view);
    }
    
    public static final String LOGTAG = "RestartBarView";
    
    /**
     * The first constructed view loads the label from resources, and later views reuse the cached
     * static string.
     */
    private static boolean TEXT_UPDATED = false;
    private static String TEXT_RESTART_TEXT = "RESTART TEST";
    
    // Delegate
    private RestartBarViewDelegate mDelegate = null;
    
    // Properties
    private ImageView mBarBg = null;
    private ImageButton mRestartButton = null;
    private ImageView mRestartButtonHighlight = null;
    
    private RelativeLayout mButtonLayout = null;
    
    private boolean mVisible = false;
    
    // Pulse button
    private Runnable mPulseSwitcherRunnable = null;
    private boolean mPulseButtonHighlightOn = true;
    private boolean mPulseButtonRunning = false;
    

    public RestartBarView(final Context context) {
        super(context);
        setupView(context, null, 0);
    }
    
    public RestartBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs, 0);
    }
    
    public RestartBarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setupView(context, attrs, defStyle);
    }

    /**
     * Sizes and margins are multiplied by the application's resource scale. If anything throws,
     * the error is logged, and fields not reached before the exception keep their null values.
     */
    private void setupView(final Context context, final AttributeSet attrs, final int defStyle) {
        try {
            if (!TEXT_UPDATED) {
                TEXT_UPDATED = true;
                TEXT_RESTART_TEXT = context.getString(R.string.restart_test_uppercase);
            }

            // Setup bar bg image view
            mBarBg = new ImageView(context);

            // Full width, and 96.59259 times the resource scale high.
            LayoutParams barLayoutParams = new LayoutParams(
                    LayoutParams.FILL_PARENT,
                    (int)(96.59259 * SpeedTestApplication.getResourceScale()));
            barLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mBarBg.setLayoutParams(barLayoutParams);
            mBarBg.setImageResource(R.drawable.restart_bar);
            addView(mBarBg);

            // Setup button
            mButtonLayout = new RelativeLayout(context);

            // Setup button "group"
            LayoutParams layoutParams = new LayoutParams(
            		LayoutParams.WRAP_CONTENT,
            		LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = (int)(29 * SpeedTestApplication.getResourceScale());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mButtonLayout.setLayoutParams(layoutParams);


            mRestartButton = new ImageButton(context);
            mRestartButton.setBackgroundResource(R.drawable.restart_button_dim);

            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                    (int)(140.444f * SpeedTestApplication.getResourceScale()), 
                    (int)(36.148f * SpeedTestApplication.getResourceScale()));
            mRestartButton.setLayoutParams(buttonLayoutParams);
            
            mButtonLayout.addView(mRestartButton);

            // ImageView overlay to "highlight the button"
            mRestartButtonHighlight = new ImageView(context);
            mRestartButtonHighlight.setVisibility(View.INVISIBLE);  // Highlight starts hidden
            mRestartButtonHighlight.setImageResource(R.drawable.restart_button_bright_sel);
            
            // Same size as the button, so the overlay covers it exactly.
            RelativeLayout.LayoutParams buttonHighlightLayoutParams = new RelativeLayout.LayoutParams(
                    (int)(140.444f * SpeedTestApplication.getResourceScale()), 
                    (int)(36.148f * SpeedTestApplication.getResourceScale()));
            mRestartButtonHighlight.setLayoutParams(buttonHighlightLayoutParams);

            // Setup onclick/touch events
            mRestartButtonHighlight.setOnTouchListener(new OnTouchListener() {
				// Down hides the overlay and shows the hit-state background beneath it, and up or
				// cancel restores both. Returning false lets the click listener still run.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mRestartButtonHighlight.setVisibility(View.INVISIBLE);
						mRestartButton.setBackgroundResource(R.drawable.restart_hitstate);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						mRestartButtonHighlight.setVisibility(View.VISIBLE);
						mRestartButton.setBackgroundResource(R.drawable.restart_button_dim);
					}
					return false;
				}
            });
            mRestartButtonHighlight.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Clicks reach the delegate only when one is set.
					if(mDelegate != null) {
                        mDelegate.RestartBarViewButtonPressed(RestartBarView.this);
                    }
				}
            });

            mButtonLayout.addView(mRestartButtonHighlight);


            TextView buttonText = new TextView(context);
            RelativeLayout.LayoutParams buttonTextLayoutParams = new RelativeLayout.LayoutParams(
            		buttonLayoutParams.width,
            		RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonTextLayoutParams.addRule(CENTER_IN_PARENT);
            // Nudges the text up by 3 times the application's density, unlike the other sizes,
            // which use the resource scale.
            buttonTextLayoutParams.topMargin = (int)(-3 * SpeedTestApplication.getDensity());
            buttonText.setLayoutParams(buttonTextLayoutParams);
            buttonText.setText(TEXT_RESTART_TEXT);
            buttonText.setTextColor(Color.WHITE);
            // variable size based on string length
            if (TEXT_RESTART_TEXT.length() > 10) {
                buttonText.setTextSize(15);
            } else {
                buttonText.setTextSize(11);
            }
            buttonText.setGravity(Gravity.CENTER);
            mButtonLayout.addView(buttonText);

            addView(mButtonLayout);

        } catch (final Exception ex) {
            SpeedTestApplication.sInstance.getLogger().e(LOGTAG,"RestartBarView failed to instantiate",ex);
        }
    }
    
    
    /**
     *  Overrides
     ***************************************/
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    
    // Flash Button
    private void pulseButtonHighlightSwitcher() {

        // Alternates a fade-in and a fade-out of the highlight, each lasting 5000 ms. It reposts
        // itself 5050 ms later only while mPulseButtonRunning is true and mPulseSwitcherRunnable
        // is set.
        if (mRestartButtonHighlight.getVisibility() != View.VISIBLE) {
            mRestartButtonHighlight.setVisibility(View.VISIBLE);
        }

        long pulseSpeed = 5000;

        // Clear animation before we set a new animation
        mRestartButtonHighlight.clearAnimation();

        if (mPulseButtonHighlightOn) {
            mRestartButtonHighlight.startAnimation(animationFadeIn(pulseSpeed, null));
        } else {
            mRestartButtonHighlight.startAnimation(animationFadeOut(pulseSpeed, null));
        }
        // Flipping the flag here makes the next call run the opposite fade.
        mPulseButtonHighlightOn = !mPulseButtonHighlightOn;

        // Run until we stop the button
        if (mPulseButtonRunning && mPulseSwitcherRunnable != null)
            postDelayed(mPulseSwitcherRunnable, pulseSpeed + 50);
    }

    /**
     * Only shows the highlight; no pulse animation is started here.
     */
    public void startPulseButton() {
        mRestartButtonHighlight.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hiding the highlight also hides the view that carries the touch and click listeners.
     */
    public void stopPulseButton() {
        mRestartButtonHighlight.setVisibility(View.INVISIBLE);
    }


    /**
     * Animation Helper methods
     ***************************************/

    private Animation animationFadeIn(long time, Animation.AnimationListener listener) {
        return animationFade(0, 1, time, listener);
    }
    private Animation animationFadeOut(long time, Animation.AnimationListener listener) {
        return animationFade(1, 0, time, listener);
    }

    private Animation animationFade(float start, float end, long time,
            Animation.AnimationListener listener) {
        Animation animation = new AlphaAnimation(start, end);
        // Fill-after keeps the end alpha, so after a fade-out the highlight stays transparent
        // while still VISIBLE.
        animation.setFillAfter(true);
        animation.setDuration(time);
        animation.setInterpolator(new DecelerateInterpolator());
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        return animation;
    }

 
    /*
     * 
     * Property setters/getters
     * 
    ***************************************************************/

    public void setDelegate(final RestartBarViewDelegate delegate) {
        mDelegate = delegate;
    }

    public boolean getVisible() {
        return mVisible;
    }
    /**
     * Only stores the flag; the view's real visibility is not changed.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }


}
