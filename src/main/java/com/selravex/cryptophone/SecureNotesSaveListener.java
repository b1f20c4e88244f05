/*
 * Dialog listener that saves by replaying a click on the editor's saveButton through its onClick,
 * so saving takes exactly the send button's path; which is ignored.
 */
package com.selravex.cryptophone;

import android.content.DialogInterface;

/**
 * Yes of the unsaved note question: saves like the send button.
 */
final class SecureNotesSaveListener implements DialogInterface.OnClickListener {
	private SecureNotesEditor editor;

	SecureNotesSaveListener(SecureNotesEditor editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		editor.onClick(editor.saveButton);
	}
}
