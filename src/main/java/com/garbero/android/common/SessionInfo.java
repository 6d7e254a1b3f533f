/*
 * Bundles everything needed for one server session: credentials, app key and version, the initial
 * device condition as a JSON string, the bootstrap answer and the session key. The key starts null
 * and can later be set but never cleared. The Tree-taking constructor only converts the condition
 * to JSON and delegates to the string form.
 */
package com.garbero.android.common;

/**
 * A class gathering all server-relevant information into a single and portable
 * piece of information.
 */
public final class SessionInfo {

	private static final String TAG = SessionInfo.class.getSimpleName();

	/**
	 * Key identifying current session; null until one is set.
	 */
	private String sessionKey;

	/**
	 * NaN marks a timestamp that was never set; compare with Double.isNaN, not ==.
	 */
	private double timestamp = Double.NaN;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	/**
	 * JSON object in string form, describing the initial phone condition.
	 */
	private String initialCondition;

	private Bootstrap bootstrap;

	public SessionInfo() {
		sessionKey = null;
	}

	public SessionInfo(double timestamp, String email, String password,
			String appKey, Version appVersion, String initialCondition,
			String sessionKey, Bootstrap bootstrap) {
		this.timestamp = timestamp;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;
		this.initialCondition = initialCondition;
		this.sessionKey = sessionKey;
		this.bootstrap = bootstrap;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getAppKey() {
		return appKey;
	}

	public Version getAppVersion() {
		return appVersion;
	}

	public String getInitialCondition() {
		return initialCondition;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * Rejecting null means once a key is set, this setter can only replace it, never reset it to
	 * "no session".
	 */
	public void setSessionKey(String sessionKey) {
		if (sessionKey == null)
			throw new IllegalArgumentException(
					"New session key cannot be null");
		this.sessionKey = sessionKey;
	}
	
	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	public SessionInfo(double timestamp, String email, String password,
			String appKey, Version appVersion, Tree initialCondition,
			String sessionKey, Bootstrap bootstrap) {
		// initialCondition must not be null here, since toJSON is called on it before delegating.
		this(timestamp, email, password, appKey, appVersion,
				initialCondition.toJSON(), sessionKey, bootstrap);
	}

}
