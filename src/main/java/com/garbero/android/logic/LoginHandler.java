/*
 * Runs a session login on a worker thread and reports the result back on the thread whose looper
 * this Handler was created on. login stores its arguments in fields and starts a thread running
 * run; run calls Session.login and sends the result's enum name in a message, and handleMessage
 * turns it back into a LoginResult for handleLoginResult. That method shows toasts, updates the
 * client's notification, clears rejected credentials and ends sessions that may not continue. The
 * fields are written before the thread starts and read by it afterwards.
 */
package com.garbero.android.logic;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.ui.Notifier;
import com.garbero.android.util.Common;
import com.garbero.android.util.Log;

/**
 * Performs a session login on a separate thread and handles
 * the result on the handler's thread.
 */
public class LoginHandler extends Handler implements Runnable {
    public static final String TAG = LoginHandler.class.getSimpleName();

    private final Context context;
    private ResourceManager resourceManager;
    private Session session;
    /**
     * Arguments of the latest login call, read by run and handleMessage; each call overwrites
     * them.
     */
    private String email, password, appKey;
    private Version appVersion;

    public LoginHandler(Context context) {
        this.context = context;
        resourceManager = new ResourceManager(context);
        resourceManager.loadValues("ui");
    }

    public void login(Session session, String email, String password, String appKey, Version appVersion) {
        if (session == null)
            throw new IllegalArgumentException("Session must not be null");
        if (appKey == null || appKey.length() == 0)
            throw new IllegalArgumentException("App key must not be empty");
        if (appVersion == null)
            throw new IllegalArgumentException("App version must be supplied");

        Log.v(TAG, "Logging in as " + email);

        this.session = session;
        this.email = email;
        this.password = password;
        this.appKey = appKey;
        this.appVersion = appVersion;
        // A new thread per call keeps Session.login off the calling thread.
        new Thread(this).start();
    }

    @Override
    public void run() {
        Session.LoginResult res = session.login(email, password, Common.getCurrentTimestamp(), appKey, appVersion);

        // The result crosses threads as its enum name in a Bundle; obtainMessage ties the message
        // to this handler, so sendMessage delivers it to handleMessage on the handler's thread.
        Message msg = obtainMessage();
        Bundle b = new Bundle();
        b.putString("result", res.toString());
        msg.setData(b);
        sendMessage(msg);
    }

    @Override
    final public void handleMessage(Message msg) {
        // valueOf reverses the toString done in run.
        Session.LoginResult res = Session.LoginResult.valueOf(msg.getData().getString("result"));
        handleLoginResult(session, res);
    }

    /**
     * Default handling of a session's login result.
     * Depending on the LoginResult and the bootstrap update status:
     *    -OK: if an update is available, show a toast about it
     *    -restricted results: show the update action in the notification if there is
     *     an update link (otherwise remove the notification), and a toast for CANT_RUN and CANT_LOG
     *    -WRONG_CREDENTIALS: show a toast and clear the cached credentials, then end the session
     *    -WRONG_APPLICATION, TOO_MANY_DEVICES, APPLICATION_INACTIVE: show a toast, then end the session
     * @param session The Session this LoginResult refers to
     * @param res The LoginResult to be handled
     */
    protected void handleLoginResult(Session session, Session.LoginResult res) {
        Bootstrap bs = session.getBootstrap();
        // update and link both stay false when the session has no bootstrap.
        boolean update = bs != null && bs.hasUpdate(), link = bs != null && bs.getUpdateLink() != null;

        // With IGNORE_UPDATES a restricted result is treated as OK, and the OK branch then also
        // skips the update toast.
        if (Constants.Config.IGNORE_UPDATES && res.isRestricted())
            res = Session.LoginResult.OK;

        if (res.isOK()) {
            if (update && !Constants.Config.IGNORE_UPDATES)
                Toast.makeText(context, resourceManager.getString("toast_update"), Toast.LENGTH_SHORT).show();
        } else if (res.isRestricted()) {
            Version currVersion = bs.getCurrentVersion();

            Notifier notifier = Garbero.getClient().getNotifier();
            if (update && link) {
                PendingIntent pi = notifier.getUpdateAction(bs.getUpdateLink());
                notifier.setAction(pi);
                String updateText = resourceManager.getString("notification_text_update", currVersion.getNumber(), currVersion.getName());
                notifier.setText(updateText);
            } else
                notifier.removeStatusBarNotification();

            String toast = null;
            // Only CANT_RUN and CANT_LOG pick a toast key here; TOO_MANY_DEVICES and any other
            // restricted result show none.
            switch (res) {
                case TOO_MANY_DEVICES: break;
                case CANT_RUN:
                    toast = "toast_cant_run_update";
                    break;
                case CANT_LOG:
                    toast = "toast_cant_log_update";
                    break;
            }

            if (toast != null) {
                // The suffix picks the message variant: 2 when an update with a link exists, 1
                // with the current version number and name when an update has no link, 0 when
                // there is no update; for example CANT_LOG with update and link reads
                // toast_cant_log_update2.
                if (update) {
                    if (link)
                        toast = resourceManager.getString(toast + "2");
                    else
                        toast = resourceManager.getString(toast + "1", currVersion.getNumber(), currVersion.getName());
                } else
                    toast = resourceManager.getString(toast + "0");

                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        } else {
            // Rejected credentials reset the cached email and password to their defaults so the
            // next login does not resend them.
            switch (res) {
                case WRONG_CREDENTIALS:
                    Toast.makeText(context, resourceManager.getString("toast_wrong_credentials"), Toast.LENGTH_LONG).show();
                    session.getClient().cacheValue(Constants.PREF_EMAIL, Constants.DEFAULT_EMAIL);
                    session.getClient().cacheValue(Constants.PREF_PASSWORD, Constants.DEFAULT_PASSWORD);
                    break;
                case WRONG_APPLICATION:
                    Toast.makeText(context, resourceManager.getString("toast_wrong_application"), Toast.LENGTH_LONG).show();
                    break;
                case TOO_MANY_DEVICES:
                    Toast.makeText(context, resourceManager.getString("toast_too_many_devices"), Toast.LENGTH_LONG).show();
                    break;
                case APPLICATION_INACTIVE:
                    Toast.makeText(context, resourceManager.getString("toast_application_inactive"), Toast.LENGTH_LONG).show();
                    break;
            }

            // Every result that is neither OK nor restricted ends the session, while restricted
            // results keep it.
            session.scheduleEnd();
        }
    }
}
