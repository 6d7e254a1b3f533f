/*
 * Shows one stored speed test result and lets the user email it as plain text or delete it.
 * onCreate reads a result id or a test date from the launching Intent and loads the matching
 * TestResult from SpeedTestDB. It then fills labelled rows through setKeyValue, with speeds shown
 * in the user's chosen SpeedUnit. emailResult and deleteResult both use the mTestResult loaded
 * there, keyed by id when the id is positive and by date otherwise. deleteResult then closes the
 * screen through backButtonPressed. Page views and email/delete events go to the analytics
 * tracker.
 */
package com.dranenor.speedtest.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.utils.FontFactory;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;

import java.text.SimpleDateFormat;

import org.syrario.android.speedtes.R;

public class ResultsDetailsActivity extends BaseActivity {
	static private final String LOGTAG = "ResultsDetailsActivity";

	/**
	 * Passed to showDialog and matched in onCreateDialog to build the alert shown when loading
	 * fails.
	 */
	static private final int DIALOG_NO_RESULT_FOUND = 0;

	private TestResult mTestResult = null;
	private SpeedUnit mSpeedUnit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.results_details);

		// Both extras default to -1, which marks an extra that was not supplied.
		long testResultId = getIntent().getLongExtra("testResultId", -1);
		long date = getIntent().getLongExtra("testDate", -1);


		// The lookup runs when either extra was supplied. For example, id 0 with date 1000 passes
		// this check, and because 0 is not positive the date lookup below is used.
		if (testResultId > -1 || date > -1)
		{
			// A positive id is looked up directly; any other id falls back to the date lookup.
			if (testResultId > 0)
			{
				mTestResult = SpeedTestDB.getResult(testResultId);
			}
			else
			{
				mTestResult = SpeedTestDB.getResultByDate(date);
			}

			if (mTestResult == null)
			{
				// When no result matches, only the alert is shown and setup stops here, so the
				// buttons and rows are never wired or filled.
				showDialog(DIALOG_NO_RESULT_FOUND);
				return;
			}
		}

		if (SpeedTestApplication.getDensityScaleDiff() != 1.0f)
		{
			SpeedTestApplication.setDimenForWidth(this, R.id.root, R.dimen.app_width);
			SpeedTestApplication.setDimenForHeight(this, R.id.root, R.dimen.app_height);

			SpeedTestApplication.setDimenForWidth(this,R.id.date, R.dimen.result_detail_date_width);
			SpeedTestApplication.setDimenForHeight(this, R.id.header, R.dimen.results_header);

			SpeedTestApplication.setDimenForHeight(this,R.id.resultsdetail_headerbar, R.dimen.resultsdetail_headerbar_height);
		}

		// The stored index picks the unit used for every speed on this screen and in the email;
		// index 0 is used when the setting is absent.
		mSpeedUnit = SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(this, "speedUnitIndex", 0));

		final ImageView backButton = (ImageView)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backButtonPressed();
			}
		});

		final ImageView emailButton = (ImageView)findViewById(R.id.email_button);
		emailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				emailResult();
			}
		});

		final ImageView deleteButton = (ImageView)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteResult();
			}
		});
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				getString(R.string.result_date_and_time_format));

		TextView dateTextView = (TextView)findViewById(R.id.date);
		dateTextView.setText(dateFormatter.format(mTestResult.getDate()));
		FontFactory.setTypefaceOnTextView(dateTextView,SpeedTestApplication.getDinTypeface());


		setKeyValue(R.id.results_row_download,
				getString(R.string.download_colon),
				String.format("%s %s",
						mSpeedUnit.getSpeedText(mTestResult.getDownload()),
						mSpeedUnit.toString()));


		setKeyValue(R.id.results_row_upload,
				getString(R.string.upload_colon),
				String.format("%s %s",
						mSpeedUnit.getSpeedText(mTestResult.getUpload()),
						mSpeedUnit.toString()));

		// Latency is formatted with %d, so getLatency must return an integral type or
		// String.format throws; ping is always shown in milliseconds.
		setKeyValue(R.id.results_row_ping,
				getString(R.string.ping_colon),
				String.format("%d ms",
						mTestResult.getLatency()));

		TextView resultsTitleView = (TextView)findViewById(R.id.results_title);
		FontFactory.setTypefaceOnTextView(resultsTitleView,SpeedTestApplication.getDinTypeface());

		TextView locationTitleView = (TextView)findViewById(R.id.location_title);
		FontFactory.setTypefaceOnTextView(locationTitleView,SpeedTestApplication.getDinTypeface());


		setKeyValue(R.id.location_row_network,
				getString(R.string.network_colon),
				mTestResult.getConnectionType().toString());

		setKeyValue(R.id.location_row_server,
				getString(R.string.server_colon),
				mTestResult.getServerName());

		setKeyValue(R.id.location_row_externalip,
				getString(R.string.external_ip_colon),
				mTestResult.getExternalIp());

		setKeyValue(R.id.location_row_internalip,
				getString(R.string.internal_ip_colon),
				mTestResult.getInternalIp());

		// Latitude and longitude both use SpeedTestDB's shared geo formatter, so the rows and the
		// email show the same number format.
		setKeyValue(R.id.location_row_latitude,
				getString(R.string.latitude_colon),
				SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude()));

		setKeyValue(R.id.location_row_longitude,
				getString(R.string.longitude_colon),
				SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude()));
	}


	@Override
	protected android.app.Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_NO_RESULT_FOUND)
		{
			return new AlertDialog.Builder(this)
					.setMessage(getString(R.string.cannot_load_result))
					.setNegativeButton(R.string.ok_uppercase, null)
					.create();
		}
		// Any other dialog id falls through to the default Activity handling.
		return super.onCreateDialog(id);
	}

	private void backButtonPressed()
	{
		finish();
	}

	/**
	 * Each row view holds its own key and value TextViews, found by the shared ids R.id.key and
	 * R.id.value. A row id that is not in the layout is skipped without error.
	 */
	private void setKeyValue(int id, String key, String value)
	{
		View v = findViewById(id);

		if (v != null)
		{
			TextView keyTextView = (TextView)v.findViewById(R.id.key);
			TextView valueTextView = (TextView)v.findViewById(R.id.value);
			keyTextView.setText(key);
			valueTextView.setText(value);
			FontFactory.setTypefaceOnTextView(keyTextView,SpeedTestApplication.getDinTypeface());
			FontFactory.setTypefaceOnTextView(valueTextView,SpeedTestApplication.getDinTypeface());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		SpeedTestApplication.getGaTracker().trackPageView(SpeedTestApplication.GA_TRACKER_PAGEVIEW_RESULTDETAILVIEW);
	}

	/**
	 * Maps a TelephonyManager phone type to a label. CDMA is recognised only from API level ECLAIR
	 * up; any other value, including CDMA on older levels, gives the unknown label.
	 */
	private String phoneTypeText(int phoneType) {
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			return getString(R.string.gsm);
		case TelephonyManager.PHONE_TYPE_NONE:
			return getString(R.string.none);
		default:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
					return getString(R.string.cdma);
				}
			}
			return getString(R.string.unknown);
		}
	}

	protected void emailResult()
	{
		SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, SpeedTestApplication.GA_TRACKER_EVENT_EMAIL_RESULT, null, -1);

		String imageUrlText = "";
		// The image text, formatted with the result id, is added only for results that have a
		// positive id.
		if (mTestResult.getResultId() > 0)
		{
			imageUrlText = String.format(getString(R.string.email_body_image_text),
					mTestResult.getResultId());
		}
		String debugData = "";
		// The format pairs each label with its value, one per line. The date and time come first,
		// then connection, server, download, upload and ping. A blank line separates these from
		// the IP and location group, and then come the image text and the footer.
		String emailBody = String.format(
				"%s%s %s %s\n%s %s\n%s %s\n%s %s\n%s %s\n%s %s\n\n%s %s\n%s %s\n%s %s\n%s %s\n\n%s\n\n%s%s",
				"",
				getString(R.string.test_date_colon), DateFormat.format("MMM d, yyyy", mTestResult.getDate()), DateFormat.format(
						"h:mm:ss aa", mTestResult.getDate()), 
						getString(R.string.connection_type_colon), mTestResult.getConnectionType().toString(),
						getString(R.string.server_colon),mTestResult.getServerName(),  
						getString(R.string.download_colon), 
						String.format("%s %s", mSpeedUnit.getSpeedText(mTestResult.getDownload()), mSpeedUnit.toString()),  
						getString(R.string.upload_colon), 
						String.format("%s %s", mSpeedUnit.getSpeedText(mTestResult.getUpload()), mSpeedUnit.toString()),
						getString(R.string.ping_colon), String.format("%d ms", mTestResult.getLatency()),
						getString(R.string.external_ip_colon), mTestResult.getExternalIp(), 
						getString(R.string.internal_ip_colon), mTestResult.getInternalIp(), 
						getString(R.string.latitude_colon), SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude()),
						getString(R.string.longitude_colon), SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude()),
						imageUrlText, getString(R.string.dranenor_email_footer_text), debugData);
		
		// ACTION_SEND with text/plain goes through a chooser so the user picks the sending app;
		// the body goes in EXTRA_TEXT and the subject comes from a string resource.
		Intent msg = new Intent(Intent.ACTION_SEND);
		msg.setType("text/plain");
		msg.putExtra(Intent.EXTRA_TEXT, emailBody);
		msg.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.speedtest_dot_net_mobile_result));
		startActivity(Intent.createChooser(msg, "Email"));
	}

	private void deleteResult()
	{
		SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, SpeedTestApplication.GA_TRACKER_EVENT_DELETE_RESULT, null, -1);

		// Deletes by id when the id is positive and otherwise by the test date in milliseconds,
		// the same split onCreate used to load the result.
		if (mTestResult.getResultId() > 0)
		{
			SpeedTestDB.removeResult(mTestResult.getResultId());
		}
		else
		{
			SpeedTestDB.removeResultByDate(mTestResult.getDate().getTime());
		}
		// Closes the screen after deleting, so the removed result is not left on display.
		backButtonPressed();
	}
}
