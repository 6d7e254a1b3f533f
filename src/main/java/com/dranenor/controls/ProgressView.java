/*
 * Draws a two-layer progress bar: the disabled image fills the whole view, and while the view is
 * enabled the completed image is drawn over it, clipped to the left fraction held in
 * mPercentComplete. The images, the fraction and the enabled state can come from XML attributes;
 * the setter clamps the fraction and redraws.
 */
package com.dranenor.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import org.syrario.android.speedtes.R;

/**
 * A progress bar drawn from two images: the disabled image over the whole width, and the
 * completed image over it up to percentComplete (0 to 1) of the width.
 */
public class ProgressView extends View {
	private Drawable mCompletedImage = null;
	private Drawable mDisabledImage = null;
	private float mPercentComplete = 0f;

	public ProgressView(Context context) {
		super(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
		mCompletedImage = a.getDrawable(R.styleable.ProgressView_completedImageSrc);
		mDisabledImage = a.getDrawable(R.styleable.ProgressView_disabledImageSrc);
		mPercentComplete = a.getFloat(R.styleable.ProgressView_percentComplete, 0f);
		setEnabled(a.getBoolean(R.styleable.ProgressView_enabled, true));
		a.recycle();
	}

	public void setPercentComplete(float percentComplete) {
		// Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; invalidate schedules onDraw with
		// the new value.
		mPercentComplete = Math.max(0f, Math.min(1f, percentComplete));
		invalidate();
	}

	public float getPercentComplete() {
		return mPercentComplete;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (mDisabledImage != null) {
			mDisabledImage.setBounds(0, 0, width, height);
			mDisabledImage.draw(canvas);
		}
		if (mCompletedImage != null && isEnabled()) {
			canvas.save();
			// The clip keeps the full-size image unstretched and reveals only its left part; with
			// width 200 and 0.25 complete, (int) 50.0 lets columns 0 to 49 show.
			canvas.clipRect(0, 0, (int) (width * mPercentComplete), height);
			mCompletedImage.setBounds(0, 0, width, height);
			mCompletedImage.draw(canvas);
			canvas.restore();
		}
	}
}
