/*
 * This is the login screen. It fills the email and password fields and a version title from the
 * extras that compose puts in the intent, then starts a login when a button or the back key is
 * pressed. performLogin hands the credentials to a LoginThread, which calls Session.login off the
 * UI thread and posts the result name back to loginHandler. The handler removes the progress
 * dialog, then finishes, shows a toast, or shows one of the dialogs that onCreateDialog builds by
 * id. The update dialog finishes the activity when it is dismissed.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Constants;
import com.garbero.android.logic.Session;
import com.garbero.android.util.Common;

public class LoginActivity extends BaseActivity
{
	/* Intent extras keys. */
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "pass";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_APP_VERSION = "app_version";
	public static final String EXTRA_SKIPPED = "login_skipped";
	
	/* Broadcast actions. */
	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";
	
	/* Dialog identifiers. */
	private static final int LOGIN_PROGRESS_DIALOG = 1;
	private static final int UPDATE_DIALOG = 2;
	private static final int WRONG_CREDENTIALS_DIALOG = 3;
	private static final int WRONG_APPLICATION_DIALOG = 4;
	private static final int TOO_MANY_DEVICES_DIALOG = 5;
	private static final int APPLICATION_INACTIVE_DIALOG = 6;
	
	/* UI components. */
	private TextView txvAppVersion;
	private EditText etxEmail;
	private EditText etxPassword;
	
	/* Other. */
	private LoginThread loginThread;
	
	/**
	 * The handler is created while the activity is constructed, so the no-argument Handler is
	 * bound to the main thread. That lets handleMessage update dialogs and finish the activity.
	 */
	private final Handler loginHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			// removeDialog drops the managed dialog, so the next login's showDialog builds a fresh
			// progress dialog.
			removeDialog(LOGIN_PROGRESS_DIALOG);
			
			// The result arrives as enum text from LoginThread.run, and valueOf turns it back into
			// the constant.
			Session.LoginResult loginRes = Session.LoginResult.valueOf(message.getData().getString("result"));
			Bootstrap bootstrap = Garbero.getClient().getActiveSession().getBootstrap();
			// A missing bootstrap counts as no update.
			boolean hasUpdate = bootstrap != null && bootstrap.hasUpdate();
			
			// When updates are ignored, restricted results are let through as a successful login.
			if (Constants.Config.IGNORE_UPDATES && loginRes.isRestricted())
				loginRes = Session.LoginResult.OK;
			
			if (loginRes.isOK())
			{
				finish();
				
				// The toast uses the application context because the activity has already been
				// asked to finish. It needs an update to exist and updates not to be ignored.
				if (hasUpdate && !Constants.Config.IGNORE_UPDATES)
				{
					Toast.makeText(getApplicationContext(), getString("toast_update"), Toast.LENGTH_LONG).show();
				}
			}
			else if (loginRes.isRestricted())
			{
				// For CANT_LOG the toast appears only when there is no update, since an update
				// shows the update dialog instead.
				if (loginRes == Session.LoginResult.CANT_LOG && !hasUpdate)
					Toast.makeText(getApplicationContext(), getString("toast_cant_log"), Toast.LENGTH_LONG).show();

				if (hasUpdate)
				{
					// The activity stays open until this dialog is dismissed; its dismiss listener
					// then finishes it.
					showDialog(UPDATE_DIALOG);
				}
				else
				{
					// Without an update, a restricted login closes the screen, and only CANT_RUN
					// adds a toast.
					finish();
					
					if (loginRes == Session.LoginResult.CANT_RUN)
						Toast.makeText(getApplicationContext(), getString("toast_cant_run"), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// A result with no case here leaves the screen open with no dialog, since the
				// progress dialog is already gone.
				switch (loginRes)
				{
					case WRONG_CREDENTIALS:
					{
						showDialog(WRONG_CREDENTIALS_DIALOG);
					}	break;
							
					case WRONG_APPLICATION:
					{
						showDialog(WRONG_APPLICATION_DIALOG);
					}	break;
							
					case TOO_MANY_DEVICES:
					{
						showDialog(TOO_MANY_DEVICES_DIALOG);
					}	break;
							
					case APPLICATION_INACTIVE:
					{
						showDialog(APPLICATION_INACTIVE_DIALOG);
					}	break;
				}
			}
		}
	};
	
	private final View.OnClickListener mLoginButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			performLogin(false);
		}
	};
	
	private final View.OnClickListener mAnonLoginButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			performLogin(true);
		}
	};
	
	/**
	 * NEW_TASK lets callers outside an activity start this screen, such as Notifier's broadcast
	 * receiver. The version extra must be set, because onCreate reads its name and number
	 * directly.
	 */
	public static Intent compose(Context context, String email, String password, String appId, Version appVersion)
	{
		Intent intent = new Intent(context, LoginActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		intent.putExtra(EXTRA_EMAIL, email);
		intent.putExtra(EXTRA_PASSWORD, password);
		intent.putExtra(EXTRA_APP_KEY, appId);
		intent.putExtra(EXTRA_APP_VERSION, appVersion);
		
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must run before the layout is set, because Android rejects window features
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView("login");
		
		txvAppVersion = (TextView)findViewByName("app_version");
		
		etxEmail = (EditText)findViewByName("email_edit");
		
		etxPassword = (EditText)findViewByName("password_edit");
		
		Intent intent = getIntent();
		
		Version version = intent.getParcelableExtra(EXTRA_APP_VERSION);
		String title = getString("login_app_version", version.getName(), version.getNumber());
		
		txvAppVersion.setText(title);
		// A missing email or password extra leaves that field empty.
		etxEmail.setText(intent.getStringExtra(EXTRA_EMAIL));
		etxPassword.setText(intent.getStringExtra(EXTRA_PASSWORD));
		
		findViewByName("btn_login").setOnClickListener(mLoginButtonListener);
		findViewByName("btn_anon_login").setOnClickListener(mAnonLoginButtonListener);
		
		// The back and next buttons are hidden on this screen. The layout must contain them, or
		// these calls fail on a null view.
		findViewByName("btn_back").setVisibility(View.GONE);
		findViewByName("btn_next").setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		// Back does not leave the screen; it starts an anonymous login instead.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			performLogin(true);
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	private void performLogin(boolean anonymous)
	{
		// An anonymous login sends Constants.ANONYMOUS_EMAIL with an empty password and ignores
		// the typed fields.
		String email = anonymous ? Constants.ANONYMOUS_EMAIL : etxEmail.getText().toString();
		String password = anonymous ? "" : etxPassword.getText().toString();
		String appId = getIntent().getStringExtra(EXTRA_APP_KEY);
		Version appVersion = getIntent().getParcelableExtra(EXTRA_APP_VERSION);
		Session session = Garbero.getClient().getActiveSession();
		
		// Without an active session nothing happens: no thread starts and no progress dialog
		// appears.
		if (session != null)
		{
			this.loginThread = new LoginThread(session, loginHandler, email, password, appId, appVersion);
			this.loginThread.start();
			
			showDialog(LOGIN_PROGRESS_DIALOG);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog builds each dialog once per id and reuses it until it is removed. An unknown
		// id gives null.
		Dialog dialog = null;
		
		switch (id)
		{
			case LOGIN_PROGRESS_DIALOG:
			{
				dialog = createLoginProgressDialog();
			}	break;
						
			case UPDATE_DIALOG:
			{
				dialog = createUpdateDialog();
			}	break;
				
			case WRONG_CREDENTIALS_DIALOG:
			{
				dialog = createWrongCredentialsDialog();
			}	break;
				
			case WRONG_APPLICATION_DIALOG:
			{
				dialog = createWrongApplicationDialog();
			}	break;
				
			case TOO_MANY_DEVICES_DIALOG:
			{
				dialog = createTooManyDevicesDialog();
			}	break;
				
			case APPLICATION_INACTIVE_DIALOG:
			{
				dialog = createApplicationInactiveDialog();
			}	break;
		}
		
		return dialog;
	}
	
	private Dialog createLoginProgressDialog()
	{
		// Back is swallowed, so the spinner goes away only when loginHandler removes it after the
		// thread reports.
		ProgressDialog pd = new ProgressDialog(this)
		{
			@Override
			public void onBackPressed()
			{
				// do nothing!!
			}
		};
		
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getString("login_progress"));
		
		return pd;
	}
	
	private Dialog createUpdateDialog()
	{
		// The dialog takes the session's bootstrap as it is when the dialog is first built.
		Bootstrap bootstrap = Garbero.getClient().getActiveSession().getBootstrap();		
		UpdateDialog ud = new UpdateDialog(this, bootstrap);
		
		ud.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
		
		return ud;
	}
	
	private Dialog createWrongCredentialsDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb.setMessage(getString("login_wrong_credentials"));
		adb.setTitle(getString("login_failed"));
		// This dialog cannot be cancelled and leaves the activity open, so the user can correct
		// the credentials and try again.
		adb.setCancelable(false);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		
		return adb.create();
	}
	
	private Dialog createWrongApplicationDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb.setMessage(getString("login_wrong_application"));
		adb.setTitle(getString("login_failed"));
		// OK on this dialog also closes the login screen.
		adb.setCancelable(false);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		});
		
		return adb.create();
	}
	
	private Dialog createTooManyDevicesDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb.setMessage(getString("login_too_many_devices"));
		adb.setTitle(getString("login_failed"));
		// Unlike the two dialogs above, this one is cancelable. Back dismisses it without
		// finishing the activity, while OK finishes.
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		});
		
		return adb.create();
	}
	
	private Dialog createApplicationInactiveDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb.setMessage(getString("login_application_inactive"));
		adb.setTitle(getString("login_failed"));
		// This behaves like the too-many-devices dialog: OK finishes, and back only cancels.
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		});
		
		return adb.create();
	}
	
	/**
	 * The class is static, so it holds the session and handler but not the activity.
	 */
	static class LoginThread extends Thread
	{
		private final Session session;
		private final Handler handler;
		private final String email, password, appKey;
		private final Version appVersion;
		
		public LoginThread(Session session, Handler handler, String email, String password, String appKey, Version appVersion)
		{
			this.session = session;
			this.handler = handler;
			this.email = email;
			this.password = password;
			this.appKey = appKey;
			this.appVersion = appVersion;
		}
		
		@Override
		public void run()
		{
			// It blocks on the login call with the current timestamp, then posts one message that
			// holds the result text under the "result" key handleMessage reads.
			Session.LoginResult loginRes = session.login(email, password, Common.getCurrentTimestamp(), appKey, appVersion);			
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			
			bundle.putString("result", loginRes.toString());
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
