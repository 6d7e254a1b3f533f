package com.garbero.android.util;

/**
 * Provides definitions needed for communication ot/from Garbero server.
 *
 */
public final class Protocol {

    private Protocol() {
    }

    /**
     * Status constants returned by the server.
     *
     */
    public static final class SC {

        /**
         * The request was successful.
         */
        public static final String OK = "OK";

        /**
         * Internal server error occurred.
         */
        public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

        /**
         * The request has incorrect data or it lacks required data.
         */
        public static final String BAD_REQUEST = "BAD_REQUEST";

        /**
         * Session key is incorrect.
         */
        public static final String BAD_SESSION = "BAD_SESSION";

        /**
         * The credentials provided were incorrect (wrong login or password).
         */
        public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";

        /**
         * The application ID provided was incorrect.
         */
        public static final String BAD_APPLICATION = "BAD_APPLICATION";

        /**
         * Timestamp provided was incorrect.
         */
        public static final String BAD_TIMESTAMP = "BAD_TIMESTAMP";

        /**
         * The condition number was incorrect.
         */
        public static final String BAD_CONDITION = "BAD_CONDITION";

        /**
         * The application is not active.
         */
        public static final String APPLICATION_INACTIVE = "APPLICATION_INACTIVE";

        /**
         * Too many devices are used by this application.
         */
        public static final String TOO_MANY_DEVICES = "TOO_MANY_DEVICES";

        private SC() {
        }
    }

    /**
     * Constants used in logging and reporting.
     * This class defines constants used in logging, time measuring and reporting issues.
     *
     */
    public static final class MC {

        /**
         * Text with debug information.
         */
        public static final String DEBUG_INFO = "debug_info";

        /**
         * List of messages.
         */
        public static final String MESSAGES = "messages";

        /**
         * Message type: <tt>ASSERT</tt>
         */
        public static final String TYPE_ASSERT = "ASSERT";
        /**
         * Message type: <tt>CRASH</tt>
         */
        public static final String TYPE_CRASH = "CRASH";
        /**
         * Message type: <tt>PROBLEM</tt>
         */
        public static final String TYPE_PROBLEM = "PROBLEM";

        public static final String TYPE_DEBUG = "DEBUG";
        public static final String TYPE_METHOD = "METHOD";

        public static final String[] TYPES = new String[]{TYPE_ASSERT, TYPE_CRASH, TYPE_PROBLEM};

        public static final String LEVEL_FATAL = "FATAL";
        public static final String LEVEL_ERROR = "ERROR";
        public static final String LEVEL_WARNING = "WARNING";
        public static final String LEVEL_INFO = "INFO";
        public static final String LEVEL_VERBOSE = "VERBOSE";

        public static final String[] LEVELS = new String[]{LEVEL_FATAL, LEVEL_ERROR, LEVEL_WARNING, LEVEL_INFO, LEVEL_VERBOSE};

        public static final String LEVEL = "level";
        public static final String TAG = "tag";
        public static final String MESSAGE = "message";
        public static final String TYPE = "type";
        public static final String DATA = "data";
        public static final String ISSUE_ID = "issue_id";
        public static final String UPLOAD_URLS = "upload_urls";
        public static final String ATTACHMENT_SCREENSHOT = "screenshot";

        public static final String GROUP_ISSUE = "ISSUE";
        public static final String GROUP_LOG = "LOG";
        public static final String GROUP_CONDITION = "CONDITION";
        public static final String[] GROUPS = new String[]{GROUP_ISSUE, GROUP_LOG, GROUP_CONDITION};

        public static final String GROUP = "group";

        private MC() {
        }
    }

    /**
     * Constants associated with the Bootstrap call response.
     * This class defines constants associated with information returned by
     * the server as a response to boostrap call.
     *
     */
    public static final class LC {

        /**
         * The app key.
         */
        public static final String APP_KEY = "application_key";

        public static final String PASSWORD = "password";

        /**
         * The app version.
         */
        public static final String APP_VERSION = "application_version";

        /**
         * The version of the library.
         */
        public static final String LIBRARY_VERSION = "library_version";

        public static final String INITIAL_CONDITION = "initial_condition";

        /**
         * The logging level.<br>
         */
        public static final String LOG_LEVEL = "logging_level";

        public static final String CONFIGURATION = "configuration";


        public static final String LOG_EMULATOR = "log_emulator";
        public static final String CONDITION_FILTER = "condition_filter";

        /**
         * Information about the user email.
         */
        public static final String EMAIL = "email";

        /**
         * The bootstrap response data.
         */
        public static final String BOOTSTRAP = "bootstrap";

        /**
         * The current version.
         */
        public static final String CURRENT_VERSION = "current_version";

        /**
         * The changelog with comments.
         */
        public static final String CHANGELOG = "changelog";

        /**
         * Permissions.<br>
         * Available values:
         * <ul>
         *   <li><tt>"NONE"</tt></li>
         *   <li><tt>"DONT_LOG"</tt></li>
         *   <li><tt>"FULL"</tt></li>
         * </ul>
         */
        public static final String PERMISSIONS = "permissions";

        /**
         * Indicates no permissions.
         */
        public static final String PERM_NONE = "NONE";

        /**
         * Indicates logging is blocked.
         */
        public static final String PERM_DONT_LOG = "DONT_LOG";

        public static final String PERM_FULL = "FULL";

        /**
         * The link to download new version.
         */
        public static final String LINK = "link";

        /**
         * Information about an update.
         */
        public static final String UPDATE = "update";

        /**
         * Indicates that application is to be iterrupted in QA mode.
         */
        public static final String MODE_QA = "QA_MODE";

        /**
         * Indicates that application is not to be interrupted.
         * This constant indicates the application is to be run with minimum
         * distortion of user experience.
         */
        public static final String MODE_SILENT = "SILENT_MODE";

        /**
         * Indicates that application is to be run in market/end user mode.
         */
        public static final String MODE_MARKET = "MARKET_MODE";

        public static final String MODE = "mode";

        private LC() {
        }
    }

    /**
     * Constants associated with common call responses.
     * This class defines constants associated with responses,
     * not related with specific requests.
     *
     */
    public static final class CC {
        public static final String SESSION_KEY = "session_key";
        public static final String STATUS = "status";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        public static final String TIMESTAMP = "timestamp";

        private CC() {
        }
    }

}
