/*
 * Lets a long press on a restore-list entry ask to delete that file; the confirmation listener
 * gets this object and the full path, and reaches the dialog through owner.
 */
package com.selravex.cryptophone.utils;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.mecrypt.R;

final class SecstoreItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
	
	private AlertDialog dialog;
	final SecstoreRestoreDialog owner;
	
	SecstoreItemLongClickListener(SecstoreRestoreDialog owner, AlertDialog dialog)
	{
        super();
        this.owner = owner;
        this.dialog = dialog; 
    }
	
	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		
		String fileName = dialog.getListView().getAdapter().getItem(position).toString();
		String path = owner.selectedDir + "/" + fileName;
		
		DeleteConfirmListener listener = new DeleteConfirmListener(this, path);
		UiAlerts.showConfirmDialog(owner.context, owner.context.getString(R.string.delete_action), fileName, listener);
		
		// Returning true consumes the long press, so it does not also count as a normal item tap.
		return true;
	}

}
