/*
 * Builds screen view trees in code rather than from XML. The login and problem-report screens
 * share one frame, and the update screen is built on its own. Texts, colors, drawables and view
 * ids all come from the resource manager, and sizes go through dip() so they scale with density.
 * createLayoutFrame gives ids to the frame's views, and the screen builders find the header text
 * and content layout by asking id() for the same names. This only works if id() returns the same
 * value each time a name is repeated; callers find buttons and fields the same way.
 */
package com.garbero.android.resources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LayoutFactory {

	/**
	 * Captured once at construction; dip() uses its density for every size built here.
	 */
	private DisplayMetrics displayMetrics;
	private Context context;
	private ResourceManager resMan;

	/**
	 * Both arguments are checked up front, so a null fails here and not partway through building a
	 * screen.
	 */
	public LayoutFactory(Context context, ResourceManager resourceManager) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (resourceManager == null) {
			throw new IllegalArgumentException("Resource manager must not be null");
		}
		this.context = context;
		displayMetrics = context.getResources().getDisplayMetrics();
		resMan = resourceManager;
	}

	/**
	 * Rounds to the nearest pixel: at density 2.0, dip(45) gives 90 + 0.5 = 90.5, which the cast
	 * truncates to 90.
	 */
	private int dip(float dip) {
		return (int) (displayMetrics.density * dip + 0.5f);
	}

	/**
	 * Maps a readable name to a numeric view id. The frame and the screen builders both call this,
	 * so a view given an id in one can be found by findViewById in the other.
	 */
	private int id(String idName) {
		return resMan.generateId(idName);
	}

	private String string(String key) {
		return resMan.getString(key);
	}

	/**
	 * Parses the color text stored under key; Color.parseColor throws IllegalArgumentException for
	 * text it cannot parse.
	 */
	private int color(String key) {
		return Color.parseColor(resMan.getValue("color", key));
	}

	private Drawable drawable(String key) {
		return resMan.getDrawable(key);
	}

	/**
	 * The lp overloads build LinearLayout parameters. When a weight is given, a size of zero along
	 * the layout's axis lets the weight alone share out the space.
	 */
	private LinearLayout.LayoutParams lp(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	private LinearLayout.LayoutParams lp(int width, int height, float weight) {
		return new LinearLayout.LayoutParams(width, height, weight);
	}

	/**
	 * Margins are used as given, in pixels, so callers pass values already run through dip().
	 */
	private LinearLayout.LayoutParams lp(int width, int height, int marginLeft, int marginTop,
			int marginRight, int marginBottom) {
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height);
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}

	private LinearLayout.LayoutParams lp(int width, int height, float weight, int marginLeft,
			int marginTop, int marginRight, int marginBottom) {
		LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height, weight);
		res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		return res;
	}

	/**
	 * Sets all four margins on the object passed in and returns that same object, so callers cast
	 * the result back to the concrete type they passed.
	 */
	private MarginLayoutParams margins(MarginLayoutParams mlp, int left, int top, int right,
			int bottom) {
		mlp.leftMargin = left;
		mlp.topMargin = top;
		mlp.rightMargin = right;
		mlp.bottomMargin = bottom;
		return mlp;
	}

	/**
	 * Each true flag pins that edge of the view to the same edge of the parent. With every flag
	 * false, no rule is added, and the view is placed by rules added later or else at the parent's
	 * top left.
	 */
	private RelativeLayout.LayoutParams rlpParent(int width, int height, boolean left,
			boolean top, boolean right, boolean bottom) {
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (left) {
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		return res;
	}

	/**
	 * With horz and vert both true the view is centered both ways, and with horz only it is
	 * centered across. With horz false it is centered vertically, whatever vert says.
	 */
	private RelativeLayout.LayoutParams rlpCenter(int width, int height, boolean horz, boolean vert) {
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (horz) {
			if (vert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		return res;
	}

	/**
	 * Joins the edge rules of rlpParent with the centering choice of rlpCenter, but the centering
	 * flags come in the order vertical, horizontal. For the Next button, (false, false, true,
	 * false, true, false) pins the right edge and, because centerHorz is false, adds
	 * CENTER_VERTICAL.
	 */
	private RelativeLayout.LayoutParams rlp(int width, int height, boolean left, boolean top,
			boolean right, boolean bottom, boolean centerVert, boolean centerHorz) {
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(width, height);
		if (left) {
			res.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		if (top) {
			res.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		if (right) {
			res.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		if (bottom) {
			res.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		if (centerHorz) {
			if (centerVert) {
				res.addRule(RelativeLayout.CENTER_IN_PARENT);
			} else {
				res.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
		} else {
			res.addRule(RelativeLayout.CENTER_VERTICAL);
		}

		return res;
	}

	/**
	 * Returns the root RelativeLayout with an empty content LinearLayout and a header text view
	 * that has no text, for the screen builders to fill.
	 */
	private ViewGroup createLayoutFrame() {
		// Frame looks like this:
		// - Screen wide header panel with logo, Next and Back buttons. Height = 45dip
		// - Main panel under the header, with rounded rectangle background, 10dip margins at
		// right and left, 15dip at top and bottom
		// - Header text view with rounded rectangle background, text size 24, normal font
		// - Vertical LinearLayout with 15dip margins for adding header-specific content
		ViewGroup res;
		{
			// Root relative layout with background color (no radius, always stretched)
			RelativeLayout rootLayout = new RelativeLayout(context);
			rootLayout.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			rootLayout.setBackgroundColor(color("background_color"));
			res = rootLayout;
		}
		RelativeLayout headerLayout;
		{
			// Header layout
			// small green button 'Back' has margins of 7 dip
			// small green button 'Next' has margins of 7 dip

			headerLayout = new RelativeLayout(context);
			// This id is required, because the main panel is placed BELOW this view by id.
			headerLayout.setId(id("header"));
			headerLayout.setGravity(Gravity.CENTER);
			headerLayout.setBackgroundDrawable(drawable("header"));
			headerLayout.setPadding(0, dip(2), 0, 0);
			// Spans the full width, is 45dip tall and is pinned to the top of the root.
			RelativeLayout.LayoutParams rlparams = rlpParent(LayoutParams.FILL_PARENT, dip(45),
					false, true, false, false);
			// margins() returns the object it was given, so the cast only restores the static
			// type.
			rlparams = (RelativeLayout.LayoutParams) margins(rlparams, 0, 0, 0, 0);
			res.addView(headerLayout, rlparams);
			// Add logo
			{
				ImageView headerLogo = new ImageView(context);
				headerLogo.setImageDrawable(drawable("logo"));
				headerLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// Both flags are true, which gives CENTER_IN_PARENT, so the logo sits in the
				// middle of the header between the two buttons.
				headerLayout.addView(headerLogo,
						rlpCenter(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true, true));
			}
			{
				Button headerNext = new Button(context);
				headerNext.setId(id("btn_next"));
				headerNext.setText(string("ui_next"));
				headerNext.setTextColor(Color.WHITE);
				headerNext.setTypeface(Fonts.getNormal(context));
				headerNext.setBackgroundDrawable(drawable("green_button"));
				headerNext.setPadding(dip(3), 0, dip(3), 0);

				// The button fills the header height less 2dip margins at top and bottom, is
				// pinned right and centered vertically, and sits 7dip from the right edge.
				rlparams = rlp(LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT, false, false, true, false, true, false);
				rlparams.bottomMargin = dip(2);
				rlparams.topMargin = dip(2);
				rlparams.rightMargin = dip(7);
				headerLayout.addView(headerNext, rlparams);
			}
			{
				Button headerBack = new Button(context);
				headerBack.setId(id("btn_back"));
				headerBack.setText(string("ui_back"));
				headerBack.setTextColor(Color.WHITE);
				headerBack.setTypeface(Fonts.getNormal(context));
				headerBack.setBackgroundDrawable(drawable("green_button"));
				headerBack.setPadding(dip(3), 0, dip(3), 0);

				// Mirrors the Next button but is pinned left, 7dip from the left edge.
				rlparams = rlp(LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT, true, false, false, false, true, false);
				rlparams.bottomMargin = dip(2);
				rlparams.topMargin = dip(2);
				rlparams.leftMargin = dip(7);
				headerLayout.addView(headerBack, rlparams);
			}
		}
		{
			// Main panel (rounded rectangle)
			RelativeLayout mainLayout = new RelativeLayout(context);
			// Uses the same "rounded_rect" key as the header text view below, so the panel and the
			// title look alike.
			mainLayout.setBackgroundDrawable(drawable("rounded_rect"));

			RelativeLayout.LayoutParams rlparams = rlpParent(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, false, false, false, false);
			// Keeps the main panel under the header, which depends on the header having an id.
			rlparams.addRule(RelativeLayout.BELOW, headerLayout.getId());
			rlparams = (RelativeLayout.LayoutParams) margins(rlparams, dip(10), dip(15), dip(10),
					dip(15));

			res.addView(mainLayout, rlparams);
			TextView headerView;
			{
				// Header text view
				headerView = new TextView(context);
				// Screen builders find this view under "header_text" to set the title, and the
				// content layout is placed BELOW this id.
				headerView.setId(id("header_text"));
				headerView.setTextSize(24);
				headerView.setTextColor(color("emphasize_color"));
				headerView.setTypeface(Fonts.getNormal(context));
				headerView.setBackgroundDrawable(drawable("rounded_rect"));
				headerView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				headerView.setPadding(dip(12), dip(8), 0, dip(8));

				rlparams = rlpParent(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT, false, false, false, false);
				// The only margin is at the bottom, which separates the title from the content
				// under it.
				rlparams = (RelativeLayout.LayoutParams) margins(rlparams, 0, 0, 0, dip(15));

				mainLayout.addView(headerView, rlparams);
			}
			{
				// Content layout
				LinearLayout contentLayout = new LinearLayout(context);
				// Screen builders look this up as "content_layout" and cast it to LinearLayout, so
				// its type has to stay LinearLayout.
				contentLayout.setId(id("content_layout"));
				contentLayout.setOrientation(LinearLayout.VERTICAL);

				rlparams = rlpParent(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, false, false, false, false);
				rlparams.addRule(RelativeLayout.BELOW, headerView.getId());

				rlparams = (RelativeLayout.LayoutParams) margins(rlparams, dip(15), 0, dip(15),
						dip(15));
				mainLayout.addView(contentLayout, rlparams);
			}
		}
		return res;
	}

	/**
	 * Fills the shared frame with a login form: two edit fields, a text view with no text for the
	 * app version, and two buttons at the bottom. Callers reach these views through the names
	 * email_edit, password_edit, app_version, btn_login and btn_anon_login.
	 */
	public View createLoginLayoutView() {
		ViewGroup res = createLayoutFrame();

		{
			// The cast throws ClassCastException if the view under this id is not a TextView, and
			// setText throws NullPointerException if no view is found.
			TextView headerText = (TextView) res.findViewById(id("header_text"));
			headerText.setText(string("login_title"));
		}
		LinearLayout contentLayout = (LinearLayout) res.findViewById(id("content_layout"));
		{
			// The frame already set this layout to vertical, so this call changes nothing.
			contentLayout.setOrientation(LinearLayout.VERTICAL);

			{
				EditText loginEdit = new EditText(context);
				loginEdit.setId(id("email_edit"));
				loginEdit.setHint("Login");
				loginEdit.setHintTextColor(color("emphasize_color"));
				loginEdit.setTextSize(18);
				loginEdit.setTypeface(Fonts.getNormal(context));
				// TYPE_TEXT_VARIATION_NORMAL is zero, so this works out to a text field with the
				// email-address variation.
				loginEdit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						| InputType.TYPE_TEXT_VARIATION_NORMAL);
				contentLayout.addView(loginEdit, lp(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
			}
			{
				EditText passwordEdit = new EditText(context);
				passwordEdit.setId(id("password_edit"));
				passwordEdit.setHint("Password");
				passwordEdit.setHintTextColor(color("emphasize_color"));
				passwordEdit.setTextSize(18);
				passwordEdit.setTypeface(Fonts.getNormal(context));
				// TYPE_TEXT_VARIATION_NORMAL adds nothing here, which leaves a text field with the
				// password variation, so the typed characters are masked.
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_NORMAL
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				contentLayout.addView(passwordEdit, lp(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT, 0, dip(2), 0, 0));
			}
			{
				// Created with no text; it stays empty until a caller sets it through the
				// app_version id.
				TextView appVersionTextView = new TextView(context);
				appVersionTextView.setId(id("app_version"));
				appVersionTextView.setTextSize(14);
				appVersionTextView.setTextColor(Color.GRAY);
				appVersionTextView.setTypeface(Fonts.getNormal(context));
				appVersionTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				contentLayout.addView(appVersionTextView, lp(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
			}

			RelativeLayout buttonsLayout = new RelativeLayout(context);
			buttonsLayout.setPadding(dip(2), dip(2), dip(2), dip(2));
			contentLayout.addView(buttonsLayout, lp(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));

			Button anonLoginButton = new Button(context);
			anonLoginButton.setId(id("btn_anon_login"));
			anonLoginButton.setText(string("login_anon_login_button"));
			anonLoginButton.setBackgroundDrawable(drawable("green_button"));
			anonLoginButton.setTextColor(Color.WHITE);
			anonLoginButton.setTextSize(18);
			anonLoginButton.setTypeface(Fonts.getBold(context));
			anonLoginButton.setGravity(Gravity.CENTER);
			// The anonymous-login button is pinned to the bottom of buttonsLayout, with 15dip
			// above it and 10dip below.
			RelativeLayout.LayoutParams rlparams = rlpParent(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, false, false, false, true);
			buttonsLayout.addView(anonLoginButton, margins(rlparams, 0, dip(15), 0, dip(10)));

			Button loginButton = new Button(context);
			loginButton.setId(id("btn_login"));
			loginButton.setText(string("login_login_button"));
			loginButton.setBackgroundDrawable(drawable("green_button"));
			loginButton.setTextColor(Color.WHITE);
			loginButton.setTextSize(18);
			loginButton.setTypeface(Fonts.getBold(context));
			loginButton.setGravity(Gravity.CENTER);
			rlparams = rlpParent(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false, false,
					false, false);
			// Placing the login button ABOVE the anonymous one needs anonLoginButton's id, so that
			// button is set up and added first.
			rlparams.addRule(RelativeLayout.ABOVE, anonLoginButton.getId());
			buttonsLayout.addView(loginButton, rlparams);
		}
		return res;
	}

	/**
	 * Fills the shared frame with a problem-report form: a prompt, a message field of at least
	 * three lines, and a row with a screenshot thumbnail beside a bulleted list of what the report
	 * includes.
	 */
	public View createProblemLayoutView() {
		ViewGroup res = createLayoutFrame();
		{
			TextView headerText = (TextView) res.findViewById(id("header_text"));
			headerText.setText(string("problem_title"));
		}
		LinearLayout contentLayout = (LinearLayout) res.findViewById(id("content_layout"));
		{
			TextView promptTextView = new TextView(context);
			promptTextView.setText(string("problem_prompt"));
			promptTextView.setTextSize(16);
			promptTextView.setTypeface(Fonts.getNormal(context));
			promptTextView.setTextColor(Color.BLACK);
			contentLayout.addView(promptTextView,
					lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, dip(4)));
		}
		{
			EditText messageEdit = new EditText(context);
			messageEdit.setId(id("message_edit"));
			messageEdit.setTextSize(18);
			messageEdit.setTypeface(Fonts.getNormal(context));
			messageEdit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
			messageEdit.setMinLines(3);
			messageEdit.setHint(string("problem_hint"));
			messageEdit.setGravity(Gravity.LEFT | Gravity.TOP);
			contentLayout.addView(messageEdit,
					lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, dip(3)));
		}
		{
			RelativeLayout infoLayout = new RelativeLayout(context);
			contentLayout.addView(infoLayout, lp(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, dip(2), dip(2), dip(2), dip(2)));
			ImageView screenshotImg;
			{
				screenshotImg = new ImageView(context);
				screenshotImg.setId(id("screenshot_img"));
				screenshotImg.setPadding(dip(2), dip(2), dip(2), dip(2));
				screenshotImg.setScaleType(ImageView.ScaleType.FIT_START);
				// The thumbnail is 80dip wide, pinned left and centered vertically in its row, and
				// FIT_START puts the scaled image at its top left.
				RelativeLayout.LayoutParams rlparams = rlpParent(dip(80),
						LayoutParams.WRAP_CONTENT, true, false, false, false);
				rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
				infoLayout.addView(screenshotImg, margins(rlparams, dip(2), 0, dip(8), 0));
			}
			LinearLayout descLayout = new LinearLayout(context);
			descLayout.setOrientation(LinearLayout.VERTICAL);
			descLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams rlparams = rlpParent(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, false, false, false, false);
			// Puts the description column to the right of the thumbnail, which is why the
			// thumbnail needs an id.
			rlparams.addRule(RelativeLayout.RIGHT_OF, screenshotImg.getId());
			infoLayout.addView(descLayout, rlparams);
			{
				TextView includesTextView = new TextView(context);
				includesTextView.setText(string("problem_includes"));
				includesTextView.setTypeface(Fonts.getNormal(context));
				includesTextView.setTextColor(Color.GRAY);
				descLayout.addView(includesTextView,
						lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
			// Each name gives one bullet line, and its view id and string key are both
			// "problem_includes_" plus the name, as in "problem_includes_logs".
			String[] includes = { "screen", "logs", "comment" };
			for (String incl : includes) {
				TextView txtIncl = new TextView(context);
				txtIncl.setId(id("problem_includes_" + incl));
				txtIncl.setText(string("problem_includes_" + incl));
				txtIncl.setTypeface(Fonts.getNormal(context));
				txtIncl.setTextColor(Color.GRAY);
				// The "dot" drawable is drawn at its intrinsic size to the left of the text, 2dip
				// away.
				txtIncl.setCompoundDrawablesWithIntrinsicBounds(drawable("dot"), null, null, null);
				txtIncl.setCompoundDrawablePadding(dip(2));
				// A 20dip left margin indents the bullet lines under the heading above them.
				descLayout.addView(txtIncl,
						lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, dip(20), 0, 0, 0));
			}
		}
		return res;
	}

	/**
	 * Builds a screen that does not use the shared frame: a vertical layout whose upper part
	 * scrolls through intro, version, link, change log and warning, with Skip and Perform buttons
	 * below it. Every value view has an id, so callers can fill it in after building.
	 */
	public View createUpdateLayoutView() {
		LinearLayout res = new LinearLayout(context);
		res.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		res.setBackgroundColor(color("background_secondary"));
		res.setOrientation(LinearLayout.VERTICAL);
		{
			ScrollView scrollView = new ScrollView(context);
			// A height of 0 with weight 80, against the buttons' weight of 20, gives the scroll
			// area four fifths of the height.
			res.addView(scrollView, lp(LayoutParams.FILL_PARENT, 0, 80.0f));
			{
				LinearLayout mainLayout = new LinearLayout(context);
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(mainLayout, lp(LayoutParams.FILL_PARENT, 0, 80.0f));
				{
					TextView introTextView = new TextView(context);
					introTextView.setId(id("update_introText"));
					introTextView.setText("(Intro text)");
					introTextView.setTextSize(18);
					introTextView.setTextColor(color("text_secondary"));
					introTextView.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);
					mainLayout.addView(introTextView,
							lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, dip(10), 0,
									dip(10)));
				}
				{
					LinearLayout versionLayout = new LinearLayout(context);
					versionLayout.setId(id("update_version_layout"));
					versionLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
					mainLayout.addView(versionLayout,
							lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					{
						TextView versionLabelTextView = new TextView(context);
						versionLabelTextView.setId(id("update_version_label"));
						versionLabelTextView.setText(string("update_version"));
						versionLabelTextView.setTextSize(16);
						versionLabelTextView.setTextColor(color("text_secondary"));
						versionLabelTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						// Each row splits its width 30:70 between a right-aligned label and its
						// value, and the value starts 10dip after the label.
						versionLayout.addView(versionLabelTextView,
								lp(0, LayoutParams.WRAP_CONTENT, 30.0f));

						TextView versionTextView = new TextView(context);
						versionTextView.setId(id("update_version"));
						versionTextView.setText("(Version)");
						versionTextView.setTextColor(color("text_secondary"));
						versionLayout.addView(versionTextView,
								lp(0, LayoutParams.WRAP_CONTENT, 70.0f, dip(10), 0, 0, 0));
					}
				}
				{
					LinearLayout linkLayout = new LinearLayout(context);
					linkLayout.setId(id("update_link_layout"));
					linkLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
					mainLayout.addView(linkLayout,
							lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					{
						TextView linkLabelTextView = new TextView(context);
						linkLabelTextView.setId(id("update_link_label"));
						linkLabelTextView.setText(string("update_link"));
						linkLabelTextView.setTextSize(16);
						linkLabelTextView.setTextColor(color("text_secondary"));
						linkLabelTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						linkLayout.addView(linkLabelTextView,
								lp(0, LayoutParams.WRAP_CONTENT, 30.0f));

						TextView linkTextView = new TextView(context);
						linkTextView.setId(id("update_link"));
						linkTextView.setText("(Link)");
						linkTextView.setTextColor(color("text_secondary"));
						linkTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						linkLayout.addView(linkTextView,
								lp(0, LayoutParams.WRAP_CONTENT, 70.0f, dip(10), 0, 0, 0));
					}
				}
				{
					LinearLayout changelogLayout = new LinearLayout(context);
					changelogLayout.setId(id("update_changelog_layout"));
					changelogLayout.setGravity(Gravity.FILL_VERTICAL);
					changelogLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
					mainLayout.addView(changelogLayout,
							lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

					TextView changelogLabelTextView = new TextView(context);
					changelogLabelTextView.setId(id("update_changelog_label"));
					changelogLabelTextView.setText(string("update_changelog"));
					changelogLabelTextView.setTextSize(16);
					changelogLabelTextView.setTextColor(color("text_secondary"));
					changelogLabelTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					changelogLayout.addView(changelogLabelTextView,
							lp(0, LayoutParams.WRAP_CONTENT, 30.0f));

					// The change log has its own ScrollView inside the outer one and takes the 70
					// share of its row.
					ScrollView changelogScroll = new ScrollView(context);
					changelogScroll.setId(id("update_changelog_scroll"));
					changelogLayout.addView(changelogScroll,
							lp(0, LayoutParams.FILL_PARENT, 70.0f, dip(10), 0, 0, 0));

					TextView changelogTextView = new TextView(context);
					changelogTextView.setId(id("update_changelog"));
					changelogTextView.setTextColor(color("text_secondary"));
					changelogScroll.addView(changelogTextView,
							lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				{
					TextView warningTextView = new TextView(context);
					warningTextView.setId(id("update_warningText"));
					warningTextView.setText("(Warning)");
					warningTextView.setTextSize(17);
					warningTextView.setTextColor(color("text_secondary"));
					warningTextView.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);
					mainLayout.addView(warningTextView,
							lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, dip(10), 0,
									dip(10)));
				}
			}
		}
		{
			LinearLayout buttonsLayout = new LinearLayout(context);
			// Weight 20 against the scroll area's 80 gives the button row one fifth of the height.
			res.addView(buttonsLayout, lp(LayoutParams.FILL_PARENT, 0, 20.0f));
			{
				Button skipBtn = new Button(context);
				skipBtn.setId(id("update_skip_btn"));
				skipBtn.setText(string("update_skip_btn"));
				// Equal weights of 50 split the row in half between Skip and Perform.
				buttonsLayout.addView(skipBtn,
						lp(0, LayoutParams.WRAP_CONTENT, 50.0f));

				Button performBtn = new Button(context);
				performBtn.setId(id("update_perform_btn"));
				performBtn.setText(string("update_perform_btn"));
				buttonsLayout.addView(performBtn,
						lp(0, LayoutParams.WRAP_CONTENT, 50.0f));
			}
		}
		return res;
	}
}
