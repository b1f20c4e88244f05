/*
 * Main launcher activity. onCreate lays out five buttons, routes their clicks to this activity,
 * runs InboxDirCreator and applies the app fonts. Every onResume checks whether JSStorage is
 * initialized and starts NewSecureStorage if it is not, so a user without a store is sent there
 * each time this screen comes to the front. onClick matches the clicked view by identity against
 * the stored button fields and launches the matching screen.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.ui.tabs.TabController;

/**
 * Main screen: opens the phone, messages, notes, settings and about screens, and sends a new
 * user to create the secure storage.
 */
public class CryptoPhone extends Activity implements View.OnClickListener {
	public static final String TAG = CryptoPhone.class.getName();
	// the inbox directory, set by InboxDirCreator
	static String statusText = "";

	private View phoneButton = null;
	private View messagesButton = null;
	private View notesButton = null;
	private View settingsButton = null;
	private View aboutButton = null;

	/**
	 * Finds a view and makes this activity its click listener; an id missing from R.layout.main
	 * gives a null view and a NullPointerException here.
	 */
	private View bind(int id) {
		View view = findViewById(id);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// onCreate runs on the UI thread, so runOnUiThread runs InboxDirCreator at once, before
		// the buttons are bound.
		runOnUiThread(new InboxDirCreator(this));

		phoneButton = bind(R.id.btnMainPhone);
		messagesButton = bind(R.id.btnMainMessages);
		notesButton = bind(R.id.btnMainNotes);
		settingsButton = bind(R.id.btnMainSettings);
		aboutButton = bind(R.id.btnMainAbout);

		FontHelper.applyFonts(this, findViewById(R.id.layoutMain));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is checked on every resume, not once in onCreate, so leaving NewSecureStorage
		// without creating a store opens it again.
		if (!JSStorage.getInstance().isInitialized()) {
			startActivity(new Intent(this, NewSecureStorage.class));
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		if (v == phoneButton) {
			intent = new Intent(this, TabController.class);
			intent.putExtra("TABCHOICE", "SECURE_CALL");
			// The in-call flag is read from the engine at click time and is not updated after
			// TabController starts.
			intent.putExtra("INCALL", PhoneControl.isInCall());
		} else if (v == messagesButton) {
			intent = new Intent(this, SmsConversation.class);
		} else if (v == notesButton) {
			intent = new Intent(this, SecureNotes.class);
		} else if (v == settingsButton) {
			intent = new Intent(this, SettingsActivity.class);
		} else if (v == aboutButton) {
			intent = new Intent(this, AboutActivity.class);
		}
		// The intent stays null for any view that is not one of the five buttons, and then nothing
		// is started.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
