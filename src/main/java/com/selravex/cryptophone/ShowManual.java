/*
 * Shows one bundled HTML page in a WebView, picked by the SHOW_CONTENT extra. The pages are the
 * manual, licences, legal notice, privacy text or disclaimer, each in German or English. Without
 * extras, or with a value no branch matches, no page is loaded. The app fonts are applied to the
 * layout either way.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.selravex.cryptophone.mecrypt.R;

public class ShowManual extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or it throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manual);
		WebView wvManual = (WebView) findViewById(R.id.wvManual);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{

			// The value is matched exactly and case-sensitively against each key in turn.
			if (extras.getString("SHOW_CONTENT").equals("SHOW_MANUAL_DE"))
			{
				wvManual.loadUrl("file:///android_asset/manual-de.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_MANUAL_EN"))
			{
				wvManual.loadUrl("file:///android_asset/manual-en.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_LICENCE"))
			{
				wvManual.loadUrl("file:///android_asset/licences.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_LEGAL_EN"))
			{
				wvManual.loadUrl("file:///android_asset/impressum-en.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_LEGAL_DE"))
			{
				wvManual.loadUrl("file:///android_asset/impressum-de.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_PRIVACY_EN"))
			{
				wvManual.loadUrl("file:///android_asset/privacy-en.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_PRIVACY_DE"))
			{
				wvManual.loadUrl("file:///android_asset/privacy-de.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_DISCLAIMER_EN"))
			{
				wvManual.loadUrl("file:///android_asset/disclaim-en.html");
			} else if (extras.getString("SHOW_CONTENT").equals("SHOW_DISCLAIMER_DE"))
			{
				wvManual.loadUrl("file:///android_asset/disclaim-de.html");
			}
		}
		FontHelper.applyFonts(this, findViewById(R.id.layoutManual));
	}

}
