/*
 * Walks the key exchange between this phone and PEER through the contacts UI and through
 * KeyExchangeController. setUp opens the contacts tab and adds the contact Peer, kept in peer. The
 * peer's side is played by PhoneEngineStandIn.incomingMessage with texts from PeerStandIn, and
 * sent() reads back what this phone sent. Incoming texts are waited on with AppSteps.await before
 * their effect is checked. The flows end by checking that the protocol texts raised no message
 * notification.
 */
package com.selravex.cryptophone;

import static com.selravex.cryptophone.ContactsTest.add;
import static com.selravex.cryptophone.ContactsTest.back;
import static com.selravex.cryptophone.ContactsTest.choose;
import static com.selravex.cryptophone.ContactsTest.front;
import static com.selravex.cryptophone.ContactsTest.key;
import static com.selravex.cryptophone.ContactsTest.openContacts;
import static com.selravex.cryptophone.ContactsTest.outbox;
import static com.selravex.cryptophone.ContactsTest.rows;
import static com.selravex.cryptophone.ContactsTest.state;
import static com.selravex.cryptophone.ContactsTest.text;
import static com.selravex.cryptophone.ContactsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.standin.PeerStandIn;
import com.selravex.cryptophone.standin.PhoneEngineStandIn;
import com.selravex.cryptophone.ui.tabs.ContactDetailsFragment;
import com.selravex.cryptophone.ui.tabs.KeyExchangeController;
import com.selravex.cryptophone.ui.tabs.KeyExchangeInvitationFragment;
import com.selravex.cryptophone.ui.tabs.KeyExchangeTabFragment;
import com.selravex.cryptophone.ui.tabs.KeyExchangeVerifyFragment;
import com.selravex.cryptophone.ui.tabs.TabController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key exchange with the other phone, from the contacts tab, the contact's details and KeyExchangeController. */
@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    private static final String PEER = "+4917099999";

    private TabController tabs;
    private JSContact peer;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        tabs = openContacts();
        add(tabs, "Peer", PEER);
        peer = JSStorage.getInstance().findContactByName("Peer");
    }

    @Test
    public void inviteFromTheDetailsIsAcceptedByThePeerAndVerified() throws Exception {
        // An unkeyed contact's details offer Invite. Pressing it sends the invitation (state 1),
        // and once the outbox is empty the invite must be the only message sent.
        choose(tabs, "Peer", "Show");
        assertEquals("Invite", text(tabs, R.id.btnKexInfo));
        click(R.id.btnKexInfo);
        assertEquals("Key exchange invitation sent", toast());
        assertEquals(1, peer.getKEXState());
        AppSteps.await(() -> outbox() == 0);
        assertEquals(Arrays.asList(PEER + " " + PeerStandIn.inviteText()), sent());
        back(tabs);
        assertEquals(Arrays.asList("Peer|Key exchange invitation pending|" + R.drawable.darkcontactsinvitation), rows(tabs));

        // The peer's accept moves the contact to state 4, and the info button then opens
        // verification. The readout hash is split after its third character, so a nine-character
        // hash gives 3 characters for this phone and 6 for the partner.
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.acceptText());
        AppSteps.await(() -> state(peer) == 4);
        choose(tabs, "Peer", "Show");
        click(R.id.btnKexInfo);
        assertTrue(front(tabs) instanceof KeyExchangeVerifyFragment);
        String hash = PeerStandIn.readoutHash(PEER);
        assertEquals(hash.substring(0, 3), text(tabs, R.id.lblYourHash));
        assertEquals(hash.substring(3), text(tabs, R.id.lblPartnerHash));
        // Confirming the hash gives state 32, and the row switches to the key icon and the ready
        // status.
        click(R.id.btnVerifyKEXHash);
        assertEquals(32, peer.getKEXState());
        back(tabs);
        assertEquals(Arrays.asList("Peer|Ready for secure calls and encrypted messages|" + R.drawable.darkcontactskey),
                rows(tabs));
        assertNoMessageNotification();
    }

    @Test
    public void peerInviteIsAcceptedAndVerified() throws Exception {
        // An incoming invite sets state 16, and the details lead to the invitation fragment
        // showing the contact's name and number.
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.inviteText());
        AppSteps.await(() -> state(peer) == 16);
        assertEquals(Arrays.asList("Peer|Key exchange invitation pending|" + R.drawable.darkcontactsinvitation), rows(tabs));
        choose(tabs, "Peer", "Show");
        click(R.id.btnKexInfo);
        assertTrue(front(tabs) instanceof KeyExchangeInvitationFragment);
        assertEquals("Peer", text(tabs, R.id.txtKexName));
        assertEquals(PEER, text(tabs, R.id.txtKexNumber));

        // Accepting gives state 19, sends the accept text as this phone's only message, and
        // returns to the details, from where hash verification reaches 32.
        click(R.id.btnVerifyKEXInvite);
        assertEquals("Key exchange accepted", toast());
        assertEquals(19, peer.getKEXState());
        AppSteps.await(() -> sent().size() == 1);
        assertEquals(Arrays.asList(PEER + " " + PeerStandIn.acceptText()), sent());
        assertTrue(front(tabs) instanceof ContactDetailsFragment);
        click(R.id.btnKexInfo);
        click(R.id.btnVerifyKEXHash);
        assertEquals(32, peer.getKEXState());
        assertNoMessageNotification();
    }

    /** The key exchange tab renews a keyed exchange; while it shows, the peer's accept brings the verification. */
    @Test
    public void keyExchangeTabRenewsAKeyedExchange() throws Exception {
        // key() has already sent one invite, so the renewal is the second invite in the sent list.
        key(peer, PEER);
        choose(tabs, "Peer", "Show");
        click(R.id.btnKexInfo);
        assertTrue(front(tabs) instanceof KeyExchangeTabFragment);
        assertEquals("Close", text(tabs, R.id.btnCancel));
        // For a keyed contact the tab shows its KEX history text, a Close button and a Renew
        // button.
        assertEquals(peer.getKEXHistory(), text(tabs, R.id.txtCallVerify));
        assertEquals("Renew", text(tabs, R.id.btnCall));
        click(R.id.btnCall);
        assertEquals("Key exchange invitation sent", toast());
        assertEquals(1, peer.getKEXState());
        AppSteps.await(() -> Collections.frequency(sent(), PEER + " " + PeerStandIn.inviteText()) == 2);
        assertTrue(front(tabs) instanceof ContactDetailsFragment);

        // While the renewal is pending, the button reads "Cancel key exchange" and Close is
        // hidden. The accept arriving while this tab is shown switches it to verification without
        // a tap.
        click(R.id.btnKexInfo);
        assertEquals("Cancel key exchange", text(tabs, R.id.btnCall));
        assertEquals(View.INVISIBLE, front(tabs).getView().findViewById(R.id.btnCancel).getVisibility());
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.acceptText());
        AppSteps.await(() -> front(tabs) instanceof KeyExchangeVerifyFragment);
        click(R.id.btnVerifyKEXHash);
        assertEquals(32, peer.getKEXState());
    }

    @Test
    public void cancelsEndTheExchange() throws Exception {
        // Four cancels in turn, each ending at state 0: declining the peer's invite, cancelling an
        // own invitation from the key exchange tab, cancelling at verification, and the peer's
        // cancel text. Between them, Message on the unkeyed contact starts a fresh invitation.
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.inviteText());
        AppSteps.await(() -> state(peer) == 16);
        choose(tabs, "Peer", "Show");
        click(R.id.btnKexInfo);
        click(R.id.btnCancelKEXInvite);
        assertEquals(0, peer.getKEXState());
        back(tabs);

        choose(tabs, "Peer", "Message");
        assertEquals(1, peer.getKEXState());
        choose(tabs, "Peer", "Show");
        click(R.id.btnKexInfo);
        click(R.id.btnCall);
        assertEquals("Key exchange cancelled", toast());
        assertEquals(0, peer.getKEXState());
        back(tabs);

        choose(tabs, "Peer", "Message");
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.acceptText());
        AppSteps.await(() -> state(peer) == 4);
        choose(tabs, "Peer", "Show");
        click(R.id.btnKexInfo);
        click(R.id.btnCancelKEXVerify);
        assertEquals(0, peer.getKEXState());
        back(tabs);

        choose(tabs, "Peer", "Message");
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.cancelText());
        AppSteps.await(() -> state(peer) == 0);
        assertEquals("The key exchange was cancelled", toast());
        assertNoMessageNotification();
    }

    @Test
    public void keyExchangeControllerShowsTheChosenTabForTheContact() throws Exception {
        JSMessenger.InitiateKeyExchange(peer);
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.acceptText());
        AppSteps.await(() -> state(peer) == 4);
        // Each TABCHOICE selects the tab at the same index; for example, VERFICATION selects index
        // 2. The front fragment is tagged with that choice, and the name is read from that
        // fragment's own field.
        String[] choices = {"INVITATION", "KEYEXCHANGE", "VERFICATION"};
        int[] nameFields = {R.id.txtKexName, R.id.txtContactNameContent, R.id.txtContactNameContent};
        for (int i = 0; i < choices.length; i++) {
            // CONTACT_POINTER carries the contact's store index from get_scontactidx.
            Intent intent = new Intent().setClassName(tabs.getPackageName(), KeyExchangeController.class.getName())
                    .putExtra("CONTACT_POINTER", peer.get_scontactidx()).putExtra("TABCHOICE", choices[i]);
            Activity controller = Device.launch(intent);
            Device.settle();
            assertEquals(i, controller.getActionBar().getSelectedNavigationIndex());
            assertEquals(choices[i], front(controller).getTag());
            assertEquals("Peer", text(controller, nameFields[i]));
            controller.finish();
            Device.settle();
        }
    }

    @Test
    public void keyExchangeControllerClosesAfterAnAcceptedInvitation() throws Exception {
        PhoneEngineStandIn.incomingMessage(PEER, PeerStandIn.inviteText());
        AppSteps.await(() -> state(peer) == 16);
        Activity controller = Device.launch(new Intent().setClassName(tabs.getPackageName(), KeyExchangeController.class.getName())
                .putExtra("CONTACT_POINTER", peer.get_scontactidx()).putExtra("TABCHOICE", "INVITATION"));
        Device.settle();
        // Accepting from the controller's invitation tab swaps in the contact details inside the
        // controller itself.
        front(controller).getView().findViewById(R.id.btnVerifyKEXInvite).performClick();
        Device.settle();
        assertTrue(front(controller) instanceof ContactDetailsFragment);

        // Back down and up close the controller and bring the tab screen to the front. The state
        // stays at 19 because the hash was never verified here.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Device.settle() == tabs);
        assertEquals(19, peer.getKEXState());
    }

    /** Protocol texts raise no "message received" notification (id 0). */
    private void assertNoMessageNotification() {
        assertNull(shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
    }

    private void click(int id) {
        front(tabs).getView().findViewById(id).performClick();
        Device.settle();
    }

    /** What this phone sent, "recipient text" each. */
    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (String[] message : PhoneEngineStandIn.sentMessages()) {
            sent.add(message[0] + " " + message[1]);
        }
        return sent;
    }
}
