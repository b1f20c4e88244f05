/*
 * Runs in one of two modes, fixed in onCreate from the extras: one contact's conversation, or a
 * list of contacts that have messages. Each onResume registers with SmsDispatcher and reloads
 * through refreshAdapters, starting LoginSplash first if the store is locked. onPause unregisters
 * and records the scroll row. The SmsListener and RefreshListener callbacks all just call
 * refreshAdapters, so any inbox, send or delivery event rebuilds the whole list, and the contact
 * is resolved on the first unlocked refresh and then cached.
 */
package com.selravex.cryptophone;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSContactList;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSMessageList;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NoSuchIndexException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;
import com.selravex.cryptophone.sms.SmsListener;
import com.selravex.cryptophone.ui.tabs.TabController;
import com.selravex.cryptophone.utils.ContactHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Secure messages. Opened for a contact (CONTACT_IDX, or CONTACT_GSM_NUMBER from a notification)
 * it shows that contact's conversation with its key exchange row and an editor to send; opened
 * without one it lists the conversations.
 */
public class SmsConversation extends ListActivity implements View.OnClickListener, RefreshListener, SmsListener {
	private static final String TAG = SmsConversation.class.getName();

	// first visible row, kept across refreshes
	int scrollPosition = 0;

	private boolean conversationMode = false;
	/**
	 * -1 means no index was passed; together with a null contactNumber it selects list mode.
	 */
	private long contactIdx = -1;
	private String contactNumber = null;
	/**
	 * Cached after the first successful lookup, so later refreshes reuse the same handle.
	 */
	private JSContact contact = null;
	/**
	 * Backs the list-mode adapter; onListItemClick indexes it by row position, so it must stay in
	 * the adapter's order.
	 */
	private List conversations = new ArrayList();

	private TextView header = null;
	private EditText editor = null;
	private ImageButton sendButton = null;
	private ImageButton addButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps the messages out of screenshots and non-secure displays, except in
		// debuggable builds.
		if (!ContactHelper.isDebuggable(this)) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			contactIdx = extras.getLong("CONTACT_IDX", -1);
			contactNumber = extras.getString("CONTACT_GSM_NUMBER");
		}
		// For example, a notification intent carrying only CONTACT_GSM_NUMBER leaves contactIdx at
		// -1 but sets a number, so conversation mode is chosen.
		conversationMode = contactIdx != -1 || contactNumber != null;

		if (conversationMode) {
			setContentView(R.layout.sms_editor);
			header = (TextView) findViewById(R.id.txtSMSConversationHeader);
			editor = (EditText) findViewById(R.id.embedded_text_editor);
			sendButton = (ImageButton) findViewById(R.id.send_button_sms);
			sendButton.setOnClickListener(this);
			FontHelper.applyFonts(this, findViewById(R.id.outerLayout));
		} else {
			setContentView(R.layout.secure_notes);
			header = (TextView) findViewById(R.id.txtInboxTabHeader);
			header.setText(getString(R.string.main_messages));
			addButton = (ImageButton) findViewById(R.id.btnAddConversation);
			addButton.setOnClickListener(this);
			// Hidden because list mode reuses the secure_notes layout, which includes this button.
			findViewById(R.id.btnSmsSwitchView).setVisibility(View.GONE);
			FontHelper.applyFonts(this, findViewById(R.id.layoutSecureNotes));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removeListener in onPause, so dispatcher callbacks reach this screen only
		// while it is in front.
		SmsDispatcher.addListener(this);
		if (!JSStorage.getInstance().isUnlocked()) {
			Intent intent = new Intent(this, LoginSplash.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivityForResult(intent, 1);
		}
		// This runs even just after starting the login screen; refreshAdapters returns early while
		// the store is locked, and the real reload comes on the resume after login.
		refreshAdapters();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SmsDispatcher.removeListener(this);
		// Recorded here so the rebuilt list can return to the same row on the next resume.
		scrollPosition = getListView().getFirstVisiblePosition();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a failed login closes the screen
		if (requestCode == 1 && resultCode == RESULT_OK && data.getIntExtra("LOGIN_RESULT", 0) == -1) {
			// Any other result, such as a cancelled login, leaves the screen open.
			finish();
		}
	}

	/**
	 * Reloads the list from the store; a conversation shown here counts as read.
	 */
	final void refreshAdapters() {
		// While the store is locked nothing is reloaded and the current list stays as it was.
		if (!JSStorage.getInstance().isUnlocked()) {
			return;
		}
		try {
			if (conversationMode) {
				if (contact == null) {
					// A number is looked up in the store, but an index is wrapped without a check,
					// so a stale index fails only at getName, and that failure is logged.
					contact = (contactNumber != null) ? JSStorage.getInstance().findContactByPhone(contactNumber, false)
							: new JSContact(contactIdx);
				}
				header.setText(contact.getName());

				List items = new ArrayList();
				// The first item wraps the contact itself, the key exchange row; the sort below
				// places it by MessageItem's ordering, not by insertion order.
				items.add(new MessageItem(this, contact));
				JSMessageList thread = contact.getContactThread();
				for (int i = 0; i < thread.size(); i++) {
					JSMessage message = thread.getElementAt(i);
					// Protocol messages are neither shown nor marked read.
					if (!message.testFlag(JSMessage.FLAG_PROTOCOL)) {
						message.setFlag(JSMessage.FLAG_READ);
						items.add(new MessageItem(this, message));
					}
				}
				// The final order comes from MessageItem's natural ordering, not from the thread's
				// order.
				Collections.sort(items);
				// A new adapter on every refresh resets the list position, which is why a scroll
				// is posted below.
				setListAdapter(new ConversationAdapter(this, this, R.layout.sms_conversation_row, items));
			} else {
				conversations = new ArrayList();
				JSContactList contacts = JSStorage.getInstance().filterContacts();
				for (int i = 0; i < contacts.size(); i++) {
					JSContact c = contacts.getElementAt(i);
					// Contacts with an empty thread are left out, so a contact without messages
					// never appears in the list.
					if (c.getContactThread().size() > 0) {
						conversations.add(c);
					}
				}
				Collections.sort(conversations, new ConversationComparator());
				setListAdapter(new ContactListAdapter(getApplicationContext(), R.layout.contact_list_item, conversations));
			}
			// Posted so that it runs after the ListView has laid out the new adapter's rows.
			getListView().post(new ScrollToCurrentRunnable(this, getListView()));
		} catch (NotLoggedInException e) {
			// Every failure is only logged; the list keeps its previous adapter, though the header
			// may already be updated.
			Log.e(TAG, "Could not load messages", e);
		} catch (NoSuchContactException e) {
			Log.e(TAG, "Could not load messages", e);
		} catch (NoSuchIndexException e) {
			Log.e(TAG, "Could not load messages", e);
		}
	}

	/**
	 * Sends the editor's text to the contact through the outbox; an empty text sends nothing.
	 */
	private void sendMessage() {
		String text = editor.getText().toString();
		// contact is null until a refresh has resolved it, so a send tapped while the store is
		// locked does nothing and keeps the text.
		if (text.isEmpty() || contact == null) {
			return;
		}
		try {
			JSMessage message = new JSMessage();
			// The message record is created in the store before sending, so a failed send has to
			// delete it again.
			message.newEmpty();
			message.setTimestamp();
			message.setBody(text);
			message.addPeer(contact);
			// A negative result means the message was not queued for this contact; the record is
			// removed and the user is asked to invite them.
			if (JSMessenger.SendCryptoMessage(message) < 0) {
				message.deleteFromDB();
				UiAlerts.showToast(getApplicationContext(), getString(R.string.invite_user),
						(ViewGroup) findViewById(R.id.toast_layout_root));
				return;
			}
			// The text is cleared only after a successful queue, so any failure leaves it in the
			// editor for another try.
			editor.setText("");
			// Hands the queued outbox to SmsDispatcher for delivery.
			SmsDispatcher.sendOutbox(getApplicationContext());
		} catch (NotLoggedInException e) {
			UiAlerts.showToast(getApplicationContext(), getString(R.string.ss_locked),
					(ViewGroup) findViewById(R.id.toast_layout_root));
		}
		// Reached after a successful send or a locked store, but not after either early return.
		refreshAdapters();
		// Posted after refreshAdapters' own scroll post, so with the handler's in-order queue row
		// 0 wins.
		getListView().post(new ScrollToPositionRunnable(this, getListView(), 0));
	}

	@Override
	public void onClick(View v) {
		if (v == sendButton) {
			sendMessage();
		} else if (v == addButton) {
			// a conversation starts from a keyed contact
			Intent intent = new Intent(this, TabController.class);
			intent.putExtra("TABCHOICE", "CONTACTS");
			startActivity(intent);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (!conversationMode) {
			Intent intent = new Intent(this, SmsConversation.class);
			// The position maps straight into conversations because the adapter was built from
			// that same list.
			intent.putExtra("CONTACT_IDX", ((JSContact) conversations.get(position)).get_scontactidx());
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		refreshAdapters();
	}

	@Override
	public void onInboxProcessed() {
		refreshAdapters();
	}

	@Override
	public void onMessageSent() {
		refreshAdapters();
	}

	@Override
	public void onDeliveryChanged() {
		refreshAdapters();
	}
}
