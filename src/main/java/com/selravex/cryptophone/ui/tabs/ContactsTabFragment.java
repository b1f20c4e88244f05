/*
 * Shows the contacts from unlocked storage as a sorted list, keeps track of one selected row, and
 * turns row taps, long-press menu choices and button clicks into call, message, key-exchange, edit
 * or delete actions on the hosting activity's TabControllerIf. The selection (selectedPosition
 * plus selectedView) is shared: selectItem sets or toggles it, onItemLongClick sets it before the
 * menu opens, and the menu handler and onPause clear it. The list is rebuilt in onCreateView, in
 * onResume unless a KEXATTENTION argument is present, and after every ContactSync finish, which
 * arrives as a ContactsRefresher posted to the UI thread. onAttach must supply the controller and
 * onCreateView the buttons before any handler runs.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.LoginSplash;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSContactList;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.sms.SmsDispatcher;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;
import com.selravex.cryptophone.utils.ContactSync;
import com.selravex.cryptophone.utils.SyncListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own listener for the options dialog, the three buttons, long clicks and sync
 * events, so the two onClick overloads are told apart only by parameter type.
 */
public class ContactsTabFragment extends ListFragment implements DialogInterface.OnClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, SyncListener {
	private static final String logTag = ContactsTabFragment.class.getName();

	/**
	 * the adapter to handle loaded elements from the address book
	 */
	private ContactListAdapter adapter;
	/**
	 * Assigned in onAttach; stays null if the activity does not implement the interface, and every
	 * later call through it would then throw a NullPointerException.
	 */
	private TabControllerIf tabController;
	/**
	 * The three buttons are found in onCreateView; selectItem, both onClick handlers and onPause
	 * use them, so they may only run after the view exists.
	 */
	private ImageButton btnAddCall;
	private ImageButton btnSms;
	private ImageButton btnSync;

	/**
	 * position of the selected item in contacts, -1 if none is selected
	 */
	private long selectedPosition = -1;
	/**
	 * a reference to the item that the user has selected
	 */
	private View selectedView = null;

	/**
	 * Replaced on every loadContacts; its indices match the adapter rows, which is why list
	 * positions and selectedPosition index it directly.
	 */
	private List<JSContact> contacts = null;

	/**
	 * Toggles the selection: a new position highlights the row and sets the two buttons for that
	 * contact, while the position already selected clears the highlight, turns the add/call button
	 * back into "add contact" and hides SMS. Callers assign selectedView after this returns, so
	 * during the highlight step selectedView still holds the previously selected row.
	 */
	private void selectItem(int pos, View view) {
		if (selectedPosition != pos) {
			// Once a row is selected the add/call button becomes a call button, and onClick(View)
			// then calls instead of adding a contact.
			btnAddCall.setImageResource(R.drawable.callaccept);
			// The SMS button is hidden first; the branches below show it with their icon or keep it
			// hidden.
			btnSms.setVisibility(View.INVISIBLE);
			try {
				// key exchange state 32: keyed, 0: no key exchange started yet
				if (contacts.get(pos).getKEXState() == 32) {
					// State 32 is tested before any number check, so a keyed contact gets the
					// crypto SMS button even without a GSM number.
					btnSms.setImageResource(R.drawable.icon_crypto_sms);
					btnSms.setVisibility(View.VISIBLE);
				} else if (ContactHelper.hasGsmNumber(contacts.get(pos))) {
					// Only a GSM contact with no exchange started gets the button that starts one;
					// states 4, 16, 19 and any other value leave it hidden from the step above.
					if (contacts.get(pos).getKEXState() == 0) {
						btnSms.setImageResource(R.drawable.messagecryptoopen);
						btnSms.setVisibility(View.VISIBLE);
					} else if (contacts.get(pos).getKEXState() == 4
							|| contacts.get(pos).getKEXState() == 16
							|| contacts.get(pos).getKEXState() == 19) {
						btnSms.setVisibility(View.INVISIBLE);
					}
				} else {
					btnSms.setVisibility(View.INVISIBLE);
				}
				// The call button is hidden only when both the primary GSM number and the IP
				// number are empty strings.
				if (contacts.get(pos).getGSMNumberPrimary().isEmpty() && contacts.get(pos).getIPNumber().isEmpty()) {
					btnAddCall.setVisibility(View.INVISIBLE);
				} else {
					btnAddCall.setVisibility(View.VISIBLE);
				}
			} catch (NotLoggedInException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			} catch (NoSuchContactException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			}
			// A row view can be recycled for another position, so the old highlight is cleared
			// only when it is a different view object.
			if (selectedView != null && selectedView != view) {
				selectedView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			selectedPosition = pos;
			view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));	
		} else {			
			// Reached only when pos equals selectedPosition, and it relies on selectedView being
			// the view stored at the earlier selection.
			selectedView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			btnAddCall.setImageResource(R.drawable.addcontact);
			btnAddCall.setVisibility(View.VISIBLE);
			btnSms.setVisibility(View.INVISIBLE);
			selectedPosition = -1;
			selectedView = null;
		}
	}

	/**
	 * loads contacts from DB and sets adapter
	 */
	final void loadContacts() {
		// While storage is locked the list stays empty, so the new adapter shows no rows instead
		// of keeping the old ones.
		try {
			contacts = new ArrayList<JSContact>();
			if (JSStorage.getInstance().isUnlocked()) {
				JSContactList cl = JSStorage.getInstance().filterContacts();
				for (int i = 0; i < cl.size(); i++) {
					if (AppEnv.DEBUG) {
						Log.i(logTag, cl.getElementAt(i).getKEXHistory());
					}
					contacts.add(cl.getElementAt(i));
				}
			}
			// Ordered by JSContact's natural ordering; every position used elsewhere refers to
			// this sorted order.
			Collections.sort(contacts);
			// A fresh adapter over the new list replaces the old one, so notifyDataSetChanged
			// elsewhere only reflects edits made to this list.
			adapter = new ContactListAdapter(getActivity().getApplicationContext(), R.layout.contact_list_item,
					contacts);
			setListAdapter(adapter);
		} catch (NotLoggedInException e) {
			UiAlerts.showToast(getActivity(), e.getMessage(),
					(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		} catch (IndexOutOfBoundsException e) {
			Log.e(logTag, "Exception", e);
		} catch (NoSuchContactException e) {
			Log.e(logTag, "Exception", e);
		}
	}

	/**
	 * Opens the editor for the selected contact; selectedPosition must be a valid index when this
	 * runs.
	 */
	private void showContact() {
		tabController.editContact(contacts.get((int) selectedPosition).get_scontactidx());
	}

	/**
	 * Deletes from the database first and only then from the in-memory list, so if the database
	 * call throws, the list and adapter stay unchanged.
	 */
	private void deleteContact() {
		try {
			contacts.get((int) selectedPosition).deleteFromDB();
			contacts.remove((int) selectedPosition);
			adapter.notifyDataSetChanged();
			// selectedPosition is unchanged, so selectItem takes its deselect branch: the buttons
			// are reset, selectedPosition becomes -1 and selectedView becomes null.
			selectItem((int) selectedPosition, selectedView);
		} catch (NotLoggedInException e) {
			UiAlerts.showToast(getActivity(), e.getMessage(),
					(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		} catch (NoSuchContactException e) {
			UiAlerts.showToast(getActivity(), e.getMessage(),
					(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		}
	}

	@Override
	public final void onSyncStarted() {
		// Do nothing...
	}

	@Override
	public final void onContactStatus(int status) {
	}

	/**
	 * loadContacts touches views, so the reload is posted with runOnUiThread, and it is skipped
	 * when the fragment is no longer attached (getActivity returns null).
	 */
	@Override
	public final void onSyncFinished() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new ContactsRefresher(this));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Register for long clicks.
		getListView().setOnItemLongClickListener(this);
		// Login is requested again in onResume, so this only covers the first creation of the
		// activity.
		tabController.requestLogin();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A failed cast is only logged, leaving tabController null.
			tabController = (TabControllerIf) activity;
		} catch (ClassCastException e) {
			Log.e(logTag, activity.toString() + " must implement TabControllerIf");
		}
	}

	/**
	 * which is the index in the item array chosen by onItemLongClick, so each branch re-tests the
	 * contact's numbers to find out which array was shown. Traced: with both numbers, 0 calls, 1
	 * messages or starts a key exchange, 2 opens and 3 deletes; with GSM only, 0 messages or
	 * starts an exchange, 1 opens and 2 deletes; with IP only, 0 calls, 1 opens and 2 deletes;
	 * with no number, 0 opens and 1 deletes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (AppEnv.DEBUG) {
			Log.i(logTag, "item " + which + " chosen");
		}
		switch (which) {
		case 0:
			try {
				// An IP number takes priority: the GSM branches are tested only when the IP number
				// string is empty.
				if (!contacts.get((int) selectedPosition).getIPNumber().isEmpty()) {
					// phone state 3: connected
					if (PhoneControl.getPhoneState() == 3) {
						tabController.callContact(contacts.get((int) selectedPosition).get_scontactidx());
					} else {
						UiAlerts.showToast(getActivity(), getString(R.string.not_connected),
								(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
					}
				} else if (ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))) {
					// send kex
					if (contacts.get((int) selectedPosition).getKEXState() == 32) {
						tabController.messageContact(contacts.get((int) selectedPosition).get_scontactidx());
					} else if (contacts.get((int) selectedPosition).getKEXState() == 0) {
						// For an unkeyed GSM contact, a key exchange is started and the SMS outbox
						// is sent straight away, so the invitation goes out now rather than on a
						// later send.
						JSMessenger.InitiateKeyExchange(contacts.get((int) selectedPosition));
						SmsDispatcher.sendOutbox(getActivity());
						UiAlerts.showToast(getActivity(), getString(R.string.kex_invite_sent),
								(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
					} else {
						// kex in progress
						UiAlerts.showToast(getActivity(), getString(R.string.kexprogress),
								(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
					}
				} else if (!ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))
						&& !ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))) {
					// Index 0 opens the contact only when it has neither kind of number.
					showContact();

				}
			} catch (NotLoggedInException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			} catch (NoSuchContactException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			}
			break;
		case 1:
			try {
				// Index 1 is the message entry only in the array for contacts with both numbers.
				if (ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))
						&& ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))) {
					// send kex
					if (contacts.get((int) selectedPosition).getKEXState() == 32) {
						tabController.messageContact(contacts.get((int) selectedPosition).get_scontactidx());
					} else if (contacts.get((int) selectedPosition).getKEXState() == 0) {
						JSMessenger.InitiateKeyExchange(contacts.get((int) selectedPosition));
						SmsDispatcher.sendOutbox(getActivity());
						UiAlerts.showToast(getActivity(), getString(R.string.kex_invite_sent),
								(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
					} else {
						// kex in progress
						UiAlerts.showToast(getActivity(), getString(R.string.kexprogress),
								(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
					}
				} else if (!ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))
						&& !ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))) {
					// For a contact with no numbers, index 1 is the last entry, delete.
					deleteContact();
				} else {
					// IP-only and GSM-only contacts have "open" at index 1.
					showContact();
				}
			} catch (NotLoggedInException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			} catch (NoSuchContactException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			}
			break;
		case 2:
			try {
				// Index 2 is "open" only when both numbers exist; for single-number contacts it is
				// delete.
				if (ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))
						&& ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))) {
					showContact();
				} else {
					deleteContact();
				}
			} catch (NotLoggedInException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

			} catch (NoSuchContactException e) {
				UiAlerts.showToast(getActivity(), e.getMessage(),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			}
			break;
		case 3:
			// Index 3 is reached only through the array for contacts with both numbers, where it
			// is delete.
			deleteContact();
			break;
		default:
			break;
		}
		// Cleared after every choice, so the add/call button acts as if nothing is selected until
		// the next selection, and the SMS button, which needs a selection, is hidden.
		selectedPosition = -1;
		btnSms.setVisibility(View.INVISIBLE);
	}

	/**
	 * The branches are tested in order, so the locked-storage redirect at the end applies only to
	 * clicks that no earlier branch handled.
	 */
	@Override
	public void onClick(View v) {
		try {
			// With storage unlocked, the add/call button adds a contact when nothing is selected
			// and calls the selected contact otherwise.
			if (v == btnAddCall && JSStorage.getInstance().isUnlocked() && selectedPosition == -1) {
				tabController.addContact();
			} else if (v == btnAddCall && JSStorage.getInstance().isUnlocked() && selectedPosition != -1) {
				if (PhoneControl.getPhoneState() == 3) {
					tabController.callContact(contacts.get((int) selectedPosition).get_scontactidx());
				} else {
					UiAlerts.showToast(getActivity(), getString(R.string.not_connected),
							(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
				}
			} else if (v == btnSms
					&& contacts.get((int) selectedPosition).getKEXState() == 32) {
				// crypto contact
				tabController.messageContact(contacts.get((int) selectedPosition).get_scontactidx());
			} else if (v == btnSms
					&& contacts.get((int) selectedPosition).getKEXState() == 0) {
				// nocrypto
				JSMessenger.InitiateKeyExchange(contacts.get((int) selectedPosition));
				SmsDispatcher.sendOutbox(getActivity());
				// Redraws the rows after the key exchange has been started and the outbox sent.
				adapter.notifyDataSetChanged();
				UiAlerts.showToast(getActivity(), getString(R.string.kex_invite_sent),
						(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
			} else if (v == btnSync) {
				ContactSync.getInstance().sync();
			} else if (!JSStorage.getInstance().isUnlocked()) {
				Intent i = new Intent(getActivity(), LoginSplash.class);
				// Clears the existing task so that the login screen replaces the current
				// activities.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		} catch (NotLoggedInException e) {
			UiAlerts.showToast(getActivity(), e.getMessage(),
					(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		} catch (NoSuchContactException e) {
			UiAlerts.showToast(getActivity(), e.getMessage(),
					(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ContactSync singleton is created here with the content resolver if it does not exist
		// yet; the no-argument getInstance then returns it.
		if (ContactSync.getInstance() == null) {
			ContactSync.getInstance(getActivity().getContentResolver());
		}
		// Registered for the fragment's whole lifetime and removed again in onDestroy, so sync
		// callbacks can arrive while the fragment is paused.
		ContactSync.getInstance().addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ContactSync.getInstance().removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (AppEnv.DEBUG) {
			Log.i(logTag, "onCreateView called");
		}

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.contacts_tab, container, false);

		btnAddCall = (ImageButton) layout.findViewById(R.id.btnContactAddCall);
		btnAddCall.setOnClickListener(this);

		btnSms = (ImageButton) layout.findViewById(R.id.btnContactSms);
		btnSms.setOnClickListener(this);

		btnSync = (ImageButton) layout.findViewById(R.id.btnContactSync);
		btnSync.setOnClickListener(this);

		// The list is loaded before the arguments are handled, so it is filled even when the code
		// below jumps straight to an editor.
		loadContacts();

		if (AppEnv.DEBUG) {
			Log.i(logTag, "init done");
		}
		Bundle b = this.getArguments();

		if (b != null) {
			if (AppEnv.DEBUG) {
				Log.i(logTag, "b != null");
			}
			// given startcontact of startactivity
			long startContact = b.getLong("CONTACT", -1);
			// -1 is the default for a missing key; removing the key makes the editor open only
			// once for this arguments bundle.
			if (startContact != -1) {
				b.remove("CONTACT");

				// The contact is built from the stored id only to pass its index on to the editor.
				JSContact contact = new JSContact(startContact);
				tabController.editContact(contact.get_scontactidx());
			} else if (b.getBoolean("KEXATTENTION", false)) {
				// Removed like CONTACT, so a resume loads the list instead of calling again.
				b.remove("KEXATTENTION");
				tabController.editContactByNumber(b.getString("CONTACT_NUMBER"));
			}
		}

		// Fonts
		FontHelper.applyFonts(layout.getContext(), layout.findViewById(R.id.layoutContactsTab));
		return layout;
	}

	/**
	 * Resetting selectedPosition first sends selectItem into its select branch, so a long press
	 * selects even a row that is already selected; the position is taken from id, and selectedView
	 * is stored after that call.
	 */
	@Override
	public boolean onItemLongClick(AdapterView l, View v, int position, long id) {
		selectedPosition = -1;
		selectItem((int) id, v);
		selectedView = v;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.choose_action));
		builder.setIcon(R.drawable.appicon_notification);
		try {
			// The menu array depends on which numbers exist and, for GSM-only contacts, on the
			// key-exchange state; the item order of each array is what onClick(DialogInterface)
			// decodes.
			if (ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))
					&& ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))) {
				builder.setItems(R.array.contact_options_all, this);
			} else if (!ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))
					&& ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))) {
				builder.setItems(R.array.contact_options_ip_only, this);
			} else if (ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))
					&& !ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))) {
				if (contacts.get((int) selectedPosition).getKEXState() == 32) {
					builder.setItems(R.array.contact_options_gsm_only_keyed, this);
				} else if (contacts.get((int) selectedPosition).getKEXState() == 0) {
					builder.setItems(R.array.contact_options_gsm_only_not_keyed, this);
				} else {
					builder.setItems(R.array.contact_options_gsm_only_pending, this);
				}
			} else if (!ContactHelper.hasGsmNumber(contacts.get((int) selectedPosition))
					&& !ContactHelper.hasIpNumber(contacts.get((int) selectedPosition))) {
				builder.setItems(R.array.contact_options_no_number, this);
			}
		} catch (NotLoggedInException e) {
			UiAlerts.showToast(getActivity(), e.getMessage(),
					(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		} catch (NoSuchContactException e) {
			UiAlerts.showToast(getActivity(), e.getMessage(),
					(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		}
		// The dialog is shown even when a lookup failed, in which case no items were set on it.
		builder.create().show();

		return true; // do not pass this event to others
	}

	/**
	 * A short tap acts without selecting: a contact with an IP number is called if the phone is
	 * connected, a keyed GSM contact is messaged, and any other contact gets no action.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Default behaviour
		super.onListItemClick(l, v, position, id);
		try {
			if (!contacts.get(position).getIPNumber().isEmpty()) {
				if (PhoneControl.getPhoneState() == 3) {
					tabController.callContact(contacts.get(position).get_scontactidx());
				} else {
					UiAlerts.showToast(getActivity(), getString(R.string.not_connected),
							(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
				}
			} else if (ContactHelper.hasGsmNumber(contacts.get(position))) {
				if (contacts.get(position).getKEXState() == 32) {
					tabController.messageContact(contacts.get(position).get_scontactidx());
				}
			}
		} catch (NotLoggedInException e) {
			// Unlike the other handlers, lookup failures here are only logged, not shown to the
			// user.
			Log.e(logTag, "Exception", e);
		} catch (NoSuchContactException e) {
			Log.e(logTag, "Exception", e);
		}
		// Only the view is stored; selectedPosition keeps its old value.
		selectedView = v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The selection is dropped while paused, so after returning the add/call button adds a
		// contact and SMS stays hidden until a new selection is made.
		selectedPosition = -1;
		btnSms.setVisibility(View.INVISIBLE);
		if(selectedView != null) {
			selectedView.setSelected(false);
			selectedView = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		tabController.requestLogin();

		Bundle b = getArguments();
		if (b != null) {
			// If KEXATTENTION is still set, the editor is opened by number and the list is not
			// reloaded.
			if (b.getBoolean("KEXATTENTION", false)) {
				tabController.editContactByNumber(b.getString("CONTACT_NUMBER"));
			} else {
				loadContacts();
			}
		} else {
			loadContacts();
		}
	}
}
