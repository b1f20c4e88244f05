/*
 * Dialog listener that finishes the SecureNotesEditor whatever button it is attached to, because
 * which is never checked.
 */
package com.selravex.cryptophone;

import android.content.DialogInterface;

/**
 * No of the unsaved note question: closes the editor without saving.
 */
final class SecureNotesCloseListener implements DialogInterface.OnClickListener {
	private SecureNotesEditor editor;

	SecureNotesCloseListener(SecureNotesEditor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		editor.finish();
	}
}
