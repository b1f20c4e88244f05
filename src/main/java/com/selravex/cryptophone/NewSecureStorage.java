/*
 * Activity for choosing the first storage passphrase. Enter in the first field moves focus to the
 * confirm field. Enter in the confirm field checks, in order, non-empty, minimum length from
 * PASSPHRASE_LENGTH, equality, then PasswordPolicy complexity from PASSPHRASE_COMPLEXITY; it then
 * initializes JSStorage, logs out and finishes. When backup files exist, onCreate asks whether to
 * restore; yes opens SecstoreRestoreDialog, whose callback leads to restoreSecstore, which
 * restores, schedules Splash to relaunch and exits the process.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;
import com.selravex.cryptophone.utils.PasswordPolicy;
import com.selravex.cryptophone.utils.SecstoreRestoreDialog;

public class NewSecureStorage extends Activity implements
		DialogInterface.OnClickListener, View.OnKeyListener {
	private EditText passphraseField = null;
	private EditText confirmField = null;
	private final String TAG = NewSecureStorage.class.getName();
	/**
	 * Start empty; refreshed from the fields on each Enter in the confirm field.
	 */
	private String passphrase = "";
	private String confirmPassphrase = "";

	// Restores the secure storage from the chosen backup and restarts the app.
	static void restoreSecstore(NewSecureStorage activity, String backupFile) {
		if (SecureStoreBackup.restoreFromFile(activity.getApplicationContext(),
				backupFile)) {
			UiAlerts.showToast(
					activity.getApplicationContext(),
					activity.getString(R.string.toast_restore_secstore_successful),
					(ViewGroup) activity.findViewById(R.id.toast_layout_root));
		} else {
			UiAlerts.showToast(
					activity.getApplicationContext(),
					activity.getString(R.string.toast_restore_secstore_failed),
					(ViewGroup) activity.findViewById(R.id.toast_layout_root));
		}
		// Request code 666 with FLAG_CANCEL_CURRENT replaces any earlier pending restart with this
		// one.
		PendingIntent restartIntent = PendingIntent.getActivity(activity, 666,
				new Intent(activity, Splash.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		// The alarm launches Splash 100 ms from now, so the app starts again in a new process
		// after the exit below.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100L,
				restartIntent);
		System.exit(0);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only yes acts; no closes the prompt and leaves the user on this screen.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			SecstoreRestoreDialog restoreDialog = new SecstoreRestoreDialog(
					this, new SecureStorageCallback(this));
			restoreDialog.showRestoreDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_secstore);
		passphraseField = (EditText) findViewById(R.id.txtPassphrase);
		passphraseField.requestFocus();
		passphraseField.setOnKeyListener(this);
		confirmField = (EditText) findViewById(R.id.txtConfirmPassphrase);
		confirmField.setOnKeyListener(this);

		FontHelper.applyFonts(this,
				findViewById(R.id.layoutNewSecStore));

		// This activity is the prompt's listener, so the answer arrives in onClick.
		if (ContactHelper.hasBackupFiles())
			UiAlerts.showConfirmDialog(this,
					getString(R.string.alert_found_backup_title),
					getString(R.string.alert_found_backup_text), this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;

		// Policy is reread on every key event; length defaults to "1" and complexity to "0".
		SharedPreferences prefs = getSharedPreferences("mdm_prefs",
				MODE_PRIVATE);
		String passphraseMinLengthString = prefs.getString("PASSPHRASE_LENGTH",
				"1");
		Integer passphraseMinLength = Integer.valueOf(passphraseMinLengthString);

		String passphraseRequiredComplexityString = prefs.getString(
				"PASSPHRASE_COMPLEXITY", "0");
		Integer passphraseRequiredComplexity = Integer
				.valueOf(passphraseRequiredComplexityString);
		// Back is consumed on either field.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
		} else if (v == passphraseField) {
			if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& (event.getAction() == KeyEvent.ACTION_UP)) {
				confirmField.requestFocus();
				handled = true;
			}
		} else if (v == confirmField) {
			// Anything but an Enter release in the confirm field is left to the system.
			if ((keyCode != KeyEvent.KEYCODE_ENTER)
					|| (event.getAction() != KeyEvent.ACTION_UP)) {
				return false;
			}

			if (passphraseField.getText().toString() != null) {
				this.passphrase = passphraseField.getText().toString();
			}

			if (confirmField.getText().toString() != null) {
				this.confirmPassphrase = confirmField.getText().toString();
			}

			if ((this.passphrase.isEmpty()) || (this.confirmPassphrase.isEmpty())) {
				UiAlerts.showToast(
						getApplicationContext(),
						getString(R.string.ss_empty_passphrase_not_allowed),
						(ViewGroup) findViewById(R.id.toast_layout_root));

				handled = true;
			} else if (this.passphrase.length() < passphraseMinLength) {
				UiAlerts.showToast(
						getApplicationContext(),
						getApplicationContext()
								.getString(R.string.ss_min_password_length)
								.replace("%s", passphraseMinLengthString),
						(ViewGroup) findViewById(R.id.toast_layout_root));
			} else {
				boolean hasError = false;
				if (!this.passphrase.equals(this.confirmPassphrase)) {
					hasError = true;
					UiAlerts.showToast(
							getApplicationContext(),
							getString(R.string.ss_set_passphrase_do_not_match),
							(ViewGroup) findViewById(R.id.toast_layout_root));
				} else if (!PasswordPolicy.matchesPolicy(this.passphrase,
						passphraseMinLength.intValue(),
						passphraseRequiredComplexity.intValue())) {
					hasError = true;
					UiAlerts.showToast(
							getApplicationContext(),
							PasswordPolicy.getPasswordRequirement(
									getApplicationContext(),
									passphraseRequiredComplexity),
							(ViewGroup) findViewById(R.id.toast_layout_root));
				} else {
					int resultCode = 0;

					// The confirmation is passed, which equals the passphrase at this point.
					if (!JSStorage.getInstance().initialize(
							this.confirmPassphrase)) {
						resultCode = -1;
					} else {
						resultCode = 1;
					}
					if (resultCode == -1) {
						UiAlerts.showToast(
								getApplicationContext(),
								getString(R.string.ss_set_passphrase_failed),
								(ViewGroup) findViewById(R.id.toast_layout_root));
						// Returns before the field handling below, so on failure the entries stay
						// and the activity stays open.
						return true;
					} else if (resultCode == 1) {
						UiAlerts.showToast(
								getApplicationContext(),
								getString(R.string.ss_set_passphrase_successful),
								(ViewGroup) findViewById(R.id.toast_layout_root));
						// Leaves the newly initialized storage without an open session.
						JSStorage.getInstance().logout();
					}
				}
				// A mismatch or policy failure clears both fields; otherwise initialization
				// succeeded and the activity finishes.
				if (hasError) {
					passphraseField.setText("");
					confirmField.setText("");
					handled = true;
				} else {
					if (AppEnv.DEBUG)
						Log.i(TAG, "close");
					finish();
				}
			}
		}
		return handled;
	}
}
