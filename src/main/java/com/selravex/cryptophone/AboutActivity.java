/*
 * Shows the About screen with the OS release, the app version and five buttons that this activity
 * handles itself. The app version gets a " Debug" suffix on debuggable builds. Each click builds
 * an intent chosen by the button and the device language. Most buttons open ShowManual with a
 * SHOW_CONTENT key, while the legal-info button opens an external web page through the view
 * action.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.ContactHelper;

import java.util.Locale;

/**
 * Managing the About Page
 */

public class AboutActivity extends Activity implements View.OnClickListener {
	private static final String TAG = AboutActivity.class.getName();
	private Button manualButton = null;
	private Button licenceButton = null;
	private Button legalInfoButton = null;
	private Button privacyButton = null;
	private Button disclaimerButton = null;

	@Override
	public void onClick(View v) {
		/*
		 * Opens the desired HTML Page
		 */
		Intent intent = new Intent(this, ShowManual.class);
		// Reorder-to-front brings an already running ShowManual forward instead of stacking
		// another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Both sides of each comparison below are display names in the default locale, so on a
		// German device "Deutsch" is compared with "Deutsch". Any other language takes the
		// fallback branch.
		String currentLanguage = Locale.getDefault().getDisplayLanguage();

		if (v == manualButton) {
			if (currentLanguage.equals(Locale.GERMAN.getDisplayLanguage())) {
				intent.putExtra("SHOW_CONTENT", "SHOW_MANUAL_DE");
			} else if (currentLanguage.equals(Locale.ENGLISH.getDisplayLanguage())) {
				intent.putExtra("SHOW_CONTENT", "SHOW_MANUAL_EN");
			} else {
				// default
				intent.putExtra("SHOW_CONTENT", "SHOW_MANUAL_DE");
			}

		} else if (v == licenceButton) {
			intent.putExtra("SHOW_CONTENT", "SHOW_LICENCE");

		} else if (v == legalInfoButton) {
			if (currentLanguage.equals(Locale.GERMAN.getDisplayLanguage())) {
				// The intent is replaced here, so this page goes to an activity that views the URI
				// and carries none of the flags set above.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.provider-de.example/impressum"));
			} else if (currentLanguage.equals(Locale.ENGLISH.getDisplayLanguage())) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.provider.example/about-this-website"));
			} else {
				// default
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.provider.example/about-this-website"));
			}

		} else if (v == privacyButton) {
			if (currentLanguage.equals(Locale.GERMAN.getDisplayLanguage())) {
				intent.putExtra("SHOW_CONTENT", "SHOW_PRIVACY_DE");
			} else if (currentLanguage.equals(Locale.ENGLISH.getDisplayLanguage())) {
				intent.putExtra("SHOW_CONTENT", "SHOW_PRIVACY_EN");
			} else {
				// default
				intent.putExtra("SHOW_CONTENT", "SHOW_PRIVACY_EN");
			}

		} else if (v == disclaimerButton) {
			if (currentLanguage.equals(Locale.GERMAN.getDisplayLanguage())) {
				intent.putExtra("SHOW_CONTENT", "SHOW_DISCLAIMER_DE");
			} else if (currentLanguage.equals(Locale.ENGLISH.getDisplayLanguage())) {
				intent.putExtra("SHOW_CONTENT", "SHOW_DISCLAIMER_EN");
			} else {
				// default
				intent.putExtra("SHOW_CONTENT", "SHOW_DISCLAIMER_EN");
			}
		}
		// A view that matches none of the buttons still starts ShowManual, but with no
		// SHOW_CONTENT extra.
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		 * Initializes the Button for opening the HTML Pages.
		 * Initializes informations of current OS and app version.
		 */
		super.onCreate(savedInstanceState);

		// remove title bar
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about);

		manualButton = (Button) findViewById(R.id.btnOpenManual);
		manualButton.setOnClickListener(this);

		licenceButton = (Button) findViewById(R.id.btnOpenLicence);
		licenceButton.setOnClickListener(this);

		legalInfoButton = (Button) findViewById(R.id.btnOpenLegalInfo);
		legalInfoButton.setOnClickListener(this);

		privacyButton = (Button) findViewById(R.id.btnOpenPrivacy);
		privacyButton.setOnClickListener(this);

		disclaimerButton = (Button) findViewById(R.id.btnOpenDisclaimer);
		disclaimerButton.setOnClickListener(this);

		TextView osVersionView = (TextView) findViewById(R.id.txtOsVersionContent);
		osVersionView.setText(Build.VERSION.RELEASE);

		try {
			// Flag 0 asks only for basic package info, which includes versionName.
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			TextView appVersionView = (TextView) findViewById(R.id.txtAppVersionContent);

			String buildTypeInfo = ContactHelper.isDebuggable(this) ? " Debug" : "";
			appVersionView.setText(packageInfo.versionName + buildTypeInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version view keeps its layout text and the screen still opens.
			Log.e(TAG, "Could not get info for own package", e);
		}

		// This runs last so every view in the layout already exists when the root is passed on.
		FontHelper.applyFonts(this, findViewById(R.id.layoutAbout));

	}
}
