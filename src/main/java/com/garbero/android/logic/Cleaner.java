package com.garbero.android.logic;

import com.garbero.android.util.Log;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A garbage collector for session storage directories.
 * Enqueued session directories are deleted in a separate, low priority thread.
 */
public final class Cleaner implements Runnable {
    private static final String TAG = Cleaner.class.getSimpleName();

    private static final int GARBAGE_POLL_TIMEOUT = 10;

    private final Client client;
    private final BlockingQueue<File> directories = new LinkedBlockingQueue<File>();
    private final Thread thread;

    private volatile boolean running = false;

    public Cleaner(Client client) {
        if (client == null)
            throw new IllegalArgumentException("Client must not be null");
        this.client = client;

        running = true;
        thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.setName("GarberoSessionCleaner");
        thread.start();
    }

    /**
     * @return the Client object that spawned this cleaner
     */
    public Client getClient() {
        return client;
    }

    public boolean isRunning() {
        return running;
    }

    public void scheduleEnd() {
        running = false;
    }

    /**
     * Enqueues a session for cleaning, that is, deletion of its directory.
     * @param sessionKey The key of the session to clean (must not be null or empty)
     * @return True if the session was successfully enqueued, false otherwise
     */
    public boolean clean(String sessionKey) {
        if (sessionKey == null || sessionKey.length() == 0)
            throw new IllegalArgumentException("Session key must not be null or empty");

        File sessionsDir = new File(client.getContext().getFilesDir(), Storage.SESSIONS_DIR);
        File dir = new File(sessionsDir, sessionKey);
        Log.v(TAG, "Enqueuing "  + sessionKey + " for deletion");
        return directories.offer(dir);
    }

    @Override
    public void run() {
        while (running) {
            File dir = null;
            try {
                dir = directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }

            if (dir == null)
                continue;

            Log.v(TAG, "Attempting to clean session " + dir.getName());

            String[] files = dir.list();
            if (files != null) {
                boolean canDelete = true;
                for (String file: files) {
                    if (file.startsWith(Storage.MESSAGES_PREFIX) && !file.equals(Storage.CRASH_FILE)) {
                        Log.w(TAG, "Attempted to clean up non-empty session directory " + dir.getAbsolutePath());
                        canDelete = false;
                        break;
                    }
                }

                if (canDelete) {
                    for (String file: files) {
                        if (!new File(dir, file).delete())
                            Log.w(TAG, "Could not delete file " + file + " inside " + dir.getAbsolutePath());
                    }
                }
            }

            if (dir.delete())
                Log.d(TAG, dir.getAbsolutePath() + " removed by cleaner");
            else
                Log.w(TAG, dir.getAbsolutePath() + " could not be removed by cleaner");
        }
    }

    /**
     * Perform orderly shutdown for the cleaner.
     * This method returns, acting as a synchronization point for the
     * caller, when the worker thread has ended.
     */
    public void end() {
        scheduleEnd();

        Log.v(TAG, "Joining Cleaner worker thread...");
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                continue;
            }
        }
        Log.d(TAG, "Cleaner finished");
    }
}
