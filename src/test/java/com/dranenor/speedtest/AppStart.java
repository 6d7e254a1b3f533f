package com.dranenor.speedtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the app as a user starts it, in Robolectric against the stand-in server. It
 * runs until the server search is done, prints the texts shown and draws the screen to
 * target/speedtest.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHarness app = new AppHarness();
		try {
			app.launch();
			app.runUntilArmsButton("BEGIN TEST");
			View screen = app.speedTest().getWindow().getDecorView();
			System.out.println("Server: " + SpeedTestApplication.sInstance.getSpeedTestHandler().getCurrentServer().getName());
			System.out.println("Shown: " + AppHarness.texts(screen));

			screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 320, 470);
			Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/speedtest.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: target/speedtest.png");
		} finally {
			app.close();
		}
	}
}
