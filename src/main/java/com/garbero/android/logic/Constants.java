package com.garbero.android.logic;

/**
 * A set of constants used by the Garbero library
 */
public final class Constants {
    private Constants() {
    }

    /**
     * Flags configuring the library's behaviour.
     */
    public static final class Config {
        /** Disables the library */
        public static boolean GARBERO_DISABLED = false;

        /** Display logging info in LogCat */
        public static boolean CLIENT_LOGGING = false;

        /** Use anonymous mode for login */
        public static boolean ANONYMOUS_MODE = false;

        /** Provide UI elements, toasts and notifications for login feedback */
        public static boolean ALLOW_FEEDBACK = true;

        /** Ignore the bootstrap update flag and let all versions run */
        public static boolean IGNORE_UPDATES = false;

        public static boolean ANDROID_RESOURCES = false;
    }

    public static final String CACHE_FILE = "garbero";

    public static final String DEFAULT_EMAIL = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final String PREF_ENABLED = "enabled";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_PASSWORD = "password";
    public static final String ANONYMOUS_EMAIL = "anonymous@vendor.example";

    public static final long LOGIN_DELAY = 6;

    public static final long MESSAGE_POST_INTERVAL = 60;
    public static final long MAX_MESSAGES_SIZE = 400 * 1024;

    /** The collector's host (with its port, if any); a caller may point it elsewhere. */
    public static String SERVER = "collector.example";
    public static final String LOGIN_TARGET = "device/login";
    public static final String MESSAGES_TARGET = "device/messages";
    public static boolean USE_SSL = true;
}
