/*
 * List adapter that inflates notes_list_item rows, or reuses the recycled row, fills them with a
 * JSMessage's body and formatted timestamp, and applies the app fonts to each row. Every item must
 * be a JSMessage, because getItem's result is cast without a check.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;

import java.util.List;

/**
 * Rows of the secure notes list: the note's text and time.
 */
final class NotesListAdapter extends ArrayAdapter {
	private static final String TAG = NotesListAdapter.class.getName();

	NotesListAdapter(Context context, int layoutId, List notes) {
		super(context, layoutId, notes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// without adding it; the ListView adds it itself.
			row = LayoutInflater.from(getContext()).inflate(R.layout.notes_list_item, parent, false);
		}
		JSMessage note = (JSMessage) getItem(position);
		// If reading fails, the row keeps whatever text it had, which for a recycled row is an
		// earlier note's text.
		try {
			((TextView) row.findViewById(R.id.txtNoteBody)).setText(note.getBody());
			((TextView) row.findViewById(R.id.txtNoteTimestamp)).setText(StorageCleaner.DATE_FORMAT.format(note.getTimestamp()));
		} catch (NotLoggedInException e) {
			Log.e(TAG, "Could not read note", e);
		}
		FontHelper.applyFonts(row.getContext(), row.findViewById(R.id.layoutNotesListItem));
		return row;
	}
}
