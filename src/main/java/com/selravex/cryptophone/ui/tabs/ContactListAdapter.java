/*
 * Binds JSContact objects to contact list rows, each showing a name, status text and icon taken
 * through ContactHelper. The row's child views are cached in a ContactListHolder kept as the row's
 * tag, so recycled rows skip findViewById.
 */
package com.selravex.cryptophone.ui.tabs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.ContactHelper;

import java.util.List;

public class ContactListAdapter  extends ArrayAdapter {
	private final static String LOG_TAG = ContactListAdapter.class.getName();
	
	/**
	 * Used both to get the layout inflater and to build the status text.
	 */
	public Context context;

	public ContactListAdapter(Context context, int textViewResId, List objects) {
	    // textViewResId only reaches the superclass, because getView inflates contact_list_item
	    // itself.
	    super(context, textViewResId, objects);
	    this.context = context;
	}
	
	@Override
	public View getView(int pos, View v, ViewGroup parent) {
	    View row = v;
	    ContactListHolder holder = null;
	    JSContact contact = (JSContact) getItem(pos);
	
	    // A null v means no recycled row is available. The new row stores its holder as its tag.
	    if (row == null) {
	        LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	        row = inflater.inflate(R.layout.contact_list_item, null);
	        holder = new ContactListHolder();
	        holder.nameView = (TextView)row.findViewById(R.id.txtContactName);
	        holder.statusView = (TextView)row.findViewById(R.id.txtContactStatus) ;
	        holder.avatarView = (ImageView)row.findViewById(R.id.imgContactImage);
	        row.setTag(holder);
	    } else {
	        holder = (ContactListHolder)row.getTag();
	    }
	    // A locked store or a removed contact is only logged, and the row is still returned, empty.
	    holder.nameView.setText("");
	    holder.statusView.setText("");
	    holder.avatarView.setImageDrawable(null);
	    try {
		    holder.nameView.setText(contact.getName());
		    holder.statusView.setText(ContactHelper.getStatusText(context, contact));
	        holder.avatarView.setImageResource(ContactHelper.getContactIcon(contact)); 
	    } catch (NotLoggedInException e) {
	        Log.e(LOG_TAG, "Exception", e);
	    } catch (NoSuchContactException e) {
	        Log.e(LOG_TAG, "Exception", e);
	    }
	    // Fonts are applied on every bind, including recycled rows.
	    FontHelper.applyFonts( row.getContext(), row.findViewById(R.id.layoutContactList) );
	    
	    return row;
	}
}
