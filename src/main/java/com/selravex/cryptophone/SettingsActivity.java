/*
 * Settings screen showing the own number, a timeline option, secure-store backup and restore
 * entries, a missing-SD-card hint and a server address entry hidden until unlocked by taps.
 * onCreate wires the entries and evaluates storage once. onResume sends the user to LoginSplash
 * when the store is locked and registers the activity as a storage listener, which onPause
 * removes. The hint's show counter lives in the mdm_prefs shared preferences.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.BackupInfo;
import com.selravex.cryptophone.utils.ContactHelper;
import com.selravex.cryptophone.utils.ExternalStorage;
import com.selravex.cryptophone.utils.SecstoreRestoreDialog;
import com.selravex.cryptophone.utils.StorageListener;
import com.selravex.cryptophone.jsdblib.JSStorage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

public class SettingsActivity extends PreferenceActivity implements
		OnPreferenceClickListener, StorageListener
{
	private static final String	TAG					= SettingsActivity.class.getSimpleName();

	private int					clickCount			= 0;
	private int					clickLimit			= 7;

	private PreferenceCategory	miscCategory;
	private Preference			changeServerAddressPreference;

	private Preference			sdcardMissingPreference;
	private Preference			backupSecstorePreference;
	private Preference			restoreSecstorePreference;

	// schedules a restart of the app via the splash screen and exits
	static void restartApp(SettingsActivity activity)
	{
		// Uses the same request code as RestartTask with FLAG_CANCEL_CURRENT, so any earlier
		// pending restart is replaced. The alarm fires after System.exit has ended the process.
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 666,
				new Intent(activity, Splash.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) activity.getSystemService("alarm")).set(
				AlarmManager.RTC, System.currentTimeMillis() + 100,
				pendingIntent);
		System.exit(0);
	}

	/**
	 * A successful restore logs the store out before the SettingsTimerTask is scheduled about 1.6
	 * s later. A failed restore only shows a toast.
	 */
	static void restoreSecstore(SettingsActivity activity, String path)
	{
		if (SecureStoreBackup.restoreFromFile(activity.getApplicationContext(),
				path))
		{
			UiAlerts.showToast(activity.getApplicationContext(),
					activity.getString(R.string.toast_restore_secstore_successful),
					(ViewGroup) activity.findViewById(R.id.toast_layout_root));
			JSStorage.getInstance().logout();
			new Timer().schedule(new SettingsTimerTask(activity), 1623);
		} else
		{
			UiAlerts.showToast(activity.getApplicationContext(),
					activity.getString(R.string.toast_restore_secstore_failed),
					(ViewGroup) activity.findViewById(R.id.toast_layout_root));
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the LoginSplash started from onResume. The screen closes only when
		// both the result and the LOGIN_RESULT extra are RESULT_OK. A missing extra reads as 0,
		// which is RESULT_CANCELED, so the screen stays open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			int result = data.getIntExtra("LOGIN_RESULT", 0);
			if (result == Activity.RESULT_OK)
			{
				finish();
			}
		}
	}

	/**
	 * Counts storage checks that found no removable storage, capped at 100 by onStorageChanged; it
	 * is 0 when never written.
	 */
	private int getSdcardShownCount()
	{
		SharedPreferences prefs = getSharedPreferences("mdm_prefs",
				Context.MODE_PRIVATE);

		return prefs.getInt("SDCARD_SHOWN_COUNT", 0);

	}

	@Override
	public final void onStorageChanged()
	{
		ExternalStorage.getBackupStorage();
		restoreSecstorePreference.setSummary(BackupInfo.description);

		ExternalStorage.getBackupStorage();
		backupSecstorePreference.setSummary(BackupInfo.description);

		// The restore entry is shown only when backup files exist.
		if (!ContactHelper.hasBackupFiles())
		{
			miscCategory.removePreference(restoreSecstorePreference);
		} else
		{
			miscCategory.addPreference(restoreSecstorePreference);
		}

		boolean showMissingSdcard = false;
		// Each check without removable storage bumps the counter, and the hint shows while the
		// counter is below 7. From 0, the first six checks raise it to 1 through 6 with the hint
		// shown; the seventh reaches 7 and hides it.
		if (ExternalStorage.hasNoRemovableStorage())
		{
			int count = getSdcardShownCount();
			if (count < 100)
			{
				count++;
				SharedPreferences prefs = getSharedPreferences("mdm_prefs",
						Context.MODE_PRIVATE);

				Editor editor = prefs.edit();
				editor.putInt("SDCARD_SHOWN_COUNT", count);
				editor.commit();
			}
			if (getSdcardShownCount() < 7)
			{
				showMissingSdcard = true;
			}
		} else
		{
			// Finding secondary storage resets the counter, so the hint can appear again the next
			// time the card is gone.
			if (ExternalStorage.isSecondaryFound())
			{
				SharedPreferences prefs = getSharedPreferences("mdm_prefs",
						Context.MODE_PRIVATE);

				Editor editor = prefs.edit();
				editor.putInt("SDCARD_SHOWN_COUNT", 0);
				editor.commit();
			}
		}

		if (showMissingSdcard)
		{
			miscCategory.addPreference(sdcardMissingPreference);
		} else
		{
			miscCategory.removePreference(sdcardMissingPreference);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The title feature is requested before super.onCreate and addPreferencesFromResource add
		// content, because requestFeature throws once content exists.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// skip the screenshot block for debuggable builds
		if (!ContactHelper.isDebuggable(this))
		{
			// don't allow screenshots
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.settings);

		clickCount = 0;

		Preference pref = findPreference("ownnumber");
		pref.setSummary(PhoneControl.getOwnNumber());
		pref.setDefaultValue(PhoneControl.getOwnNumber());
		pref.setEnabled(true);
		pref.setOnPreferenceClickListener(this);

		backupSecstorePreference = findPreference("backup_secstore");
		backupSecstorePreference.setOnPreferenceClickListener(this);

		restoreSecstorePreference = findPreference("restore_secstore");
		restoreSecstorePreference.setOnPreferenceClickListener(this);

		sdcardMissingPreference = findPreference("external_sdcardmissing");
		sdcardMissingPreference.setOnPreferenceClickListener(this);

		ListPreference timelinePref = (ListPreference) findPreference("timelineoptions");
		SharedPreferences prefs = getSharedPreferences("mdm_prefs",
				Context.MODE_PRIVATE);
		// The stored option is 1-based while setValueIndex is 0-based, so "1" selects the first
		// entry. A value that fails to parse or select is ignored.
		String option = prefs.getString("TIMELINE_OPTIONS", "1");
		try
		{
			int optionInt = Integer.parseInt(option);
			timelinePref.setValueIndex(optionInt - 1);
		} catch (Exception e)
		{
			// no action
		}
		timelinePref.setOnPreferenceChangeListener(new TimelineOptionListener(
				this));

		miscCategory = (PreferenceCategory) findPreference("miscprefs");
		changeServerAddressPreference = findPreference("changeServerAddress");
		// clickCount was just reset to 0, so the server address entry is always removed on
		// creation; only taps on the own number bring it back.
		if (clickCount < clickLimit)
		{
			miscCategory.removePreference(changeServerAddressPreference);
		}

		// Called directly because the storage listener is registered only later, in onResume.
		onStorageChanged();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ExternalStorage.removeListener(this);

	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (preference.getKey().equals("ownnumber"))
		{
			// The count stops at clickLimit + 1 and cannot overflow. The entry is added on exactly
			// the seventh tap, and only in debuggable builds. Tap 7 makes the count 7 and adds it;
			// tap 8 makes it 8, and later taps change nothing.
			if (clickCount <= clickLimit)
			{
				clickCount++;
			}
			if (ContactHelper.isDebuggable(this.getApplicationContext()))
			{
				if (clickCount == clickLimit)
				{
					miscCategory.addPreference(changeServerAddressPreference);
				}
			}
			return true;
		} else if (preference.getKey().equals("changeServerAddress"))
		{
			String url = StorageCleaner.readServerAddress(this.getApplicationContext());
			changeServerAddressPreference.setSummary(this.getString(R.string.current_server_address_title)
					.replace("%s", url));
		} else if (preference.getKey().equals("backup_secstore"))
		{
			ExternalStorage.getBackupStorage();
			String path = BackupInfo.path;
			// The file is named backup_YYYYMMDD_HHMMSS.secstore inside BackupInfo.path, so backups
			// made in different seconds get different names.
			String backupFile = path + "/" + "backup";

			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String timestamp = df.format(c.getTime());

			backupFile = backupFile + "_" + timestamp + ".secstore";

			boolean result = SecureStoreBackup.backupToFile(this.getApplicationContext(),
					backupFile);
			if (result)
			{
				// Refreshing first lets the restore entry appear now that a backup exists. The
				// user is then asked whether to send the file, with BackupSendCallback holding its
				// path.
				onStorageChanged();
				UiAlerts.showToast(this.getApplicationContext(),
						this.getString(R.string.toast_backup_secstore_successful),
						(ViewGroup) this.findViewById(R.id.toast_layout_root));
				BackupSendCallback sendCallback = new BackupSendCallback(
						this, backupFile);
				UiAlerts.showConfirmDialog(this,
						this.getString(R.string.send_secstore_header),
						this.getString(R.string.send_secstore_text),
						sendCallback);
			} else
			{
				UiAlerts.showToast(this.getApplicationContext(),
						this.getString(R.string.toast_backup_secstore_failed),
						(ViewGroup) this.findViewById(R.id.toast_layout_root));
			}

		} else if (preference.getKey().equals("restore_secstore"))
		{
			SecstoreRestoreDialog restoreDialog = new SecstoreRestoreDialog(
					this, new SettingsCallbackAdapter(this));
			restoreDialog.showRestoreDialog();
		}

		if (preference.getKey().equals("external_sdcardmissing"))
		{
			SharedPreferences prefs = getSharedPreferences("mdm_prefs",
					Context.MODE_PRIVATE);

			Editor editor = prefs.edit();
			// A value of 8 is above the show limit of 7 and below the cap of 100, so the hint
			// stays hidden until secondary storage resets the counter.
			editor.putInt("SDCARD_SHOWN_COUNT", 8);
			editor.commit();
			onStorageChanged();
		}

		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// if the store is locked, show the login screen
		if (!JSStorage.getInstance().isUnlocked())
		{
			Intent intent = new Intent(this, LoginSplash.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivityForResult(intent, 1);
		}

		String url = StorageCleaner.readServerAddress(this.getApplicationContext());
		changeServerAddressPreference.setSummary(this.getString(R.string.current_server_address_title)
				.replace("%s", url));

		// The listener is registered here and removed in onPause, so storage changes refresh the
		// screen only while it is in the foreground.
		ExternalStorage.addListener(this);

	}
}
