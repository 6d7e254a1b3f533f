/*
 * Central controller for the library: it holds the active Session, any stored sessions being
 * uploaded, and the helpers that act on them (login handler, condition watcher, cleaner,
 * notifier). Login starts either after a one-second countdown posted on a Handler or at once, and
 * runs through LoginHandler on a worker thread; finalizeLogin then hooks the configured condition
 * filters, starts uploads of stored sessions when online and hands completed session directories
 * to the cleaner. Logs, issues, conditions and crashes are all written as messages into the active
 * session. Methods that change the session list are synchronized on the client, and finish
 * interrupts the upload threads and clears the list.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.ui.Notifier;
import com.garbero.android.ui.ProblemActivity;
import com.garbero.android.util.Common;
import com.garbero.android.util.Device;
import com.garbero.android.util.Log;
import com.garbero.android.util.Screenshots;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Garbero client controller class.
 * Keeps track of the active session and of stored sessions awaiting upload.
 */
public class Client {
    private static final String TAG = "GarberoClient";

    /**
     * All sessions this client tracks, the active one included; uploadStoredSessions adds to it
     * and finish empties it, both while holding the client's lock.
     */
    private final List<Session> sessions = new ArrayList<Session>();

    private Context context;
    private ResourceManager resourceManager;
    private AppInfo appInfo;

    /**
     * Cleared by cancelLogin and checked on each tick of the countdown posted by scheduleLogin.
     */
    private boolean shouldLogin = true;
    private boolean emulator = false;
    /**
     * Stays null until the first saveAppInfo call, so methods that use it without a check need one
     * of the login methods to have run first.
     */
    private Notifier notifier;
    private LoginHandler loginHandler;
    private Watcher conditionWatcher;
    private Cleaner sessionCleaner;

    private Session activeSession;

    /**
     * The Cleaner starts its worker thread here, and the first Session is built last so it is both
     * the only entry in sessions and the active session.
     */
    public Client(Context context) {
        this.context = context;
        this.resourceManager = new ResourceManager(context);
        resourceManager.loadValues("ui");

        emulator = Device.isEmulator(context);

        loginHandler = new LoginHandler(context);
        conditionWatcher = new Watcher(this);
        sessionCleaner = new Cleaner(this);

        Session session = new Session(this);
        sessions.add(session);
        activeSession = session;
    }

    public Context getContext() {
        return context;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public LoginHandler getLoginHandler() {
        return loginHandler;
    }

    public Watcher getWatcher() {
        return conditionWatcher;
    }

    public Cleaner getCleaner() {
        return sessionCleaner;
    }

    public boolean isOnEmulator() {
        return emulator;
    }

    public Collection<Session> getSessions() {
        return sessions;
    }

    public Session getActiveSession() {
        return activeSession;
    }

    /**
     * Replaces appInfo on every call but builds the notifier only once, so the notifier keeps the
     * AppInfo from the first call.
     */
    private void saveAppInfo(String apiKey, Version appVersion) {
        String appName = com.garbero.android.util.System.getApplicationName(context, context.getPackageName());
        appInfo = new AppInfo(appName, appVersion, apiKey);
        if (notifier == null)
            notifier = new Notifier(this, context, appInfo);
    }

    /**
     * delay is in seconds: the Runnable posted below fires once a second, so the login itself runs
     * about delay seconds after this call.
     */
    public void scheduleLogin(String apiKey, Version appVersion, final long delay) {
        if (apiKey == null || apiKey.length() == 0)
            throw new IllegalArgumentException("API key must not be empty");
        if (appVersion == null)
            throw new IllegalArgumentException("App version must be supplied");

        saveAppInfo(apiKey, appVersion);
        // A login cancelled earlier does not cancel this one.
        shouldLogin = true;

        String email = uncacheValue(Constants.PREF_EMAIL, Constants.ANONYMOUS_EMAIL);
        final String userName = Common.getNameFromEmail(email);

        if (Constants.Config.ALLOW_FEEDBACK) {
            notifier.addStatusBarNotification();
            String text = resourceManager.getString("notification_text_prelogin", userName, delay);
            notifier.setText(text);
        }

        // The timestamp is taken when the login is scheduled, not when the countdown ends.
        final double timestamp = Common.getCurrentTimestamp();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            // Countdown trace for delay 6: the ticks at seconds 1 to 5 decrement it to 5 through 1
            // and repost themselves, and the tick at second 6 reaches 0 and calls login; a delay
            // of 0 or 1 logs in on the first tick.
            private long secsRemaining = delay;

            public void run() {
                // A cancelled countdown ends by not reposting itself, leaving the notification
                // with the plain login text and the null action.
                if (shouldLogin == false) {
                    notifier.setText(resourceManager.getString("notification_text_login"));
                    notifier.setAction(notifier.getNullAction());
                    return;
                }

                secsRemaining -= 1;
                if (secsRemaining > 0) {
                    String notificationText = resourceManager.getString("notification_text_prelogin", userName, secsRemaining);
                    notifier.setText(notificationText);
                    handler.postDelayed(this, 1000);
                } else
                    login(timestamp, apiKey, appVersion);
            }
        }, 1000);

        if (Constants.Config.ALLOW_FEEDBACK) {
            String toastText = resourceManager.getString("toast_impending_login", userName, delay);
            Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
        }
    }

    public void cancelLogin() {
        shouldLogin = false;
    }

    /**
     * Performs a session login, including server request.
     */
    public void login(String apiKey, Version version) {
        // The notification is set up here before delegating; the package-private login below calls
        // saveAppInfo again and sets the same text.
        saveAppInfo(apiKey, version);

        if (Constants.Config.ALLOW_FEEDBACK) {
            notifier.addStatusBarNotification();
            String text = resourceManager.getString("notification_text_login");
            notifier.setText(text);
        }

        login(Common.getCurrentTimestamp(), apiKey, version);
    }

    /**
     * Does the work for both public entry points: validates, resets the notification, and hands
     * the active session to LoginHandler with either the anonymous address and an empty password
     * or the cached credentials, which fall back to the anonymous address and an empty password
     * when nothing is cached.
     */
    void login(double timestamp, String apiKey, Version appVersion) {
        if (apiKey == null || apiKey.length() == 0)
            throw new IllegalArgumentException("API key must not be empty");
        if (appVersion == null)
            throw new IllegalArgumentException("App version must be supplied");

        saveAppInfo(apiKey, appVersion);
        notifier.setText(resourceManager.getString("notification_text_login"));
        notifier.setAction(notifier.getNullAction());

        if (Constants.Config.ANONYMOUS_MODE)
            loginHandler.login(activeSession, Constants.ANONYMOUS_EMAIL, "", apiKey, appVersion);
        else {
            String cachedEmail = uncacheValue(Constants.PREF_EMAIL, Constants.ANONYMOUS_EMAIL);
            String cachedPassword = uncacheValue(Constants.PREF_PASSWORD, "");
            loginHandler.login(activeSession, cachedEmail, cachedPassword, apiKey, appVersion);
        }
    }

    /**
     * Completes the login of the active session, if it is allowed to log.
     */
    void finalizeLogin() {
        // A session that may not log gets no filters hooked, no stored-session uploads and no
        // cleaning.
        if (activeSession == null || activeSession.canLog() == false)
            return;

        notifier.setAction(notifier.getReportProblemAction());
        notifier.setText(resourceManager.getString("notification_text_report"));

        if (conditionWatcher != null && activeSession.getConfiguration() != null && activeSession.getConfiguration().getConditionFilter() != null)
            for (Configuration.Filter filter: activeSession.getConfiguration().getConditionFilter())
                conditionWatcher.hook(filter);

        // Offline sessions skip the upload here; onNetworkConnection calls uploadStoredSessions
        // later.
        if (activeSession.isOffline() == false)
            uploadStoredSessions();

        cleanCompletedSessions();
    }

    synchronized public void uploadStoredSessions() {
        // Keys of sessions already tracked, so a stored session is wrapped at most once even
        // though this runs again after each network connection.
        Map<String, Session> ss = new HashMap<String, Session>();
        for (Session s: sessions)
            ss.put(s.getSessionKey(), s);

        // The active session's own stored directory is skipped, as is any key already in the list.
        for (String key : Storage.listCurrentSessions(this))
            if ((activeSession == null || !key.equals(activeSession.getSessionKey())) && !ss.containsKey(key)) {
                sessions.add(new Session(this, key));
                Log.d(TAG, "Starting upload of offline session " + key);
            }
    }

    /**
     * Same filtering as uploadStoredSessions, but over the crashed sessions that Storage lists.
     */
    synchronized private void uploadCrashedSessions() {
        Map<String, Session> ss = new HashMap<String, Session>();
        for (Session s: sessions)
            ss.put(s.getSessionKey(), s);

        for (String key : Storage.listCrashedSessions(this))
            if ((activeSession == null || !key.equals(activeSession.getSessionKey())) && !ss.containsKey(key)) {
                Session s = new Session(this, key);
                sessions.add(s);
                Log.d(TAG, "Starting upload of crashed session " + key);
            }
    }

    public void waitForCrashedSessions() {
        List<Session> snapshot;
        // Copying under the lock and joining outside it leaves the client's other synchronized
        // methods free while this blocks.
        synchronized (this) {
            snapshot = new ArrayList<Session>(sessions);
        }
        // Only crashed sessions are waited for; an interrupt during join is swallowed and the join
        // retried, so this returns only after each such upload thread has ended.
        for (Session s: snapshot)
            if (s.getStorage().hasCrashed())
                while (true)
                    // wait until the crashed session's upload thread finishes
                    try {
                        Log.v(TAG, "Waiting for crashed session " + s.getSessionKey() + " to upload...");
                        s.getUploadThread().join();
                        Log.d(TAG, "Crashed session " + s.getSessionKey() + " uploaded successfully");
                        break;
                    } catch (InterruptedException e) {
                    }
    }

    synchronized void finish() {
        Log.v(TAG, "Finishing work for Garbero client");

        // The notifier is read without a null check, so finish needs a client that has gone
        // through a login call.
        if (notifier.isUsed())
            notifier.removeStatusBarNotification();

        if (activeSession != null && activeSession.getConfiguration() != null && conditionWatcher != null)
            conditionWatcher.unhookAll();

        // The active session is taken out first so the interrupt loop below reaches only the
        // upload sessions.
        sessions.remove(activeSession);
        activeSession = null;

        for (Session s: sessions)
            s.getUploadThread().interrupt();

        sessions.clear();
        Log.d(TAG, "Finished work for Garbero client");
    }

    /**
     * Deletion happens later on the Cleaner's thread; the active session's directory is never
     * enqueued.
     */
    void cleanCompletedSessions() {
        for (String key : Storage.listCompletedSessions(this))
            if (activeSession == null || !key.equals(activeSession.getSessionKey()))
                sessionCleaner.clean(key);
    }

    /**
     * Adds a condition in the active Session's log, with the current timestamp and provided data.
     *
     * @param data The data container for the condition
     * @param filter Condition filter to check configuration for
     */
    public void reportConditionChange(Tree data, Configuration.Filter filter) {
        // Because && binds tighter than ||, a null filter skips the filter check, so any condition
        // is logged once the session is initialized; a non-null filter must be one of the
        // configured condition filters.
        if (activeSession == null || activeSession.isInitialized() == false || filter != null && activeSession.getConfiguration().getConditionFilter().contains(filter) == false)
            return;

        // Milliseconds divided by 1000. give seconds with a fraction, for example 1500 ms becomes
        // 1.5.
        putCondition(new Date().getTime() / 1000., data);
    }

    public void onNetworkConnection() {
        Log.i(TAG, "garbero detected network connection.");

        if (activeSession != null && activeSession.isInitialized() && activeSession.isOffline()) {
            Log.d(TAG, "Active session switching to online mode");

            activeSession.switchToOnlineMode();

            if (activeSession.canLog() == false) {
                Log.v(TAG, "Active session found out to be unable to log");
                notifier.removeStatusBarNotification();
            }
        }

        uploadStoredSessions();
    }

    /**
     * The screenshot is taken before the problem screen starts so its path can be passed along;
     * the active session must exist because its anonymous flag is read without a null check.
     */
    public void reportProblem(double timestamp, DebugInfo debugInfo) {
        String screenshotPath = Screenshots.takeScreenshot(context);
        Intent i = ProblemActivity.compose(context, activeSession.isAnonymous(), screenshotPath);
        context.startActivity(i);
    }

    public void reportCrash(Throwable ex, String message) {
        if (ex == null)
            throw new IllegalArgumentException("Exception object must not be null");

        // The notification is removed even when there is no active session to report into.
        if (notifier != null)
            notifier.removeStatusBarNotification();

        if (activeSession == null)
            return;

        // An uninitialized session records nothing but is still ended below.
        if (activeSession.isInitialized()) {
            android.util.Log.i(TAG, "Reporting crash to Garbero.");

            boolean isAssert = ex instanceof AssertionError;
            String s = isAssert ? "ASSERT" : "CRASH";
            Tree data = new Tree();
            data.setValue("type", s);
            data.setValue("message", message);
            data.attachTree("debug_info", DebugInfo.fromThrowable(ex).toTree());

            Map<String, File> attachments = new HashMap<String, File>();
            String screenshotPath = Screenshots.takeScreenshot(context);
            if (screenshotPath != null)
                attachments.put("screenshot", new File(screenshotPath));

            // The session storage is flagged as crashed before the ISSUE message, with the
            // optional screenshot attached, is written.
            activeSession.getStorage().setCrashFlag(true);
            activeSession.putMessage("ISSUE", Common.getCurrentTimestamp(), data, attachments);
        }

        // Only an online session is ended right away; an offline one is only scheduled to end.
        activeSession.scheduleEnd();
        if (!activeSession.isOffline())
            activeSession.end();
    }

    public void putIssue(double timestamp, String type, String message, DebugInfo debugInfo) {
        if (activeSession == null)
            throw new IllegalStateException("No active session.");

        Tree data = new Tree();
        data.setValue("type", type);
        data.setValue("message", message);

        if (debugInfo != null)
            data.attachTree("debug_info", debugInfo.toTree());

        activeSession.putMessage("ISSUE", timestamp, data, null);

        // A CRASH issue also schedules the session's end and drops the notification; other types
        // are only recorded.
        if (type.equals("CRASH")) {
            activeSession.scheduleEnd();
            notifier.removeStatusBarNotification();
        }
    }

    public void putLog(double timestamp, String type, String level, String message, String tag, DebugInfo debugInfo) {
        if (activeSession == null)
            throw new IllegalStateException("No active session.");

        Tree data = new Tree();
        data.setValue("type", type);
        data.setValue("level", level);
        data.setValue("message", message);
        data.setValue("tag", tag);

        if (debugInfo != null) {
            DebugInfo di = debugInfo;
            // below WARNING, only the file, line and function are kept
            if (!Configuration.isLevelAtLeast(level, "WARNING"))
                di = new DebugInfo(di.getFile(), di.getLine(), di.getFunction());

            data.attachTree("debug_info", di.toTree());
        }

        activeSession.putMessage("LOG", timestamp, data, null);
    }

    public void putCondition(double timestamp, Tree data) {
        if (activeSession == null)
            throw new IllegalStateException("No active session.");

        if (data == null)
            throw new IllegalArgumentException("Condition data cannot be null.");

        activeSession.putMessage("CONDITION", timestamp, data, null);
    }

    public void cacheValue(String key, String value) {
        // commit writes synchronously, so a following uncacheValue sees the new value.
        SharedPreferences.Editor spe = context.getSharedPreferences(Constants.CACHE_FILE, Context.MODE_PRIVATE).edit();
        spe.putString(key, value);
        spe.commit();
    }

    /**
     * def is returned when the key has never been cached, for example ANONYMOUS_EMAIL for the
     * email before any login has stored one.
     */
    public String uncacheValue(String key, String def) {
        SharedPreferences sp = context.getSharedPreferences(Constants.CACHE_FILE, Context.MODE_PRIVATE);
        return sp.getString(key, def);
    }

    /**
     * Reads manifest.properties from the classpath; if it is missing or fails to load, the number
     * is 0 and the name has no version suffix, while a non-numeric implementation.version throws
     * NumberFormatException.
     */
    public Version getClientVersion() {
        String verNum = null, verName = null;
        try {
            Properties manifestProps = new Properties();
            InputStream is = getClass().getResourceAsStream("/manifest.properties");
            if (is != null) {
                try {
                    manifestProps.load(is);
                } finally {
                    is.close();
                }

                verNum = manifestProps.getProperty("implementation.version");
                verName = manifestProps.getProperty("implementation.title");
            }
        } catch (IOException e) {
        }

        // For a title of 1.2 the name becomes garbero client library for Android v1.2.
        verName = "garbero client library for Android" + (verName != null ? " v" + verName : "");
        return new Version(verNum != null ? Integer.parseInt(verNum) : 0, verName);
    }
}
