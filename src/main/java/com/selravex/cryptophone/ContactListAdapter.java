/*
 * Adds a preview of each contact's latest message to the rows built by the parent adapter. getView
 * takes the parent's view, or inflates a row when the parent gives none, and caches the row's two
 * text views in a ContactListHolder tag. For contacts in key-exchange state 32, it shows the body
 * of thread element 0 unless that element is a protocol message. Unread messages make the name
 * bold and the status text bold italic.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSMessageList;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NoSuchIndexException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.ui.tabs.ContactListHolder;

import java.util.List;

public class ContactListAdapter extends com.selravex.cryptophone.ui.tabs.ContactListAdapter {
	private static final String TAG = ContactListAdapter.class.getName();
	
	public ContactListAdapter(Context context, int textViewResourceId,
			List objects) {
		// The textViewResourceId argument is ignored; the layout is always contact_list_item.
		super(context, R.layout.contact_list_item, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	View v = super.getView(position, convertView, parent);
    	JSContact item = (JSContact) getItem(position);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	ContactListHolder contHolder;
        // Inflating only when there is no view, and otherwise reading the tag, means a recycled
        // row reuses its cached text views.
        if (v == null) {
            v = vi.inflate(R.layout.contact_list_item, null);
            contHolder = new ContactListHolder();
            contHolder.statusView = (TextView)v.findViewById(R.id.txtContactStatus);
            contHolder.nameView = (TextView)v.findViewById(R.id.txtContactName);
            
            v.setTag(contHolder);
        }
        else {
        	contHolder = (ContactListHolder)v.getTag();
        }

        try {
			// Other key-exchange states leave the row's text and typefaces as they already are.
			if (item.getKEXState() == 32) {
				JSMessageList thread = item.getContactThread();
				if (thread.size() > 0 ) {
					// Element 0 of the contact's thread is the message shown as the preview.
					JSMessage msg = thread.getElementAt(0);
					// A protocol message produces no preview, so the row keeps its earlier status
					// text.
					if (!msg.testFlag(JSMessage.FLAG_PROTOCOL)) {
						contHolder.statusView.setText(msg.getBody());
						// When FLAG_READ is unset, the name is bold and the status is bold italic.
						// When it is set, both are normal.
						if (!msg.testFlag(JSMessage.FLAG_READ)) {
							contHolder.nameView.setTypeface(null, Typeface.BOLD);
							contHolder.statusView.setTypeface(null, Typeface.BOLD_ITALIC);
						} else {
							contHolder.nameView.setTypeface(null, Typeface.NORMAL);
							contHolder.statusView.setTypeface(null, Typeface.NORMAL);
						}
					}
				}
			}
		} catch (NotLoggedInException e) {
			Log.e(TAG, "Could not get list item", e); 
		} catch (NoSuchContactException e) {
			Log.e(TAG, "Could not get list item", e); 
		} catch (NoSuchIndexException e) {
			Log.e(TAG, "Could not get list item", e); 
		}

        return v;
    }
}
