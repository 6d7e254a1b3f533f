package com.dranenor.speedtestengine.tasks;

import android.os.SystemClock;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each thread asks the server for MAXSIZE bytes and reads them, until they are all read, the
 * test's time is up or it is cancelled.
 */
public class DownloadTestTask extends SpeedTestTask {
	private final static String LOGTAG = "DownloadTestTask";

	/** Bytes each thread asks for; also the denominator of the byte progress. */
	public final static int MAXSIZE = 4 * 1024 * 1024;

	public DownloadTestTask(TestTaskCallbacks callbacks, int maxThreads) {
		super(callbacks, maxThreads);
	}

	@Override
	protected SpeedTask getTaskInstance(int threadId) {
		return new DownloadSpeedTask(threadId, new TestParametersTransfer(SpeedTestType.Download));
	}

	@Override
	protected SpeedTestType getSpeedTestType() {
		return SpeedTestType.Download;
	}

	protected class DownloadSpeedTask extends SpeedTestTask.SpeedTask {
		private final int mThreadId;

		public DownloadSpeedTask(int threadId, TestParametersTransfer result) {
			super(threadId, result);
			mThreadId = threadId;
		}

		@Override
		protected TestParameters doInBackground(URL... urls) {
			TestParametersTransfer result = (TestParametersTransfer) getResult();
			SpeedTestError error = SpeedTestError.None;
			HttpURLConnection connection = null;
			try {
				setStartTime(SystemClock.uptimeMillis());
				connection = (HttpURLConnection) new URL(urls[0] + "?size=" + MAXSIZE).openConnection();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[16 * 1024];
				int total = 0;
				long previousTime = 0;
				int read;
				while (!getCancelled() && !getCompleted() && total < MAXSIZE && (read = in.read(buffer)) > 0) {
					total += read;
					long currentTime = SystemClock.uptimeMillis();
					// Progress is reported at most once per 30 ms, and for the last bytes.
					if (currentTime > previousTime + 30 || total >= MAXSIZE) {
						result.setBytes(total);
						result.setProgress(getProgress(total));
						publishProgress();
						previousTime = currentTime;
					}
				}
				result.setBytes(total);
				in.close();
			} catch (IOException e) {
				SpeedTestEngine.getInstance().getLogger().e(LOGTAG, String.format("Download test IO failed: threadId=%d", mThreadId), e);
				error = SpeedTestError.TEST_RUN_IO;
			} catch (Exception e) {
				SpeedTestEngine.getInstance().getLogger().e(LOGTAG, String.format("Download test failed: threadId=%d", mThreadId), e);
				error = SpeedTestError.TEST_RUN;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			result.setSuccess(error == SpeedTestError.None);
			if (error == SpeedTestError.None) {
				success();
			} else {
				failed(error);
			}
			setCompleted(true);
			return result;
		}

		/** The larger of the byte fraction and the time fraction; at the time limit it completes. */
		protected float getProgress(int totalBytesRead) {
			double progress1 = (double) totalBytesRead / (double) MAXSIZE;
			double progress2 = (double) (SystemClock.uptimeMillis() - getStartTime()) / (double) getTestLength();
			if (progress2 >= 1.0) {
				setCompleted(true);
			}
			return (float) Math.max(progress1, progress2);
		}
	}
}
