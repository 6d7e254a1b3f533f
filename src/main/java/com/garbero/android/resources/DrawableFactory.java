/*
 * Builds background drawables in code: a white rounded rectangle with a one-dip outline, and
 * two-state gradient buttons in gray or green. Outline colors come from the resource manager's
 * "color" values, and stroke widths scale with the screen density captured at construction.
 */
package com.garbero.android.resources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

public final class DrawableFactory {

	/**
	 * Passed straight to the drawables, so the corner radius is in raw pixels and does not go
	 * through dip().
	 */
	private static final float RADIUS = 4;
	
	private DisplayMetrics displayMetrics;
	private ResourceManager resMan;

	/**
	 * Looks up the color text stored under key and parses it; Color.parseColor throws
	 * IllegalArgumentException for text it cannot parse.
	 */
	private int color(String key) {
		return Color.parseColor(resMan.getValue("color", key));
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, dip(1) gives 1.5 + 0.5 = 2.0, which the cast
	 * turns into 2.
	 */
	private int dip(float dip) {
		return (int) (displayMetrics.density * dip + 0.5f);
	}

	public DrawableFactory(Context context, ResourceManager resourceManager) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (resourceManager == null) {
			throw new IllegalArgumentException("Resource manager must not be null");
		}
		displayMetrics = context.getResources().getDisplayMetrics();
		resMan = resourceManager;
	}

	public Drawable getRoundedRect() {
		PaintDrawable inside = new PaintDrawable();
		inside.setCornerRadius(RADIUS);
		inside.getPaint().setColor(Color.WHITE);
		inside.getPaint().setStyle(Paint.Style.FILL);
		
		PaintDrawable outline = new PaintDrawable(Color.WHITE);
		outline.setCornerRadius(RADIUS);
		outline.getPaint().setStyle(Paint.Style.STROKE);
		outline.getPaint().setStrokeWidth(dip(1));
		outline.getPaint().setColor(color("outline_color"));
		
		// Layers are drawn in array order, so the stroked outline is painted over the white fill.
		LayerDrawable ld = new LayerDrawable(new Drawable[]{inside, outline});
		
		return ld;
	}
	
	/**
	 * The normal state shades from lighter at the top to darker at the bottom, and the pressed
	 * state reverses it.
	 */
	private Drawable getGradientButton(int darker, int lighter) {
		GradientDrawable gd1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{lighter, darker});
		gd1.setCornerRadius(RADIUS);
		gd1.setStroke(dip(1), color("outline_color"));
		GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{darker, lighter});
		gd2.setCornerRadius(RADIUS);
		gd2.setStroke(dip(1), color("outline_color"));
		StateListDrawable sld = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, and the empty set matches
		// every state, so the pressed entry must be added first.
		sld.addState(new int[]{android.R.attr.state_pressed}, gd2);
		sld.addState(new int[]{}, gd1);
		return sld;
	}

	public Drawable getGrayButton() {
		final int darker = Color.parseColor("#3a3a3a");
		final int lighter = Color.parseColor("#a8a8a8");
		return getGradientButton(darker, lighter);
	}

	public Drawable getGreenButton() {
		final int darker = Color.parseColor("#0c8200");
		final int lighter = Color.parseColor("#13c900");
		return getGradientButton(darker, lighter);
	}

}
