package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start from its launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.selravex.cryptophone.mecrypt", Splash.class.getName());
        return intent;
    }

    /** Writes files/cpipcfg/cpip.ini as a provisioning leaves it. */
    static void provision() throws Exception {
        File dir = new File(Device.filesDir(), "cpipcfg");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "cpip.ini"));
        writer.write("serveraddr=localhost\nnumber=+4917012345\n");
        writer.close();
    }

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void withoutProvisioningTheMissingDialogShows() {
        Splash splash = (Splash) Device.launch(launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.prov_missing), message.getText().toString());
    }

    @Test
    public void withProvisioningTheMainScreenSendsANewUserToCreateTheStore() throws Exception {
        provision();
        Device.launch(launcherIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Device.settle();
        assertEquals(2, Device.activities().size());
        assertTrue(Device.activities().get(0) instanceof CryptoPhone);
        assertTrue(Device.top() instanceof NewSecureStorage);
    }
}
