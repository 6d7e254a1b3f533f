package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.garbero.android.Garbero;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Screenshot-related utilities.
 *
 */
public final class Screenshots {

	/* ----- Native screenshot client-server parameters ----- */

	/**
	 * Timeout for connecting with native server.
	 */
	private static final int NATIVE_CONNECT_TIMEOUT = 1000;

	/**
	 * Port used by native screenshot server.
	 */
	private static final int NATIVE_PORT = 42380;

	/**
	 * Name of process used by native screenshot server.
	 */
	private static final String NATIVE_PROCESS_NAME = "asl-native";

	/**
	 * Buffer size when reading raw native screenshot data.
	 */
	private static final int SCREENSHOT_BUFFER_SIZE = 8192;

	private static final String TAG = Screenshots.class.getSimpleName();

	private Screenshots() {
	}

	/**
	 * Checks whether screenshot service is running on device.
	 *
	 * @param context application context
	 * @return <code>true</code> if there is some process named like screenshot service
	 */
	public static boolean isNativeScreenshotServiceRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (am != null) {
			try {
				List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
				if (ps != null) {
					for (ActivityManager.RunningAppProcessInfo info : ps) {
						if (info.processName.contains(NATIVE_PROCESS_NAME)) {
							return true;
						}
					}
				}
			} catch (SecurityException ignored) {
				Log.w(TAG, "Could not check whether native screenshot service is running");
			}
		}
		return false;
	}

	/**
	 * Saves given screenshot to PNG file.
	 *
	 * @param context context to use for saving
	 * @param ss      captured screenshot data
	 * @return saved file or <tt>null</tt> if any error occurred
	 */
	static String saveScreenshot(Context context, Screenshot ss) {
		String path = null;
		if (ss != null && ss.isValid()) {
			Bitmap.Config cfg = ss.bpp == 16 ?
					Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
			Bitmap bmp = Bitmap.createBitmap(ss.width, ss.height, cfg);
			bmp.copyPixelsFromBuffer(ss.pixels);
			// screenshots from native side are never rotated
			// so we need to rotate them here
			int rot = Device.getScreenRotation(context, null);
			if (rot != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(-rot);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			}
			try {
				File outFile = new File(context.getFilesDir(), "screen.png");
				FileOutputStream fos = context.openFileOutput("screen.png", Context.MODE_PRIVATE);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				bmp.recycle();
				Log.d(TAG, "Screenshot saved at: " + outFile.toString());
				path = outFile.toString();
			} catch (IOException e) {
			}
		}
		return path;
	}

	/**
	 * Retrieves raw screenshot data from native screenshot server.
	 *
	 * @return raw screenshot data; <tt>null</tt> if any error happened
	 */
	static Screenshot retrieveRawScreenshot() {
		Screenshot ss = null;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", 42380), NATIVE_CONNECT_TIMEOUT);
			OutputStream os = socket.getOutputStream();
			os.write("SCREEN".getBytes("ASCII"));
			InputStream is = socket.getInputStream();
			StringBuilder sb = new StringBuilder();
			while (true) {
				int c = is.read();
				if (c == -1 || c == 0) {
					break;
				}
				sb.append((char) c);
			}
			String[] screenData = sb.toString().split(" ");
			if (screenData.length >= 3) {
				ss = new Screenshot();
				ss.width = Integer.parseInt(screenData[0]);
				ss.height = Integer.parseInt(screenData[1]);
				ss.bpp = Integer.parseInt(screenData[2]);
				ByteBuffer bytes = ByteBuffer.allocate(ss.width * ss.height * ss.bpp / 8);
				InputStream buffered = new BufferedInputStream(is, SCREENSHOT_BUFFER_SIZE);
				Files.read(buffered, bytes.array());
				bytes.position(0);
				ss.pixels = bytes;
			}
		} catch (IOException e) {
			ss = null;
		}
		return ss;
	}

	/**
	 * Takes a screenshot, preferrably with native library method,
	 * and saves it to PNG file.
	 *
	 * @param context context to use
	 * @return PNG file containing the screenshot or <tt>null</tt> if screenshot capture failed
	 */
	public static String takeScreenshot(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");
		// try to get native screenshot
		Screenshot ss = retrieveRawScreenshot();
		// if native screenshot not found or not available, try to get instrumented
		return ss != null ? saveScreenshot(context, ss) :
				Garbero.getInstrumentation() != null ? Garbero.getInstrumentation().takeScreenshot() :
						null;
	}

	/**
	 * Raw screenshot data structure.
	 *
	 */
	private static class Screenshot {

		/**
		 * Width of the screen.
		 */
		public int width;

		/**
		 * Height of the screen.
		 */
		public int height;

		/**
		 * Bits per pixels color depth.
		 */
		public int bpp;

		/**
		 * Pixel buffer.
		 * The buffer stores data in the front buffer format
		 * (i.e. RGBA for bpp=32, RGB565 for bpp=16)
		 * without padding.
		 */
		public Buffer pixels;

		/**
		 * Checks whether screenshot is valid.
		 *
		 * @return <tt>true</tt> if the screenshot is valid
		 */
		public boolean isValid() {
			return pixels != null && pixels.capacity() != 0 && pixels.limit() != 0 && width > 0 && height > 0;
		}
	}
}
