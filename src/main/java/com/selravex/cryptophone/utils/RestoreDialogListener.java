/*
 * Turns the restore dialog's item taps, cancels and dismisses into at most one RestoreCallback
 * report: the chosen file's full path or a cancel.
 */
package com.selravex.cryptophone.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class RestoreDialogListener implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	
	private SecstoreRestoreDialog owner;
	// a choice or a cancel is reported once; the dismiss that follows it reports nothing
	private boolean reported = false;

	RestoreDialogListener(SecstoreRestoreDialog secstoreRestoreDialog) {
		owner = secstoreRestoreDialog;
	}

	public void onCancel(DialogInterface dialog) {
		if (owner.callback != null && !reported)
			owner.callback.onCancelled();
		reported = true;
	}

	public void onDismiss(DialogInterface dialog) {
		// A dismiss with no earlier choice or cancel is reported as a cancel.
		onCancel(dialog);
	}

	public void onClick(DialogInterface dialog, int which) {

		if (owner.callback != null) {
			String selected = (owner.selectedDir + "/" + ((AlertDialog)dialog)
								.getListView().getAdapter().getItem(which));
			owner.callback.onFileChosen(selected);
		}
		// Set before cancel() so the cancel and dismiss events it triggers do not also call
		// onCancelled.
		reported = true;

		dialog.cancel();
	}
}
