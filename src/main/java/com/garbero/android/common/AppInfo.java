package com.garbero.android.common;

/**
 * The application the library runs in: its name, its version and the API key it logs in with.
 */
public final class AppInfo {

	private final String name;

	private final Version version;

	private final String apiKey;

	public AppInfo(String name, Version version, String apiKey) {
		this.name = name;
		this.version = version;
		this.apiKey = apiKey;
	}

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}

	public String getApiKey() {
		return apiKey;
	}

	/** The name with the version's name, such as "Speed Test 2.1.0". */
	public String getFullName() {
		return version == null ? name : name + " " + version.getName();
	}
}
