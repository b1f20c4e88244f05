/*
 * Activity that reads a passphrase and, on release of Enter, tries JSStorage login, reports
 * LOGIN_RESULT 1 or -1 through setResult and finishes. The failure count and lock end time live in
 * "mdm_prefs", so a lock survives process restarts; onCreate reloads the lock and schedules
 * LoginSplashDelayTask for the remaining time. The LOGIN_ERROR preference picks the policy: "EXP"
 * locks after every tenth failure for a growing time, a positive number clears app data once
 * failures exceed it. The static loginAllowed flag is shared with liftLoginLock.
 */
package com.selravex.cryptophone;

import android.app.Activity;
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
import com.selravex.cryptophone.jsdblib.NotInitializedException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Timer;

public class LoginSplash extends Activity implements View.OnKeyListener {
	private EditText passphraseField = null;
	private Timer lockTimer;
	/**
	 * Static, so the lock outlives this activity instance; set true by liftLoginLock and by a
	 * successful login.
	 */
	static boolean loginAllowed = true;
	/**
	 * Failures reload the count from LOGIN_ERROR_COUNT before adding one, so the stored value is
	 * what counts across restarts.
	 */
	private static int failedLoginCount = 0;
	private static final String TAG = LoginSplash.class.getName();

	/**
	 * Stores the lock end as epoch milliseconds; commit writes synchronously, so the lock is on
	 * disk before this returns.
	 */
	private void saveLockUntil(Timestamp timestamp) {
		SharedPreferences.Editor editor = getSharedPreferences("mdm_prefs",
				MODE_PRIVATE).edit();
		editor.putLong("LOGIN_ERROR_LOCK", timestamp.getTime());
		editor.commit();
	}

	// Lifts the login lock.
	static void liftLoginLock() {
		// Only the flag changes; the stored LOGIN_ERROR_LOCK time is kept, and onCreate ignores it
		// once it is in the past.
		loginAllowed = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_splash);
		passphraseField = (EditText) findViewById(R.id.txtPassphrase);
		passphraseField.requestFocus();
		passphraseField.setOnKeyListener(this);

		lockTimer = new Timer();
		SharedPreferences prefs = getSharedPreferences("mdm_prefs",
				MODE_PRIVATE);
		// A missing key gives 0, the epoch, which is never after now, so no lock applies.
		long timestamp = prefs.getLong("LOGIN_ERROR_LOCK", 0);
		Timestamp lockedUntil = new Timestamp(timestamp);
		Timestamp now = new Timestamp(Calendar.getInstance().getTime()
				.getTime());
		if (lockedUntil.after(now)) {
			loginAllowed = false;
			lockTimer.purge();
			// Waits only for the remaining lock time: a lock ending 30 s from now schedules the
			// task after 30000 ms.
			lockTimer.schedule(new LoginSplashDelayTask(this),
					lockedUntil.getTime() - now.getTime());
		}
		FontHelper.applyFonts(this,
				findViewById(R.id.layoutLoginSplash));
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean hasEventProcessed = false;

		if ((keyCode == KeyEvent.KEYCODE_ENTER)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			int loginResult = 0;
			Intent intent = new Intent();

			char[] passphrase = new char[passphraseField.getText().length()];
			passphraseField.getText().getChars(0,
					passphraseField.getText().length(), passphrase, 0);
			try {
				// While locked the passphrase is not checked and the failure count does not grow;
				// the attempt still reports -1.
				if (!loginAllowed) {
					loginResult = -1;
					intent.putExtra("LOGIN_RESULT", loginResult);
					setResult(RESULT_OK, intent);
					UiAlerts.showToast(
							getApplicationContext(),
							getString(R.string.ss_login_not_successful_locked),
							(ViewGroup) findViewById(R.id.toast_layout_root));
				} else if (JSStorage.getInstance().login(
						passphraseField.getText().toString())) {
					failedLoginCount = 0;
					loginAllowed = true;
					SharedPreferences.Editor editor = getSharedPreferences(
							"mdm_prefs", MODE_PRIVATE).edit();
					editor.putInt("LOGIN_ERROR_COUNT", failedLoginCount);
					editor.commit();

					// Storing the epoch clears any lock, since that time is never after now.
					saveLockUntil(new Timestamp(0));

					loginResult = 1;
					intent.putExtra("LOGIN_RESULT", loginResult);
					setResult(RESULT_OK, intent);

					UiAlerts.showToast(
							getApplicationContext(),
							getString(R.string.ss_login_successful),
							(ViewGroup) findViewById(R.id.toast_layout_root));
					SmsDispatcher.processInbox(getApplicationContext());
				} else {
					loginResult = -1;
					intent.putExtra("LOGIN_RESULT", loginResult);
					setResult(RESULT_OK, intent);

					SharedPreferences prefs = getSharedPreferences("mdm_prefs",
							MODE_PRIVATE);
					// Read from prefs rather than the static field, so failures keep adding up
					// across restarts.
					failedLoginCount = prefs.getInt("LOGIN_ERROR_COUNT", 0) + 1;

					SharedPreferences.Editor editor = prefs.edit();

					editor.putInt("LOGIN_ERROR_COUNT", failedLoginCount);
					editor.commit();

					String maxFailedString = prefs.getString("LOGIN_ERROR",
							"EXP");
					if (maxFailedString.compareTo("EXP") == 0) {
						// Every tenth failure locks the login for an exponentially growing time.
						if (failedLoginCount % 10 == 0) {
							loginAllowed = false;
							// Example: the 10th failure gives factor 1 and 5000 * 4 = 20000 ms;
							// the 20th gives 80000 ms; the 30th 320000 ms.
							int factor = failedLoginCount / 10;
							int delay = 5000 * (int) Math.pow(4L, factor);
							Calendar current = Calendar.getInstance();
							current.add(Calendar.MILLISECOND, delay);
							Timestamp lockedUntil = new Timestamp(current
									.getTime().getTime());
							saveLockUntil(lockedUntil);
							lockTimer.purge();
							lockTimer.schedule(new LoginSplashDelayTask(this),
									delay);
						}

					} else {
						// A non-numeric value becomes -1 and, like zero, disables the wipe. With
						// LOGIN_ERROR "3", the fourth failure clears app data, finishes and kills
						// the process.
						int max;
						try {
							max = Integer.parseInt(maxFailedString);
						} catch (NumberFormatException e) {
							max = -1;
						}
						if ((max > 0) && (failedLoginCount > max)) {
							new StorageCleaner().clearAppData(this);
							try {
								moveTaskToBack(true);
								finish();

								android.os.Process.killProcess(android.os.Process.myPid());
							} catch (Exception ignored) {
							}
						}
					}
					UiAlerts.showToast(
							getApplicationContext(),
							getString(R.string.ss_login_not_successful),
							(ViewGroup) findViewById(R.id.toast_layout_root));
				}
			} catch (NotInitializedException e) {
				Log.e(TAG, "Could not log in", e);
			} catch (Throwable e) {
				Log.e(TAG, "Could not log in", e);
			}
			// The activity closes after every Enter release whatever the outcome; the caller sees
			// the LOGIN_RESULT set above.
			finish();

			hasEventProcessed = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			hasEventProcessed = true;
		}
		return hasEventProcessed;
	}
}
