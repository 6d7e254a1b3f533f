/*
 * Holds client-side message filtering settings: whether to report from an emulator, a minimum log
 * level, and a set of enabled condition filters. The filter set is built by flattening a Tree and
 * keeping only keys that map to a known Filter and whose value is Boolean true. getDefault builds
 * one from a bundled JSON resource, and filterMessage applies the emulator and level rules to
 * outgoing message data, returning null to drop it.
 */
package com.garbero.android.common;

import android.content.Context;

import com.garbero.android.Garbero;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.util.Files;
import com.garbero.android.util.Log;
import com.garbero.android.util.Protocol;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parsed configuration options.
 */

public class Configuration {

	public enum Filter {

		Screen("screen"), Power("power"), Location("location"), Network(
				"networking"), Telephony("telephony"), System("system"), Custom(
				"custom");

		private String jsonKey;

		public String getKey() {
			return jsonKey;
		}

		private Filter(String jsonKey) {
			this.jsonKey = jsonKey;
		}

		/**
		 * Throws on a null key but returns null for an unknown one, so callers must handle both
		 * cases.
		 */
		public static Filter fromKey(String jsonKey) {
			if (jsonKey == null)
				throw new IllegalArgumentException(
						"No key for condition filter provided.");
			for (Filter f : Filter.values())
				if (f.getKey().equals(jsonKey))
					return f;
			return null;
		}

	}

	public static final String TAG = Configuration.class.getSimpleName();

	/**
	 * The no-arg constructor leaves logging on emulator enabled and level filtering off, unlike
	 * getDefault which uses false and "INFO".
	 */
	private boolean logEmulator = true;
	/** Null means disabled log filtering. */
	private String logLevel = null;
	/**
	 * Stays null when no Tree was given, so getConditionFilter can return null rather than an
	 * empty set.
	 */
	private Set<Filter> conditionFilter;
	private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";
	private static final String DEFAULT_LOG_LEVEL = "INFO";
	private static final boolean DEFAULT_LOG_EMULATOR = false;

	public Configuration() {
	}

	public Configuration(boolean logEmulator, String logLevel, Tree conditionFilter) {
		this.logEmulator = logEmulator;
		this.logLevel = logLevel;
		if (conditionFilter == null)
			return;
		this.conditionFilter = new LinkedHashSet<Filter>();
		// Insertion order is kept, so the set iterates in the flattened tree's order; unknown keys
		// are logged and skipped, false or non-Boolean values are ignored.
		for (Map.Entry<String, Object> e : conditionFilter.toFlat().entrySet()) {
			Filter f = Filter.fromKey(e.getKey());
			if (f == null) {
				Log.i(TAG, "Invalid key '" + e.getKey()
						+ "' found in condition filter");
				continue;
			}
			Object val = e.getValue();
			if ((val instanceof Boolean) && (Boolean) val)
				this.conditionFilter.add(f);
		}
	}

	public boolean canLogOnEmulator() {
		return logEmulator;
	}

	public String getMinLogLevel() {
		return logLevel;
	}

	public Set<Filter> getConditionFilter() {
		return conditionFilter;
	}

	public static Configuration getDefault(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");
		InputStream is = new ResourceManager(context)
				.getRaw(DEFAULT_CONDITION_FILTER);
		// If reading yields null, no tree is built and the resulting configuration has a null
		// condition filter.
		String json = Files.readAll(is);
		Log.v(TAG, "Default condition filter = " + json);
		Tree tree = (json != null) ? Tree.fromJSON(json) : null;
		return new Configuration(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, tree);
	}

	/**
	 * Compares positions in Protocol.MC.LEVELS: true when level sits at or before ref, e.g. level
	 * at index 1 and ref at index 3 gives 1 <= 3, true; either name not found throws.
	 */
	public static boolean isLevelAtLeast(String level, String ref) {
		int levelNo = -1;
		int refNo = -1;
		for (int i = 0; i < Protocol.MC.LEVELS.length; ++i) {
			if (Protocol.MC.LEVELS[i].equals(level))
				levelNo = i;
			if (Protocol.MC.LEVELS[i].equals(ref))
				refNo = i;
		}
		if (levelNo < 0 || refNo < 0)
			throw new IllegalArgumentException("Invalid logging level.");
		return levelNo <= refNo;
	}

	public Tree filterMessage(String group, Tree data) {
		if (data == null)
			throw new IllegalArgumentException(
					"Message data shall not be null.");
		// Emulator check comes first, so on an emulator with logEmulator false every group is
		// dropped regardless of level.
		if (!logEmulator && Garbero.getClient().isOnEmulator()) {
			Log.v(TAG, "Message dropped -- running on emulator.");
			return null;
		}
		// Level filtering applies only to the "LOG" group; group must be non-null here whenever a
		// level is set.
		if (logLevel != null && group.equals("LOG")) {
			String level = (String) data.getValue("level");
			// A LOG message without a "level" value passes through unfiltered.
			if ((level != null) && !isLevelAtLeast(level, logLevel)) {
				Log.v(TAG, "Log dropped -- too low level (" + level
						+ " vs " + logLevel + ")");
				return null;
			}
		}
		return data;
	}

}
