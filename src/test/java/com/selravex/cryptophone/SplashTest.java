/*
 * Tests the splash screen's start checks (provisioning missing, an old app installed, a rooted
 * device) and the two ways of provisioning: opening a .cp file and following a mecrypt link that
 * downloads the file over HTTPS from a server started inside the test. Provisioning files are zips
 * built in memory from CONFIG and POLICY. After a successful install the app exits;
 * assertInstalledAndRestarts then checks that cpip.ini holds CONFIG verbatim, that mdm.prefs does
 * not remain on disk, and that its keys landed in shared preferences, and restarts through the
 * splash into the main screen. startDialog tells whether the splash showed a dialog by comparing
 * the latest dialog before and after launch.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen's branches, and provisioning by file and by link. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Expected to land in cpip.ini unchanged; its number becomes the own number after restart.
     */
    private static final String CONFIG = "serveraddr=prov.example\nnumber=+4930123\n";
    /** The last line, a key without a value, changes nothing. */
    private static final String POLICY = "PASSPHRASE_LENGTH=8\nPASSPHRASE_COMPLEXITY=2\n"
            + "PASSPHRASE_LOGOUT_TIMEOUT=15\nTIMELINE_OPTIONS=2\nLOGIN_ERROR=5\nROOTCHECK=FALSE\nLOGIN_ERROR=\n";
    /**
     * Read at construction so tearDown can restore the JVM-wide default after the language tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from what Device.setUp establishes.
        Device.setUp();
    }

    @After
    public void tearDown() {
        // Restores the default locale, which Locale.setDefault changes for every test in the JVM.
        Locale.setDefault(locale);
    }

    @Test
    public void theMissingProvisioningDialogOpensTheLegalInfoForTheLanguage() {
        Locale.setDefault(Locale.GERMAN);
        // German gets the -de address, while French gets the same address as English.
        assertEquals(Uri.parse("http://www.provider-de.example/impressum"), legalInfoOfMissingDialog());
        Locale.setDefault(Locale.FRENCH);
        assertEquals(Uri.parse("http://www.provider.example/about-this-website"), legalInfoOfMissingDialog());
    }

    @Test
    public void anOldAppLabelledMECryptIsReportedAndEndsTheStart() throws Exception {
        AppSteps.provision();
        // A package with the app's own package name, first labelled "Other app", which draws no
        // dialog.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.selravex.cryptophone";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        old.applicationInfo.nonLocalizedLabel = "Other app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        assertNull(startDialog());

        // Only the label "MECrypt" triggers the found_old_mecrypt dialog.
        old.applicationInfo.nonLocalizedLabel = "MECrypt";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.found_old_mecrypt), startDialog());
        Activity splash = Device.top();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.settle();
        assertFalse(Device.activities().contains(splash));
    }

    @Test
    public void aRootedDeviceIsRefusedUnlessDebuggableOrRootCheckIsOff() throws Exception {
        AppSteps.provision();
        // Tags "release-keys" pass the check, while "test-keys" draws the root_detected dialog.
        ShadowBuild.setTags("release-keys");
        assertNull(startDialog());
        ShadowBuild.setTags("test-keys");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.root_detected), startDialog());

        // ROOTCHECK set to FALSE in preferences skips the check even with test-keys.
        AppSteps.prefs().edit().putString("ROOTCHECK", "FALSE").commit();
        assertNull(startDialog());
        AppSteps.prefs().edit().putString("ROOTCHECK", "TRUE").commit();
        // With ROOTCHECK back at TRUE, a debuggable build still skips the check.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertNull(startDialog());
    }

    @Test
    public void openingAProvisioningFileInstallsItAndRestartsIntoTheMainScreen() throws Exception {
        // The file name holds a space and must still be opened and installed from external
        // storage.
        File cp = new File(Environment.getExternalStorageDirectory(), "my phone.cp");
        Files.write(cp.toPath(), provisioningFile(CONFIG, POLICY));
        Device.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cp)));
        // Installing ends in an exit, so the test waits for it before checking.
        AppSteps.await(Device::exited);
        assertInstalledAndRestarts();
    }

    @Test
    public void anInvalidProvisioningFileIsRefusedAndChangesNothing() throws Exception {
        AppSteps.provision();
        File ini = new File(Device.filesDir(), "cpipcfg/cpip.ini");
        String before = read(ini);
        File cp = new File(Environment.getExternalStorageDirectory(), "bad.cp");
        // This config has no serveraddr line, which makes the file invalid even though its policy
        // is whole.
        Files.write(cp.toPath(), provisioningFile("number=+4930123\n", POLICY));
        Activity splash = Device.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cp)));
        assertEquals(splash.getString(R.string.prov_invalid), message(ShadowDialog.getLatestDialog()));
        // Nothing is written on refusal: cpip.ini keeps its bytes, no mdm.prefs appears and no
        // policy key reaches preferences.
        assertEquals(before, read(ini));
        assertFalse(new File(Device.filesDir(), "cpipcfg/mdm.prefs").exists());
        assertFalse(AppSteps.prefs().contains("ROOTCHECK"));
    }

    @Test
    public void aMecryptLinkDownloadsTheProvisioningOverHttpsAndInstallsIt() throws Exception {
        // The server must be asked for exactly the link's path and query, so the link's host, port
        // and path become the HTTPS request.
        assertEquals("/prov/phone?id=42", openLink(provisioningFile(CONFIG, POLICY)));
        AppSteps.await(Device::exited);
        assertInstalledAndRestarts();
    }

    @Test
    public void aFailedDownloadKeepsTheConfigurationAndStartsAsUsual() throws Exception {
        AppSteps.provision();
        File ini = new File(Device.filesDir(), "cpipcfg/cpip.ini");
        String before = read(ini);
        // A null file makes the server answer 404.
        assertEquals("/prov/phone?id=42", openLink(null));
        // Advancing the main looper by 1500 ms lets the splash's delayed start run, after which
        // the main screen is at the bottom of the stack and the config is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Device.settle();
        assertTrue(Device.activities().get(0) instanceof CryptoPhone);
        assertEquals(before, read(ini));
    }

    /** The configuration and policy of CONFIG and POLICY are in place, and the app restarts with them. */
    private void assertInstalledAndRestarts() throws Exception {
        assertEquals(CONFIG, read(new File(Device.filesDir(), "cpipcfg/cpip.ini")));
        assertFalse(new File(Device.filesDir(), "cpipcfg/mdm.prefs").exists());
        SharedPreferences prefs = AppSteps.prefs();
        assertEquals("8", prefs.getString("PASSPHRASE_LENGTH", null));
        assertEquals("2", prefs.getString("PASSPHRASE_COMPLEXITY", null));
        assertEquals("15", prefs.getString("PASSPHRASE_LOGOUT_TIMEOUT", null));
        // POLICY has no _MAX key, yet it is set to 15, the same as the timeout.
        assertEquals("15", prefs.getString("PASSPHRASE_LOGOUT_TIMEOUT_MAX", null));
        assertEquals("2", prefs.getString("TIMELINE_OPTIONS", null));
        // Stays 5: the final LOGIN_ERROR line without a value does not clear the earlier 5.
        assertEquals("5", prefs.getString("LOGIN_ERROR", null));
        assertEquals("FALSE", prefs.getString("ROOTCHECK", null));

        assertTrue(Device.restart() instanceof Splash);
        // Same 1500 ms looper advance as above, so the restarted splash hands over to the main
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Device.settle();
        assertTrue(Device.activities().get(0) instanceof CryptoPhone);
        // The own number comes from CONFIG.
        assertEquals("+4930123", PhoneControl.getOwnNumber());
    }

    /**
     * Opens a mecrypt link to an HTTPS server on this machine that answers with the file (or 404
     * without one) only once the splash is up, and waits for the splash that opens the download;
     * returns the path and query the server was asked for.
     */
    private static String openLink(byte[] file) throws Exception {
        SSLContext tls = serverContext();
        // Port 0 lets the system choose a free port, which is read back for the link.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A one-element array, so the handler lambda can store the request it saw.
        String[] asked = new String[1];
        CountDownLatch splashUp = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        server.createContext("/", exchange -> {
            asked[0] = exchange.getRequestURI().toString();
            try {
                // Holds the answer until the test has seen the splash, at most 5 seconds, so the
                // check at 425 cannot race the download.
                splashUp.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // For HttpServer a length of -1 means no body, which is what a 404 without a file
            // sends.
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
            // Set only after the exchange is closed, so a true value means the answer was fully
            // sent.
            answered.set(true);
        });
        server.start();
        // The default factory is swapped for one built from the server's context, so
        // HttpsURLConnection trusts the test certificate. The finally block restores it and stops
        // the server even when an assertion fails.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            Activity splash = Device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "mecrypt://localhost:" + server.getAddress().getPort() + "/prov/phone?id=42")));
            // Launch returned before any answer, so the splash comes up without waiting for the
            // download.
            assertFalse(answered.get()); // the splash did not wait for the download
            splashUp.countDown();
            // Releases the server and waits until the splash has left the stack.
            AppSteps.await(() -> !Device.activities().contains(splash));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.stop(0);
        }
        return asked[0];
    }

    /** Taps the icon; the message of the dialog the splash shows, or null if it shows none. */
    private static String startDialog() {
        // Dialogs are compared by identity: if the latest one is unchanged after launching, the
        // splash showed none.
        Dialog before = ShadowDialog.getLatestDialog();
        Device.launch(AppSteps.launcherIntent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : message(dialog);
    }

    private static Uri legalInfoOfMissingDialog() {
        Device.launch(AppSteps.launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the missing-provisioning dialog opens the legal info in a
        // browser.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.settle();
        // The newest recorded external intent is the one that click sent.
        Intent browser = Device.external.get(Device.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getData();
    }

    private static String message(Dialog dialog) {
        // Reads the message text through the android.R.id.message view of the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as a string with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** A provisioning file: a zip of cpip.ini and mdm.prefs. */
    private static byte[] provisioningFile(String config, String policy) throws Exception {
        // Entries are written in order, each started by putNextEntry; close finishes the archive
        // before its bytes are taken.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("cpip.ini"));
        zip.write(config.getBytes());
        zip.putNextEntry(new ZipEntry("mdm.prefs"));
        zip.write(policy.getBytes());
        zip.close();
        return bytes.toByteArray();
    }

    /** TLS with the test server's key pair (src/test/resources), trusting its own certificate. */
    private static SSLContext serverContext() throws Exception {
        // One password opens both the PKCS12 store and its private key.
        char[] password = "provision".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SplashTest.class.getResourceAsStream("/provisioning-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore, so the client accepts the server's own certificate
        // and no other.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
