/*
 * Copies two bundled font files from the classpath into the app's cache directory and turns them
 * into Typefaces. Each getter unpacks its font on first use and keeps the result in a static
 * field, so later calls reuse it. If unpacking fails, the getter returns null and tries again on
 * its next call.
 */
package com.garbero.android.resources;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.garbero.android.util.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Loads default fonts for garbero. */
public final class Fonts {

	private static final String TAG = Fonts.class.getSimpleName();

	private static final String NORMAL_FONT = "gothamrnd_book.otf";
	private static final String BOLD_FONT = "gothamrnd_bold.otf";

	/**
	 * These stay null until a load succeeds, so a failed load is retried by the next getter call.
	 */
	private static Typeface normalFont = null;
	private static Typeface boldFont = null;

	private Fonts() {
	}

	/**
	 * Returns the font file in destDir, copying it from the classpath only when no file of that
	 * name exists yet, and returns null if the copy fails. A name for which Files.getExtension
	 * reports no extension gets ".otf" appended, so "gothamrnd_book" becomes "gothamrnd_book.otf".
	 */
	private static File unpackFont(String filename, File destDir) {
		if (filename == null || filename.length() == 0) {
			throw new IllegalArgumentException("Font filename must not be null or empty");
		}
		if (Files.getExtension(filename).length() == 0) {
			filename += ".otf";
		}
		File res = new File(destDir, filename);
		if (!res.exists()) {
			final String source = "/garbero-res/raw/" + filename;
			InputStream is = null;
			FileOutputStream os = null;
			// The inner finally closes whichever streams were opened. Any failure to open or copy
			// is logged, removes the partial file and turns into a null result.
			try {
				try {
					is = Fonts.class.getResourceAsStream(source);
					// A missing classpath resource comes back as null, and turning it into
					// FileNotFoundException sends it through the same cleanup as a failed copy.
					if (is == null) {
						throw new FileNotFoundException(source);
					}
					os = new FileOutputStream(res);
					Files.copyStream(is, os);
				} finally {
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not unpack " + filename + " to file " + res.getAbsolutePath());
				res.delete(); // a partial file would be reused as it is
				res = null;
			} catch (IOException e) {
				Log.e(TAG, "Exception while unpacking " + filename, e);
				res.delete();
				res = null;
			}
		}
		return res;
	}

	/**
	 * The context is used only for its cache directory. The Typeface is cached on the first
	 * success, so later calls, even with another context, get the same instance.
	 */
	public static Typeface getNormal(Context context) {
		if (normalFont == null) {
			File fontFile = unpackFont(NORMAL_FONT, context.getCacheDir());
			if (fontFile != null) {
				normalFont = Typeface.createFromFile(fontFile);
			}
		}
		return normalFont;
	}

	public static Typeface getBold(Context context) {
		if (boldFont == null) {
			File fontFile = unpackFont(BOLD_FONT, context.getCacheDir());
			if (fontFile != null) {
				boldFont = Typeface.createFromFile(fontFile);
			}
		}
		return boldFont;
	}

}
