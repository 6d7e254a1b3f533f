/*
 * This is the problem report screen. It shows the screenshot whose file path arrives in the intent
 * and takes a message from the user. On the report button it queues the message on the active
 * session as an ISSUE with the screenshot attached, while cancel and the back key just finish. The
 * typed message survives recreation through saved instance state.
 */
package com.garbero.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Tree;
import com.garbero.android.logic.Session;
import com.garbero.android.util.Common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProblemActivity extends BaseActivity
{
	/* State keys. */
	public static final String STATE_MESSAGE = "message";
	
	/* Intent extras. */
	public static final String EXTRA_SCREENSHOT_PATH = "path";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CANCELED = "canceled";
	public static final String EXTRA_ANONYMOUS = "anonymous";
	
	/* UI components. */
	private EditText etxMessage;
	private Button btnNext;
	private Button btnBack;
	private ImageView imvScreenshot;
	private TextView txtIncludesScreen;
	
	/* Other. */
	private String screenshotPath;
	
	/**
	 * Both footer buttons share this listener and are told apart by resource name. A click on any
	 * other view does nothing.
	 */
	private final View.OnClickListener buttonsListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (isViewNamed(view, "btn_next"))
			{
				sendReport();
			}
			else if (isViewNamed(view, "btn_back"))
			{
				finish();
			}
		}
	};
	
	public static Intent compose(Context context, boolean anonymous, String screenshotPath)
	{
		return new Intent(context, ProblemActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(EXTRA_ANONYMOUS, anonymous)
				.putExtra(EXTRA_SCREENSHOT_PATH, screenshotPath);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView("problem");
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		this.btnNext = (Button)findViewByName("btn_next");
		this.btnBack = (Button)findViewByName("btn_back");
		this.etxMessage = (EditText)findViewByName("message_edit");
		this.imvScreenshot = (ImageView)findViewByName("screenshot_img");
		this.txtIncludesScreen = (TextView)findViewByName("problem_includes_screen");
		
		this.btnNext.setOnClickListener(this.buttonsListener);
		this.btnBack.setOnClickListener(this.buttonsListener);
		
		this.screenshotPath = getIntent().getStringExtra(EXTRA_SCREENSHOT_PATH);
		
		if (this.screenshotPath != null)
		{
			// A file that cannot be decoded gives a null bitmap, which leaves the image view
			// empty.
			Bitmap screenshot = BitmapFactory.decodeFile(this.screenshotPath);
			
			this.imvScreenshot.setImageBitmap(screenshot);
		}
		else
		{
			// Without a path, both the image and its caption are removed from the layout.
			this.imvScreenshot.setVisibility(View.GONE);
			this.txtIncludesScreen.setVisibility(View.GONE);
		}

		this.btnNext.setText(getString("problem_report"));
		this.btnBack.setText(getString("ui_cancel"));
		
		// After recreation this restores the text saved by onSaveInstanceState. getString reads
		// the String stored there with putSerializable.
		if (savedInstanceState != null)
			this.etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
		
		// The buttons are forced visible here, whatever the layout's default is.
		this.btnNext.setVisibility(View.VISIBLE);
		this.btnBack.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		// This is skipped when the field was never assigned.
		if (this.etxMessage != null)
			out.putSerializable(STATE_MESSAGE, this.etxMessage.getText().toString());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	private void sendReport()
	{
		String text = this.etxMessage.getText().toString();
		
		// Empty text shows a toast and keeps the screen open, and nothing is sent.
		if (text != null && text.length() != 0)
		{
			//compose problem message
			Tree data = new Tree();
			
			data.setValue("type", "PROBLEM");
			data.setValue("message", text);
			
			Map<String, File> attachments = new HashMap<String, File>();
			
			// Only a given path adds the screenshot attachment; otherwise the map stays empty.
			if (screenshotPath != null)
				attachments.put("screenshot", new File(screenshotPath));
			
			Session session = Garbero.getClient().getActiveSession();
			
			// Without an active session the report is dropped, but the screen still closes.
			if (session != null)
			{
				// The message is queued with the current timestamp. The same text then goes to
				// dispatchProblemReport.
				session.putMessage("ISSUE", Common.getCurrentTimestamp(), data, attachments);
				
				Garbero.dispatchProblemReport(text);
			}
			
			finish();
		}
		else
		{
			//show toast for user to write something
			Toast.makeText(this, getString("problem_toast_no_message"), Toast.LENGTH_LONG)
				.show();
		}
	}
}
