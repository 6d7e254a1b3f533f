/*
 * Shows the stored speed test results as a list and lets the user open one result's details,
 * delete every result, or export the results as CSV and hand them to an email chooser. Each
 * onResume calls populateFields, which reads the saved speed unit and sort order, loads
 * mResultList from SpeedTestDB and attaches a ResultListAdapter that reads that list and
 * mCurrentSpeedUnit when it builds rows. For export, makeCsvAndEmail shows a progress dialog,
 * prepares a file on external storage when it can, and starts MakeCsvThread. The thread writes
 * mResultList as CSV either to that file or to an in-memory stream, then posts one message to
 * makeCsvThreadHandler. The handler runs on the main thread, dismisses the dialog, and either
 * shows an error dialog or calls sendCsvEmail.
 */
package com.dranenor.speedtest.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.utils.AnimationFactory;
import com.dranenor.speedtest.utils.FontFactory;
import com.dranenor.speedtest.utils.StringBufferOutputStream;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.zwanooutils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.syrario.android.speedtes.R;

/**
 * The ResultsActivity is in charge of displaying all historical speed
 * result tests.
 * 
 */
public class ResultsActivity extends BaseListActivity implements AdapterView.OnItemClickListener {

    /**
     * Tag passed to the application logger for export file and CSV errors raised in this class.
     */
    public static final String LOGTAG = "ResultsActivity";
	
    /**
     * Menu item ids: export is Menu.FIRST and delete-all is the next id; onOptionsItemSelected
     * switches on these values.
     */
    protected static final int MENU_MAKECSVANDEMAIL_RESULTS = Menu.FIRST;
    protected static final int MENU_DELETEALL_RESULTS = Menu.FIRST+1;

    // Manage dialogs, these are handled by our activity so we can update progress and respond to input
    protected static final int DIALOG_MAKECSV = 0;
    /**
     * Shown by makeCsvThreadHandler when the worker's message carries error set to true.
     */
    protected static final int DIALOG_MAKECSVERROR = 1;
    /**
     * Shown when building or starting the details intent throws inside loadResultsDetailActivity.
     */
    protected static final int DIALOG_PROBLEM_LOADING_RESULT_DETAIL = 2;

    // The list that will display our results
    protected ListView mListView = null;

    // The result test list
    protected ArrayList<TestResult> mResultList = null;

    /** The SpeedUnit that will be used for displaying result speeds **/
    protected SpeedUnit mCurrentSpeedUnit = SpeedUnit.kbps;
  
    // The List Adapter
    protected ListAdapter mResultListAdapter = null;    

    // The message display area
    protected TextView mResultsMessage = null;

    /** The date format with which to display results dates **/
    private static SimpleDateFormat sResultDateFormat = null;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call runs first so the base list activity is set up before this
        // activity's own views are configured.
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those calls find no views.
        setContentView(R.layout.results);
        
        // The size fix-ups run only when the density scale differs from 1; at exactly 1 the
        // layout's own header heights stay in effect.
        if(SpeedTestApplication.getDensityScaleDiff() != 1) {
       	 	SpeedTestApplication.setDimenForHeight(this, R.id.header, R.dimen.results_header);
       	 	SpeedTestApplication.setDimenForHeight(this, R.id.your_results_header, R.dimen.your_results_header_height);
        }
        
        // Built again from the localized pattern on every onCreate; because the field is static,
        // every instance shares the latest format, and ResultListAdapter.getView uses it for each
        // row's date.
        sResultDateFormat = new SimpleDateFormat(getString(R.string.result_date_and_time_format));
        
        // Find our list view
        mListView = (ListView) findViewById(android.R.id.list);
        
        // Each header label gets the same typeface and a white glow whose size is the resource
        // scale times 3.
        TextView headerType = (TextView) findViewById(R.id.header_type); 
		FontFactory.setTypefaceAndGlowEffect(headerType, SpeedTestApplication.getDinTypeface(), Color.WHITE, SpeedTestApplication.getResourceScale()*3);
        TextView headerDate = (TextView) findViewById(R.id.header_date);
		FontFactory.setTypefaceAndGlowEffect(headerDate, SpeedTestApplication.getDinTypeface(), Color.WHITE, SpeedTestApplication.getResourceScale()*3);
        TextView headerDownload = (TextView) findViewById(R.id.header_download);
		FontFactory.setTypefaceAndGlowEffect(headerDownload, SpeedTestApplication.getDinTypeface(), Color.WHITE, SpeedTestApplication.getResourceScale()*3);
        TextView headerUpload = (TextView) findViewById(R.id.header_upload);
		FontFactory.setTypefaceAndGlowEffect(headerUpload, SpeedTestApplication.getDinTypeface(), Color.WHITE, SpeedTestApplication.getResourceScale()*3);
        TextView headerPing = (TextView) findViewById(R.id.header_ping);
		FontFactory.setTypefaceAndGlowEffect(headerPing, SpeedTestApplication.getDinTypeface(), Color.WHITE, SpeedTestApplication.getResourceScale()*3);
      
        TextView headerYourResults = (TextView) findViewById(R.id.header_your_results); 
		FontFactory.setTypefaceAndGlowEffect(headerYourResults, SpeedTestApplication.getDinTypeface(), Color.WHITE, SpeedTestApplication.getResourceScale()*3);
        TextView headerTests = (TextView) findViewById(R.id.header_tests);
		// The tests header uses a fixed opaque ARGB colour, the same value populateFields applies
		// to the result count.
		FontFactory.setTypefaceAndGlowEffect(headerTests, SpeedTestApplication.getDinTypeface(), 0xFF07BAC2, SpeedTestApplication.getResourceScale()*3);
		
        // Give our tools button a click listener 
        ImageView toolsButton = (ImageView) findViewById(R.id.tools_button);

        // The tools image opens the options menu, giving the same export and delete-all items as
        // the menu key.
        toolsButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Show our options menu
                        openOptionsMenu();
                    }
                }
        );     
        
        // Second density fix-up pass: header column widths, header margins and the list area's top
        // margin come from dimension resources.
        if(SpeedTestApplication.getDensityScaleDiff() != 1){ 
        	SpeedTestApplication.setDimenForMarginTop(this, R.id.headers_area, R.dimen.result_headers_margintop);
        	SpeedTestApplication.setDimenForWidth(this, R.id.header_type, R.dimen.result_header_type);
            SpeedTestApplication.setDimenForWidth(this, R.id.header_date, R.dimen.result_header_date);
            SpeedTestApplication.setDimenForWidth(this, R.id.header_download, R.dimen.result_header_download);
            SpeedTestApplication.setDimenForWidth(this, R.id.header_upload, R.dimen.result_header_upload);
            SpeedTestApplication.setDimenForWidth(this, R.id.header_ping, R.dimen.result_header_ping);
            
            SpeedTestApplication.setDimenForWidth(this, R.id.header_your_results, R.dimen.results_your);	
            SpeedTestApplication.setDimenForMarginTop(this, R.id.your_results_header, R.dimen.result_header_margintop);
            
            SpeedTestApplication.setDimenForMarginTop(this, R.id.list_area, R.dimen.results_list_margintop);
        }
    }

    @Override
    protected void onResume() {
      // The base class resumes first; then the list is reloaded here, so results added or deleted
      // while the activity was hidden appear.
      super.onResume();
      populateFields();
      // Forces the visible rows to rebind against the freshly loaded mResultList and speed unit.
      mListView.invalidateViews();
      
      //Google Analytics page view
		SpeedTestApplication.getGaTracker().trackPageView(SpeedTestApplication.GA_TRACKER_PAGEVIEW_RESULTSVIEW);
    }
    
    /**
     * Both settings default to index 0 when unset; the speed unit read here is used only for
     * on-screen rows, while export always uses kbps.
     */
    private void populateFields() {
        // Get our SpeedUnit
        mCurrentSpeedUnit = SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(ResultsActivity.this,
                "speedUnitIndex", 0));

        // Get the results sort field
        SpeedTestDB.ResultSortField sortField = SpeedTestDB.ResultSortField.getSortField(
            SettingsDb.getSettingInt(this, "historySortOrder",
                0));

        // Populate our results
        mResultList = SpeedTestDB.getAllResultsIntoArray(sortField);
        
        // The count comes from a separate SpeedTestDB.getResultsCount query rather than from the
        // size of mResultList.
        TextView resultsCountText = (TextView) findViewById(R.id.tests_count);
        resultsCountText.setText(Long.toString(SpeedTestDB.getResultsCount()));
		FontFactory.setTypefaceAndGlowEffect(resultsCountText, SpeedTestApplication.getDinTypeface(), 0xFF07BAC2, SpeedTestApplication.getResourceScale()*3);
        
        // Find our message view
        if (mResultsMessage == null) {
            // The message view is looked up and styled only once, then kept in mResultsMessage for
            // later calls.
            mResultsMessage = (TextView)findViewById(R.id.results_message);
    		FontFactory.setTypefaceAndGlowEffect(mResultsMessage, SpeedTestApplication.getDinTypeface(), Color.WHITE, SpeedTestApplication.getResourceScale()*3);
        }

        // If we have any results, then show the results list
        if (mResultList.size() > 0) {
            // A new adapter is created on each reload; it holds no copy of the list and reads
            // mResultList whenever it is asked for rows.
            mResultListAdapter = new ResultListAdapter();

            mListView.setAdapter(mResultListAdapter);
            // Row taps go to onItemClick in this activity, which opens the details screen.
            mListView.setOnItemClickListener(this);                
 
            // With results present the message fades from opaque to transparent; in the empty
            // branch it is made visible and fades in instead.
            mResultsMessage.startAnimation(AnimationFactory.animationFade(1.0f, 0.0f, 0, null));
        } else {
            mResultsMessage.setVisibility(View.VISIBLE);
            mResultsMessage.startAnimation(AnimationFactory.animationFade(0.0f, 1.0f, 0, null));
        }
    }
    
   /**
    * Used by ResultListAdapter.getView to inflate each row.
    */
   private LayoutInflater getActivityLayoutInflater() {
        return getLayoutInflater();
    }

   /**
    * Loads the details of a specific speed test
    * @param testResult The speed test result for which to load details for.
    */
   protected void loadResultsDetailActivity(TestResult testResult) {
       // Any exception while building or starting the intent is caught and shown as the
       // cannot-load dialog instead of leaving the activity.
       try {
           // Our intents to open the details activity          
           Intent resultsDetailActivityIntent = new Intent(this, ResultsDetailsActivity.class);

           // The details screen receives the result id; the date is added as epoch milliseconds
           // only when the result has one.
           resultsDetailActivityIntent.putExtra("testResultId",
             testResult.getResultId());

           Date date = testResult.getDate();
           if (null != date) {
               resultsDetailActivityIntent.putExtra("testDate",
                       date.getTime());
           }

           // Open our details activity
           startActivity(resultsDetailActivityIntent);
       } catch (Exception e) {
           // The selected test result could not be opened.
         showDialog(DIALOG_PROBLEM_LOADING_RESULT_DETAIL);
       }        

   }

    /**
     * Creates and adds our options menu items to the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order values 0 and 1 place export above delete-all in the menu.
        menu.add(0, MENU_MAKECSVANDEMAIL_RESULTS, 0, getString(R.string.export_to_csv_and_email));
        menu.add(0, MENU_DELETEALL_RESULTS, 1, getString(R.string.delete_all_results));

        // Returning true makes the menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for unrecognised ids so the framework can handle them.
        boolean handled = false;

        switch(item.getItemId()) {
            case MENU_MAKECSVANDEMAIL_RESULTS:
                makeCsvAndEmail();
                handled = true;
                break;
            case MENU_DELETEALL_RESULTS:
                // Removes every stored result; populateFields then finds an empty list, updates
                // the count and fades in the empty message.
                SpeedTestDB.removeAllResults();
                populateFields();
                mListView.invalidateViews();
                
                 //Analytics tracking custom events - delete all results	    	    	
        	    	SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, SpeedTestApplication.GA_TRACKER_EVENT_DELETE_ALL_RESULTS, null, -1);
                
                handled = true;
                break;

            default:
                break;
        }
        
        return handled;
    }

    
    
    /**
     * The worker thread for the current export; makeCsvThreadHandler reads its state when a
     * message arrives.
     */
    MakeCsvThread makeCsvThread;
    /**
     * Assigned in onCreateDialog when the DIALOG_MAKECSV dialog is built.
     */
    ProgressDialog progressDialog;
    
    /**
     * Export flow: show the progress dialog, try to create speedtest/export.csv on external
     * storage, then start the worker, which falls back to in-memory text when no file path was
     * set.
     */
    protected void makeCsvAndEmail() {
        
        if (progressDialog != null) {
            progressDialog = null;
        }
        
		// The spinner appears before any file work and is dismissed later by makeCsvThreadHandler.
		showDialog(DIALOG_MAKECSV);
                
        // A new thread is made for each export; until setSdCardFilename gets a non-empty path it
        // writes to memory.
        makeCsvThread = new MakeCsvThread(makeCsvThreadHandler);
        try {
          // Only a mounted external storage gets a file; otherwise the CSV goes into the email
          // body as text.
          if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File fileLocation = new File(
                Environment.getExternalStorageDirectory(), "speedtest");
            // The mkdirs result is not read; the existence check that follows decides whether a
            // file is attempted.
            if (!fileLocation.exists()) {
              fileLocation.mkdirs();
            }
            if (fileLocation.exists()) {
              // An older export.csv is deleted first, since createNewFile returns false for a file
              // that already exists.
              File file = new File(fileLocation.getAbsolutePath(), "export.csv");
              if (file.exists()) {
                file.delete();
              }
              // The path is handed to the thread only when the file was newly created; otherwise
              // the export stays in memory.
              if (file.createNewFile()) {
                makeCsvThread.setSdCardFilename(file.getAbsolutePath());
              }
            }
            else {
              SpeedTestApplication.sInstance.getLogger().w(LOGTAG, "Could not create file path:" + fileLocation);
            }
          }
        }
        catch (Exception ex) {
          // Any exception while preparing the file is logged and the export goes on in memory,
          // because the path is the last thing set in the try block.
          SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "Error creating export file", ex);
        }
        
        // Reached on every path, so the worker starts whether or not a file was prepared.
        makeCsvThread.start();
    }

 
	/**
	 * Called by showDialog with the ids above; any other id yields a null dialog.
	 */
	@Override
    protected android.app.Dialog onCreateDialog(int id) {
        Dialog dialog = null;        
        
        switch (id) {
        
        case DIALOG_MAKECSV:
            // Spinner style, since the worker reports no progress, only completion.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.building_csv_file));
            dialog = progressDialog;
            
            break;
			
        case DIALOG_MAKECSVERROR:
            
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 
            // The same text is used for every export error, whatever the cause.
            alertDialog.setMessage(getString(R.string.there_are_no_results_to_export_dot));
            alertDialog.setNegativeButton(R.string.ok_uppercase, new DialogInterface.OnClickListener() {                                                                                                        
                public void onClick(DialogInterface dialog, int id) {
                    // OK only cancels the dialog; nothing else happens.
                    dialog.cancel();
                }
            });

            dialog = alertDialog.create();
            
            break;
            
           case DIALOG_PROBLEM_LOADING_RESULT_DETAIL:
        	   // Alert for a result whose details screen could not be started; OK just cancels it.
        	   AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	   			builder.setMessage(getString(R.string.cannot_load_result));
	   			builder.setNegativeButton(R.string.ok_uppercase, new DialogInterface.OnClickListener() {                                                                                                        
	   				public void onClick(DialogInterface dialog, int id) {
	   					dialog.cancel();
	   	   		}
	   		});

            dialog = builder.create();
    	   
            break;
        }

        return dialog;
    }
    
    /**
     * Builds a send intent whose body is the localized text, three newlines and the CSV text; a
     * null csvText gives the localized text followed by three newlines.
     */
    protected void sendCsvEmail(String csvText, String csvAttachFilePath) {
      //Analytics tracking custom events - make csv and email
  	    	SpeedTestApplication.getGaTracker().trackEvent(SpeedTestApplication.GA_TRACKER_EVENT, SpeedTestApplication.GA_TRACKER_EVENT_MAKE_CSV_AND_EXPORT, null, -1);
  	    	
        Intent msg = new Intent(android.content.Intent.ACTION_SEND);
        String localizedBody = getString(R.string.email_body_with_csv);
        String emailBody = String.format("%s\n\n\n%s", localizedBody,
          (null != csvText) ? csvText : "");
        msg.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        msg.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.speedtest_dot_net_iphone_results_csv_export));
        // A single empty recipient is placed in the email extra, leaving the address field blank.
        msg.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
        // The file is attached only for a non-empty path, as a file scheme URI.
        if (null != csvAttachFilePath && csvAttachFilePath.length() > 0) {
          msg.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+csvAttachFilePath));
        }
        msg.setType("text/plain");
        // The chooser lets the user pick any app that accepts a plain-text send.
        startActivity(Intent.createChooser(msg, "Email"));
  }
    
    /**
     * Built in a field initializer when the activity is created, so handleMessage runs on the main
     * thread.
     */
    final Handler makeCsvThreadHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The worker sets STATE_DONE before it sends, so each message from MakeCsvThread.run
            // passes this check.
            if (makeCsvThread.getRunningState() == MakeCsvThread.STATE_DONE) {
                dismissDialog(DIALOG_MAKECSV);
                // The bundle's errorMessage is not shown here; every error opens the same dialog.
                if (msg.getData().getBoolean("error")) {
                    showDialog(DIALOG_MAKECSVERROR);
                } else {
                    // Only one of the two keys is filled by the worker; sendCsvEmail accepts null
                    // for either.
                    String csvText = msg.getData().getString("CsvText");
                    String csvTextFilePath = msg.getData().getString("CsvFilePath");
                    sendCsvEmail(csvText, csvTextFilePath);
                }
            }
        }
    };
    

    /**
     * Worker that writes the CSV off the main thread and reports the result through the handler it
     * was given.
     */
    protected class MakeCsvThread extends Thread {
        
        Handler mHandler;
        /**
         * Before run starts, mState holds the int default 0, which equals STATE_DONE.
         */
        int mState;
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        int total;
        /**
         * True only when setSdCardFilename received a non-empty path.
         */
        boolean sdCard = false;
        String fileNamePath = null;
        
        MakeCsvThread(Handler h) {
            mHandler = h;
        }
       
        /**
         * Doubles every double quote and wraps the result in quotes: ab"c becomes "ab""c". A null
         * str throws in replace, which run's inner catch turns into an error result.
         */
        private String encodeCsvString(String str) {
          // Replace any quotes in the string with double-quotes
          // so that the quote is properly encoded per the CSV spec.
          StringBuffer sb = new StringBuffer(str.replace(
              "\"",
              "\"\""));
          
          sb.insert(0, "\"");
          sb.append("\"");
          
          return sb.toString();
        }
        
        /**
         * A null or empty name clears sdCard, so run writes to memory instead of a file.
         */
        public void setSdCardFilename(String fileName) {
        
          this.fileNamePath = fileName;
          
          if (null != fileName && fileName.length() > 0) {
            this.sdCard = true;
          }
          else {
            this.sdCard = false;
          }
        }
        
        public void run() {
          // Taking the message from mHandler makes that handler its target for the sendMessage
          // call at the end.
          Message msg = mHandler.obtainMessage();
          Bundle b = new Bundle();      
          try {
              mState = STATE_RUNNING;
              boolean error = false;
              String errorMessage = "";
              String csvText = null;
              
              OutputStream os;
              // Chooses between the prepared file and an in-memory stream whose text goes into the
              // email body.
              if (sdCard) {
                os = new FileOutputStream(this.fileNamePath);
              }
              else {
                os = new StringBufferOutputStream();
              }
             
              // Failures while writing are caught here, and the stream is still closed.
              try {
                writeDataToStream(os);
                
                if (!sdCard) {
                 // Only in the in-memory case is os a StringBufferOutputStream, so the cast holds
                 // here.
                 csvText = ((StringBufferOutputStream) os).toString();
                }
                
              os.close();
              } catch ( Exception ie ) {
                error = true;
                try {
                  os.close();
                } catch (Exception ce) {
                  /* already failed; the error is reported below */
                }
                // The error text is the no-results message, whatever the exception was.
                errorMessage = getString(R.string.there_are_no_results_to_export_dot);
                SpeedTestApplication.sInstance.getLogger().e("CSVCREATE", "Thread Interrupted Exception");
                SpeedTestApplication.sInstance.getLogger().e("CSVCREATE", ie.getMessage());
                SpeedTestApplication.sInstance.getLogger().e("CSVCREATE", ie.toString());
              }
              
              b.putBoolean("complete", true);
              b.putBoolean("error", error);
              if (error) {
                b.putString("errorMessage", errorMessage);
              }
              // Exactly one of CsvFilePath or CsvText is put in the bundle, chosen by the same
              // flag that picked the stream.
              if (this.sdCard) {
                b.putString("CsvFilePath", this.fileNamePath);
              }
              else {
                b.putString("CsvText", csvText);
              }
              
              msg.setData(b);
         
          } catch (Exception ex) {
            // Reached when an exception escapes the inner block, for example when FileOutputStream
            // cannot open the path.
            SpeedTestApplication.sInstance.getLogger().e(LOGTAG, "Error making csv file", ex);
              b.putBoolean("error", true);
              b.putString("errorMessage", 
                  ex.getLocalizedMessage());           
              msg.setData(b);
          }
          
          // Set before sending so the handler's STATE_DONE check passes.
          mState = STATE_DONE;
          mHandler.sendMessage(msg);
            
        }
        
       
      /**
       * Writes a header row of ten localized column names, then one line per result in mResultList
       * with the same ten fields in the same order.
       */
      private void writeDataToStream(OutputStream os)
          throws UnsupportedEncodingException {
        // Autoflush is off; text is encoded as UTF-8 whatever the device default is.
        PrintStream ps = new PrintStream(os, false, "UTF-8");
        // Export dates use the date_and_time_format pattern, not the pattern used for the
        // on-screen list.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_and_time_format));
        
        // Header names are written without CSV quoting.
        ps.print(String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
            getString(R.string.date),
            getString(R.string.conntype),
            getString(R.string.lat),
            getString(R.string.lon),
            getString(R.string.download),
            getString(R.string.upload),
            getString(R.string.latency),
            getString(R.string.servername),
            getString(R.string.internalip),
            getString(R.string.externalip)
            ));

        // Speeds are always exported in kbps
        SpeedUnit onlyKbps = SpeedUnit.kbps;
        
        // Dump all of the test results to the PrintStream
        for (TestResult result : mResultList) {
             // The first field has no leading comma; every later field is prefixed with one.
             ps.print(String.format("%s", 
              encodeCsvString(sdf.format(result.getDate()))));
             ps.print(String.format(",%s", 
              encodeCsvString(result.getConnectionType().toString())));
             // Latitude and longitude use SpeedTestDB's shared geo format and are then quoted.
             ps.print(String.format(",%s",
                encodeCsvString(SpeedTestDB.getGeoFormat().format(result.getLatitude()))));
             ps.print(String.format(",%s",
                  encodeCsvString(SpeedTestDB.getGeoFormat().format(result.getLongitude()))));

             // Speeds are written unquoted in kbps, whatever unit the screen shows.
             ps.print(String.format(",%s",
              onlyKbps.getSpeedText(result.getDownload())));
              
             ps.print(String.format(",%s", 
              onlyKbps.getSpeedText(result.getUpload())));
              
              // Latency is written as an unquoted integer.
              ps.print(String.format(",%d", result.getLatency()));
              ps.print(String.format(",%s", encodeCsvString(result.getServerName())));
              ps.print(String.format(",%s", encodeCsvString(result.getInternalIp())));
              ps.print(String.format(",%s", encodeCsvString(result.getExternalIp())));
              // Each record ends with a single newline.
              ps.print("\n");
        }            
      }

        
        /**
         * Lets other code set mState; run sets it to running and then to done on its own.
         */
        public void setRunningState(int state) {
            mState = state;
        }
        
        public int getRunningState() {
            return mState;
        }
        
    }

    /**
     * A private internal adapter class that populates the results list.
     */
    private class ResultListAdapter extends BaseAdapter {
        
        public ResultListAdapter() {
            
        }
        
        /**
         * Reads mResultList when called, so a list replaced by populateFields changes the count.
         */
        public int getCount() {
            return mResultList.size();
        }

        /**
         * Returns the position itself, not a TestResult; callers look the result up in
         * mResultList.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call without reusing convertView; passing false keeps the
         * row from being attached to mListView at this point.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

        	final View v = getActivityLayoutInflater().inflate(R.layout.results_listviewrow, mListView, false);
        	
        	// Row widths, margins and padding are adjusted only when the density scale differs
        	// from 1, as in onCreate.
        	if(SpeedTestApplication.getDensityScaleDiff() != 1) {
        		SpeedTestApplication.setDimenForWidth(ResultsActivity.this, v, R.id.bar, R.dimen.result_list_width);
        		SpeedTestApplication.setDimenForHeight(ResultsActivity.this, v, R.id.bar, R.dimen.result_list_height);
        		
        		SpeedTestApplication.setDimenForWidth(ResultsActivity.this, v, R.id.results_date, R.dimen.result_row_date_width);
                SpeedTestApplication.setDimenForWidth(ResultsActivity.this, v, R.id.results_download, R.dimen.result_row_download_width);
                SpeedTestApplication.setDimenForWidth(ResultsActivity.this, v, R.id.results_upload, R.dimen.result_row_upload_width);
                SpeedTestApplication.setDimenForWidth(ResultsActivity.this, v, R.id.results_ping, R.dimen.result_row_ping_width);
        		
        		SpeedTestApplication.setDimenForMarginLeft(ResultsActivity.this, v, R.id.results_conntype, R.dimen.result_row_conntype_leftmargin);
                SpeedTestApplication.setDimenForMarginLeft(ResultsActivity.this, v, R.id.results_date, R.dimen.result_row_date_leftmargin);
                SpeedTestApplication.setDimenForMarginLeft(ResultsActivity.this, v, R.id.results_download, R.dimen.result_row_download_leftmargin);
                
                SpeedTestApplication.setDimenForPaddingLeft(ResultsActivity.this, v, R.id.results_upload, R.dimen.result_row_upload_leftpadding);
                SpeedTestApplication.setDimenForPaddingLeft(ResultsActivity.this, v, R.id.results_ping, R.dimen.result_row_ping_leftpadding);
        	}

            TestResult testResult = mResultList.get(position);
            
            ImageView resultConnTypeImageView = (ImageView) v.findViewById(R.id.results_conntype);
            // Only Wifi gets the wifi icon; every other connection type falls to the default
            // branch.
            switch (testResult.getConnectionType()) {
                case Wifi:
                    resultConnTypeImageView.setImageResource(R.drawable.results_icon_wifi);
                    break;
                default:
                    // Every non-Wifi connection type uses the cell icon.
                    resultConnTypeImageView.setImageResource(R.drawable.results_icon_cell);
                    break;
            }

            TextView resultDateTextView = (TextView) v.findViewById(R.id.results_date);
            // Uses the static format set in onCreate.
            resultDateTextView.setText(sResultDateFormat.format(testResult.getDate()));
    		FontFactory.setTypefaceOnTextView(resultDateTextView, SpeedTestApplication.getDinTypeface());

            TextView resultDownloadTextView = (TextView)v.findViewById(R.id.results_download);
            // The speed text and unit are joined with ## markers around the unit: speed text S and
            // unit U give S##U##, which setSpanBetweenTokens receives with a half-size span.
            String downloadText = String.format("%s##%s##", 
            	mCurrentSpeedUnit.getSpeedText(testResult.getDownload()), mCurrentSpeedUnit.toString());
        	resultDownloadTextView.setText(StringUtils.setSpanBetweenTokens(downloadText, "##", new RelativeSizeSpan(0.5f)));
    		FontFactory.setTypefaceOnTextView(resultDownloadTextView, SpeedTestApplication.getDinTypeface());

            TextView resultUploadTextView = (TextView)v.findViewById(R.id.results_upload);
            String uploadText = String.format("%s##%s##", 
            	mCurrentSpeedUnit.getSpeedText(testResult.getUpload()), mCurrentSpeedUnit.toString());
        	resultUploadTextView.setText(StringUtils.setSpanBetweenTokens(uploadText, "##", new RelativeSizeSpan(0.5f)));
    		FontFactory.setTypefaceOnTextView(resultUploadTextView, SpeedTestApplication.getDinTypeface());

            TextView resultPingTextView = (TextView)v.findViewById(R.id.results_ping);
            // Latency uses the same ## layout with a literal ms unit.
            String pingText = String.format("%d##%s##", testResult.getLatency(), "ms");
        	resultPingTextView.setText(StringUtils.setSpanBetweenTokens(pingText, "##", new RelativeSizeSpan(0.5f)));
    		FontFactory.setTypefaceOnTextView(resultPingTextView, SpeedTestApplication.getDinTypeface());

            // A tap on the bar goes to onItemClick with this row's position, so it opens the same
            // details screen as a list item click.
            v.findViewById(R.id.bar).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View arg0) {
                        onItemClick(mListView, v, position, getItemId(position));
                    }
            });
            
            return v;
        }
        
    }



	// When item is selected from list, open up the details activity 
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        
        // Position indexes mResultList directly, which matches the adapter's rows because getCount
        // and getView read the same list.
        TestResult testResult = mResultList.get(position);
        // Open the results details activity
        loadResultsDetailActivity(testResult);
	}
}
