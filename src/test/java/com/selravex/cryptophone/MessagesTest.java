/*
 * Drives the messaging screens end to end under Robolectric. Each test starts the app with an
 * unlocked store and a running service, then keys contacts through a full key exchange with
 * PeerStandIn answering as the other phone. Incoming texts are fed through PhoneEngineStandIn, and
 * each check reads what the SmsConversation adapter draws. Outgoing traffic is read from
 * PhoneEngineStandIn.sentMessages(), a list of {recipient, text} pairs that only grows, so a test
 * notes its size before acting and looks only at what came after. Device.settle() hands back the
 * activity now in front, which is how every helper returns the next screen.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.standin.PeerStandIn;
import com.selravex.cryptophone.standin.PhoneEngineStandIn;
import com.selravex.cryptophone.ui.tabs.TabController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** Secure messages: the conversation list, a conversation, sending, delivery and receiving. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Each number gets its own contact, its own peer key in PeerStandIn and its own row in the
     * conversation list, so the numbers must differ.
     */
    private static final String ANNA = "+4917099001";
    private static final String BOB = "+4917099002";
    private static final String CARL = "+4917099003";

    @Before
    public void setUp() {
        // Runs before every test, and the static helpers below assume it has run.
        Device.setUp();
    }

    /** A contact keyed with the peer of this number, its exchange's protocol messages gone. */
    private static JSContact keyed(String name, String number) throws Exception {
        JSContact contact = JSStorage.getInstance().initializeContact(name);
        contact.setGSMNumberPrimary(number);
        // The exchange runs in order: this phone invites, then the peer's accept text arrives from
        // the same number, then the outbox drains, and only after that is the readout hash
        // acknowledged.
        JSMessenger.InitiateKeyExchange(contact);
        PhoneEngineStandIn.incomingMessage(number, PeerStandIn.acceptText());
        AppSteps.await(() -> outbox() == 0);
        JSMessenger.AckKexReadoutHash(contact, PeerStandIn.readoutHash(number));
        // Clearing the exchange texts leaves the thread empty, so later counts see only the key
        // exchange row and the test's own messages.
        contact.deleteProtocolMessages();
        return contact;
    }

    /**
     * Wraps the checked exception so the count can be used inside await lambdas, which cannot
     * throw it.
     */
    private static int outbox() {
        try {
            return JSStorage.getInstance().getOutbox().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen of a phone with a store (unlocked) and a running, connected service. */
    private static CryptoPhone startUnlocked() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        AppSteps.unlock();
        Device.service();
        // State 3 is the value network(true) below waits for, so sends made after this go out
        // rather than wait in the outbox.
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 3);
        return main;
    }

    private static SmsConversation openMessages(CryptoPhone main) {
        main.findViewById(R.id.btnMainMessages).performClick();
        // The conversation list and a single conversation are both SmsConversation, so this cast
        // holds for either screen.
        return (SmsConversation) Device.settle();
    }

    /** Long-presses the first contact of the contacts tab and chooses Message. */
    private static SmsConversation messageFirstContact(TabController tabs) {
        // The contacts fragment is looked up by its CONTACTS tag through the controller's fragment
        // manager, and its list is used directly.
        ListView contacts = ((ListFragment) tabs.getFragmentManager().findFragmentByTag("CONTACTS")).getListView();
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, contacts.getAdapter().getView(0, null, contacts), 0, 0);
        // Picks item 1 of the dialog the long press opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return (SmsConversation) Device.settle();
    }

    private static SmsConversation tap(SmsConversation list, int position) {
        // A tap opens a new SmsConversation for that row, and settle returns it.
        shadowOf(list.getListView()).performItemClick(position);
        return (SmsConversation) Device.settle();
    }

    /** The row the screen's adapter draws at this position (the key exchange row is the last). */
    private static View row(SmsConversation screen, int position) {
        ListView list = screen.getListView();
        // Negative positions count from the end: with 3 rows, -1 gives 3 + -1 = 2, the last row.
        // Passing null as the old view makes the adapter build a fresh row each time.
        return list.getAdapter().getView(position < 0 ? list.getCount() + position : position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int style(View row, int id) {
        Typeface typeface = ((TextView) row.findViewById(id)).getTypeface();
        // A TextView with no typeface returns null, so that case counts as NORMAL and plain rows
        // compare equal to Typeface.NORMAL.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    private static void send(SmsConversation conversation, String text) {
        ((EditText) conversation.findViewById(R.id.embedded_text_editor)).setText(text);
        conversation.findViewById(R.id.send_button_sms).performClick();
        // Settling lets the click's work finish before the caller checks toasts, rows or the
        // outbox.
        Device.settle();
    }

    /** What the phone sent since the first `from` messages, each {recipient, text}. */
    private static List<String[]> sentSince(int from) {
        List<String[]> sent = PhoneEngineStandIn.sentMessages();
        // With from = 3 and five messages sent, this returns the last two. The result is a view
        // over the list, so callers fetch it again after each new send rather than keeping it.
        return sent.subList(from, sent.size());
    }

    @Test
    public void listShowsUnreadThenNewestAndATapOpensAndReadsTheConversation() throws Exception {
        CryptoPhone main = startUnlocked();
        JSContact anna = keyed("Anna", ANNA);
        keyed("Bob", BOB);
        keyed("Carl", CARL); // no messages: not listed
        PhoneEngineStandIn.incomingMessage(ANNA, PeerStandIn.cryptoText(ANNA, "Hi, Anna here"));
        Device.settle();
        // Timestamps are in seconds. Moving Anna's message back 120 seconds makes Bob's, which
        // arrives next, the newer one even if both land in the same second.
        anna.getContactThread().getElementAt(0).setTimestamp(String.valueOf(System.currentTimeMillis() / 1000 - 120));
        PhoneEngineStandIn.incomingMessage(BOB, PeerStandIn.cryptoText(BOB, "Bob here"));
        Device.settle();

        SmsConversation list = openMessages(main);
        // Carl has no messages, so only Anna and Bob are listed.
        assertEquals(2, list.getListView().getCount());
        View first = row(list, 0);
        assertEquals("Bob", text(first, R.id.txtContactName));
        assertEquals("Bob here", text(first, R.id.txtContactStatus));
        // A bold name and a bold italic preview mark a conversation with unread messages.
        assertEquals(Typeface.BOLD, style(first, R.id.txtContactName));
        assertEquals(Typeface.BOLD_ITALIC, style(first, R.id.txtContactStatus));
        assertEquals("Anna", text(row(list, 1), R.id.txtContactName));

        SmsConversation bob = tap(list, 0);
        // The tap opens a new activity instead of refilling the list in place.
        assertNotEquals(list, bob);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.txtSMSConversationHeader)).getText().toString());
        assertEquals("Bob here", text(row(bob, 0), R.id.message_text));
        // Finishing the conversation returns to the list, which is read again below through the
        // same object.
        bob.finish();
        Device.settle();

        // Bob's message is read now: Anna's older unread one comes first
        assertEquals("Anna", text(row(list, 0), R.id.txtContactName));
        View second = row(list, 1);
        assertEquals("Bob", text(second, R.id.txtContactName));
        // Once read, the name is no longer bold.
        assertEquals(Typeface.NORMAL, style(second, R.id.txtContactName));
    }

    @Test
    public void keyExchangeRowAcceptsVerifiesRenewsAndCancels() throws Exception {
        CryptoPhone main = startUnlocked();
        JSContact carl = JSStorage.getInstance().initializeContact("Carl");
        carl.setGSMNumberPrimary(CARL);
        // Carl is not keyed, so the invite text from his number starts an exchange that his
        // conversation row will show.
        PhoneEngineStandIn.incomingMessage(CARL, PeerStandIn.inviteText());
        Device.settle();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size()); // protocol texts are not notified

        // The invite alone gives Carl a conversation, so it is at position 0.
        SmsConversation conversation = tap(openMessages(main), 0);
        send(conversation, "Too early"); // not keyed yet: refused
        // The refusal shows as the invite prompt in a toast, and nothing is added to the thread,
        // which still holds only the key exchange row.
        assertEquals(main.getString(R.string.invite_user), AppSteps.toast());
        assertEquals(1, conversation.getListView().getCount());
        View kex = row(conversation, -1);
        assertEquals(main.getString(R.string.invited_user), text(kex, R.id.txtStatusExplanation));
        assertEquals(main.getString(R.string.cancel), text(kex, R.id.btnCancel));
        assertEquals(main.getString(R.string.accept), text(kex, R.id.btnAccept));

        kex.findViewById(R.id.btnAccept).performClick();
        // Accepting sends the accept text as the first message; the test waits for the send
        // because it completes later.
        AppSteps.await(() -> PhoneEngineStandIn.sentMessages().size() == 1);
        assertEquals(PeerStandIn.acceptText(), PhoneEngineStandIn.sentMessages().get(0)[1]);
        kex = row(conversation, -1);
        String hash = PeerStandIn.readoutHash(CARL);
        // The readout hash is split for display: the first three characters are shown as this
        // phone's part and the rest as the partner's.
        assertEquals(hash.substring(0, 3), text(kex, R.id.lblYourHash));
        assertEquals(hash.substring(3), text(kex, R.id.lblPartnerHash));
        assertEquals(main.getString(R.string.verify_user), text(kex, R.id.txtStatusExplanation));

        kex.findViewById(R.id.btnAccept).performClick(); // Verify
        kex = row(conversation, -1);
        assertEquals(main.getString(R.string.kex_keyed), text(kex, R.id.txtStatusExplanation));
        // After verifying, Cancel is hidden but keeps its place in the layout, since the state is
        // INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, kex.findViewById(R.id.btnCancel).getVisibility());

        kex.findViewById(R.id.btnAccept).performClick(); // Renew, confirm No
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After No, the contact's state is 32 and nothing is sent: the wait below expects exactly
        // two sent messages in all.
        assertEquals(32, carl.getKEXState());
        kex.findViewById(R.id.btnAccept).performClick(); // Renew, confirm Yes
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSteps.await(() -> PhoneEngineStandIn.sentMessages().size() == 2);
        // Yes restarts the exchange, so a fresh invite text is the second sent message.
        assertEquals(PeerStandIn.inviteText(), PhoneEngineStandIn.sentMessages().get(1)[1]);
        kex = row(conversation, -1);
        assertEquals(main.getString(R.string.kex_invite_sent), text(kex, R.id.txtStatusExplanation));

        kex.findViewById(R.id.btnAccept).performClick(); // Cancel key exchange
        // Cancelling sets the state to 0, and the row goes back to offering an invitation.
        assertEquals(0, carl.getKEXState());
        kex = row(conversation, -1);
        assertEquals(main.getString(R.string.invite_user), text(kex, R.id.txtStatusExplanation));
        assertEquals(main.getString(R.string.btn_invite_user), text(kex, R.id.btnAccept));
    }

    @Test
    public void sendFromAKeyedContactGoesOutInPartsAndIsMarkedSentThenDelivered() throws Exception {
        CryptoPhone main = startUnlocked();
        keyed("Anna", ANNA);
        // Counts the messages already sent, the key exchange's included, so the checks below see
        // only this test's traffic.
        int before = PhoneEngineStandIn.sentMessages().size();
        openMessages(main).findViewById(R.id.btnAddConversation).performClick();
        // The add button leads to the contacts tab, where Anna is the only and so the first
        // contact.
        SmsConversation conversation = messageFirstContact((TabController) Device.settle());
        assertEquals("Anna", ((TextView) conversation.findViewById(R.id.txtSMSConversationHeader)).getText().toString());

        // Sending empty text adds nothing.
        send(conversation, "");
        assertEquals(1, conversation.getListView().getCount()); // the key exchange row only

        StringBuilder text = new StringBuilder();
        // Grows the text with numbered words until it is at least 200 characters long: "word0 "
        // makes the length 6, so the next word is "word6 " and the length becomes 12, and so on.
        while (text.length() < 200) {
            text.append("word").append(text.length()).append(' ');
        }
        send(conversation, text.toString());
        AppSteps.await(() -> sentSince(before).size() == 2);
        List<String[]> parts = sentSince(before);
        assertEquals(ANNA, parts.get(0)[0]);
        // Too long for one part, the text leaves as two parts, and the first part is exactly 160
        // characters long.
        assertEquals(160, parts.get(0)[1].length());
        // Only the two parts joined in order decrypt back to the text that was typed.
        assertEquals(text.toString(), PeerStandIn.readText(ANNA, parts.get(0)[1] + parts.get(1)[1]));
        // The editor is cleared after a send.
        assertEquals("", ((EditText) conversation.findViewById(R.id.embedded_text_editor)).getText().toString());

        // Delivery is reported later, so the test waits for the delivered icon before reading the
        // row.
        AppSteps.await(() -> row(conversation, 0).findViewById(R.id.message_delivered).getVisibility() == View.VISIBLE);
        View sent = row(conversation, 0);
        assertEquals(text.toString(), text(sent, R.id.message_text));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.message_sent).getVisibility());
        // The user's own messages are aligned right; received ones are aligned left, as the last
        // test checks.
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) sent.findViewById(R.id.message_text).getLayoutParams()).gravity);
        assertEquals(0, outbox());

        // a row that showed a failed message, recycled for a delivered one, shows its icon
        JSMessage message = ((MessageItem) conversation.getListAdapter().getItem(0)).getMessage();
        // Marks the message as not delivered and draws a row for it, to be reused below as the old
        // view.
        message.clearFlag(JSMessage.FLAG_DELIVERED);
        message.setFlag(JSMessage.FLAG_NOTDELIVERED);
        View failed = row(conversation, 0);
        // Puts back the delivered flag, then asks the adapter to draw into the failed row; the
        // icon must be reset, and its expected drawable is msg_pending.
        message.clearFlag(JSMessage.FLAG_NOTDELIVERED);
        message.setFlag(JSMessage.FLAG_DELIVERED);
        ListView list = conversation.getListView();
        ImageView icon = list.getAdapter().getView(0, failed, list).findViewById(R.id.message_delivered);
        assertEquals(R.drawable.msg_pending, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutConnectionAMessageWaitsInTheOutboxUntilTheConnectionReturns() throws Exception {
        CryptoPhone main = startUnlocked();
        keyed("Anna", ANNA);
        int before = PhoneEngineStandIn.sentMessages().size();
        main.findViewById(R.id.btnMainPhone).performClick();
        // Reaches the contacts through the phone screen this time instead of through the messages
        // list.
        TabController tabs = (TabController) Device.settle();
        tabs.getActionBar().setSelectedNavigationItem(2); // the contacts tab
        Device.settle();
        SmsConversation conversation = messageFirstContact(tabs);

        // The connection is cut before the send so the message cannot leave.
        network(false);
        send(conversation, "Are you there?");
        assertEquals(1, outbox());
        View waiting = row(conversation, 0);
        assertEquals("Are you there?", text(waiting, R.id.message_text));
        // The queued message shows in the thread with its sent mark GONE.
        assertEquals(View.GONE, waiting.findViewById(R.id.message_sent).getVisibility());

        conversation.finish();
        Device.settle(); // back on the contacts tab
        // Leaving the conversation keeps the message queued.
        assertEquals(1, outbox());
        network(true);
        AppSteps.await(() -> sentSince(before).size() == 1 && outbox() == 0);
        // Once the connection is back, the outbox is sent with no conversation open, and the text
        // decrypts as typed.
        assertEquals("Are you there?", PeerStandIn.readText(ANNA, sentSince(before).get(0)[1]));
    }

    private static void network(boolean up) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The platform's connectivity broadcast carries EXTRA_NO_CONNECTIVITY as the opposite of
        // up.
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        // Waits until state 3 holds exactly when up is true: going down waits for the state to
        // leave 3, and coming up waits for it to return.
        AppSteps.await(() -> (PhoneEngineStandIn.phoneState() == 3) == up);
    }

    @Test
    public void aPeersMessageIsNotifiedAndWhileLockedWaitsInTheInboxUntilTheNextLogin() throws Exception {
        CryptoPhone main = startUnlocked();
        keyed("Anna", ANNA);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        PhoneEngineStandIn.incomingMessage(ANNA, PeerStandIn.cryptoText(ANNA, "First"));
        Device.settle();
        Notification notification = shadowOf(notifications).getNotification(0);
        // A received crypto text posts a notification whose content text is the csms_received
        // string.
        assertEquals(main.getString(R.string.csms_received), shadowOf(notification).getContentText().toString());
        // Launches the notification's saved intent as a tap would, which opens Anna's
        // conversation.
        Device.launch(shadowOf(notification.contentIntent).getSavedIntent());
        SmsConversation conversation = (SmsConversation) Device.settle();
        View first = row(conversation, 0);
        assertEquals("First", text(first, R.id.message_text));
        assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) first.findViewById(R.id.message_text).getLayoutParams()).gravity);
        // A message received just now shows as "0 min. ago".
        assertEquals("0 min. ago", text(first, R.id.message_time));

        // After logout the store is locked, so the next text is kept as a single file in the app's
        // inbox directory instead of in the thread.
        JSStorage.getInstance().logout();
        PhoneEngineStandIn.incomingMessage(ANNA, PeerStandIn.cryptoText(ANNA, "Second"));
        Device.settle();
        File inbox = new File(main.getApplicationInfo().dataDir, "inbox");
        assertEquals(1, inbox.list().length);

        Device.launch(shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent());
        Device.settle();
        // The notification leads to login while the store is locked; logging in moves the waiting
        // message into the thread and empties the inbox, and the newer message is listed first.
        conversation = (SmsConversation) AppSteps.login(AppSteps.PASSPHRASE);
        assertEquals(0, inbox.list().length);
        assertEquals("Second", text(row(conversation, 0), R.id.message_text));
        assertEquals("First", text(row(conversation, 1), R.id.message_text));
    }
}
