/*
 * Fragment that rebuilds its list of TimedEntry records from the storage history when its view is
 * created and again on each resume, replacing the adapter each time. The hosting activity is taken
 * as a TabControllerIf in onAttach and receives every action: refreshTab and the call, edit or
 * new-contact requests. Taps and long presses resolve the entry's number with findContactByPhone,
 * and the NoSuchContactException branch handles numbers without a stored contact. The static
 * callIcons and the lazily cached labels are shared with CallHistoryAdapter, which indexes both by
 * the entry's call type.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.TimedEntry;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSHistoryItem;
import com.selravex.cryptophone.jsdblib.JSHistoryList;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NoSuchHistoryItemException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the storage history. A tap calls a known contact or an unknown number. A long press
 * edits a known contact or opens a new contact with the number for an unknown one.
 */
public class CallHistoryTab extends ListFragment implements AdapterView.OnItemLongClickListener {
	/**
	 * Icons per call type, indexed like the call type labels
	 */
    public static final Integer[] callIcons = new Integer[] {
	    R.drawable.darkcallhistoryincoming, R.drawable.darkcallhistoryoutgoing, R.drawable.darkcallhistoryrejected, R.drawable.darkcallhistorymissed,
	    R.drawable.darkcallhistorysnipetdraft
    };
    
    /**
     * Built from string resources on the first getCallTypeLabel call and then reused. Later calls
     * ignore their context argument.
     */
    private static String[] cachedLabels = null;
 
    /**
     * TimedEntry records in display order. loadHistory replaces the list each time, and the click
     * handlers index into it by position.
     */
    private List historyItems = null;
    
    /**
     * Stays null if the host activity does not implement TabControllerIf. The calls to refreshTab
     * and the other actions would then throw NullPointerException.
     */
    private TabControllerIf controller;

    private final static String LOG_TAG = CallHistoryTab.class.getName();

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // Runs after onCreateView, so the list view already exists when the long-click listener is
        // set.
        controller.refreshTab();
        getListView().setOnItemLongClickListener(this);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A failed cast is only logged.
        	controller = (TabControllerIf) activity;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, activity.toString() + " must implement TabControllerIf");
        }
    }

	@Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);        
    }

	@Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle bundle) {
    	View layout = inflater.inflate(R.layout.call_history_tab, container, false);
    	
    	// ListFragment keeps the adapter set during this call and attaches it once its list view
    	// exists.
    	loadHistory();
    	FontHelper.applyFonts( layout.getContext(), layout.findViewById(R.id.layoutCallHistoryTab) );
        return layout;
    }
    
    @Override
    public boolean onItemLongClick(final AdapterView parent, final View view, final int pos, final long id) {
    	try {
			// ArrayAdapter returns the position as the item id, so id equals pos here.
			JSContact contact = JSStorage.getInstance().findContactByPhone(((TimedEntry) historyItems.get((int) id)).number, true);
        	controller.editContact(contact.get_scontactidx());
        	// Returning true consumes the long press, so no click follows. Both exception paths
        	// fall through and return false.
        	return true;
		} catch (NotLoggedInException e) {
			Log.e(LOG_TAG, "Exception", e);
		} catch (NoSuchContactException e) {
			// With no matching contact, the raw number is passed on together with a contact id of
			// -1L.
			controller.openContactNumber(-1L, ((TimedEntry)historyItems.get((int) id)).number);
		}
    	return false;
    }
    
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    	try {
			JSContact contact = JSStorage.getInstance().findContactByPhone(((TimedEntry)historyItems.get(position)).number, true);
        	controller.callContact(contact.get_scontactidx());
		} catch (NotLoggedInException e) {
			Log.e(LOG_TAG, "Exception", e);
		} catch (NoSuchContactException e) {
			controller.callNumber(((TimedEntry)historyItems.get(position)).number);
		}
    	
        super.onListItemClick(l, v, position, id);        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Rebuilding on resume picks up entries added while paused, and loads the history once the
    	// store has been unlocked.
    	controller.refreshTab();
    	loadHistory();
    }

    private void loadHistory() {
    	// The list starts empty each time. While storage is locked it stays empty and the tab
    	// shows no rows.
    	historyItems = new ArrayList();
    	if (JSStorage.getInstance().isUnlocked()) {
		    try {
		    	JSHistoryList history = JSStorage.getInstance().getHistory();
		    	// An unreadable item is logged and skipped, and the loop continues with the next
		    	// index.
		    	for (int i=0; i<history.size(); i++) {
		    		try {
		    			JSHistoryItem item = history.getElementAt(i);
		    			// The event value is cast to int and becomes the index into callIcons and
		    			// the labels.
		    			TimedEntry newEntry = new TimedEntry(item.getPhone(), (int) item.getEvent(), item.getTimestamp());
		    			historyItems.add(newEntry);
		    		} catch (NoSuchHistoryItemException e) {
		    			Log.e(LOG_TAG, "Exception", e);
		    		}
		    		
		    	}
		    } catch (NotLoggedInException e) {
				Log.e(LOG_TAG, "Exception", e);
			}
		    // The list is sorted by TimedEntry's own compareTo. A NotLoggedInException partway
		    // through leaves the entries read so far, which are still sorted and shown.
		    Collections.sort(historyItems);
    	}
	    // The application context goes to the adapter, which uses it to inflate rows and to read
	    // the label strings.
	    setListAdapter(new CallHistoryAdapter(getActivity().getApplicationContext(), R.layout.contact_list_item, historyItems));
    }
    
    public static String getCallTypeLabel(Context context, int idx) {
    	// The five labels follow the callIcons order: incoming, outgoing, rejected, missed,
    	// snippet draft. idx must be in 0..4.
    	if (cachedLabels == null)
    	cachedLabels = new String[] {
			    context.getString(R.string.call_history_in), context.getString(R.string.call_history_out), context.getString(R.string.call_history_rej), context.getString(R.string.call_history_miss), context.getString(R.string.call_history_snip)
		    };
    	
		return cachedLabels[idx];
    }

}
