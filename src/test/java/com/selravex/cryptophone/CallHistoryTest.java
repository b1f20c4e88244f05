/*
 * Checks the call history tab of the phone screen and the Settings choice that decides which calls
 * the engine logs. openHistory() stores a contact and four history entries while unlocked, locks
 * the store again, and opens the phone screen. It waits until PhoneEngineStandIn reports state 3,
 * selects tab 1, and logs in there. list() reselects the tab and has Robolectric build the rows;
 * row() finds a row by its shown name, and tap() and longPress() act on that row.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.standin.PhoneEngineStandIn;
import com.selravex.cryptophone.standin.SecureStoreStandIn;
import com.selravex.cryptophone.ui.tabs.TabController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The call history tab and the Settings option that says which calls the engine logs. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * ALICE is saved on a contact, so her rows show the name "Alice". STRANGER has no contact, so
     * his rows show the number itself.
     */
    private static final String ALICE = "+4930111";
    private static final String STRANGER = "+4930999";

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** Alice and four calls in the store (oldest not first); the history tab after its login. */
    private static TabController openHistory() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        AppSteps.unlock();
        JSStorage.getInstance().initializeContact("Alice").setIPNumber(ALICE);
        SecureStoreStandIn.addHistory(ALICE, 1, 1000);
        SecureStoreStandIn.addHistory(STRANGER, 3, 4000);
        SecureStoreStandIn.addHistory(STRANGER, 2, 500);
        SecureStoreStandIn.addHistory(ALICE, 0, 2000);
        // The store is locked again here, so the history tab is opened locked and only the login
        // at the end of openHistory unlocks it.
        JSStorage.getInstance().logout();
        main.findViewById(R.id.btnMainPhone).performClick();
        TabController tabs = (TabController) Device.settle();
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 3);
        tabs.getActionBar().getTabAt(1).select();
        Device.settle();
        AppSteps.login(AppSteps.PASSPHRASE);
        return tabs;
    }

    /** The history tab in front again: its list, rows made. */
    private static ListView list(TabController tabs) {
        tabs.getActionBar().getTabAt(1).select();
        Device.settle();
        ListView list = tabs.findViewById(android.R.id.list);
        // populateItems makes the ListView create its child views; getChildCount and getChildAt
        // used below see no rows without it.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Returns the first child whose name text matches. With the rows of openHistory, Alice matches
     * at index 1 (the newer of her two rows) and STRANGER at index 0. Throws AssertionError when
     * no row matches.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i).findViewById(R.id.txtContactName)).equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void tap(TabController tabs, String name) {
        ListView list = list(tabs);
        shadowOf(list).performItemClick(row(list, name));
        Device.settle();
    }

    private static void longPress(TabController tabs, String name) {
        ListView list = list(tabs);
        int position = row(list, name);
        // The long-click listener is called directly with the row view, and the position is passed
        // as the id too.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        Device.settle();
    }

    @Test
    public void theHistoryTabListsTheCallsNewestFirstWithNameTypeAndIcon() throws Exception {
        TabController tabs = openHistory();
        ListView list = list(tabs);
        // Newest first by the third addHistory argument: 4000, 2000, 1000, 500. Read against the
        // second argument, type 3 shows as missed, 0 as incoming, 1 as outgoing and 2 as rejected.
        String[] rows = {
            STRANGER + " " + tabs.getString(R.string.call_history_miss),
            "Alice " + tabs.getString(R.string.call_history_in),
            "Alice " + tabs.getString(R.string.call_history_out),
            STRANGER + " " + tabs.getString(R.string.call_history_rej)};
        int[] icons = {R.drawable.darkcallhistorymissed, R.drawable.darkcallhistoryincoming,
            R.drawable.darkcallhistoryoutgoing, R.drawable.darkcallhistoryrejected};
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtContactName);
            TextView type = list.getChildAt(i).findViewById(R.id.txtContactStatus);
            ImageView icon = list.getChildAt(i).findViewById(R.id.imgContactImage);
            assertEquals(rows[i], text(name) + " " + text(type));
            // getCreatedFromResId gives the drawable resource the icon was loaded from, so each
            // row's icon is matched to its call type.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aTapCallsTheEntryAndALongPressOpensItsContactOrANewOne() throws Exception {
        TabController tabs = openHistory();
        // Alice's row is found by her contact name and must show her number on the call screen;
        // STRANGER's row is found and shown by the number alone.
        for (String[] entry : new String[][] {{"Alice", ALICE}, {STRANGER, STRANGER}}) {
            tap(tabs, entry[0]);
            // the call screen hears of the call from the service's socket thread; before that a
            // reject ends a ringing call and closes the screen
            AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 4
                    && text(tabs.findViewById(R.id.lblYourHash)).length() == 3);
            assertEquals(entry[1], text(tabs.findViewById(R.id.lblPhoneNumber)));
            tabs.findViewById(R.id.btnCallReject).performClick();
            // The action bar shows again only once the call screen is gone, so the next tap starts
            // from the tab list.
            AppSteps.await(() -> tabs.getActionBar().isShowing());
        }

        // offline, the engine cannot place the call: the call screen says why
        tabs.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 0);
        // Offline, the tap still opens the call screen, but the state label ends on
        // csr_unknown_error instead of a ringing call.
        tap(tabs, "Alice");
        AppSteps.await(() -> text(tabs.findViewById(R.id.lblPhoneStates))
                .equals(tabs.getString(R.string.csr_unknown_error)));

        // A long press opens contact details: Alice's saved contact, or for STRANGER a form with
        // an empty name and the number filled in.
        longPress(tabs, "Alice");
        assertEquals("Alice", text(tabs.findViewById(R.id.txtContactName)));
        assertEquals(ALICE, text(tabs.findViewById(R.id.txtContactIpPhone)));
        longPress(tabs, STRANGER);
        assertEquals("", text(tabs.findViewById(R.id.txtContactName)));
        assertEquals(STRANGER, text(tabs.findViewById(R.id.txtContactIpPhone)));
    }

    @Test
    public void theTimelineOptionChosenInSettingsIsStoredAndHandedToTheEngine() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        main.findViewById(R.id.btnMainSettings).performClick();
        Device.settle();
        // The login comes after the settings button is pressed, so login returns the settings
        // screen.
        PreferenceActivity settings = (PreferenceActivity) AppSteps.login(AppSteps.PASSPHRASE);
        ListView preferences = settings.getListView();
        shadowOf(preferences).populateItems();
        // Item 1 of the settings list opens the timeline options. Choosing option index 1 must
        // store the string "2" under TIMELINE_OPTIONS in mdm_prefs and pass mode 2 to
        // PhoneEngineStandIn.
        shadowOf(preferences).performItemClick(1);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options).clickOnItem(1);
        // the item posts the dialog's dismiss to its window, which Robolectric does not attach
        options.dismiss();
        Device.settle();

        assertEquals("2", settings.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
                .getString("TIMELINE_OPTIONS", null));
        assertEquals(2, PhoneEngineStandIn.historyMode());
    }
}
