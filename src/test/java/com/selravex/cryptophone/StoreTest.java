/*
 * Drives the secure store through its screens on Device, with AppSteps typing, tapping and reading
 * toasts and preferences. Each test starts from Device.setUp, so the app's statics are as in a new
 * process. Preferences written before a step set the limits the screens read: passphrase length
 * and complexity, maximum login errors and logout timeout. reopen ends the process and starts the
 * app again, which shows what lives in preferences and files rather than in memory. Outcomes are
 * read from toasts, store files, the JSStorage singleton, alarms and the process-kill flag.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.utils.BackupInfo;
import com.selravex.cryptophone.utils.ExternalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/** The secure store: create, log in, change the passphrase, auto-logout. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** Types both entries on the create screen in front. */
    private static void create(String passphrase, String confirm) {
        // Both entries go to whatever activity is in front, so callers must have NewSecureStorage
        // on top; the toast each attempt leaves is checked afterwards.
        Activity screen = Device.top();
        AppSteps.enter(screen, R.id.txtPassphrase, passphrase);
        AppSteps.enter(screen, R.id.txtConfirmPassphrase, confirm);
    }

    @Test
    public void createRefusesBadPassphrasesAndCreatesTheStore() throws Exception {
        // These are written before provisioning and start, so the create screen sees a minimum of
        // 6 characters and complexity 1, which the all-letter attempt below fails.
        AppSteps.prefs().edit().putString("PASSPHRASE_LENGTH", "6").putString("PASSPHRASE_COMPLEXITY", "1").commit();
        AppSteps.provision();
        AppSteps.start();
        assertTrue(Device.top() instanceof NewSecureStorage);

        // Each refused attempt has one fault only: empty; 3 of 6 characters; equal length and
        // valid but a different confirmation; then six letters.
        create("", "");
        assertEquals(AppSteps.text(R.string.ss_empty_passphrase_not_allowed), AppSteps.toast());
        create("ab1", "ab1");
        assertEquals("The passphrase must have at least 6 characters.", AppSteps.toast());
        create("abc123", "abc124");
        assertEquals(AppSteps.text(R.string.ss_set_passphrase_do_not_match), AppSteps.toast());
        create("abcdef", "abcdef");
        assertEquals(AppSteps.text(R.string.ss_min_password_dig_char), AppSteps.toast());
        // None of the refused attempts wrote the index file, and the create screen is still in
        // front after settling.
        assertFalse(AppSteps.storeFile("SecStore.idx").exists());
        assertTrue(Device.settle() instanceof NewSecureStorage);

        create("abc123", "abc123");
        assertEquals(AppSteps.text(R.string.ss_set_passphrase_successful), AppSteps.toast());
        assertTrue(AppSteps.storeFile("SecStore.idx").exists());
        assertTrue(AppSteps.storeFile("SecStore.dat").exists());
        // Creation writes both store files but leaves the store locked; the create screen then
        // finishes back to the main screen, and the new passphrase unlocks.
        assertFalse(JSStorage.getInstance().isUnlocked());
        assertTrue(Device.settle() instanceof CryptoPhone);
        assertTrue(JSStorage.getInstance().login("abc123"));
    }

    /** Opens the settings from the main screen: the login screen in front while the store is locked. */
    private static Activity openSettings(CryptoPhone main) {
        main.findViewById(R.id.btnMainSettings).performClick();
        // settle starts what the click asked for, so the front activity returned is the login
        // screen while the store is locked and the settings screen once it is unlocked.
        return Device.settle();
    }

    private static int loginResult(Activity login) {
        // The default 0 shows up when the login screen set no such extra; the tests below expect 1
        // after a success and -1 after a failure.
        return shadowOf(login).getResultIntent().getIntExtra("LOGIN_RESULT", 0);
    }

    /** The app's process ends and the user taps the icon again: the main screen. */
    private static CryptoPhone reopen() {
        // The activity stack is dropped, newProcess resets the app's statics and onCreate runs
        // again, so only preferences and files carry over into the new start.
        Device.restart();
        Device.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        return (CryptoPhone) AppSteps.start();
    }

    @Test
    public void loginUnlocksTheStoreAndCountsFailures() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        // A preset count of 3 shows that a successful login resets it to 0.
        AppSteps.prefs().edit().putInt("LOGIN_ERROR_COUNT", 3).commit();
        Activity login = openSettings(main);
        assertTrue(login instanceof LoginSplash);
        assertTrue(AppSteps.login(AppSteps.PASSPHRASE) instanceof SettingsActivity);
        assertEquals(1, loginResult(login));
        assertEquals(AppSteps.text(R.string.ss_login_successful), AppSteps.toast());
        assertTrue(JSStorage.getInstance().isUnlocked());
        assertEquals(0, AppSteps.prefs().getInt("LOGIN_ERROR_COUNT", -1));

        main = reopen();
        login = openSettings(main);
        // With the store locked, the activity at index 1 lies below the login screen; a failed
        // login must finish it as well as refuse the unlock.
        Activity settings = Device.activities().get(1);
        AppSteps.login("wrong");
        assertEquals(-1, loginResult(login));
        assertTrue(settings.isFinishing());
        assertEquals(AppSteps.text(R.string.ss_login_not_successful), AppSteps.toast());
        assertFalse(JSStorage.getInstance().isUnlocked());
        // The count goes up from the 0 stored by the success above, and one failure sets no lock.
        assertEquals(1, AppSteps.prefs().getInt("LOGIN_ERROR_COUNT", 0));
        assertEquals(0, AppSteps.prefs().getLong("LOGIN_ERROR_LOCK", 0));
    }

    @Test
    public void everyTenthFailureLocksTheLoginAlsoAfterARestart() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        // At 9, the next failure is the tenth, which sets LOGIN_ERROR_LOCK about 20000 ms ahead;
        // the bounds below allow for the time the login itself takes.
        AppSteps.prefs().edit().putInt("LOGIN_ERROR_COUNT", 9).commit();
        openSettings(main);
        long before = System.currentTimeMillis();
        AppSteps.login("wrong");
        long lock = AppSteps.prefs().getLong("LOGIN_ERROR_LOCK", 0);
        assertTrue(lock >= before + 20000 && lock <= System.currentTimeMillis() + 20000);

        // The lock survives a new process: the right passphrase is refused, and the refused
        // attempt leaves the count at 10.
        openSettings(reopen());
        AppSteps.login(AppSteps.PASSPHRASE);
        assertEquals(AppSteps.text(R.string.ss_login_not_successful_locked), AppSteps.toast());
        assertFalse(JSStorage.getInstance().isUnlocked());
        assertEquals(10, AppSteps.prefs().getInt("LOGIN_ERROR_COUNT", 0));

        // the lock ends: its timer lifts it
        AppSteps.prefs().edit().putLong("LOGIN_ERROR_LOCK", System.currentTimeMillis() + 3000).commit();
        // newProcess set loginAllowed to true, so false here shows the new login screen read the
        // lock, now 3000 ms ahead, from preferences; await polls until its timer allows login.
        openSettings(reopen());
        assertFalse(LoginSplash.loginAllowed);
        AppSteps.await(() -> LoginSplash.loginAllowed);
        assertTrue(AppSteps.login(AppSteps.PASSPHRASE) instanceof SettingsActivity);
        assertTrue(JSStorage.getInstance().isUnlocked());
    }

    @Test
    public void theFailureAfterTheMaximumWipesTheStore() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        // LOGIN_ERROR sets a maximum of 2 and the count starts at 1, so this failure reaches 2,
        // which keeps the store and the process.
        AppSteps.prefs().edit().putString("LOGIN_ERROR", "2").putInt("LOGIN_ERROR_COUNT", 1).commit();
        openSettings(main);
        AppSteps.login("wrong");
        assertTrue(AppSteps.storeFile("SecStore.dat").exists());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // newProcess emptied BackupInfo.path, so the backup storage is looked up before the path
        // is used; createNewFile returning true shows that the file is new.
        ExternalStorage.getBackupStorage();
        File backup = new File(BackupInfo.path, "backup_1.secstore");
        assertTrue(backup.createNewFile());
        // The next failure is the third, over the maximum: both store files and the backup are
        // removed and the process is killed.
        openSettings(reopen());
        AppSteps.login("wrong");
        assertFalse(AppSteps.storeFile("SecStore.idx").exists());
        assertFalse(AppSteps.storeFile("SecStore.dat").exists());
        assertFalse(backup.exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Shows the dialog of the settings entry, as a tap on it does. */
    private static Dialog tap(Activity settings, String key) {
        PreferenceActivity screen = (PreferenceActivity) settings;
        DialogPreference preference = (DialogPreference) screen.findPreference(key);
        // The DialogPreference builds and shows its dialog on click, so getDialog has a dialog
        // only after this call.
        preference.performClick(screen.getPreferenceScreen());
        return preference.getDialog();
    }

    private static void changePassphrase(Activity settings, String old, String passphrase, String confirm) {
        Dialog dialog = tap(settings, "change_passphrase");
        ((EditText) dialog.findViewById(R.id.txtOldPassphrase)).setText(old);
        ((EditText) dialog.findViewById(R.id.txtPassphrase)).setText(passphrase);
        ((EditText) dialog.findViewById(R.id.txtConfirmPassphrase)).setText(confirm);
        dialog.findViewById(R.id.btnOk).performClick();
        // The dialog closes after OK whether the change worked or not; the outcome is read from
        // the toast only.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changingThePassphraseReKeysTheStore() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        // The same rules as at creation apply: 6 characters and complexity 1. The store is
        // unlocked first, so the settings button opens settings directly, not the login screen.
        AppSteps.prefs().edit().putString("PASSPHRASE_LENGTH", "6").putString("PASSPHRASE_COMPLEXITY", "1").commit();
        AppSteps.unlock();
        Activity settings = openSettings(main);

        // Each refused change has one fault: a mismatch, too short, all letters, then a wrong old
        // passphrase with a valid new one.
        changePassphrase(settings, AppSteps.PASSPHRASE, "abc123", "abc124");
        assertEquals(AppSteps.text(R.string.toast_passphrase_update_mismatch), AppSteps.toast());
        changePassphrase(settings, AppSteps.PASSPHRASE, "ab1", "ab1");
        assertEquals("The passphrase must have at least 6 characters.", AppSteps.toast());
        changePassphrase(settings, AppSteps.PASSPHRASE, "abcdef", "abcdef");
        assertEquals(AppSteps.text(R.string.ss_min_password_dig_char), AppSteps.toast());
        changePassphrase(settings, "wrong1", "abc123", "abc123");
        assertEquals(AppSteps.text(R.string.toast_passphrase_update_fail), AppSteps.toast());
        changePassphrase(settings, AppSteps.PASSPHRASE, "abc123", "abc123");
        assertEquals(AppSteps.text(R.string.toast_passphrase_update_success), AppSteps.toast());

        // Logging out and in again shows the store was re-keyed: the old passphrase fails and the
        // new one unlocks.
        JSStorage.getInstance().logout();
        assertFalse(JSStorage.getInstance().login(AppSteps.PASSPHRASE));
        assertTrue(JSStorage.getInstance().login("abc123"));
    }

    private static void setLogoutMinutes(Activity settings, String minutes) {
        Dialog dialog = tap(settings, "autologout");
        ((EditText) dialog.findViewById(R.id.txtLogoutMins)).setText(minutes);
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theLogoutAlarmSetAtUnlockLocksTheStore() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        // Caps the timeout at 60 minutes, so 61 is refused below with the maximum in the message.
        AppSteps.prefs().edit().putString("PASSPHRASE_LOGOUT_TIMEOUT_MAX", "60").commit();
        AppSteps.unlock();
        Activity settings = openSettings(main);
        // 0 and 61 are both refused without a write, so the stored timeout stays absent or 240
        // until 30 is accepted.
        setLogoutMinutes(settings, "0");
        assertEquals(AppSteps.text(R.string.zero_minutes_notsupported), AppSteps.toast());
        setLogoutMinutes(settings, "61");
        assertEquals("At most 60 minutes are allowed.", AppSteps.toast());
        assertEquals("240", AppSteps.prefs().getString("PASSPHRASE_LOGOUT_TIMEOUT", "240"));
        setLogoutMinutes(settings, "30");
        assertEquals("30", AppSteps.prefs().getString("PASSPHRASE_LOGOUT_TIMEOUT", "240"));

        // The alarm is set at unlock, so the store is locked, the app's service is created and the
        // settings screen is left before the new login.
        JSStorage.getInstance().logout();
        Device.service();
        settings.onBackPressed();
        Device.settle();
        openSettings(main);
        long before = System.currentTimeMillis();
        AppSteps.login(AppSteps.PASSPHRASE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // await polls until the alarm appears after the login. It must fire 30 minutes, 1,800,000
        // ms, after the login, within the time the login took.
        AppSteps.await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 30 * 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30 * 60000);
        assertTrue(JSStorage.getInstance().isUnlocked());

        // Sending the alarm's PendingIntent and settling locks the store.
        alarm.operation.send();
        Device.settle();
        assertFalse(JSStorage.getInstance().isUnlocked());
    }
}
