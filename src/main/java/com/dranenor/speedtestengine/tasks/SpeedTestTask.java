package com.dranenor.speedtestengine.tasks;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.net.URL;
import java.util.ArrayList;

/**
 * Runs one test in up to maxThreads SpeedTasks at once and reports them as one reading: the bytes
 * of all threads summed, their mean progress and the speed over the time since the first one
 * started. When every thread has ended it reports success, or the first error a thread had; after
 * cancel it reports nothing more.
 */
public abstract class SpeedTestTask {
	/** How long a test may run, in ms. */
	public static final int TEST_LENGTH = 10000;

	private final TestTaskCallbacks mCallbacks;
	private final int mMaxThreads;
	private final ArrayList<SpeedTask> mTasks = new ArrayList<SpeedTask>();
	private int mFinishedCount = 0;
	private volatile boolean mCancelled = false;
	private long mEndTime = -1;

	public SpeedTestTask(TestTaskCallbacks callbacks, int maxThreads) {
		mCallbacks = callbacks;
		mMaxThreads = Math.max(1, maxThreads);
	}

	protected abstract SpeedTask getTaskInstance(int threadId);

	protected abstract SpeedTestType getSpeedTestType();

	public void start(URL url) {
		for (int i = 0; i < mMaxThreads; i++) {
			mTasks.add(getTaskInstance(i));
		}
		for (SpeedTask task : mTasks) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
	}

	public void cancel() {
		mCancelled = true;
	}

	public int getThreadCount() {
		return mMaxThreads;
	}

	/** The one reading of all threads. */
	protected TestParameters combineResults() {
		TestParametersTransfer combined = new TestParametersTransfer(getSpeedTestType());
		long bytes = 0;
		float progress = 0;
		long start = Long.MAX_VALUE;
		for (SpeedTask task : mTasks) {
			TestParametersTransfer result = (TestParametersTransfer) task.getResult();
			bytes += result.getBytes();
			progress += result.getProgress();
			if (task.getStartTime() > 0) {
				start = Math.min(start, task.getStartTime());
			}
		}
		long end = mEndTime > 0 ? mEndTime : SystemClock.uptimeMillis();
		long elapsed = start == Long.MAX_VALUE ? 0 : end - start;
		combined.setBytes((int) Math.min(bytes, Integer.MAX_VALUE));
		combined.setProgress(progress / mTasks.size());
		combined.setSpeed((int) Math.min(bytes * 1000 / Math.max(1, elapsed), Integer.MAX_VALUE));
		return combined;
	}

	private void threadProgress() {
		if (!mCancelled && mFinishedCount < mTasks.size()) {
			mCallbacks.testProgress(combineResults());
		}
	}

	private void threadFinished() {
		mFinishedCount++;
		if (mFinishedCount < mTasks.size() || mCancelled) {
			return;
		}
		mEndTime = SystemClock.uptimeMillis();
		for (SpeedTask task : mTasks) {
			if (task.mError != SpeedTestError.None) {
				mCallbacks.testFailed(getSpeedTestType(), task.mError);
				return;
			}
		}
		TestParameters combined = combineResults();
		combined.setProgress(1);
		combined.setSuccess(true);
		mCallbacks.testSuccess(combined);
	}

	/** One thread of the test. doInBackground ends with success() or failed(error). */
	protected abstract class SpeedTask extends AsyncTask<URL, Void, TestParameters> {
		private final int mThreadId;
		private final TestParameters mResult;
		private volatile long mStartTime = -1;
		private volatile boolean mCompleted = false;
		private SpeedTestError mError = SpeedTestError.None;

		public SpeedTask(int threadId, TestParameters result) {
			mThreadId = threadId;
			mResult = result;
		}

		protected TestParameters getResult() {
			return mResult;
		}

		protected long getStartTime() {
			return mStartTime;
		}

		protected void setStartTime(long startTime) {
			mStartTime = startTime;
		}

		protected boolean getCancelled() {
			return mCancelled || isCancelled();
		}

		protected boolean getCompleted() {
			return mCompleted;
		}

		protected void setCompleted(boolean completed) {
			mCompleted = completed;
		}

		protected int getTestLength() {
			return TEST_LENGTH;
		}

		protected void success() {
			mError = SpeedTestError.None;
		}

		protected void failed(SpeedTestError error) {
			mError = error;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			threadProgress();
		}

		@Override
		protected void onPostExecute(TestParameters result) {
			threadFinished();
		}
	}
}
