/*
 * Exercises the history screens against two results that setUp stores before each test: list rows
 * under stored unit and sort settings, details reached from a row or from an intent by id or date,
 * emailing, deleting, CSV export and delete-all. Started intents are read back from the shadow and
 * fed to buildActivity by hand, since the test runtime records them without launching anything.
 */
package com.dranenor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dranenor.speedtest.activities.ResultsActivity;
import com.dranenor.speedtest.activities.ResultsDetailsActivity;
import com.dranenor.speedtestengine.ConnectionType;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.TestResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.syrario.android.speedtes.R;

@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
	@Before
	public void setUp() {
		// Clearing first makes the counts and row positions below depend only on the two saves
		// that follow.
		SpeedTestDB.removeAllResults();
		// The comma and embedded quotes in this name are what the CSV export must quote and
		// escape, and what the details screen must show unchanged.
		save(7, 1000000L, ConnectionType.Wifi, 131072, 65536, 12, "New York, NY \"Downtown\"");
		save(8, 2000000L, ConnectionType.Lte, 262144, 32768, 30, "Boston, MA");
	}

	/**
	 * Every result gets the same IPs and location, so tests vary only what they check; the
	 * explicit id lets a test look a result up by it.
	 */
	private static void save(long id, long date, ConnectionType type, int down, int up, int ping, String server) {
		TestResult r = new TestResult();
		r.setResultId(id);
		r.setDate(new Date(date));
		r.setConnectionType(type);
		r.setDownload(down);
		r.setUpload(up);
		r.setLatency(ping);
		r.setServerName(server);
		r.setInternalIp("10.0.0.2");
		r.setExternalIp("127.0.0.1");
		r.setLocation(40.7128, -74.006);
		SpeedTestDB.addResult(r);
	}

	private ResultsActivity openResults() {
		return Robolectric.buildActivity(ResultsActivity.class).setup().get();
	}

	/**
	 * Asks the adapter for a fresh row view, so a row can be read or clicked without laying out or
	 * scrolling the ListView.
	 */
	private static View row(ResultsActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void historyRowsFollowStoredUnitAndSortOrder() {
		// Settings are written before the activity is built because the screen reads them as it
		// sets up; with sort order 0 the result saved at 2000000 ms, the only one with a 30 ms
		// ping, comes first.
		SettingsDb.setSettingInt(SpeedTestApplication.sInstance, "speedUnitIndex", 1);
		SettingsDb.setSettingInt(SpeedTestApplication.sInstance, "historySortOrder", 0);
		ResultsActivity activity = openResults();
		assertEquals(1, ((android.widget.TextView) activity.findViewById(R.id.header_download)).getLineCount());
		assertEquals("2", AppHarness.text(activity, R.id.tests_count));
		View first = row(activity, 0);
		assertEquals("2.00Mbps", ((android.widget.TextView) first.findViewById(R.id.results_download)).getText().toString());
		assertEquals("30ms", ((android.widget.TextView) first.findViewById(R.id.results_ping)).getText().toString());

		// Changed settings need a new activity; under unit 2 the uploads show as 65536 / 1024 =
		// 64.0 and 32768 / 1024 = 32.0 kB/s, and sort order 2 puts result 7 first.
		SettingsDb.setSettingInt(SpeedTestApplication.sInstance, "historySortOrder", 2);
		SettingsDb.setSettingInt(SpeedTestApplication.sInstance, "speedUnitIndex", 2);
		activity = openResults();
		assertEquals("64.0kB/s", ((android.widget.TextView) row(activity, 0).findViewById(R.id.results_upload)).getText().toString());
		assertEquals("32.0kB/s", ((android.widget.TextView) row(activity, 1).findViewById(R.id.results_upload)).getText().toString());
	}

	@Test
	public void rowOpensDetailsWhichEmailAndDelete() {
		ResultsActivity activity = openResults();
		// With no sort order set by this test, row 1 is result 7, and clicking its bar records an
		// intent with that id as testResultId.
		row(activity, 1).findViewById(R.id.bar).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(7L, open.getLongExtra("testResultId", -1));

		ActivityController<ResultsDetailsActivity> details = Robolectric.buildActivity(ResultsDetailsActivity.class, open).setup();
		View server = details.get().findViewById(R.id.location_row_server);
		assertEquals("New York, NY \"Downtown\"", ((android.widget.TextView) server.findViewById(R.id.value)).getText().toString());

		// Email starts a chooser; the ACTION_SEND intent it wraps sits in EXTRA_INTENT, and its
		// text must hold the link ending in the id 7.
		details.get().findViewById(R.id.email_button).performClick();
		Intent chooser = shadowOf(details.get()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.example.com/result/7"));

		// Deleting finishes the screen and removes only this result, so the count drops from 2 to
		// 1.
		details.get().findViewById(R.id.delete_button).performClick();
		assertTrue(details.get().isFinishing());
		assertNull(SpeedTestDB.getResult(7));
		assertEquals(1, SpeedTestDB.getResultsCount());
	}

	@Test
	public void lookupByDateAndTheNoResultDialog() {
		Intent open = new Intent(SpeedTestApplication.sInstance, ResultsDetailsActivity.class).putExtra("testResultId", 99L);
		Robolectric.buildActivity(ResultsDetailsActivity.class, open).setup();
		assertEquals("Cannot load result", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An id of 0 with a date makes the screen find the result by its date; 2000000 ms is the
		// Boston result saved as id 8.
		Intent byDate = new Intent(SpeedTestApplication.sInstance, ResultsDetailsActivity.class)
				.putExtra("testResultId", 0L).putExtra("testDate", 2000000L);
		ResultsDetailsActivity details = Robolectric.buildActivity(ResultsDetailsActivity.class, byDate).setup().get();
		View server = details.findViewById(R.id.location_row_server);
		assertEquals("Boston, MA", ((android.widget.TextView) server.findViewById(R.id.value)).getText().toString());
		details.findViewById(R.id.back_button).performClick();
		assertTrue(details.isFinishing());

		save(1, 3000000L, ConnectionType.Wifi, 131072, 65536, 12, "Newark, NJ");
		Intent first = new Intent(SpeedTestApplication.sInstance, ResultsDetailsActivity.class).putExtra("testResultId", 1L);
		server = Robolectric.buildActivity(ResultsDetailsActivity.class, first).setup().get().findViewById(R.id.location_row_server);
		assertEquals("Newark, NJ", ((android.widget.TextView) server.findViewById(R.id.value)).getText().toString());
	}

	@Test
	public void exportWritesCsvFileOrBodyAndDeleteAllEmpties() throws Exception {
		// With storage mounted, the export writes speedtest/export.csv under external storage and
		// shares it as a file URI.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResultsActivity activity = openResults();
		activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		// The send intent is started only after work on the main looper, so the looper runs until
		// an intent is recorded or 10 s pass.
		AppHarness.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File csv = new File(Environment.getExternalStorageDirectory(), "speedtest/export.csv");
		assertEquals("file://" + csv.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("Bandwidth meter results CSV export", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// A field holding a comma or quotes is wrapped in quotes with each inner quote doubled, so
		// New York, NY "Downtown" becomes "New York, NY ""Downtown""".
		String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		assertTrue(text.startsWith("Date,ConnType,Latitude,Longitude,Download,Upload,Latency,Server Name,Internal IP,External IP\n"));
		assertTrue(text.contains(",\"New York, NY \"\"Downtown\"\"\","));

		// With storage removed, the same menu item puts the CSV into the message text instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		AppHarness.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\"Boston, MA\""));

		// Menu.FIRST + 1 deletes all results; the count then reads 0 and the empty-list message
		// shows.
		MenuItem deleteAll = new RoboMenuItem(android.view.Menu.FIRST + 1);
		activity.onOptionsItemSelected(deleteAll);
		assertEquals("0", AppHarness.text(activity, R.id.tests_count));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.results_message).getVisibility());
	}
}
