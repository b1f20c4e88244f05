/*
 * Launches the app under Robolectric through Device and checks the two first-start paths. Without
 * provisioning, the splash shows an alert with the prov_missing text. After AppSteps.provision,
 * AppSteps.start reaches the main screen, which puts the store-creation screen in front for a user
 * with no store.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start from its launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void withoutProvisioningTheMissingDialogShows() {
        Splash splash = (Splash) Device.launch(AppSteps.launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.prov_missing), message.getText().toString());
    }

    @Test
    public void withProvisioningTheMainScreenSendsANewUserToCreateTheStore() throws Exception {
        AppSteps.provision();
        AppSteps.start();
        // The main screen stays at the bottom of a two-activity stack, under the creation screen
        // it opened.
        assertEquals(2, Device.activities().size());
        assertTrue(Device.activities().get(0) instanceof CryptoPhone);
        assertTrue(Device.top() instanceof NewSecureStorage);
    }
}
