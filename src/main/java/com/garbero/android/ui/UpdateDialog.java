/*
 * Shows a dialog about a new app version using data from a Bootstrap, with every view and string
 * looked up by name through a ResourceManager. The constructor works out the offered version and
 * whether the update is mandatory. onCreate then fills the layout, hides the link and changelog
 * sections when the bootstrap lacks them, and wires the two buttons. The perform button opens the
 * update link in a viewing activity. The skip button and the back key both dismiss the dialog and
 * show a toast whose text depends on whether the update is mandatory.
 */
package com.garbero.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.util.Network;

/**
 * Dialog displayed to inform the user about pending updates.
 */
public final class UpdateDialog extends Dialog {

	private static final String TAG = UpdateDialog.class.getSimpleName();

	private Context context;
	private Context appContext;
	private Bootstrap bootstrap;
	private Version version;
	private boolean mandatory;
	private ResourceManager resourceManager;

	private String getString(String name, Object... args) {
		return resourceManager.getString(name, args);
	}

	/**
	 * Returns null for a null or empty name, or when the resource id is zero or negative. The
	 * callers in onCreate cast and dereference the result without checking, so every name they use
	 * must exist in the "update" layout.
	 */
	private View findViewByName(String name) {
		View res;
		if (name == null || name.length() == 0) {
			res = null;
		} else {
			int id = resourceManager.getId(name);
			res = id <= 0 ? null : findViewById(id);
		}
		return res;
	}

	/**
	 * Creats update dialog.
	 *
	 * @param context context to use, must not be null
	 * @param bs      bootstrap info
	 */
	public UpdateDialog(Context context, Bootstrap bs) {
		super(context);
		this.context = context;
		this.appContext = context.getApplicationContext();
		this.bootstrap = bs;
		this.version = bootstrap != null ? bs.getCurrentVersion() : null;
		// A null bootstrap gives false; otherwise the update is mandatory exactly when the
		// FLAG_RUN bit is clear, for example when the permissions value is 0.
		this.mandatory = bootstrap != null && (bootstrap.getPermissions() & Bootstrap.FLAG_RUN) == 0;
		this.resourceManager = new ResourceManager(context);
		// The "ui" values must be loaded here, before onCreate or onBackPressed call getString.
		this.resourceManager.loadValues("ui");
	}

	@Override
	public void onBackPressed() {
		// The toast uses the application context rather than the dialog's own context.
		dismiss();
		String str = getString(mandatory ? "toast_cant_run" : "toast_cant_log");
		Toast.makeText(appContext, str, Toast.LENGTH_LONG).show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before any findViewByName call, since findViewById searches
		// this layout.
		setContentView(resourceManager.getLayoutView("update"));
		setTitle(getString(mandatory ? "update_required_title" : "update_title"));
		((TextView) findViewByName("update_version")).setText(version != null ? version.getName() + " ("
				+ Integer.toString(version.getNumber()) + ")" : "(None)");

		// Without a link the perform button is hidden and the skip button is relabelled as a close
		// button.
		if (bootstrap != null && bootstrap.getUpdateLink() != null) {
			((TextView) findViewByName("update_link")).setText(bootstrap.getUpdateLink());
		} else {
			findViewByName("update_link_layout").setVisibility(View.GONE);
			findViewByName("update_perform_btn").setVisibility(View.GONE);
			((Button) findViewByName("update_skip_btn")).setText(getString("update_close_btn"));
		}

		if (bootstrap != null && bootstrap.getChangeLog() != null) {
			((TextView) findViewByName("update_changelog")).setText(bootstrap.getChangeLog());
		} else {
			findViewByName("update_changelog_layout").setVisibility(View.GONE);
		}

		// The "update_intro" string is formatted with either "MANDATORY" or "recommended" as its
		// argument.
		String introText = getString("update_intro", mandatory ? "MANDATORY" : "recommended");
		((TextView) findViewByName("update_introText")).setText(introText);
		((TextView) findViewByName("update_warningText")).setText(getString(mandatory ? "update_warning_mandatory"
				: "update_warning_recommended"));

		Button btnPerform = (Button) findViewByName("update_perform_btn");
		btnPerform.setEnabled(bootstrap != null && bootstrap.getUpdateLink() != null);
		btnPerform.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The link is read again at click time and nothing happens when it is null.
				String url = bootstrap.getUpdateLink();
				if (url != null) {
					dismiss();
					Intent i = new Intent(Intent.ACTION_VIEW, Network.getUri(url));
					context.startActivity(i);
				}
			}

		});

		Button btnSkip = (Button) findViewByName("update_skip_btn");
		btnSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skip shares the back-key path, so both dismiss the dialog and show the same
				// toast.
				onBackPressed();
			}

		});
	}

}
