package com.dranenor.speedtest.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Loads fonts from the assets given by setAssetManager and keeps each one once loaded. Also sets
 * typefaces and, when the glow effect is on, a glow on text views.
 */
public class FontFactory {
	private static AssetManager sAssetManager = null;
	private static final HashMap<String, Typeface> sFonts = new HashMap<String, Typeface>();
	private static boolean sGlowEffect = false;

	public static void setAssetManager(AssetManager assetManager) {
		sAssetManager = assetManager;
	}

	/**
	 * Returns null when no asset manager is set or the font cannot be read.
	 */
	public static synchronized Typeface getFont(String path) {
		Typeface typeface = sFonts.get(path);
		if (typeface == null && sAssetManager != null) {
			try {
				typeface = Typeface.createFromAsset(sAssetManager, path);
				sFonts.put(path, typeface);
			} catch (RuntimeException ex) {
				typeface = null;
			}
		}
		return typeface;
	}

	public static void setGlowEffect(boolean glowEffect) {
		sGlowEffect = glowEffect;
	}

	public static void setTypefaceOnTextView(TextView textView, Typeface typeface) {
		if (textView != null && typeface != null) {
			textView.setTypeface(typeface);
		}
	}

	public static void setTypefaceAndGlowEffect(TextView textView, Typeface typeface, int glowColor, float glowRadius) {
		setTypefaceOnTextView(textView, typeface);
		if (textView != null && sGlowEffect) {
			textView.setShadowLayer(glowRadius, 0, 0, glowColor);
		}
	}
}
