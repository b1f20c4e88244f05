/*
 * Fragment that shows and edits one contact's name, IP number and GSM number, writing the edits
 * back to JSStorage. The contact comes from the intent's CONTACT_POINTER extra. Without that extra
 * the screen starts a new contact, optionally prefilled from NEW_CONTACT_NUMBER. saveContact runs
 * on focus changes once a contact exists, from the save button, and in onDestroyView. It checks
 * name and number conflicts before writing, and creates the stored contact the first time a new
 * one has any text. The key exchange button hands the contact to the TabControllerIf host, and
 * needsRefresh decides whether destroying the view also closes the details screen.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;

public class ContactDetailsFragment extends Fragment implements View.OnClickListener, android.view.View.OnFocusChangeListener {
	private static final String LOG_TAG = ContactDetailsFragment.class.getName();

	private TabControllerIf controller;

	private TextView nameView = null;
    private TextView ipView = null;
	private TextView gsmView = null;
	private Button kexButton = null;
	private Button saveButton = null;
	private ImageView thumbView = null;

	private JSContact contact;
	/**
	 * True until saveContact creates the stored contact. It is set when no CONTACT_POINTER was
	 * given or when initUI has no contact.
	 */
	private boolean isNewContact = false;
	/**
	 * Set once a save that changed a field passes all conflict checks, so onDestroyView shows the
	 * saved toast. Nothing in this class resets it.
	 */
	private boolean changed = false;
	/**
	 * Cleared only when leaving for key exchange, so onDestroyView then skips returning to the
	 * contact list.
	 */
	private boolean needsRefresh = true;

	/**
	 * Fills the views from the stored contact, or switches to new-contact mode when there is none.
	 * For a new contact the button gets the invite label, is disabled and is hidden. An
	 * unreachable contact keeps its label but the button becomes invisible.
	 */
	private void initUI() {
		if (contact != null && !isNewContact) {
			try {
				if (AppEnv.DEBUG)
					 Log.i(LOG_TAG, "initUI called for - " + contact.getName() + " - " + contact.getGSMNumberPrimary() + " - " + contact.getIPNumber() + " - " + this.getRetainInstance());
				
				nameView.setText(contact.getName());
                ipView.setText(contact.getIPNumber());
				gsmView.setText(contact.getGSMNumberPrimary());
				thumbView.setImageResource(ContactHelper.getContactIcon(contact));
				// KEX state 0 shows the invite label, enabled only when SmsDispatcher reports the
				// sender ready. Any other state shows the key exchange label, always enabled.
				if (contact.getKEXState() == 0) {
					kexButton.setText(getString(R.string.btn_invite_user));
					kexButton.setEnabled(SmsDispatcher.isSenderReady(getActivity()));
				}
				else {
					kexButton.setText(getString(R.string.btn_key_exchange));
					kexButton.setEnabled(true);
				}
				if (!ContactHelper.isReachable(contact))
					kexButton.setVisibility(View.INVISIBLE);
			} catch (NotLoggedInException e) {
				Log.e(LOG_TAG, "Exception", e);
			} catch (NoSuchContactException e) {
				Log.e(LOG_TAG, "Exception", e);
			}
		}
		else {
			isNewContact = true;
		}
		if (isNewContact) {
			kexButton.setText(getString(R.string.btn_invite_user));
			kexButton.setEnabled(false);
			kexButton.setVisibility(View.INVISIBLE);
		}
		// Re-armed here because onClick clears it when leaving for key exchange.
		needsRefresh = true;
	}

    /**
     * Copies the field texts into the contact. Whitespace is stripped from both numbers before any
     * comparison or write, so "12 34 5" becomes "12345". Lookup failures inside the conflict
     * checks are swallowed. Only NotLoggedInException and NoSuchContactException from the writes
     * reach the outer catch, which leaves any earlier writes in place.
     */
    private void saveContact() {
	    JSContact conflicting;
		
	    try	{
	    	
	        // A new contact is created only when at least one field has text. Its name, GSM number
	        // and IP number are checked against existing contacts first, and any hit shows a
	        // conflict dialog and returns before anything is created.
	        if (isNewContact && !(nameView.getText().toString().isEmpty() && ipView.getText().toString().isEmpty() && gsmView.getText().toString().isEmpty()))
	        {
		    	String name = getDisplayName();
		    	
		    	// These lookups reuse the contact field. A lookup that throws lands in the empty
		    	// catch blocks below and counts as no conflict.
		    	contact = JSStorage.getInstance().findContactByName(name);
		    	if (contact != null) {
		    		UiAlerts.showInfoDialog(getActivity(), getActivity().getResources().getString(R.string.contact_name_conflict));
		        	return;
		    	}
		    	// check for a conflicting GSM number
		    	try {
					// The GSM number is looked up with flag false, and the IP number below with
					// flag true.
					String phone = gsmView.getText().toString().replaceAll("\\s+", "");
					contact = JSStorage.getInstance().findContactByPhone(phone, false);
			    	if (contact != null) {
			    		UiAlerts.showInfoDialog(getActivity(), getActivity().getResources().getString(R.string.contact_number_conflict));
			        	return;
			    	}
				} catch (Exception e) {
				}
		    	// check for a conflicting IP number
		    	try {
					String ip = ipView.getText().toString().replaceAll("\\s+", "");
					contact = JSStorage.getInstance().findContactByPhone(ip, true);
			    	if (contact != null) {
			    		UiAlerts.showInfoDialog(getActivity(), getActivity().getResources().getString(R.string.contact_number_conflict));
			        	return;
			    	}
				} catch (Exception e) {
				}
		    	// newContactN stores the contact under the display name and returns its index. The
		    	// index is then wrapped in a JSContact, and the code below writes the numbers.
		    	long idx = JSStorage.getInstance().newContactN(name);
		    	contact = new JSContact(idx);
		        isNewContact = false;
		        if (AppEnv.DEBUG)
		        	Log.i(LOG_TAG, "created new contact " + contact.get_scontactidx());
	        }
	        else if (isNewContact) {
	        	// new contact with all fields empty: nothing to save
	        	return;
	        }
	        String name = getDisplayName();
	        	
	        // Conflict checks run only when some field differs from the stored value. A hit on the
	        // contact's own index is not a conflict, so re-saving a contact's own values passes.
	        if (!contact.getName().equals(name) || !contact.getIPNumber().equals(ipView.getText().toString().replaceAll("\\s+", "")) || !contact.getGSMNumberPrimary().equals(gsmView.getText().toString().replaceAll("\\s+", ""))) {    
                conflicting = JSStorage.getInstance().findContactByName(name);
            	if (conflicting != null && conflicting.get_scontactidx() != contact.get_scontactidx()) {
            		UiAlerts.showInfoDialog(getActivity(), getActivity().getResources().getString(R.string.contact_name_conflict));
                	return;
            	}
            	// check for a conflicting GSM number
            	try {
    				String phone = gsmView.getText().toString().replaceAll("\\s+", "");
    				conflicting = JSStorage.getInstance().findContactByPhone(phone, false);
    		    	if (conflicting != null && conflicting.get_scontactidx() != contact.get_scontactidx()) {
    		    		UiAlerts.showInfoDialog(getActivity(), getActivity().getResources().getString(R.string.contact_number_conflict));
    		        	return;
    		    	}
    			} catch (Exception e) {
    				
    			}
            	// check for a conflicting IP number
            	try {
    				String ip = ipView.getText().toString().replaceAll("\\s+", "");
    				conflicting = JSStorage.getInstance().findContactByPhone(ip, true);
    		    	if (conflicting != null && conflicting.get_scontactidx() != contact.get_scontactidx()) {
    		    		UiAlerts.showInfoDialog(getActivity(), getActivity().getResources().getString(R.string.contact_number_conflict));
    		        	return;
    		    	}
    			} catch (Exception e) {
    				
    			}
            	// good, pas de conflit
            	changed = true;
            }

	        // The name and the IP number are written on every save, even when nothing changed.
	        contact.setName(name);
	        contact.setIPNumber(ipView.getText().toString().replaceAll("\\s+", ""));
            if (AppEnv.DEBUG)
                Log.i(LOG_TAG, "setting gsm number");
            // Only a changed GSM number is written. It also resets the button to a visible,
            // enabled invite.
            if (!gsmView.getText().toString().replaceAll("\\s+", "").equals(contact.getGSMNumberPrimary())) {
                contact.setGSMNumberPrimary(gsmView.getText().toString().replaceAll("\\s+", ""));
                kexButton.setText(getString(R.string.btn_invite_user));
                kexButton.setEnabled(true);
                kexButton.setVisibility(View.VISIBLE);
            }
            JSStorage.getInstance().ipNumber2gsmNumber(contact);
            // An unreachable contact only disables the button here. Its visibility is left as it
            // is.
            if (!ContactHelper.isReachable(contact)) {
            	kexButton.setEnabled(false);
            }
        } catch (NotLoggedInException e) {
            Log.e(LOG_TAG, "Exception", e);
        } catch (NoSuchContactException e) {
            Log.e(LOG_TAG, "Exception", e);
        }
    }
	
	/**
	 * Returns the first non-empty of the name, the stripped IP number and the stripped GSM number,
	 * else the new_contact string. For example, an empty name and an IP of " 10 20" give "1020".
	 * The name itself is not trimmed, so a name of one space is used as is.
	 */
	private String getDisplayName() {
		String name = "";
		if (!nameView.getText().toString().isEmpty()) {
        	name = nameView.getText().toString();
        }
        else {
        	name = ipView.getText().toString().replaceAll("\\s+", "");
        	if (name.isEmpty()) {
        		name = gsmView.getText().toString().replaceAll("\\s+", "");
        		if (name.isEmpty()) {
        			name = getString(R.string.new_contact);
        		}
        	}
        }
		return name;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A failed cast is only logged. onDestroyView and the key exchange path check
        	// controller for null, while the save button path calls it directly.
        	controller = (TabControllerIf) activity;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, activity.toString() + " must implement TabControllerIf");
        }
    }
    
    @Override
    public void onClick(final View view) { 
        // needsRefresh is cleared so that leaving for key exchange does not jump back to the contact
        // list.
        if (view == kexButton) {
        	if (AppEnv.DEBUG)
        		Log.i(LOG_TAG, "btnKexInfoCalled " + contact.get_scontactidx());
        	
        	if (controller != null)
        		controller.openKeyExchange(contact);
        	needsRefresh = false;
        }
        else if (view == saveButton) {
        	// After this save the details close, and onDestroyView runs saveContact once more.
        	saveContact();
        	
        	controller.closeContactDetails();
        }
    } 

	@Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle bundle) {
        if (AppEnv.DEBUG)
            Log.i(LOG_TAG, "onCreateView called");
        View layout = inflater.inflate(R.layout.contact_details_editor_fragment, container, false);

        // add listeners and get data objects
        if (null != layout) {
        	nameView = (TextView) layout.findViewById(R.id.txtContactName);
        	nameView.setOnFocusChangeListener(this);
            ipView = (TextView) layout.findViewById(R.id.txtContactIpPhone);
            ipView.setOnFocusChangeListener(this);
        	gsmView = (TextView) layout.findViewById(R.id.txtContactGsmPhone);
        	gsmView.setOnFocusChangeListener(this);
        	kexButton = (Button) layout.findViewById(R.id.btnKexInfo);
        	kexButton.setOnClickListener(this);
        	saveButton = (Button) layout.findViewById(R.id.btnSaveContact);
        	saveButton.setOnClickListener(this);
        	// The button is hidden, so saving happens through focus changes, onDestroyView, or the
        	// key exchange path.
        	saveButton.setVisibility(View.GONE);
        	thumbView = (ImageView) layout.findViewById(R.id.imgContactThumb);
        }
        
        // With IP transport the GSM field and its two related views are hidden.
        if (SmsDispatcher.isIpTransport()) {
        	gsmView.setVisibility(View.GONE);
        	((TextView)layout.findViewById(R.id.txtContactEditorGsmPhone)).setVisibility(View.GONE);
        	layout.findViewById(R.id.lineContactEditorGsmPhone).setVisibility(View.GONE);
        }
        
        if (AppEnv.DEBUG)
            Log.i(LOG_TAG, "getting contact pointer: new " + isNewContact);
        long idx = getActivity().getIntent().getLongExtra("CONTACT_POINTER", -1);
        // -1 is the default when no contact pointer was passed, and it starts a new contact.
        if (idx == -1) {
        	isNewContact = true;
        }
        // String.valueOf turns a missing extra into the text "null", which is why the check
        // compares against that string. A real number prefills the IP field.
        String newContactNumber = String.valueOf(getActivity().getIntent().getStringExtra("NEW_CONTACT_NUMBER"));
        if (newContactNumber != null && newContactNumber.compareTo("null") != 0)
        	ipView.setText(newContactNumber);
        
        if (AppEnv.DEBUG)
            Log.i(LOG_TAG, "calling initui() with " + idx + " new " + isNewContact);
        if (idx != -1) {
        	contact  = new JSContact(idx);
        }
        
        initUI();
        
        layout.setBackground(getActivity().getResources().getDrawable(android.R.color.white));
        
        // start the key exchange right away if the caller asked for it
        if (getActivity().getIntent().getBooleanExtra("KEXATTENTION", false) == true) {
        	// Runs with the contact initUI just set up. For a new contact, contact is still null
        	// here.
        	onClick(kexButton);
        }
        // Removing the extra keeps a recreated view from starting key exchange again.
        getActivity().getIntent().removeExtra("KEXATTENTION");
        
        FontHelper.applyFonts( layout.getContext(), layout.findViewById(R.id.layoutContactDetails) );
        return layout;
    }
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Saves after super.onDestroyView. The fields still hold the views, so their text can
    	// still be read.
    	saveContact();
        if (changed)
        	UiAlerts.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.contact_saved), (ViewGroup)getActivity().findViewById(R.id.toast_layout_root));
        // With contact cleared, focus events that arrive later do not save.
        contact = null;
    	if (needsRefresh && controller != null)
    		controller.closeContactDetails();        
        // Removing the prefill keeps a later new-contact screen in this activity from reusing the
        // number.
        getActivity().getIntent().removeExtra("NEW_CONTACT_NUMBER");
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A new contact has no stored record yet, so contact is null and focus changes do not
		// create one.
		if (contact != null)
			saveContact();
	}
}
