/*
 * Binds TimedEntry call records to list rows. Each row shows a contact name looked up from the
 * entry's number, a call-type label and icon chosen by the entry's index, and a formatted time. A
 * new row keeps its child views in a CallHistoryHolder stored as the row's tag, so recycled rows
 * skip findViewById. The name comes from the JSStorage singleton. If the store is locked or no
 * contact matches, the raw number is shown instead.
 */
package com.selravex.cryptophone.ui.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.StorageCleaner;
import com.selravex.cryptophone.TimedEntry;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;

import java.util.List;

public final class CallHistoryAdapter  extends ArrayAdapter {
	private Context context;

	public CallHistoryAdapter(Context context, int resource, List items) {
	    // The resource argument is not passed on. getView inflates call_history_list_item itself,
	    // so the layout given here only serves as the superclass default.
	    super(context, R.layout.contact_list_item, items);
	    this.context = context;
	}
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
	    View row = convertView;
	    CallHistoryHolder holder = null;
	    TimedEntry item = (TimedEntry) getItem(position);
	
	    // A null convertView means no row is available for reuse. The fresh row gets a holder tag,
	    // which the else branch reads back when the row is recycled.
	    if (row == null) {
	        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	        row = inflater.inflate(R.layout.call_history_list_item, null);
	        holder = new CallHistoryHolder();
	        holder.nameView = (TextView)row.findViewById(R.id.txtContactName);
	        holder.statusView = (TextView)row.findViewById(R.id.txtContactStatus) ;
	        holder.icon = (ImageView)row.findViewById(R.id.imgContactImage);
	        holder.timeView = (TextView)row.findViewById(R.id.txtTimetampCall);
	        
	        row.setTag(holder);
	    } else {
	        holder = (CallHistoryHolder)row.getTag();
	    }
	        
	    try {
			// The lookup uses the flag true, the same flag ContactDetailsFragment uses when it
			// checks IP numbers.
			JSContact c = JSStorage.getInstance().findContactByPhone(item.number, true);
	        holder.nameView.setText(c.getName());
		} catch (NotLoggedInException e) {
	        // Both failure cases fall back to the stored number, so a row never keeps a previous
	        // contact's name.
	        holder.nameView.setText(item.number);
		} catch (NoSuchContactException e) {
	        holder.nameView.setText(item.number);
		}
	    // item.index picks both the label and the icon, so it must lie in 0..4 to match the
	    // five-element arrays. Any other value throws ArrayIndexOutOfBoundsException.
	    holder.statusView.setText(CallHistoryTab.getCallTypeLabel(context, item.index));
	    holder.icon.setImageResource(CallHistoryTab.callIcons[item.index]);
	    holder.timeView.setText(StorageCleaner.DATE_FORMAT.format(item.timeMillis));
	    
	    // Fonts are applied on every bind, including recycled rows.
	    FontHelper.applyFonts( row.getContext(), row.findViewById(R.id.layoutCallHistoryItem) );
	    
	    return row;
	}
}
