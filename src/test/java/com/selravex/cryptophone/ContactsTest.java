/*
 * Drives the contacts tab of the phone screen. It covers adding contacts through the details form,
 * the sorted list, the checks on names and numbers, the long-press menu for each contact state,
 * and the phone-book import. The static steps, which KeyExchangeTest uses too, all act on the
 * fragment in android.R.id.content through front(), so each sees whatever screen is in front after
 * Device.settle(). Contacts are made either through the UI (add) or straight in the store
 * (contact, key). Rows, menus, toasts and dialogs are read back through Robolectric shadows.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.standin.PeerStandIn;
import com.selravex.cryptophone.standin.PhoneBookProvider;
import com.selravex.cryptophone.standin.PhoneEngineStandIn;
import com.selravex.cryptophone.ui.tabs.ContactDetailsFragment;
import com.selravex.cryptophone.ui.tabs.ContactsTabFragment;
import com.selravex.cryptophone.ui.tabs.TabController;
import com.selravex.cryptophone.utils.ContactSync;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts tab: its list, adding and editing contacts, the long-press menus, the phone-book import. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void addedContactsAreListedSortedWithStatusAndIcon() throws Exception {
        TabController tabs = openContacts();
        // Sorting ignores case, so "bob" lands between Anna and Carl. Spaces typed in a number are
        // dropped, and that single number is stored as both the IP number and the primary GSM
        // number.
        add(tabs, "bob", "+4917022222");
        add(tabs, "Carl", "+49 170 33333");
        add(tabs, "Anna", "+4917011111");

        // Each new contact has this status text and the neutral icon, joined with "|" the same way
        // rows() builds them.
        String ready = "Ready for secure calls and key exchange|" + R.drawable.darkcontactsneutral;
        assertEquals(Arrays.asList("Anna|" + ready, "bob|" + ready, "Carl|" + ready), rows(tabs));
        JSContact carl = JSStorage.getInstance().findContactByName("Carl");
        assertEquals("+4917033333", carl.getIPNumber());
        assertEquals("+4917033333", carl.getGSMNumberPrimary());
    }

    @Test
    public void newContactNamesFallBackAndTakenNamesOrNumbersAreRefused() throws Exception {
        TabController tabs = openContacts();
        // An empty name falls back to the number. When the number is blank too, the name becomes
        // "New contact".
        add(tabs, "", "+4917011111");
        add(tabs, "", " ");
        assertEquals(Arrays.asList("+4917011111", "New contact"), names(tabs));

        // A taken number or a taken name is refused with a dialog, and the list keeps only the two
        // earlier contacts.
        add(tabs, "Anna", "+4917011111");
        assertEquals("A contact with this number already exists.", dialogMessage());
        add(tabs, "New contact", "+4917022222");
        assertEquals("A contact with this name already exists.", dialogMessage());
        assertEquals(Arrays.asList("+4917011111", "New contact"), names(tabs));
    }

    @Test
    public void editedContactIsSavedOnLeavingUnlessItsNameIsTaken() throws Exception {
        TabController tabs = openContacts();
        add(tabs, "Anna", "+4917011111");
        add(tabs, "Bob", "+4917022222");

        // Edits made in the details form are saved when back leaves it; the contact is then found
        // under its new number, with the GSM number changed too.
        choose(tabs, "Anna", "Show");
        assertEquals("+4917011111", text(tabs, R.id.txtContactIpPhone));
        type(tabs, "Anne", "+4917033333");
        back(tabs);
        assertEquals("Contact saved", toast());
        JSContact anne = JSStorage.getInstance().findContactByPhone("+4917033333", true);
        assertEquals("Anne", anne.getName());
        assertEquals("+4917033333", anne.getGSMNumberPrimary());

        // Renaming Anne to the taken name Bob shows the refusal dialog on leaving, and the list
        // still shows Anne and Bob.
        choose(tabs, "Anne", "Show");
        type(tabs, "Bob", "+4917033333");
        back(tabs);
        assertEquals("A contact with this name already exists.", dialogMessage());
        assertEquals(Arrays.asList("Anne", "Bob"), names(tabs));
    }

    /** Each menu item does what it says; the phone is offline, so Call only reports that. */
    @Test
    public void longPressMenusMatchTheContactsNumbersAndState() throws Exception {
        AppSteps.startWithStore().findViewById(R.id.btnMainPhone).performClick();
        TabController tabs = (TabController) Device.settle();
        AppSteps.unlock();
        // These contacts are written straight to the store after unlocking. Pending gets an
        // invitation started, and Keyed is fully keyed before its IP number is cleared, so each
        // contact has a different combination of numbers and key state.
        contact("All", "+4917011111", "+4917011111");
        contact("Ip", "+4917022222", "");
        contact("Plain", "", "+4917044444");
        contact("None", "", "");
        JSMessenger.InitiateKeyExchange(contact("Pending", "", "+4917055555"));
        key(contact("Keyed", "", "+4917033333"), "+4917033333").setIPNumber("");
        // With no connectivity, Call only shows the not-connected toast, so running every menu
        // item below never places a call.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        front(tabs).getView().findViewById(R.id.btnSearchDialpad).performClick();
        Device.settle();

        // Each row lists the contact name, then its expected menu items in order. Call appears for
        // contacts with an IP number, Message for All and Keyed, and a key exchange item only for
        // the GSM-only contacts without a key.
        String[][] menus = {
            {"All", "Call", "Message", "Show", "Delete"},
            {"Ip", "Call", "Show", "Delete"},
            {"Keyed", "Message", "Show", "Delete"},
            {"Plain", "Start key exchange", "Show", "Delete"},
            {"Pending", "Key exchange in progress", "Show", "Delete"},
            {"None", "Show", "Delete"},
        };
        View sms = front(tabs).getView().findViewById(R.id.btnContactSms);
        for (String[] menu : menus) {
            // Element 0 of each row is the contact name, so the comparison starts at index 1; the
            // menu is dismissed before the next long press.
            assertEquals(Arrays.asList(menu).subList(1, menu.length), items(longPress(tabs, menu[0])));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // the SMS button offers a keyed contact's messages and an unkeyed GSM number's invite
            assertEquals(menu[0], Arrays.asList("All", "Keyed", "Plain").contains(menu[0]),
                    sms.getVisibility() == View.VISIBLE);
        }
        // Delete is last in every row, so the contact still exists for the items that come before
        // it.
        for (String[] menu : menus) {
            JSContact contact = JSStorage.getInstance().findContactByName(menu[0]);
            for (String item : Arrays.asList(menu).subList(1, menu.length)) {
                choose(tabs, menu[0], item);
                switch (item) {
                    case "Call":
                        assertEquals("Not connected to the server", toast());
                        break;
                    case "Message":
                        // A keyed contact (state 32, as key() leaves it) opens its conversation
                        // with its index in CONTACT_IDX. After the conversation is finished, tab 2
                        // is selected again so that front() returns the contacts list.
                        if (contact.getKEXState() == 32) {
                            Activity conversation = Device.settle();
                            assertEquals(contact.get_scontactidx(),
                                    conversation.getIntent().getLongExtra("CONTACT_IDX", 0));
                            conversation.finish();
                            Device.settle();
                            tabs.getActionBar().getTabAt(2).select();
                            Device.settle();
                            break;
                        }
                        // an unkeyed contact is invited first
                    case "Start key exchange":
                        // Both Message on an unkeyed contact and Start key exchange send an
                        // invitation and leave state 1.
                        assertEquals(1, contact.getKEXState());
                        assertEquals("Key exchange invitation sent", toast());
                        break;
                    case "Key exchange in progress":
                        assertEquals("Key exchange in progress…", toast());
                        break;
                    case "Show":
                        assertTrue(front(tabs) instanceof ContactDetailsFragment);
                        assertEquals(menu[0], text(tabs, R.id.txtContactName));
                        back(tabs);
                        break;
                    // Only Delete reaches here: the contact must be gone from both the list and
                    // the store.
                    default:
                        assertFalse(names(tabs).contains(menu[0]));
                        assertNull(JSStorage.getInstance().findContactByName(menu[0]));
                }
            }
        }
    }

    @Test
    public void syncImportsPhoneBookEntriesWithOneNumberInTheOwnPrefix() throws Exception {
        // Old name, Same and Conflict already exist with the phone-book numbers. Bob is created
        // with his landline as secondary number, and Old name is renamed to Eve. Of the other
        // entries, one counts as skipped and one as an error; Two and Landline are neither counted
        // nor listed.
        TabController tabs = openContacts();
        add(tabs, "Old name", "+4917022222");
        add(tabs, "Same", "+4917033333");
        add(tabs, "Conflict", "+4917044444");
        book("Bob", "+4917011111", "030 1234");
        book("Eve", "+4917022222");
        book("Same", "+4917033333");
        book("Conflict", "+4917044444", "0409999");
        book("Two", "+4917055555", "+4917066666");
        book("Landline", "030 9999");

        front(tabs).getView().findViewById(R.id.btnContactSync).performClick();
        assertEquals("Contact import started…", toast());
        AppSteps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Contact import finished: 1 skipped, 1 errors, 1 updated, 1 created", dialogMessage());
        assertEquals(Arrays.asList("Bob", "Conflict", "Eve", "Same"), names(tabs));
        JSContact bob = JSStorage.getInstance().findContactByName("Bob");
        assertEquals("+4917011111", bob.getIPNumber());
        // The phone-book landline loses its space and becomes the secondary GSM number.
        assertEquals("0301234", bob.getGSMNumberSecondary());

        tabs.finish(); // a closed phone screen leaves no listener on the import
        Device.settle();
        // The private listeners field of ContactSync is read by reflection, so renaming that field
        // breaks this test.
        Field listeners = ContactSync.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((Set<?>) listeners.get(ContactSync.getInstance())).isEmpty());
    }

    // ---- steps (KeyExchangeTest takes them too) ----

    /** Main screen -> phone -> the dialpad's contacts button -> login: the contacts tab in front. */
    static TabController openContacts() throws Exception {
        // The login comes last, so it returns the screen in front at that point: the tab
        // controller showing the contacts tab.
        AppSteps.startWithStore().findViewById(R.id.btnMainPhone).performClick();
        front(Device.settle()).getView().findViewById(R.id.btnSearchDialpad).performClick();
        Device.settle();
        return (TabController) AppSteps.login(AppSteps.PASSPHRASE);
    }

    /**
     * The fragment in front changes with each step, so callers fetch it again each time instead of
     * keeping it.
     */
    static Fragment front(Activity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static String text(Activity activity, int id) {
        return ((TextView) front(activity).getView().findViewById(id)).getText().toString();
    }

    /**
     * Only sets the two fields; nothing is checked or saved until back() leaves the form.
     */
    static void type(Activity activity, String name, String ip) {
        ((TextView) front(activity).getView().findViewById(R.id.txtContactName)).setText(name);
        ((TextView) front(activity).getView().findViewById(R.id.txtContactIpPhone)).setText(ip);
    }

    static void back(Activity activity) {
        // A back key-down alone is dispatched; for the tab screens this is enough to leave the
        // form and save.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
    }

    /** The add button, the fields typed, back to the list. */
    static void add(TabController tabs, String name, String ip) {
        front(tabs).getView().findViewById(R.id.btnContactAddCall).performClick();
        Device.settle();
        type(tabs, name, ip);
        back(tabs);
    }

    /**
     * Writes straight to the store, so none of the form's fallbacks, number cleanup or duplicate
     * checks apply.
     */
    static JSContact contact(String name, String ip, String gsm) throws Exception {
        JSContact contact = JSStorage.getInstance().initializeContact(name);
        contact.setIPNumber(ip);
        contact.setGSMNumberPrimary(gsm);
        return contact;
    }

    static int state(JSContact contact) {
        // Any exception becomes an AssertionError, so the call fits inside lambdas passed to
        // AppSteps.await.
        try {
            return contact.getKEXState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Invited, accepted by the peer with this number, verified: keyed. */
    static JSContact key(JSContact contact, String number) {
        JSMessenger.InitiateKeyExchange(contact);
        PhoneEngineStandIn.incomingMessage(number, PeerStandIn.acceptText());
        AppSteps.await(() -> state(contact) == 4 && outbox() == 0);
        JSMessenger.AckKexReadoutHash(contact, PeerStandIn.readoutHash(number));
        return contact;
    }

    static int outbox() {
        try {
            return JSStorage.getInstance().getOutbox().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adds a phone-book entry in PhoneBookProvider, with every number under the same type value,
     * 2.
     */
    static void book(String name, String... numbers) {
        long id = PhoneBookProvider.addContact(name);
        for (String number : numbers) {
            PhoneBookProvider.addNumber(id, number, 2);
        }
    }

    /** Each row as "name", or "name|status|icon" for rows(). */
    static List<String> rows(TabController tabs, boolean full) {
        ListView list = ((ContactsTabFragment) front(tabs)).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.txtContactName)).getText().toString();
            ImageView icon = row.findViewById(R.id.imgContactImage);
            rows.add(!full ? name : name + "|" + ((TextView) row.findViewById(R.id.txtContactStatus)).getText()
                    + "|" + shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return rows;
    }

    static List<String> rows(TabController tabs) {
        return rows(tabs, true);
    }

    static List<String> names(TabController tabs) {
        return rows(tabs, false);
    }

    static AlertDialog longPress(TabController tabs, String name) {
        ListView list = ((ContactsTabFragment) front(tabs)).getListView();
        // The position is the name's index in names(), so the name must be unique in the list; a
        // missing name gives -1 and the adapter call fails.
        int position = names(tabs).indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /** Long-presses the contact and picks the menu item. */
    static void choose(TabController tabs, String name, String item) {
        AlertDialog menu = longPress(tabs, name);
        // indexOf gives -1 for a missing item, which fails clickOnItem instead of choosing another
        // item.
        shadowOf(menu).clickOnItem(items(menu).indexOf(item));
        Device.settle();
    }

    /** The text of the latest toast, plain or of the app's toast layout. */
    static String toast() {
        View view = ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(R.id.toastText)).getText().toString();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
