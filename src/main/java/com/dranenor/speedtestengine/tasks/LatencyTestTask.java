/*
 * Runs a latency test through SpeedTestTask with a single thread. getTaskInstance keeps that
 * thread in mTask, and combineResults returns its reading instead of the base class's transfer
 * sum. Each pass times one complete request, keeps the lowest time through addPing, sets progress
 * and publishes it. Cancellation is checked only between requests.
 */
package com.dranenor.speedtestengine.tasks;

import android.os.SystemClock;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersLatency;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server PING_COUNT times for its small latency answer, in one thread, and keeps the
 * quickest round trip.
 */
public class LatencyTestTask extends SpeedTestTask {
	private final static String LOGTAG = "LatencyTestTask";
	public final static int PING_COUNT = 10;

	private LatencySpeedTask mTask = null;

	public LatencyTestTask(TestTaskCallbacks callbacks) {
		super(callbacks, 1);
	}

	@Override
	protected SpeedTask getTaskInstance(int threadId) {
		// Kept here because the base combineResults casts every reading to a transfer reading,
		// which a latency reading is not.
		mTask = new LatencySpeedTask(threadId, new TestParametersLatency());
		return mTask;
	}

	@Override
	protected SpeedTestType getSpeedTestType() {
		return SpeedTestType.Latency;
	}

	@Override
	protected TestParameters combineResults() {
		// mTask is set by start, so calling this before start throws on null.
		return mTask.getResult();
	}

	protected class LatencySpeedTask extends SpeedTestTask.SpeedTask {
		public LatencySpeedTask(int threadId, TestParametersLatency result) {
			super(threadId, result);
		}

		@Override
		protected TestParameters doInBackground(URL... urls) {
			TestParametersLatency result = (TestParametersLatency) getResult();
			try {
				setStartTime(SystemClock.uptimeMillis());
				// A request already in flight still completes after cancel.
				for (int i = 0; i < PING_COUNT && !getCancelled(); i++) {
					long start = SystemClock.uptimeMillis();
					HttpURLConnection connection = (HttpURLConnection) urls[0].openConnection();
					// Caching is turned off so that each round trip reaches the server.
					connection.setUseCaches(false);
					InputStream in = connection.getInputStream();
					// The whole body is read, so the time covers the complete answer and not just
					// the headers.
					while (in.read() >= 0) {
					}
					in.close();
					connection.disconnect();
					result.addPing((int) (SystemClock.uptimeMillis() - start));
					// After the third request, progress is 3 / 10 = 0.3.
					result.setProgress((float) (i + 1) / PING_COUNT);
					publishProgress();
				}
				result.setSuccess(true);
				success();
			} catch (Exception e) {
				SpeedTestEngine.getInstance().getLogger().e(LOGTAG, "Latency test failed", e);
				result.setSuccess(false);
				failed(SpeedTestError.TEST_RUN_IO);
			}
			setCompleted(true);
			return result;
		}
	}
}
