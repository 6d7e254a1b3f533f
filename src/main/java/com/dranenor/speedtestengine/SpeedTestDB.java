/*
 * Keeps two SQLite tables behind one static helper: the servers of the latest list, keyed by
 * server id, and the history of results, one row each. init must run first, because every query
 * goes through db(), which reads sHelper. Server rows turn into ServerConfig objects and result
 * rows into TestResult objects, and the history can be read in one of three orders. The database
 * file is opened, and both tables created, only at the first db() call.
 */
package com.dranenor.speedtestengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The servers of the last server list and the history of results, in SQLite.
 * SpeedTestEngine.init opens it.
 */
public class SpeedTestDB {
	private static final String DB_NAME = "speedtest.db";
	private static final int DB_VERSION = 1;
	private static final String SERVERS = "servers";
	private static final String RESULTS = "results";

	/** The orders of the history, one for each segment of the Settings sort control. */
	public enum ResultSortField {
		/**
		 * Each constant carries its ORDER BY clause, newest or largest first.
		 */
		Date("date DESC"),
		Download("download DESC"),
		Upload("upload DESC");

		private final String mOrderBy;

		private ResultSortField(String orderBy) {
			mOrderBy = orderBy;
		}

		/** An index outside 0 to 2 gives Date. */
		public static ResultSortField getSortField(int index) {
			ResultSortField[] fields = values();
			// Example: index 1 gives Download, while 3 or -1 falls back to Date.
			return (index >= 0 && index < fields.length) ? fields[index] : Date;
		}
	}

	private static SQLiteOpenHelper sHelper = null;

	static synchronized void init(Context context) {
		// Nothing is opened here; getWritableDatabase in db() opens or creates the file, and
		// onCreate runs only when the file does not exist yet.
		sHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + SERVERS + " (id INTEGER PRIMARY KEY, name TEXT, sponsor TEXT, url TEXT, lat REAL, lon REAL)");
				// result_id is not unique here; the AUTOINCREMENT _id is the row key, so two
				// results with the same result_id both stay.
				db.execSQL("CREATE TABLE " + RESULTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, result_id INTEGER, date INTEGER, conn_type INTEGER, lat REAL, lon REAL, server_name TEXT, internal_ip TEXT, external_ip TEXT, download INTEGER, upload INTEGER, latency INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private static SQLiteDatabase db() {
		return sHelper.getWritableDatabase();
	}

	public static DecimalFormat getGeoFormat() {
		// Each call returns a new DecimalFormat, so callers on different threads never share one;
		// four decimals, e.g. 51.50722 gives "51.5072".
		return new DecimalFormat("0.0000");
	}

	public static DecimalFormat getDistanceFormat() {
		// Whole numbers only: 12.6 km gives "13".
		return new DecimalFormat("0");
	}

	// Servers

	public static void removeAllServers() {
		db().delete(SERVERS, null, null);
	}

	public static void addServer(ServerConfig server) {
		ContentValues values = new ContentValues();
		values.put("id", server.getServerId());
		values.put("name", server.getName());
		values.put("sponsor", server.getSponsor());
		values.put("url", server.getUrl());
		values.put("lat", server.getLat());
		values.put("lon", server.getLon());
		// CONFLICT_REPLACE makes a server whose id is already stored overwrite that row instead of
		// failing, so a list reloaded without clearing updates in place.
		db().insertWithOnConflict(SERVERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static int countAllServers() {
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + SERVERS, null);
		try {
			// COUNT(*) yields one row; the 0 fallback covers a cursor that cannot move to it.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Every stored server, with its distance from the given point when there is one.
	 */
	public static ArrayList<ServerConfig> getAllServersIntoArray(LatLon from) {
		ArrayList<ServerConfig> servers = new ArrayList<ServerConfig>();
		// Rows come in id order; any distance order is up to the caller.
		Cursor c = db().query(SERVERS, null, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				ServerConfig server = serverFromCursor(c);
				if (from != null) {
					// With a null point each distance stays -1, which sorts ahead of every real
					// distance.
					server.setDistanceFrom(from);
				}
				servers.add(server);
			}
		} finally {
			c.close();
		}
		return servers;
	}

	public static ServerConfig getServer(long serverId) {
		Cursor c = db().query(SERVERS, null, "id = ?", new String[] { Long.toString(serverId) }, null, null, null);
		try {
			// Null when no row has the id.
			return c.moveToFirst() ? serverFromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	private static ServerConfig serverFromCursor(Cursor c) {
		// getColumnIndexOrThrow throws on a missing column instead of reading index -1.
		return new ServerConfig(c.getLong(c.getColumnIndexOrThrow("id")),
				c.getString(c.getColumnIndexOrThrow("name")),
				c.getString(c.getColumnIndexOrThrow("sponsor")),
				c.getString(c.getColumnIndexOrThrow("url")),
				c.getDouble(c.getColumnIndexOrThrow("lat")),
				c.getDouble(c.getColumnIndexOrThrow("lon")));
	}

	// Results

	public static void addResult(TestResult result) {
		ContentValues values = new ContentValues();
		values.put("result_id", result.getResultId());
		// Stored as epoch milliseconds, which getResultByDate and removeResultByDate must match
		// exactly.
		values.put("date", result.getDate().getTime());
		// Kept as its numeric value and read back through ConnectionType.getTypeFromValue.
		values.put("conn_type", result.getConnectionType().getValue());
		values.put("lat", result.getLatitude());
		values.put("lon", result.getLongitude());
		values.put("server_name", result.getServerName());
		values.put("internal_ip", result.getInternalIp());
		values.put("external_ip", result.getExternalIp());
		values.put("download", result.getDownload());
		values.put("upload", result.getUpload());
		values.put("latency", result.getLatency());
		db().insert(RESULTS, null, values);
	}

	public static ArrayList<TestResult> getAllResultsIntoArray(ResultSortField sortField) {
		// The enum's clause goes straight into the query; Upload gives "upload DESC", the fastest
		// upload first.
		return queryResults(null, null, sortField.mOrderBy);
	}

	public static long getResultsCount() {
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + RESULTS, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	public static TestResult getResult(long resultId) {
		// With no ORDER BY, the first of several rows sharing a result_id is whichever SQLite
		// returns first; no row gives null.
		return firstOf(queryResults("result_id = ?", new String[] { Long.toString(resultId) }, null));
	}

	public static TestResult getResultByDate(long date) {
		return firstOf(queryResults("date = ?", new String[] { Long.toString(date) }, null));
	}

	public static void removeResult(long resultId) {
		// Deletes every row with that result_id, not just one.
		db().delete(RESULTS, "result_id = ?", new String[] { Long.toString(resultId) });
	}

	public static void removeResultByDate(long date) {
		db().delete(RESULTS, "date = ?", new String[] { Long.toString(date) });
	}

	public static void removeAllResults() {
		db().delete(RESULTS, null, null);
	}

	private static TestResult firstOf(ArrayList<TestResult> results) {
		return results.isEmpty() ? null : results.get(0);
	}

	private static ArrayList<TestResult> queryResults(String selection, String[] args, String orderBy) {
		ArrayList<TestResult> results = new ArrayList<TestResult>();
		// A null selection and args read all rows; a null orderBy leaves the order to SQLite.
		Cursor c = db().query(RESULTS, null, selection, args, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				TestResult result = new TestResult();
				result.setResultId(c.getLong(c.getColumnIndexOrThrow("result_id")));
				result.setDate(new Date(c.getLong(c.getColumnIndexOrThrow("date"))));
				result.setConnectionType(ConnectionType.getTypeFromValue(c.getInt(c.getColumnIndexOrThrow("conn_type"))));
				result.setLocation(c.getDouble(c.getColumnIndexOrThrow("lat")), c.getDouble(c.getColumnIndexOrThrow("lon")));
				result.setServerName(c.getString(c.getColumnIndexOrThrow("server_name")));
				result.setInternalIp(c.getString(c.getColumnIndexOrThrow("internal_ip")));
				result.setExternalIp(c.getString(c.getColumnIndexOrThrow("external_ip")));
				result.setDownload(c.getInt(c.getColumnIndexOrThrow("download")));
				result.setUpload(c.getInt(c.getColumnIndexOrThrow("upload")));
				result.setLatency(c.getInt(c.getColumnIndexOrThrow("latency")));
				results.add(result);
			}
		} finally {
			c.close();
		}
		return results;
	}
}
