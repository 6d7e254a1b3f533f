/*
 * Keeps one logging session of the host application: it logs in to the server, stores messages as
 * packet files through Storage, and uploads queued packets on its own daemon thread. Both
 * constructors call init, which starts that thread in run; run waits on the packets queue and
 * sends each file with sendPacket. putMessage queues packets only while online, and
 * switchToOnlineMode queues every stored packet once logging is allowed. Login responses set the
 * shared bootstrap, configuration, session key and offline flag that canRun, canLog and the upload
 * path read. Without a server a local key is generated, and going online later logs in again.
 */
package com.garbero.android.logic;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.util.Common;
import com.garbero.android.util.Device;
import com.garbero.android.util.Files;
import com.garbero.android.util.Log;
import com.garbero.android.util.Network;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a session of the application being logged. 
 */
public final class Session implements Runnable {

    /**
     * Statuses returned from the server during login.
     */
    public enum LoginResult {

        /**
         * Provided user credentials are valid and user have rights to run the
         * application
         */
        OK,
        /**
         * Provided user credentials are valid but user have no rights to
         * generate logs for the application
         */
        CANT_LOG,
        /**
         * Provided user credentials are valid but user have no rights to run
         * the application
         */
        CANT_RUN,
        /**
         * User credentials are wrong
         */
        WRONG_CREDENTIALS,
        /**
         * Selected application has no rights to check credentials (wrong API
         * key)
         */
        WRONG_APPLICATION,
        /**
         * User can not register this device with selected application - too
         * many devices are already added
         */
        TOO_MANY_DEVICES,
        /**
         * User can not send data for inactive applications (with no billing
         * data)
         */
        APPLICATION_INACTIVE,
        /**
         * Unknown status - may be returned from the server or if internet
         * connection is not available. This may switch session to OFFLINE mode
         */
        OFFLINE;

        /**
         * OFFLINE counts as success too, so a session that cannot reach the server still proceeds
         * locally; login stores session info for both results and reports true to listeners.
         */
        public boolean isOK() {
            return (this == LoginResult.OK || this == LoginResult.OFFLINE);
        }

        /**
         * True exactly for the three results processLoginResponse derives from a bootstrap, that
         * is when the server accepted the credentials whatever the permissions; login then caches
         * them for the active session.
         */
        public boolean isValidCredentials() {
            return (this == LoginResult.OK || this == LoginResult.CANT_LOG || this == LoginResult.CANT_RUN);
        }

        /**
         * Restricted results make login delete every stored packet of this session and ask the
         * client's cleaner to clean its key.
         */
        public boolean isRestricted() {
            return (this == LoginResult.CANT_LOG || this == LoginResult.CANT_RUN);
        }
    }

    public static final String TAG = Session.class.getSimpleName();

    private Client client; /* client this session belongs to */
    
    private boolean anonymous = false; /* is user anonymous? */

    /**
     * A key starting with SESSION_LOCAL_PREFIX marks a locally generated key, which
     * switchToOnlineMode replaces by logging in again.
     */
    private String sessionKey = null; /* session key returned from the server; null if unavailable */

    private Bootstrap bootstrap = null; /* remote bootstrap received from the
                                        * server; null if unavailable */

    private Configuration configuration = null; /* remote configuration retrieved
                                                 * from the server; null if
                                                 * unavailable */

    private Storage storage = null;

    /**
     * Upload worker created and started by init; end joins it and updateThreadName renames it to
     * show the key and mode.
     */
    private Thread thread = null;

    /**
     * Packet files waiting for upload; putMessage and switchToOnlineMode add to it and run takes
     * from it, and being a blocking queue it needs no extra lock.
     */
    private final BlockingQueue<File> packets = new LinkedBlockingQueue<File>();

    /**
     * putMessage updates this for every group except CONDITION, so getTimeSinceLastMessage
     * measures time since the last non-condition message.
     */
    private long lastMessageTime = System.currentTimeMillis();

    /**
     * Starts true; only a successful processLoginResponse and switchToOnlineMode with a server key
     * set it false.
     */
    private boolean offlineMode = true;

    /**
     * Special prefix of the session key for locally generated keys.
     */
    public static final String SESSION_LOCAL_PREFIX = "$local$";

    /**
     * Seconds; used as run's poll wait and, times 1000, as the minimum gap in putMessage before a
     * stored packet is pulled when the new message produced none.
     */
    private static final long PACKET_POLL_TIMEOUT = 60;

    /**
     * Milliseconds of the last stored-packet pull in putMessage.
     */
    private long lastPostTime = System.currentTimeMillis();

    /**
     * Anonymous session: switchToOfflineMode assigns a local key before Storage is created, so the
     * SessionInfo already carries that key. The upload thread is already running before storage is
     * set.
     */
    public Session(Client c) {
        init(c);
        switchToOfflineMode();
        SessionInfo si = new SessionInfo(Common.getCurrentTimestamp(), Constants.ANONYMOUS_EMAIL, "", null, null, (String) null, sessionKey, null);
        storage = new Storage(c, si);
    }

    /**
     * Reopens a session by key; storage and bootstrap are read back from disk, then a separate
     * thread completes the session info and tries to go online so the caller does not wait on the
     * network. A null key is rejected after init has already started the upload thread.
     */
    public Session(final Client c, final String sk) {
        init(c);
        if (sk == null) {
            throw new IllegalArgumentException("Invalid session key.");
        }
        sessionKey = sk;
        storage = new Storage(c, sk);
        bootstrap = storage.getBootstrap();
        updateThreadName();

        Thread switchOnlineThread = new Thread() {
            @Override
            public void run() {
                // Each field is chosen with Common.pick from this session's stored value and the
                // active session's stored value, in that order.
                String email = Common.pick(new String[]{storage.getEmail(), c.getActiveSession().getStorage().getEmail()});
                String password = Common.pick(new String[]{storage.getPassword(), c.getActiveSession().getStorage().getPassword()});
                String appKey = Common.pick(new String[]{storage.getAppKey(), c.getActiveSession().getStorage().getAppKey()});
                Version appVersion = Common.pick(new Version[]{storage.getAppVersion(), c.getActiveSession().getStorage().getAppVersion()});
                String initialCondition = Common.pick(new String[]{storage.getInitialCondition(), c.getActiveSession().getStorage().getInitialCondition()});
                SessionInfo si = new SessionInfo(storage.getTimestamp(), email, password, appKey, appVersion, initialCondition, sk, bootstrap);
                // Session info is saved first because switchToOnlineMode reads timestamp,
                // credentials, key and condition back from storage when it logs in again.
                storage.updateSessionInfo(si);
                switchToOnlineMode();
            }

        };
        switchOnlineThread.setName("GarberoLogin (" + sk + ")");
        switchOnlineThread.start();
    }

    public Client getClient() {
        return client;
    }

    public synchronized String getSessionKey() {
        return sessionKey;
    }

    /**
     * A key exists once either constructor has run, since one sets a local key and the other
     * requires a non-null key.
     */
    public boolean isInitialized() {
        return (sessionKey != null);
    }

    public boolean isAnonymous() {
        if (!isInitialized()) {
            throw new IllegalStateException("Session not initialized yet");
        }
        return anonymous;
    }

    /**
     * Identity comparison with the client's active session; login, BAD_SESSION handling and run
     * behave differently for the active one.
     */
    public boolean isActive() {
        return (this == getClient().getActiveSession());
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    /**
     * With a bootstrap the FLAG_RUN bit decides, so permissions containing that bit give true;
     * without one, running is allowed only while offline.
     */
    public boolean canRun() {
        return (bootstrap != null) ? (bootstrap.getPermissions() & Bootstrap.FLAG_RUN) != 0 : isOffline();
    }

    /**
     * Same rule with FLAG_LOG; when this is false putMessage stores nothing and switchToOnlineMode
     * queues no packets.
     */
    public boolean canLog() {
        return (bootstrap != null) ? (bootstrap.getPermissions() & Bootstrap.FLAG_LOG) != 0 : isOffline();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Storage getStorage() {
        return storage;
    }

    public synchronized boolean isOffline() {
        return offlineMode;
    }

    public synchronized long getTimeSinceLastMessage() {
        return System.currentTimeMillis() - lastMessageTime;
    }

    /*package*/Thread getUploadThread() {
        return thread;
    }

    /**
     * Volatile because scheduleEnd is called from other threads while run reads it between polls.
     */
    private volatile boolean ending = false;

    public void scheduleEnd() {
        ending = true;
    }

    /**
     * Shared by both constructors; the upload thread starts here, before a session key or storage
     * exists.
     */
    private void init(Client c) {
        if (c == null) {
            throw new IllegalArgumentException("Client must not be null");
        }
        client = c;
        thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        updateThreadName();
        // A daemon thread, so it does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns false without storing when logging is not permitted; otherwise stores the message,
     * picks a packet for upload and queues it when online. Holds the session lock throughout.
     */
    synchronized public boolean putMessage(String group, double timestamp, Tree data, Map<String, File> attachments) {
        if (!canLog()) return false;
        if (sessionKey == null) {
            throw new IllegalStateException("Session not yet initialized.");
        }
        if (storage == null) {
            throw new IllegalStateException("Storage not available.");
        }
        if (data == null) {
            throw new IllegalArgumentException("Message data cannot be null.");
        }

        File packet = null;

        // The configuration may filter the message; a null result drops it, yet the upload checks
        // below still run.
        if (getConfiguration() != null) {
            data = getConfiguration().filterMessage(group, data);
        }

        if (data != null) {
            /* message is not filtered */            

            String id = null;
            // ISSUE messages with attachments get a random issue_id, written into the data and
            // passed to storage together with the attachments.
            if (group.equals("ISSUE") && attachments != null && !attachments.isEmpty()) {
                id = com.garbero.android.util.Strings.randomString();
                data.setValue("issue_id", id);
            }

            Tree msg = new Tree();
            msg.setValue("group", group);
            msg.setValue("timestamp", timestamp);
            msg.attachTree("data", data);

            String jsonMsg = msg.toJSON();
            // A non-null file returned by storage is a packet ready to upload.
            if (id == null) {
                packet = storage.storeMessage(jsonMsg);
            } else {
                packet = storage.storeMessage(id, jsonMsg, attachments);
            }
            Log.v(TAG, "Stored message: " + jsonMsg);
        }

        long currTime = System.currentTimeMillis();

        // When storing produced no packet, an ISSUE message or a gap of at least 60000 ms since
        // the last pull fetches the next stored packet; a message 45 s after the last pull only
        // stores, one 61 s after also pulls.
        if (packet == null && (group.equals("ISSUE") || (currTime - lastPostTime >= PACKET_POLL_TIMEOUT * 1000))) {
            Log.v(TAG, "Issue or more than " + Long.toString(PACKET_POLL_TIMEOUT) + " secs since last upload");
            packet = storage.nextPacket();
            lastPostTime = currTime;
        }

        // Offline sessions leave packets on disk for switchToOnlineMode to queue later; an
        // interrupted put just leaves the packet unqueued.
        if (packet != null && !isOffline()) {
            try {
                packets.put(packet);
            } catch (InterruptedException e) {
            }
        }
        if (!group.equals("CONDITION")) {
            lastMessageTime = System.currentTimeMillis();
        }

        return true;
    }

    /**
     * Runs under the session lock, so putMessage and the mode switches wait until the network
     * request finishes. The result is mapped by processLoginResponse, then decides between
     * discarding, saving session info, going online and caching credentials.
     */
    public synchronized LoginResult login(String email, String password, double timestamp, String appKey, Version appVersion) {
        // Device condition is collected once and used both in the request and in the saved session
        // info.
        final Tree initialCondition = Device.getFullCondition(client.getContext());
        JSONObject resp = performLoginRequest(timestamp, email, password, appKey, appVersion, initialCondition);
        LoginResult loginRes = processLoginResponse(resp);
        Log.v(TAG, "Login result: " + loginRes.toString());
        // Restricted results skip caching the credentials even for the active session.
        if (loginRes.isRestricted()) {
            discard();
            client.getCleaner().clean(sessionKey);
        } else {
            if (loginRes.isOK()) {
                Log.v(TAG, "Session key: " + getSessionKey());
                SessionInfo sessionInfo = new SessionInfo(timestamp, email, password, appKey, appVersion, initialCondition, getSessionKey(), bootstrap);
                storage.updateSessionInfo(sessionInfo);
                // An offline active session logs with the default configuration.
                if (isActive() && loginRes == LoginResult.OFFLINE) {
                    Log.d(TAG, "Offline session, using default logging configuration");
                    configuration = Configuration.getDefault(client.getContext());
                }
                // Only a server OK goes online; switchToOnlineMode then queues stored packets, and
                // a key still carrying the local prefix makes it log in again from storage.
                if (loginRes == LoginResult.OK) {
                    switchToOnlineMode();
                }
            }
            if (isActive() && loginRes.isValidCredentials()) {
                client.cacheValue(Constants.PREF_EMAIL, email);
                client.cacheValue(Constants.PREF_PASSWORD, password);
                // Anonymous is derived from the email, and only for the active session.
                anonymous = email.equals(Constants.ANONYMOUS_EMAIL);
            }
        }
        // Only the active session finishes the client's login and notifies listeners.
        if (isActive()) {
            client.finalizeLogin();
            Garbero.dispatchLoginFinish(loginRes.isOK());
        }
        return loginRes;
    }

    private JSONObject performLoginRequest(double timestamp, String email, String password, String appKey, Version appVersion, Tree initialCondition) {
        return performLoginRequest(timestamp, email, password, appKey, appVersion, initialCondition.toJSON());
    }

    /**
     * Returns the parsed reply, or null when sending throws IOException.
     */
    private JSONObject performLoginRequest(double timestamp, String email, String password, String appKey, Version appVersion, String initialCondition) {
        Log.v(TAG, "Logging to garbero with email " + email + ", API key=" + appKey);

        Tree req = new Tree();
        req.attachTree("library_version", client.getClientVersion().toTree());
        req.setValue("mode", Constants.Config.ALLOW_FEEDBACK ? "QA_MODE" : "SILENT_MODE");
        req.setValue("email", email);
        // Only the MD5 hex digest of the password is sent.
        req.setValue("password", Strings.md5Hex(password));
        req.setValue("application_key", appKey);
        req.attachTree("application_version", appVersion.toTree());
        // The quoted placeholder is later replaced by the raw condition text, so the condition is
        // embedded as a JSON value instead of an escaped string; this requires initialCondition to
        // be valid JSON.
        req.setValue("initial_condition", "#INITIAL_CONDITION#");
        req.setValue("timestamp", timestamp);
        String jsonReq = req.toJSON().replace("\"#INITIAL_CONDITION#\"", initialCondition);

        JSONObject object = null;
        try {
            object = Network.sendRequest(Constants.LOGIN_TARGET, jsonReq);
        } catch (IOException e) {
        }
        return object;
    }

    /**
     * Maps the status to a LoginResult and, on success, replaces bootstrap, configuration, key and
     * offline flag. A null response, a missing or INTERNAL_ERROR status, or a malformed success
     * body switches to offline mode; BAD_REQUEST, BAD_CONDITION and BAD_TIMESTAMP return OFFLINE
     * without that switch.
     */
    private LoginResult processLoginResponse(JSONObject resp) {
        Log.v(TAG, "Processing login response");
        LoginResult loginRes = LoginResult.OFFLINE;
        if (resp == null) {
            /* no response has been returned; sending the request must have
             * failed */

            Log.d(TAG, "No response from server found");
            switchToOfflineMode();
            loginRes = LoginResult.OFFLINE;
        } else {
            /* response was parsed successfully and is kept in a JSONObject */

            String status = "INTERNAL_ERROR";
            try {
                status = resp.getString("status");
            } catch (JSONException e) {
                Log.v(TAG, "Server returned internal error.");
            }

            if (status.equals("INTERNAL_ERROR")) {
                switchToOfflineMode();
            } else if (status.equals("BAD_REQUEST")) {
                Log.e(TAG, "Server returned BAD_REQUEST as login response status.");
                loginRes = LoginResult.OFFLINE;
            } else if (status.equals("BAD_CREDENTIALS")) {
                loginRes = LoginResult.WRONG_CREDENTIALS;
            } else if (status.equals("BAD_APPLICATION")) {
                Log.e(TAG, "BAD_APPLICATION status received - invalid application.");
                loginRes = LoginResult.WRONG_APPLICATION;
            } else if (status.equals("TOO_MANY_DEVICES")) {
                Log.e(TAG, "TOO_MANY_DEVICES status received - could not register new device with the application");
                loginRes = LoginResult.TOO_MANY_DEVICES;
            } else if (status.equals("APPLICATION_INACTIVE")) {
                Log.e(TAG, "APPLICATION_INACTIVE status received - application does not have billing plan set up");
                loginRes = LoginResult.APPLICATION_INACTIVE;
            } else if (status.equals("BAD_CONDITION")) {
                Log.e(TAG, "Server returned BAD_CONDITION as login response status.");
                loginRes = LoginResult.OFFLINE;
            } else if (status.equals("BAD_TIMESTAMP")) {
                Log.e(TAG, "Server returned BAD_TIMESTAMP as login response status.");
                loginRes = LoginResult.OFFLINE;
            } else {
                /* login is successful; now we will process returned bootstrap
                 * (if included) and login result based on user permissions */

                try {
                    // Any status not matched above is treated as a successful login.
                    Bootstrap bs = null;
                    Configuration conf = null;

                    /* bootstrap values are mandatory here */

                    JSONObject jsonBootstrap = resp.getJSONObject("bootstrap");
                    String jsonPerms = jsonBootstrap.getString("permissions");
                    int perms = Bootstrap.NONE;
                    // Any permissions value other than FULL or DONT_LOG maps to NONE and CANT_RUN.
                    if (jsonPerms.equals("FULL")) {
                        perms = Bootstrap.FULL;
                        loginRes = LoginResult.OK;
                    } else if (jsonPerms.equals("DONT_LOG")) {
                        perms = Bootstrap.DONT_LOG;
                        loginRes = LoginResult.CANT_LOG;
                    } else {
                        perms = Bootstrap.NONE;
                        loginRes = LoginResult.CANT_RUN;
                    }

                    Log.v(TAG, "Permissions: " + Boolean.toString((perms & Bootstrap.FLAG_LOG) != 0) + ", " + Boolean.toString((perms & Bootstrap.FLAG_RUN) != 0));

                    // The update record is optional, but inside it current_version and its number
                    // are required; name, link and changelog may be absent.
                    if (jsonBootstrap.has("update")) {
                        Log.v(TAG, "Update record found in bootstrap");
                        JSONObject jsonUpdate = jsonBootstrap.getJSONObject("update");
                        JSONObject jsonVersion = jsonUpdate.getJSONObject("current_version");
                        Version currVersion = new Version(jsonVersion.getInt("number"), jsonVersion.optString("name"));
                        String updateLink = jsonUpdate.optString("link", null);
                        String changelog = jsonUpdate.optString("changelog", null);
                        Log.v(TAG, "Update version=" + currVersion.getName() + " from " + updateLink);
                        bs = new Bootstrap(perms, currVersion, updateLink, changelog);
                    } else {
                        bs = new Bootstrap(perms);
                    }

                    // The configuration block is optional, but once present all three fields are
                    // required; a missing one throws and the whole login becomes OFFLINE.
                    JSONObject jsonConf = jsonBootstrap.optJSONObject("configuration");
                    if (jsonConf != null) {
                        boolean logEmulator = jsonConf.getBoolean("log_emulator");
                        String logLevel = jsonConf.getString("logging_level");
                        Tree condFilter = Tree.fromJSONObject(jsonConf.getJSONObject("condition_filter"));

                        Log.v(TAG, "Conf: emulator=" + Boolean.toString(logEmulator) + ", level=" + logLevel);
                        Log.v(TAG, "Conf: condition_filter=" + condFilter);

                        conf = new Configuration(logEmulator, logLevel, condFilter);
                    }

                    // A response without session_key keeps the current key, which may still be a
                    // local one.
                    String key = resp.optString("session_key", sessionKey);

                    /* update session fields */
                    bootstrap = bs;
                    configuration = conf;
                    sessionKey = key;
                    // The lock is already held by login or switchToOnlineMode, and re-entering it
                    // is allowed.
                    synchronized (this) {
                        offlineMode = false;
                    }
                    // Renames the upload thread to the new key and ONLINE.
                    updateThreadName();
                } catch (JSONException e) {
                    Log.d(TAG, "Invalid server response during login.");
                    switchToOfflineMode();
                    loginRes = LoginResult.OFFLINE;
                }
            }
        }
        return loginRes;
    }

    /**
     * Switch session to offline mode and generates a local session key if
     * there is none yet.
     */
    synchronized public void switchToOfflineMode() {
        Log.v(TAG, "Switching to OFFLINE mode");
        offlineMode = true;
        // A key is generated only when none exists, so a server key survives going offline; a
        // fresh session gets SESSION_LOCAL_PREFIX followed by a random string.
        if (sessionKey == null) {
            sessionKey = generateLocalSessionKey();
            updateThreadName();
        }
    }

    private String generateLocalSessionKey() {
        return SESSION_LOCAL_PREFIX + Strings.randomString();
    }

    /**
     * With a missing or local key, logs in again from stored info; wrong stored credentials lead
     * to one retry as anonymous. A server key only clears the offline flag. At the end, when
     * online and allowed to log, every stored packet is queued.
     */
    synchronized public void switchToOnlineMode() {
        Log.v(TAG, "Switching to ONLINE mode");
        if (sessionKey == null || sessionKey.startsWith(SESSION_LOCAL_PREFIX)) {
            if (storage != null) {
                JSONObject resp = performLoginRequest(storage.getTimestamp(), storage.getEmail(), storage.getPassword(), storage.getAppKey(), storage.getAppVersion(), storage.getInitialCondition());
                LoginResult loginRes = processLoginResponse(resp);
                if (!isOffline() && canLog()) {
                    // Storage gets the server key only after a login that left the session online
                    // with log permission.
                    storage.changeSessionKey(sessionKey);
                } else {
                    if (loginRes == LoginResult.WRONG_CREDENTIALS) {
                        Log.v(TAG, "Could not log in with stored credentials; uploading as anonymous");

                        // Anonymous retry uses an empty password with the stored app key, version
                        // and condition.
                        resp = performLoginRequest(storage.getTimestamp(), Constants.ANONYMOUS_EMAIL, "", storage.getAppKey(), storage.getAppVersion(), storage.getInitialCondition());
                        processLoginResponse(resp);
                        if (!isOffline() && canLog()) {
                            storage.changeSessionKey(sessionKey);
                        }
                    }
                }
            }
        } else {
            offlineMode = false;
        }
        if (!isOffline() && canLog()) {
            // Packets already queued by putMessage can be queued again here; once one is sent and
            // deleted, sendPacket finds the file missing and counts it as done.
            for (File f : storage.getPackets()) {
                packets.add(f);
            }
        }
    }

    /**
     * Deletes this session's stored packet files; a failed delete is only logged.
     */
    private void discard() {
        Log.d(TAG, "Discarding session " + getSessionKey());
        File[] packets = storage.getPackets();
        for (File p : packets) {
            if (!p.delete()) {
                Log.w(TAG, "Failed to delete packet " + p.getName());
            }
        }
    }

    /**
     * Attempts to upload data contained in a packet file.
     */
    private boolean sendPacket(File packet) {
        // Returns true when the packet is finished with, that is missing, empty or accepted by the
        // server; false leaves the file on disk and switches to offline mode.
        if (packet == null) {
            throw new IllegalArgumentException("Packet cannot be null.");
        }

        boolean res = false;
        if (!packet.exists()) {
            Log.w(TAG, "Skipping upload of packet " + packet.getName() + " - does not exist");
            res = true;
        } else {
            String messages = Files.readFile(packet);
            // Content shorter than two characters holds no message, so the file is deleted and
            // counted as sent.
            if (messages.length() < 2) {
                if (!packet.delete()) {
                    Log.e(TAG, "Failed to delete empty packet " + packet.getName());
                }
                res = true;
            } else {
                /* drop the two trailing separator characters and wrap in a JSON array */
                messages = messages.substring(0, messages.length() - 2);
                // For example, 12 characters of content keep their first 10, which are then
                // wrapped in brackets.
                messages = "[" + messages + "]";
                Tree req = new Tree();
                req.setValue("session_key", sessionKey);
                req.setValue("messages", "#MESSAGES#");
                // Same placeholder trick as in login, so the messages array goes in as raw JSON.
                String request = req.toJSON().replace("\"#MESSAGES#\"", messages);
                JSONObject resp = null;
                try {
                    resp = Network.sendRequest(Constants.MESSAGES_TARGET, request);
                } catch (IOException e) {
                }
                res = processPacketResponse(packet, resp);
                if (!res) {
                    switchToOfflineMode();
                }
            }
        }
        return res;
    }

    /**
     * True only for status OK once every attachment named in upload_urls is uploaded, and the
     * packet is deleted then. A null response, missing status, BAD_SESSION and any other status
     * return false.
     */
    private boolean processPacketResponse(File packet, JSONObject resp) {
        boolean res = false;
        if (resp == null) {
            Log.w(TAG, "Invalid response from the server while sending packet " + packet.getName());
        } else {
            String status = "INTERNAL_ERROR";
            try {
                status = resp.getString("status");
            } catch (JSONException e) {
            }
            if (status.equals("OK")) {
                try {
                    JSONObject uploadUrls = resp.getJSONObject("upload_urls");
                    if (uploadUrls.length() > 0) {
                        res = sendAttachments(uploadUrls);
                    } else {
                        res = true;
                    }
                } catch (JSONException e) {
                    res = true; /* upload_urls may be absent */
                }
                /* the packet stays for a later upload until its attachments are sent too */
                if (res && !packet.delete()) {
                    Log.e(TAG, "Failed to delete packet " + packet.getName());
                }
            } else if (status.equals("BAD_SESSION")) {
                Log.w(TAG, "BAD_SESSION received - removing session " + sessionKey);
                // The active session keeps its packets on BAD_SESSION.
                if (!isActive()) {
                    discard();
                }
            } else if (status.equals("INTERNAL_ERROR")) {
                Log.w(TAG, "Internal server error occurred while trying to send packet " + packet.getName());
            } else {
                Log.e(TAG, "Unexpected status response from the server: " + status);
            }
        }
        return res;
    }

    /**
     * Each key of upload_urls is a message id whose stored attachments go to the URL given for it
     * and are then deleted. The first failed upload returns false, leaving later ids untouched;
     * ids without stored attachments are skipped.
     */
    private boolean sendAttachments(JSONObject uploadUrls) {
        try {
            Iterator it = uploadUrls.keys();
            while (it.hasNext()) {
                String id = it.next().toString();
                String url = uploadUrls.getString(id);
                Map<String, File> attachments = null;
                // Storage is read under the session lock that putMessage holds while writing; the
                // upload itself runs outside it.
                synchronized (this) {
                    attachments = storage.getAttachments(id);
                }
                if (!attachments.isEmpty()) {
                    Log.d(TAG, "Uploading " + attachments.size() + " attachments(s)");
                    if (!Network.uploadFiles(url, attachments)) {
                        Log.e(TAG, "Error while uploading attachments");
                        return false;
                    }
                    for (File a : attachments.values()) {
                        if (!a.delete()) {
                            Log.w(TAG, "Failed to delete attachment " + a.getName());
                        }
                    }
                    Log.d(TAG, "Uploaded attachments for message " + id);
                }
            }
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing upload_urls section of server response");
            return false;
        }
    }

    /**
     * Each pass waits up to 60 s for a packet, and a sent packet starts the next pass at once.
     * After a timeout, a failed send or a scheduled end, a non-active session removes itself from
     * the client, cleans its key and stops; the active session keeps looping until ending is set,
     * then finishes the client. An interrupt stops the thread with neither step.
     */
    public void run() {
        try {
            while (true) {
                if (!ending) {
                    File packet = packets.poll(PACKET_POLL_TIMEOUT, TimeUnit.SECONDS);
                    if (packet != null) {
                        Log.v(TAG, "Preparing to send " + packet.getName());
                        if (sendPacket(packet)) {
                            Log.d(TAG, "Sent packet " + packet.getName());
                            continue;
                        }
                    }
                }

                Log.d(TAG, "Upload thread loop ended for session " + getSessionKey());
                if (!isActive()) {
                    Log.v(TAG, "Removing finished non-active session " + getSessionKey());
                    client.getSessions().remove(this);
                    if (isInitialized()) {
                        client.getCleaner().clean(getSessionKey());
                    }
                    return;
                }
                if (ending) {
                    Log.v(TAG, "Active session ending on request");
                    client.finish();
                    return;
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Worker thread for session " + getSessionKey() + " interrupted");
        }
    }

    /**
     * Sets ending and waits for the upload thread to exit, retrying the join when interrupted; the
     * thread may first finish its current poll of up to 60 s and send what it got.
     */
    public void end() {
        scheduleEnd();
        Log.v(TAG, "Joining upload thread for session " + sessionKey);
        for (;;) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e1) {
            }
        }
        Log.d(TAG, "Upload thread for session " + sessionKey + " joined");
    }

    /**
     * Called from init before any key exists, hence <unknown>; an offline session with a local key
     * is named with that key and OFFLINE.
     */
    private void updateThreadName() {
        if (thread != null) {
            String threadSessionKey;
            if (sessionKey != null) {
                threadSessionKey = sessionKey;
            } else {
                threadSessionKey = "<unknown>";
            }
            String name = "GarberoSession (" + threadSessionKey + ") - " + (isOffline() ? "OFFLINE" : "ONLINE");
            thread.setName(name);
        }
    }

}
