/*
 * Entry screen that decides what happens at start from the launching intent and the stored state.
 * A link with the app's own scheme is downloaded by ProvisionDownloadTask, which reopens Splash on
 * the saved .cp file. An opened .cp file is imported and followed by a restart. A .secstore file
 * or content URI leads to a restore confirmation. Otherwise SplashLauncher runs after 1500 ms.
 * Blocking cases show a dialog whose button, through onClick, finishes the activity.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;

public class Splash extends Activity implements DialogInterface.OnClickListener
{
	static final String				TAG				= Splash.class.getName();
	private static final String		cryptophoneDir	= "/cpipcfg";
	private static final String		configFile		= "/cpipcfg/cpip.ini";
	private AlertDialog				currentDialog	= null;

	final void scheduleStart()
	{
		new Handler().postDelayed(new SplashLauncher(this), 1500);
	}

	final void scheduleRestart()
	{
		// RestartTask runs on a timer thread about 1.6 s later and ends the process.
		new Timer().schedule(new RestartTask(this), 1623);
	}

	/**
	 * Looks up a fixed package name and compares its label with a fixed string; a missing package
	 * counts as not installed.
	 */
	private boolean isOldAppInstalled()
	{
		PackageManager pm = this.getPackageManager();
		try
		{
			ApplicationInfo app = pm.getPackageInfo("com.selravex.cryptophone", PackageManager.GET_ACTIVITIES).applicationInfo;
			String labelName = app.loadLabel(pm).toString();
			return labelName.compareTo("MECrypt") == 0;
		} catch (NameNotFoundException e)
		{
			return false;
		}
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Only the missing-configuration dialog has a negative button, which opens the legal
		// information page; every button then finishes the splash.
		if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			startActivity(legalInfoIntent());
		}

		if (AppEnv.DEBUG)
		{
			Log.i(TAG, "onclick");
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		FontHelper.applyFonts(this, findViewById(R.id.layoutSplash));

		// The configuration counts as present only when both the directory and the ini file inside
		// it exist.
		File filesDir = new File(this.getFilesDir() + cryptophoneDir);
		File cpConfig = new File(this.getFilesDir() + configFile);
		File provFile = new File("");

		ContactHelper.writeAssetFiles(this);

		Uri backupStorage = null;
		// check whether we are called with a suitable intent
		Intent intent = getIntent();
		if (intent != null)
		{
			String dataString = intent.getDataString();

			if (dataString != null)
			{
				String path = intent.getData().getPath();
				if ("mecrypt".equals(intent.getData().getScheme()))
				{
					// some mecrypt appified device link
					String host = intent.getData().getHost();
					String filePath = intent.getData().getPath();
					String query = intent.getData().getQuery();
					int port = intent.getData().getPort();

					String portStr = "";
					if (port != -1)
					{
						portStr = ":" + port;
					}

					String mecryptUrl = host + portStr + filePath
							+ (query != null ? "?" + query : "");
					ProvisionDownloadTask downloadTask = new ProvisionDownloadTask(this);
					try
					{
						// the download runs in the background and opens the file
						// it got in a new splash
						downloadTask.execute(new String[] { mecryptUrl });
						// Returning keeps the splash up until onPostExecute finishes it; if
						// execute throws, startup falls through to the normal checks.
						return;
					} catch (IllegalStateException e)
					{
						Log.e(TAG, "Could not get provisioning file", e);
					}
				} else if (dataString.contains("file"))
				{
					// provisioning or backup file opened, e.g. from a file
					// manager
					if (dataString.endsWith(".cp"))
					{
						// Only a .cp file sets provFile. A .secstore URI is restored later, and
						// only when configuration exists.
						provFile = new File(path);
					} else if (dataString.endsWith(".secstore"))
					{
						backupStorage = intent.getData();
					}

				} else if (dataString.contains("content://"))
				{
					// some providing application e.g. mail application
					backupStorage = intent.getData();
				}
			}
		}

		if (AppEnv.DEBUG)
		{
			Log.i(TAG, "file handling done: [" + backupStorage + "]");
		}
		if (AppEnv.DEBUG)
		{
			Log.i(TAG, "file handling done: [" + provFile.getName() + "]");
		}

		try
		{
			RootDetector checker = new RootDetector();
			boolean isDebuggable = ContactHelper.isDebuggable(this);

			SharedPreferences prefs = getSharedPreferences("mdm_prefs",
					Context.MODE_PRIVATE);
			// Root checking is on unless ROOTCHECK holds something other than "TRUE"; it is also
			// skipped in debuggable builds.
			boolean rootCheck = prefs.getString("ROOTCHECK", "TRUE").equals(
					"TRUE");

			// This check runs first and blocks every other path, including provisioning. Its
			// dialog is not kept in currentDialog, so onPause does not cancel it.
			if (isOldAppInstalled())
			{
				Log.e(TAG, "found old mecrypt installed");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setIcon(R.drawable.appicon_notification);
				builder.setTitle(getString(R.string.found_old_mecrypt_hdr));

				String message = getString(R.string.found_old_mecrypt);

				builder.setMessage(message).setCancelable(false)
						.setNeutralButton("Ok", this);

				AlertDialog alert = builder.create();
				alert.show();
				return;

			}

			// A provisioning file takes priority over the configuration check, so a device without
			// configuration can still be provisioned.
			if (provFile.exists())
			{
				// provision file found: import it and restart
				if (AppEnv.DEBUG)
				{
					Log.i(TAG, "importing provisioning");
				}
				ProvisioningInstaller installer = new ProvisioningInstaller(
						getFilesDir().toString() + cryptophoneDir);
				if (installer.processProvisioningFile(
						provFile.getAbsolutePath(), this
								.getApplicationContext()))
				{
					// OK
					scheduleRestart();
				} else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setIcon(R.drawable.appicon_notification);
					builder.setTitle(getString(R.string.full_app_name));

					String message = getString(R.string.prov_invalid);

					builder.setMessage(message)
							.setCancelable(false)
							.setNeutralButton("Ok", this);

					currentDialog = builder.create();
					currentDialog.show();
				}
			} else
			{
				// is the configuration present?
				if (filesDir.exists() && cpConfig.exists())
				{
					if (!isDebuggable && rootCheck && checker.isRooted())
					{

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);

						builder.setIcon(R.drawable.appicon_notification);
						builder.setTitle(getString(R.string.full_app_name));

						String message = getString(R.string.root_detected);

						builder.setMessage(message).setCancelable(false)
								.setNeutralButton("Ok", this);

						AlertDialog alert = builder.create();
						alert.show();
						return;
					}

					if (backupStorage != null)
					{

						// restore secstore file provided
						InputStream inputStream = null;
						try
						{
							// A file URI is opened by path and a content URI through the content
							// resolver. Any other scheme leaves inputStream null and shows no
							// dialog.
							String backupType = backupStorage.getScheme();
							if (backupType.startsWith("file"))
							{
								inputStream = new FileInputStream(
										backupStorage.getPath());
							} else if (backupType.startsWith("content"))
							{
								inputStream = getContentResolver().openInputStream(
										backupStorage);
							}

						} catch (FileNotFoundException e)
						{
							Log.e(TAG, " can not open backup from:" + backupStorage);
						}

						if (inputStream != null)
						{

							BackupRestoreClickListener callback = new BackupRestoreClickListener(
									this, inputStream);
							UiAlerts.showConfirmDialog(this, getString(R.string.restore_secstore), getString(R.string.restore_secstore_check), callback);

						}

						return;
					}

					scheduleStart();

				} else
				{
					// missing config
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setIcon(R.drawable.appicon_notification);
					builder.setTitle(getString(R.string.app_name));

					String message = getString(R.string.prov_missing);

					builder.setMessage(message)
							.setCancelable(false)
							.setNeutralButton("Ok", this)
							.setNegativeButton(
									getString(R.string.btn_legal_info_text),
									this);

					currentDialog = builder.create();
					currentDialog.show();

				}
			}
		} catch (Exception e)
		{
			// Any exception during these checks closes the splash.
			Log.e(TAG, "Exception during initialization", e);
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Only the invalid-provisioning and missing-configuration dialogs are tracked; leaving the
		// screen while one is up cancels it and finishes the splash.
		if (currentDialog != null)
		{
			currentDialog.cancel();
			finish();
		}
	}

	private Intent legalInfoIntent()
	{
		// Compares the default locale's language name with the German and English names, all shown
		// in that same locale. German gets the German page; every other language gets the English
		// one.
		String lang = Locale.getDefault().getDisplayLanguage();
		if (lang.equals(Locale.GERMAN.getDisplayLanguage()))
		{
			return new Intent("android.intent.action.VIEW",
					Uri.parse("http://www.provider-de.example/impressum"));
		}
		if (lang.equals(Locale.ENGLISH.getDisplayLanguage()))
		{
			return new Intent("android.intent.action.VIEW",
					Uri.parse("http://www.provider.example/about-this-website"));
		}
		return new Intent("android.intent.action.VIEW",
				Uri.parse("http://www.provider.example/about-this-website"));
	}
}
