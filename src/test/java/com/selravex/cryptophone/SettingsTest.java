/*
 * Robolectric tests that drive the main, settings and about screens the way a user would: each
 * step clicks a view, then calls Device.settle to run pending work and get the activity now on
 * top. Assertions then check that activity, the preferences listed, files written under the app's
 * storage, and intents recorded in Device.external. The helpers open, openSettings and tap wrap
 * this click-then-settle pattern, and every test starts from AppSteps.startWithStore. Tests that
 * switch languages change the JVM-wide default locale, so it is captured per instance and restored
 * after each test.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.ui.tabs.TabController;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen, the settings and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Read at construction, before any test changes it, so tearDown can put back the default that
     * Locale.setDefault replaces for the whole JVM; otherwise later tests would run in German or
     * French.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from what Device.setUp establishes rather
        // than from what an earlier test left behind.
        Device.setUp();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void theMainScreenCreatesTheInboxAndOpensEachOfItsScreens() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        // The inbox must exist as a directory under the app's data dir as soon as the main screen
        // starts, and its path is what CryptoPhone.statusText holds.
        File inbox = new File(main.getApplicationInfo().dataDir, "inbox");
        assertTrue(inbox.isDirectory());
        assertEquals(inbox.getPath(), CryptoPhone.statusText);

        AppSteps.unlock();
        // Parallel to screens below: button i must open screens[i], so adding a button means
        // adding its class at the same index.
        int[] buttons = {R.id.btnMainPhone, R.id.btnMainMessages, R.id.btnMainNotes,
                R.id.btnMainSettings, R.id.btnMainAbout};
        Class<?>[] screens = {TabController.class, SmsConversation.class, SecureNotes.class,
                SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = open(main, buttons[i]);
            assertEquals(screens[i], screen.getClass());
            // Finishing the opened screen and settling must bring main back on top, which shows
            // each screen was stacked on main instead of replacing it.
            screen.finish();
            assertEquals(main, Device.settle());
        }
    }

    @Test
    public void sevenTapsOnTheOwnNumberOfADebugBuildOpenTheServerAddressWhichRestartsTheApp()
            throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        PreferenceActivity settings = openSettings(main);
        assertEquals(AppSteps.OWN_NUMBER, settings.findPreference("ownnumber").getSummary());
        // Seven taps on a build that is not debuggable never reveal the server address entry.
        tap(settings, "ownnumber", 7);
        assertNull(settings.findPreference("changeServerAddress"));
        settings.finish();
        Device.settle();

        // Sets the flag on the shared application info; settings is reopened right after, so the
        // entry list is built with the flag set.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        settings = openSettings(main);
        // Six taps are not enough; the seventh at the next step, 6 + 1 = 7, adds the entry.
        tap(settings, "ownnumber", 6);
        assertNull(settings.findPreference("changeServerAddress"));
        tap(settings, "ownnumber", 1);
        tap(settings, "changeServerAddress", 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText address = dialog.findViewById(R.id.txtServerAddress);
        assertEquals("localhost", address.getText().toString());
        // Padded with spaces; the ini checked below holds "new.example", so the saved address is
        // trimmed.
        address.setText(" new.example ");
        // Clicking OK must throw Device.Exited; if it returns normally, fail reports that no
        // restart happened.
        try {
            dialog.findViewById(R.id.btnOk).performClick();
            fail("no restart");
        } catch (Device.Exited expected) {
            // the app exits to restart
        }
        // cpip.ini now holds the new address and the unchanged own number; trim drops surrounding
        // whitespace before comparing.
        String ini = new String(Files.readAllBytes(
                new File(Device.filesDir(), "cpipcfg/cpip.ini").toPath()));
        assertEquals("serveraddr=new.example\nnumber=" + AppSteps.OWN_NUMBER, ini.trim());
        // Restarting after the exit must begin at the splash screen.
        assertTrue(Device.restart() instanceof Splash);
    }

    @Test
    public void theMissingSdCardEntryShowsWhileTheCardIsOutAndHidesForGoodWhenTapped()
            throws Exception {
        File card = Environment.getExternalStorageDirectory();
        // The card is made removable; while it is still mounted the missing-card entry is absent.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        CryptoPhone main = AppSteps.startWithStore();
        PreferenceActivity settings = openSettings(main);
        assertNull(settings.findPreference("external_sdcardmissing"));

        // the card is taken out (Robolectric files manifest receivers by their actions only)
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        // Settling delivers the broadcast before the entry is looked up.
        Device.settle();
        assertNotNull(settings.findPreference("external_sdcardmissing"));
        // A single tap removes the entry from the open settings at once.
        tap(settings, "external_sdcardmissing", 1);
        assertNull(settings.findPreference("external_sdcardmissing"));

        settings.finish();
        Device.settle();
        // Freshly opened settings still lack the entry although the card was never put back, which
        // is the "for good" part.
        assertNull(openSettings(main).findPreference("external_sdcardmissing"));
    }

    @Test
    public void aboutShowsTheVersionsAndOpensEachPageForTheLanguage() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        Activity about = open(main, R.id.btnMainAbout);
        // The OS version shows Build.VERSION.RELEASE and the app version shows "1.0" on a
        // non-debug build.
        assertEquals(Build.VERSION.RELEASE, text(about, R.id.txtOsVersionContent));
        assertEquals("1.0", text(about, R.id.txtAppVersionContent));

        // Rows of locale, button and asset page name. German has no licence row, and French gets
        // the German manual but the English privacy and disclaimer pages.
        Object[][] pages = {
            {Locale.ENGLISH, R.id.btnOpenManual, "manual-en"},
            {Locale.ENGLISH, R.id.btnOpenLicence, "licences"},
            {Locale.ENGLISH, R.id.btnOpenPrivacy, "privacy-en"},
            {Locale.ENGLISH, R.id.btnOpenDisclaimer, "disclaim-en"},
            {Locale.GERMAN, R.id.btnOpenManual, "manual-de"},
            {Locale.GERMAN, R.id.btnOpenPrivacy, "privacy-de"},
            {Locale.GERMAN, R.id.btnOpenDisclaimer, "disclaim-de"},
            {Locale.FRENCH, R.id.btnOpenManual, "manual-de"},
            {Locale.FRENCH, R.id.btnOpenPrivacy, "privacy-en"},
            {Locale.FRENCH, R.id.btnOpenDisclaimer, "disclaim-en"},
        };
        for (Object[] page : pages) {
            Locale.setDefault((Locale) page[0]);
            Activity manual = open(about, (Integer) page[1]);
            WebView view = manual.findViewById(R.id.wvManual);
            // The message joins locale and page, so a failure names the row that broke.
            assertEquals(page[0] + " " + page[2], "file:///android_asset/" + page[2] + ".html",
                    shadowOf(view).getLastLoadedUrl());
            manual.finish();
            Device.settle();
        }

        // Legal info goes to a browser: German uses the -de address, and English and French share
        // the other one.
        Object[][] legal = {
            {Locale.ENGLISH, "http://www.provider.example/about-this-website"},
            {Locale.GERMAN, "http://www.provider-de.example/impressum"},
            {Locale.FRENCH, "http://www.provider.example/about-this-website"},
        };
        for (Object[] page : legal) {
            Locale.setDefault((Locale) page[0]);
            about.findViewById(R.id.btnOpenLegalInfo).performClick();
            // Settling must leave about on top, so the link goes out as an external intent rather
            // than opening a screen.
            assertEquals(about, Device.settle());
            Intent browser = Device.external.get(Device.external.size() - 1);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse((String) page[1]), browser.getData());
        }

        about.finish();
        Device.settle();
        // With the debuggable flag set, a newly opened about screen shows "1.0 Debug".
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("1.0 Debug", text(open(main, R.id.btnMainAbout), R.id.txtAppVersionContent));
    }

    /** Taps the button and returns the screen it opened. */
    private static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        Activity opened = Device.settle();
        // Fails if the click opened nothing, because settle then returns the screen that was
        // clicked.
        assertTrue(opened != from);
        return opened;
    }

    /** Opens the settings from the main screen, logging in when the store asks for it. */
    private static PreferenceActivity openSettings(CryptoPhone main) {
        Activity opened = open(main, R.id.btnMainSettings);
        // The store may answer with LoginSplash; logging in with the passphrase must then lead to
        // SettingsActivity, or the cast throws.
        return (SettingsActivity) (opened instanceof LoginSplash ? AppSteps.login(AppSteps.PASSPHRASE) : opened);
    }

    /** Taps the entry of the settings list as the user would. */
    private static void tap(PreferenceActivity settings, String key, int times) {
        // Looked up once and later matched by identity against the adapter's items.
        Preference preference = settings.findPreference(key);
        for (int n = 0; n < times; n++) {
            // Settling before each tap lets the effects of the previous tap, such as a newly added
            // entry, reach the list, so the position is looked up again every time.
            Device.settle();
            ListView list = settings.getListView();
            ListAdapter items = list.getAdapter();
            int position = 0;
            // The loop has no bound, so the key must currently be shown in the list.
            while (items.getItem(position) != preference) {
                position++;
            }
            // A null view is passed; the position and item id are enough for the ListView click
            // path to reach the preference.
            list.performItemClick(null, position, items.getItemId(position));
        }
        // Settles once more so the effects of the last tap are in place when the caller checks.
        Device.settle();
    }

    private static String text(Activity activity, int id) {
        // Reads the shown text of a TextView on the given screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
