/*
 * Makes a view pulse by chaining fades between a minimum and a maximum alpha, where each fade's
 * end listener starts the next fade in the opposite direction. startPulse sets the range and
 * starts the first fade toward the maximum. stopPulse only clears the running flag, so the fade in
 * progress finishes, and one last fade without the listener ends the chain.
 */
package com.dranenor.speedtest.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class PulseAnimationHandler {

    private View mView = null;
    private float mMinAlpha = 0;
    private float mMaxAlpha = 1;
    /**
     * -1 means no end alpha was requested. The field starts at 0, so getEndAlpha returns 0 until a
     * stop call sets it.
     */
    private float mEndAlpha = 0;
    private long mPulseDuration = 5000;
    private boolean mDirection = true; // true == max alpha, false == min alpha
    private AnimationListener mPulseAnimationListener = null;
    private boolean mRunning = false;

    public PulseAnimationHandler(View v) {
        mView = v;

        mPulseAnimationListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Flips direction and fades back over the same range: after startPulse() runs 0→1,
            // this runs 1→0, then 0→1, and so on.
            @Override
            public void onAnimationEnd(Animation animation) {
                mDirection = !mDirection;

                float startAlpha;
                float endAlpha;
                boolean notify = true;

                if(mDirection) {
                    startAlpha = mMinAlpha;
                    endAlpha = mMaxAlpha;
                } else {
                    startAlpha = mMaxAlpha;
                    endAlpha = mMinAlpha;
                }

                // Only keep pulsing while running
                if(mRunning == false)
                {
                    // The final fade gets no listener, so the chain ends after it.
                    notify = false;

                    // Use the requested end alpha, if one was given.
                    if(mEndAlpha != -1) {
                        // For example, after stopPulse(0.5f), a fade that reached the maximum 1 is
                        // followed by a last fade from 1 to 0.5.
                        endAlpha = mEndAlpha;
                    }
                }

                pulse(startAlpha, endAlpha, mPulseDuration, notify);
            }
        };
    }

    public void startPulse() {
        // Pulses between 0 and 1, starting from transparent.
        startPulse(0, 0, 1);
    }

    /**
     * endAlpha becomes the bottom of the range and maxAlpha the top. The first fade runs from
     * startAlpha to maxAlpha, so startAlpha need not equal either bound.
     */
    public void startPulse(float startAlpha , float endAlpha, float maxAlpha) {
        mMinAlpha = endAlpha;
        mMaxAlpha = maxAlpha;
        mDirection = true;
        mRunning = true;

        pulse(startAlpha, maxAlpha, mPulseDuration, true);
    }

    public void stopPulse() {
        // -1 lets the last fade reach its normal bound.
        stopPulse(-1);
    }

    /**
     * Does not cancel the fade in progress; pulsing stops only after that fade ends and one more
     * fade plays.
     */
    public void stopPulse(float endAlpha) {
        mEndAlpha = endAlpha;
        mRunning = false;
    }

    public float getEndAlpha() {
        return mEndAlpha;
    }

    /**
     * istart decides whether the end listener is attached; a fade started without it ends the
     * chain.
     */
    public void pulse(float start, float end, long duration, boolean istart) {
        AnimationListener al = null;

        if(istart) {
            al = mPulseAnimationListener;
        }

        mView.startAnimation(AnimationFactory.animationFade(start, end, duration, al));
    }

    /**
     * Applies to fades started from now on, not to the one already running.
     */
    public void setPulseDuration(long duration) {
        mPulseDuration = duration;
    }

    public boolean isRunning() {
        return mRunning;
    }

}
