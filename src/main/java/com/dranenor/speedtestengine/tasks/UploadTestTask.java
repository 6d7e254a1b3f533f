/*
 * Runs the upload half of a network speed test by posting generated data to a server over a raw
 * socket on one or more threads. The outer task hands each thread an UploadSpeedTask with its own
 * Upload result object. The thread's doInBackground opens a socket to the URL's host and sends an
 * HTTP POST header that declares a fixed body size. It then writes repeated chunks of a fixed
 * ASCII string until the size is reached, the time limit passes or the run is cancelled, and
 * publishes byte counts and progress along the way. It then closes the socket and streams once and
 * reports success or the recorded error.
 */
package com.dranenor.speedtestengine.tasks;

import android.os.SystemClock;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Builds per-thread upload tasks for the shared speed test runner; the thread count comes from the
 * caller through the base class.
 */
public class UploadTestTask extends SpeedTestTask{
	private final static String LOGTAG = "UploadTestTask";
	/**
	 * Always true, so the doubled send buffer request below always runs.
	 */
	private final static boolean SEND_BUFFER_CALCULATION = true;

	
	private boolean mDebugging = false;
	/**
	 * Body size of 2*1024*1024 = 2,097,152 bytes; it is used both as the declared Content-Length
	 * and as the denominator of the byte-based progress.
	 */
	private final static int MAXSIZE = 2*1024*1024;

	public UploadTestTask(TestTaskCallbacks callbacks, int maxThreads) {
		super(callbacks, maxThreads);
	}

	@Override
	protected SpeedTask getTaskInstance(int threadId) {
		TestParametersTransfer result = new TestParametersTransfer(SpeedTestType.Upload);
		// Each thread gets its own task, result object and error, but all of them share
		// mDebugging.
		return new UploadSpeedTask(threadId, result);
	}

	@Override
	protected SpeedTestType getSpeedTestType() {
		return SpeedTestType.Upload;
	}

	/**
	 * One upload thread; its socket, streams, reset flag and error belong to this instance only.
	 */
	protected class UploadSpeedTask extends SpeedTestTask.SpeedTask {
		/**
		 * Time limit in milliseconds for this thread, compared against elapsed uptime in
		 * getProgress.
		 */
		private int mTestLength=TEST_LENGTH;
		private int mThreadId=-1;

		private Socket mSocket=null;
		private OutputStream mOutputStream = null;
		private InputStream mInputStream = null;
		/**
		 * Set once the socket and streams have been closed; it makes resetSocketAndStreams run
		 * only once, and it makes isSocketConnected report false without touching the socket.
		 */
		private boolean mSocketAndStreamsReset=false;
		/** This thread's own error; doInBackground resets it to None at the start of each run. */
		private SpeedTestError mError=SpeedTestError.None;

		/**
		 * Reads the engine's debug flag into the outer field, so the last task built decides
		 * logging for every thread, and it takes the time limit from the base class at
		 * construction.
		 */
		public UploadSpeedTask(int threadId, TestParametersTransfer result) {
			super(threadId, result);
			mThreadId=threadId;
			mDebugging=SpeedTestEngine.getInstance().isDebug();
			mTestLength=getTestLength();
		}

		/**
		 * Only urls[0] is used. The start time is taken before the socket connects, so connection
		 * time counts toward the time limit. processUpload records its own failures in mError
		 * rather than throwing, so the catch here covers only failures outside it. The same result
		 * object is returned whether the run succeeded or failed.
		 */
		@Override
		protected TestParameters doInBackground(URL... urls) {
			TestParametersTransfer testResults = (TestParametersTransfer)getResult();
			
			try {
				mError = SpeedTestError.None;
				setStartTime(SystemClock.uptimeMillis());
				processUpload(urls[0],testResults);
				resetSocketAndStreams();

			} catch (Exception e) {
				SpeedTestEngine.getInstance().getLogger().e(LOGTAG, e.getMessage());
				mError = SpeedTestError.TEST_RUN;
			}
			
			if(mError == SpeedTestError.None){
				testResults.setSuccess(true);
				success();
			} else {
				testResults.setSuccess(false);
				failed(mError);
			}
			
			setCompleted(true);
			return testResults;
		}

		/**
		 * Any IOException, including a failed connect or write, ends as TEST_RUN_IO with the
		 * socket reset. Other exceptions end as TEST_RUN without a reset here, and doInBackground
		 * resets afterwards.
		 */
		private void processUpload(URL url, TestParametersTransfer result) {
			int testDataLength = 0;
			int size = MAXSIZE;
			try {
				int port = url.getPort();
				// URL.getPort returns -1 when the URL names no port, so that case falls back to
				// 80.
				if (port < 0) {
					port = 80;
				}
				String urlText = url.getHost();

				// Cleared before the new socket exists so that isSocketConnected checks this
				// socket and not an earlier reset.
				mSocketAndStreamsReset=false;
				mSocket = new Socket(urlText, port);

				// get default buffer size
				int oldSendBufferSize = mSocket.getSendBufferSize();

				int newBufferSize=oldSendBufferSize;
				// For example, a default of 64 KB requests 128 KB, while a default of 256 KB is
				// capped at 400 KB. Socket.setSendBufferSize is only a hint, so the size in effect
				// may differ from the one that is logged.
				if(SEND_BUFFER_CALCULATION){
					// request a new buffer size of 2x of current value with
					// a max of 400K
					newBufferSize = Math.min(400 * 1024, oldSendBufferSize * 2);
					mSocket.setSendBufferSize(newBufferSize);
					if(mDebugging){
						SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "old buffer size: "+oldSendBufferSize+"  new buffer size: "+newBufferSize);
					}
				}

				// The input stream is opened only so that resetSocketAndStreams can close it;
				// nothing in this class reads from it.
				mOutputStream = mSocket.getOutputStream();
				mInputStream = new DataInputStream(mSocket.getInputStream());

				
				final String path = url.getPath();

				// The declared Content-Length is always size, even when cancel or the time limit
				// ends the body early. The Host header carries the port only when it is not 80.
				// The body begins with "test=" and the chunks fill the rest of size.
				byte[] httpSendHeader = String.format(
						"POST %s HTTP/1.1\r\nHost: %s%s\r\nUser-Agent: AndroidSpeedtest\r\nContent-Length: %d\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\ntest=",
						path,
						url.getHost(),
						(port==80 ? "" : String.format(":%d", port)),
						size).getBytes("UTF8");

				
				mOutputStream.write(httpSendHeader);
				mOutputStream.flush();

				// The whole array is written on each loop pass but the last, which writes only what
				// is left of size after the "test=" prefix; each pass adds what it wrote to the count.
				size -= "test=".length();
				byte[] byteToUpload = "abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789".getBytes("UTF8");
				// The byte length of the pattern above, which is the largest amount written in one
				// pass.
				int chunkLength = byteToUpload.length;
				long previousTime = 0;

				// Clears the counters and publishes zero progress before the first write, so
				// observers never see values from an earlier run.
				result.clearBytes();
				result.clearProgress();
				publishProgress();

				// The loop ends on cancel, on completion by time (set inside getProgress), once at
				// least size bytes are counted, or after the socket was reset.
				while (!getCancelled() && !getCompleted() && testDataLength < size && isSocketConnected()) {

					// When fewer than chunkLength bytes remain, only the remainder is written, so
					// testDataLength ends exactly at size on a full run.
					int written = Math.min(chunkLength, size - testDataLength);
					mOutputStream.write(byteToUpload, 0, written);
					mOutputStream.flush();

					long currentTime = SystemClock.uptimeMillis();
					testDataLength += written;
					// Progress is reported at most once per 30 ms. previousTime starts at 0, so
					// the first chunk always reports. Bytes written after the last report are
					// stored once the loop ends.
					if (currentTime > (previousTime + 30)) {
						float progress = getProgress(testDataLength);
						result.setBytes(testDataLength);
						result.setProgress(progress);
						if (mDebugging) {
							SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "v1 "+ testDataLength+ " " + chunkLength + "  "+ (currentTime - previousTime));
						}
						// this is not on the UI thread
						publishProgress();
						previousTime = currentTime;
					}
				}
				// Stores the final count, including chunks written after the last throttled
				// report.
				result.setBytes(testDataLength);

			} catch (java.io.IOException e) {
				SpeedTestEngine.getInstance().getLogger().e(LOGTAG, String.format("Upload test IO failed: %s  threadId=%d",
						(mSocketAndStreamsReset ? "reset" : "not-reset"), mThreadId), e);

				// if sockets and streams were already reset, keep the
				// current error instead of the more general IO error.
				if (!mSocketAndStreamsReset) {
					// mark overall test as failed IO operation
					mError = SpeedTestError.TEST_RUN_IO;
				}

				// Closing here makes the doInBackground call to resetSocketAndStreams a no-op,
				// because the flag is now set.
				resetSocketAndStreams();

			} catch (Exception e) {
				SpeedTestEngine.getInstance().getLogger().e(LOGTAG, String.format("Upload test failed: %s  threadId=%d",
						(mSocketAndStreamsReset ? "reset" : "not-reset"), mThreadId), e);
				// mark test as failed with more general error
				mError = SpeedTestError.TEST_RUN;
			}
		}

		/**
		 * Once the flag is set this returns false without touching mSocket, which may be null
		 * after a reset. Socket.isConnected stays true after a successful connect even if the peer
		 * goes away, so a broken connection usually surfaces as an IOException on write instead.
		 */
		private boolean isSocketConnected() {
			return (mSocketAndStreamsReset ? false : mSocket
					.isConnected());
		}

		/**
		 * Runs its body at most once per connection, because the flag is set before any close, so
		 * a close that throws still marks the reset. Any exception is swallowed, and closes later
		 * in the sequence are then skipped. Closing a socket's stream also closes the socket, so
		 * the last branch may find the socket already closed and leave the field set.
		 */
		private void resetSocketAndStreams() {
			try {
				if (!mSocketAndStreamsReset) {
					if (mDebugging) {
						SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "resetSocketAndStreams");
					}
					mSocketAndStreamsReset = true;

					if (mOutputStream != null) {
						mOutputStream.close();
					}

					if (mInputStream != null) {
						mInputStream.close();
					}

					if (mSocket != null && !mSocket.isClosed()) {
						mSocket.close();
						mSocket = null;
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Returns the larger of byte progress and time progress. Reaching the time limit also
		 * marks the task completed, which ends the upload loop on its next check. For example,
		 * with a 10000 ms limit, 5000 ms elapsed and 1,048,576 bytes written, both ratios are 0.5.
		 */
		protected float getProgress(int totalByteReadOrWritten){
			// Measured against MAXSIZE, which includes the five prefix bytes, so a full body
			// without the prefix reaches slightly under 1.0 by bytes.
			double progress1 = (double) totalByteReadOrWritten / (double) MAXSIZE;
			// this is not on the UI thread
			int currentDuration = (int) (SystemClock.uptimeMillis() - getStartTime());
			
			double progress2 = (double) currentDuration / (double) mTestLength;
			// Completion by time is set only here, so it takes effect only when progress is
			// computed, which happens at most once per 30 ms of writes.
			if (progress2 >= 1.0) {
				setCompleted(true);
			}
			// The time ratio is not capped, so a late report can return a value above 1.0.
			return (float)Math.max(progress1, progress2);
		}
	}

}
