/*
 * Robolectric test helpers that walk the app through its screens. provision writes a server
 * config; start launches the launcher intent and idles the main looper past the splash;
 * startWithStore chains both and then fills in the passphrase fields. Most steps return
 * Device.settle()'s result, the activity in front once the step's work has run. The other helpers
 * read toasts, strings, store files and mdm_prefs, and await polls a condition while settling.
 */
package com.selravex.cryptophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps the tests take through the app, as a user of the phone would. */
final class AppSteps {
    static final String OWN_NUMBER = "+4917012345";
    static final String PASSPHRASE = "secret1";

    private AppSteps() {
    }

    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The application package differs from Splash's Java package, so the component is set by
        // name with the application package.
        intent.setClassName("com.selravex.cryptophone.mecrypt", Splash.class.getName());
        return intent;
    }

    /** files/cpipcfg/cpip.ini as a provisioning leaves it. */
    static void provision() throws IOException {
        File dir = new File(Device.filesDir(), "cpipcfg");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "cpip.ini"));
        // Contains serveraddr=, the line ProvisioningInstaller requires of a cpip.ini, followed by
        // the own number.
        writer.write("serveraddr=localhost\nnumber=" + OWN_NUMBER + "\n");
        writer.close();
    }

    /** Taps the app icon and waits out the splash: the main screen, or what it opened. */
    static Activity start() {
        Device.launch(launcherIntent());
        // 1500 ms of simulated main-looper time lets the splash's delayed work run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return Device.settle();
    }

    /** Types the text into the field and presses Enter. */
    static void enter(Activity activity, int fieldId, String text) {
        EditText field = activity.findViewById(fieldId);
        field.setText(text);
        // Both key down and key up are sent, because a listener may act on either one.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** A provisioned phone whose user made a store with PASSPHRASE: the main screen. */
    static CryptoPhone startWithStore() throws IOException {
        provision();
        start();
        // With no store yet, the main screen's onResume has started NewSecureStorage, so the
        // create screen is expected to be on top.
        Activity create = Device.top();
        enter(create, R.id.txtPassphrase, PASSPHRASE);
        enter(create, R.id.txtConfirmPassphrase, PASSPHRASE);
        // The confirm field's Enter is expected to create the store and return to the main screen;
        // if another screen is in front, the cast throws ClassCastException.
        return (CryptoPhone) Device.settle();
    }

    /** Logs in on the login screen in front. */
    static Activity login(String passphrase) {
        enter(Device.top(), R.id.txtPassphrase, passphrase);
        return Device.settle();
    }

    /** Unlocks the store as a login does, for tests whose job starts behind the login. */
    static void unlock() throws Exception {
        // Calls JSStorage directly with the test passphrase, skipping the login screen; a store
        // made with that passphrase must already exist.
        JSStorage.getInstance().login(PASSPHRASE);
    }

    /** The text of the last toast the app showed. */
    static String toast() {
        // Works only for toasts whose custom view contains R.id.toastText.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A file of the secure store. */
    static File storeFile(String name) {
        // For example, storeFile("x") gives dataDir/securestorage/x.
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "securestorage/" + name);
    }

    /** The preferences the provisioning and the app keep their settings in. */
    static SharedPreferences prefs() {
        // Same file name and mode that TimelineOptionListener writes to, so tests can check stored
        // settings.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (work of other threads), or fails. */
    static void await(BooleanSupplier condition) {
        // The limit is 5000 ms of wall-clock time, checked once per pass; with the 10 ms sleep,
        // the condition is polled a few hundred times at most.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Settling runs the work that other threads posted to the main thread, which the
            // condition often depends on.
            Device.settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
