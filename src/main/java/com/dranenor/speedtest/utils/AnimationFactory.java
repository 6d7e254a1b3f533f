/*
 * Builds ready-to-start view animations for moving, fading and rotating a view, with a given
 * duration, an optional listener and an easing curve chosen through the nested enum. Each
 * animation is held at its final state after it ends. The shorter move and fade overloads pass
 * Default, which the enum turns into a linear interpolator. Every factory call returns a new
 * Animation that the caller then starts on a view.
 */
package com.dranenor.speedtest.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {

    /**
     * Names the easing curves a caller can pick; getInterpolartor turns a value into an
     * interpolator.
     */
    public static enum AnimationInterpolatorType {
        Default,
        Linear,
        Accelerate,
        Decelerate,
        AccelerateDecelerate,
        Anticipate,
        AnticipateOvershoot,
        Bounce,
        Overshoot;


        /**
         * Builds a new interpolator on every call, so no two animations share one instance.
         * Default has no case of its own and falls to the default branch, giving the same linear
         * curve as Linear.
         */
        public Interpolator getInterpolartor() {
            Interpolator retVal;
            switch (this) {

                case Linear:
                    retVal = new LinearInterpolator();
                    break;
                case Accelerate:
                    retVal = new AccelerateInterpolator();
                    break;
                case Decelerate:
                    retVal = new DecelerateInterpolator();
                    break;
                case AccelerateDecelerate:
                    retVal = new AccelerateDecelerateInterpolator();
                    break;
                case Anticipate:
                    retVal = new AnticipateInterpolator();
                    break;
                case AnticipateOvershoot:
                    retVal = new AnticipateOvershootInterpolator();
                    break;
                case Bounce:
                    retVal = new BounceInterpolator();
                    break;
                case Overshoot:
                    retVal = new OvershootInterpolator();
                    break;

                default:
                    retVal = new LinearInterpolator();
                    break;

            }
            return retVal;
        }

    }

    /**
     * Same as the full overload, using the Default and therefore linear interpolator.
     */
    public static Animation animationMove(float xStart, float xEnd, float yStart, float yEnd, long duration, AnimationListener listener) {
        return animationMove(xStart, xEnd, yStart, yEnd, duration, listener, AnimationInterpolatorType.Default);
    }

    /**
     * All four coordinates are fractions of the view's own size, not pixels. For example, xStart 0
     * and xEnd 1 slide the view one full width to the right, and yEnd -0.5 lifts it by half its
     * height.
     */
    public static Animation animationMove(float xStart, float xEnd, float yStart, float yEnd, long duration, AnimationListener listener, AnimationInterpolatorType interpolatorType) {
        Animation armsOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, xStart, Animation.RELATIVE_TO_SELF, xEnd, Animation.RELATIVE_TO_SELF, yStart, Animation.RELATIVE_TO_SELF, yEnd);
        // Fill-after keeps the view drawn at the end position once the animation finishes instead
        // of snapping back.
        armsOutAnimation.setFillAfter(true);
        armsOutAnimation.setDuration(duration);
        armsOutAnimation.setInterpolator(interpolatorType.getInterpolartor());

        // With a null listener, none is attached.
        if(listener != null) {
            armsOutAnimation.setAnimationListener(listener);
        }

        return armsOutAnimation;
    }

    /**
     * Fade using the Default (linear) interpolator.
     */
    public static Animation animationFade(float alphaIn, float alphaOut, long duration, AnimationListener listener) {
        return animationFade(alphaIn, alphaOut, duration, listener, AnimationInterpolatorType.Default);
    }

    /**
     * Alpha runs from alphaIn to alphaOut, where 0 is transparent and 1 opaque. Fill-after keeps
     * the final alpha showing after the animation ends.
     */
    public static Animation animationFade(float alphaIn, float alphaOut, long duration, AnimationListener listener, AnimationInterpolatorType interpolatorType) {
        Animation fadeInAnimation = new AlphaAnimation(alphaIn, alphaOut);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setInterpolator(interpolatorType.getInterpolartor());

        if(listener != null) {
            fadeInAnimation.setAnimationListener(listener);
        }

        return fadeInAnimation;
    }

    /**
     * Rotates from degreesIn to degressOut around a pivot given as a fraction of the view's size,
     * so a pivotX and pivotY of 0.5 turn it about its centre. Unlike move and fade, there is no
     * overload without an interpolator type.
     */
    public static Animation animationRotate(float degreesIn, float degressOut, float pivotX, float pivotY, long duration, AnimationListener listener, AnimationInterpolatorType interpolatorType) {
        Animation rotate = new RotateAnimation(degreesIn, degressOut,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);
        rotate.setFillAfter(true);
        rotate.setDuration(duration);
        rotate.setInterpolator(interpolatorType.getInterpolartor());

        if(listener != null) {
            rotate.setAnimationListener(listener);
        }

        return rotate;
    }
}
