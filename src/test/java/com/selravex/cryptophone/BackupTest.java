/*
 * Drives the app through Robolectric to back up the secure store from the settings screen, then
 * restores it by three routes: the settings' restore list, the new-store screen after the store
 * folder is deleted, and a backup opened into the splash through a view intent. The helpers chain
 * these steps. settings() yields an unlocked settings screen, backUp() writes a backup and
 * declines the offer to send it, and restarted() waits out the splash after the app exits. The
 * passphrase is changed after backing up, so a later login with the original passphrase shows that
 * the backup, not the live store, is in use.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.utils.BackupInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Backup of the secure store from the settings, and its restore from settings, new store and splash. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Every helper below goes through Device and AppSteps and expects this setup to have run
     * before the test.
     */
    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * Every dialog step acts on whichever dialog opened last, so the steps must run in the order
     * the app shows its dialogs.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a button of the latest dialog, then idles the main looper so that work posted by the
     * click runs before the next assertion.
     */
    private static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A provisioned phone with a store, unlocked, on the settings screen. */
    private static PreferenceActivity settings() throws Exception {
        // The settings button is pressed only after unlocking; Device.settle() then returns the
        // activity in front, which is the settings screen.
        CryptoPhone main = AppSteps.startWithStore();
        AppSteps.unlock();
        main.findViewById(R.id.btnMainSettings).performClick();
        return (PreferenceActivity) Device.settle();
    }

    private static void tap(PreferenceActivity settings, String key) {
        // Clicks the preference with this key as if it were tapped on the root screen; a key
        // missing from the screen makes findPreference return null and this call throw.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    /** Backs up from the settings and declines to send it: the backup file. */
    private static File backUp(PreferenceActivity settings) {
        // Declining the send offer leaves only the file behind. Taking element 0 assumes that no
        // other .secstore file is in BackupInfo.path.
        tap(settings, "backup_secstore");
        answer(DialogInterface.BUTTON_NEGATIVE);
        return new File(BackupInfo.path).listFiles((dir, name) -> name.endsWith(".secstore"))[0];
    }

    /** Waits out the splash after a restart: the screen in front then. */
    private static Activity restarted() {
        Device.restart();
        // Advancing the looper 1500 ms lets the splash's delayed work run, and settle() then
        // returns whichever screen the splash started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return Device.settle();
    }

    @Test
    public void backupZipsTheTwoStoreFilesAndOffersToSendThem() throws Exception {
        PreferenceActivity settings = settings();
        tap(settings, "backup_secstore");
        // The zip is written as soon as the preference is tapped, so the success toast is already
        // there before the send dialog is answered.
        assertEquals(AppSteps.text(R.string.toast_backup_secstore_successful), AppSteps.toast());
        // The folder must hold exactly one file, named backup_, eight digits, _, six digits and
        // .secstore, for example backup_12345678_123456.secstore.
        File[] backups = new File(BackupInfo.path).listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("backup_\\d{8}_\\d{6}\\.secstore"));
        ZipInputStream zip = new ZipInputStream(new FileInputStream(backups[0]));
        // The entries must come in this order, SecStore.idx then SecStore.dat, each equal byte for
        // byte to the live store file, with no third entry after them.
        for (String name : new String[] {"SecStore.idx", "SecStore.dat"}) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals(name, entry.getName());
            assertArrayEquals(Files.readAllBytes(AppSteps.storeFile(name).toPath()), zip.readAllBytes());
        }
        assertEquals(null, zip.getNextEntry());

        // Accepting the offer starts a chooser that wraps an ACTION_SEND whose stream is the file
        // URI of the backup; the chooser is the last intent recorded in Device.external.
        answer(DialogInterface.BUTTON_POSITIVE);
        Device.settle();
        Intent chooser = Device.external.get(Device.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(backups[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void settingsRestoreTheChosenBackupAndDeleteOneOnALongPress() throws Exception {
        PreferenceActivity settings = settings();
        File backup = backUp(settings);
        // The passphrase changes after the backup, and changePassphrase must return 0 here.
        assertEquals(0, PhoneControl.changePassphrase(AppSteps.PASSPHRASE, "other1"));
        // A byte copy under a second name gives the restore list two entries, and the copy sits at
        // position 1.
        File copy = new File(backup.getParent(), "backup_copy.secstore");
        Files.copy(backup.toPath(), copy.toPath());

        tap(settings, "restore_secstore");
        ListView list = dialog().getListView();
        assertEquals(2, list.getAdapter().getCount());
        // A long press on item 1 asks to delete that file and names it in the dialog message;
        // confirming removes the file, and the open list drops to one entry without being
        // reopened.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("backup_copy.secstore", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(copy.exists());
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the remaining entry restores it. The store is locked at once, and
        // AppSteps.await polls until Device::exited holds before the restart is simulated.
        list.performItemClick(null, 0, 0);
        assertEquals(AppSteps.text(R.string.toast_restore_secstore_successful), AppSteps.toast());
        assertFalse(JSStorage.getInstance().isUnlocked());
        AppSteps.await(Device::exited);
        assertTrue(restarted() instanceof CryptoPhone);
        assertTrue(JSStorage.getInstance().login(AppSteps.PASSPHRASE));
    }

    @Test
    public void aNewStoreScreenOffersToRestoreAFoundBackup() throws Exception {
        File backup = backUp(settings());
        // Deleting the store folder while the backup folder stays means that, in the fresh
        // process, the app finds no store but does find a backup.
        StorageCleaner.deleteRecursive(AppSteps.storeFile("SecStore.idx").getParentFile());
        Device.restart();
        Device.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        // The new-store screen opens with a dialog saying a backup was found.
        assertTrue(AppSteps.start() instanceof NewSecureStorage);
        assertEquals(AppSteps.text(R.string.alert_found_backup_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        // Accepting lists the backups that were found; item 0 must be the file written above.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(backup.getName(), dialog().getListView().getAdapter().getItem(0));
        // Here the exit surfaces as Device.Exited thrown out of performItemClick, unlike the
        // settings restore where the exit is awaited; the toast is checked only after the
        // exception is caught.
        try {
            dialog().getListView().performItemClick(null, 0, 0);
        } catch (Device.Exited e) {
            // the app exits to restart
        }
        assertEquals(AppSteps.text(R.string.toast_restore_secstore_successful), AppSteps.toast());
        assertTrue(restarted() instanceof CryptoPhone);
        assertTrue(JSStorage.getInstance().login(AppSteps.PASSPHRASE));
    }

    /** Opens the data with the app, as a file manager or mail app does. */
    private static void open(Uri data) {
        Intent view = new Intent(Intent.ACTION_VIEW, data);
        Device.launch(view.setClassName(RuntimeEnvironment.getApplication(), Splash.class.getName()));
        assertEquals(AppSteps.text(R.string.restore_secstore_check), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theSplashRestoresAnOpenedBackupAndRefusesOtherData() throws Exception {
        File backup = backUp(settings());
        assertEquals(0, PhoneControl.changePassphrase(AppSteps.PASSPHRASE, "other1"));
        // The registered content serves bytes that are not a backup. The import must fail with
        // ss_import_failed, leave the store as it was (the newer passphrase still logs in), and
        // reach the main screen once the splash delay has passed.
        Uri attachment = Uri.parse("content://mail.example/attachment/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(attachment, new ByteArrayInputStream("no backup".getBytes()));
        open(attachment);
        assertEquals(AppSteps.text(R.string.ss_import_failed), AppSteps.toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(Device.settle() instanceof CryptoPhone);
        assertTrue(JSStorage.getInstance().login("other1"));

        // The same backup under a different file name containing a space is imported through its
        // file URI.
        File named = new File(backup.getParent(), "my backup.secstore");
        assertTrue(backup.renameTo(named));
        open(Uri.fromFile(named));
        assertEquals(AppSteps.text(R.string.ss_import_successful), AppSteps.toast());
        // A successful import locks the store and exits just like the settings restore; after the
        // restart the original passphrase logs in.
        assertFalse(JSStorage.getInstance().isUnlocked());
        AppSteps.await(Device::exited);
        assertTrue(restarted() instanceof CryptoPhone);
        assertTrue(JSStorage.getInstance().login(AppSteps.PASSPHRASE));
    }
}
