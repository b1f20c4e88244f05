/*
 * Edits one secure note. With an EDIT_MESSAGE extra it loads that JSMessage and shows its body;
 * without one it starts blank and builds a new note-flagged JSMessage on save. The save button
 * sets the timestamp and body, then closes. Back with changed, non-empty text asks whether to save
 * through SecureNotesSaveListener or SecureNotesCloseListener. onResume closes the editor when the
 * store is locked.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.ContactHelper;

public class SecureNotesEditor extends Activity implements View.OnClickListener {
	private TextView header = null;
	private EditText editor = null;
	ImageButton saveButton = null;
	/**
	 * Null means a new note is being written. It is set only when onCreate loads an existing note
	 * successfully.
	 */
	private JSMessage note = null;
	
	@Override
	public void onClick(View v) {
    	if(v == this.saveButton){
        	try {
        		// With no loaded note, a fresh message is created, stamped, filled and flagged as
        		// a note.
        		if ( this.note == null ) {
    				JSMessage newNote = new JSMessage();
    				newNote.newEmpty();
    				newNote.setTimestamp();
        			newNote.setBody(this.editor.getText().toString());
        			newNote.setFlag(JSMessage.FLAG_NOTE);
        		} else {
        			this.note.setTimestamp();
        			this.note.setBody(this.editor.getText().toString());    		
        		}
			} catch (NotLoggedInException e) {
				UiAlerts.showToast(getApplicationContext(), this.getString(R.string.ss_locked), (ViewGroup) findViewById(R.id.toast_layout_root));
			}
        	// The editor closes whether or not saving succeeded; on failure, only the locked toast
        	// is shown.
        	this.finish();
		}
    }
	
	@Override
	protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    if(!ContactHelper.isDebuggable(this))
 	    {
 	        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
 	    }
	    setContentView(R.layout.sms_editor);
	    this.header = (TextView) findViewById(R.id.txtSMSConversationHeader);
	    // The SMS editor layout is reused, with its send button turned into the save button.
	    this.saveButton = (ImageButton) findViewById(R.id.send_button_sms);
	    this.saveButton.setImageDrawable(getResources().getDrawable(R.drawable.secure_note_save));
	    this.saveButton.setOnClickListener(this);
	    this.editor = (EditText) findViewById(R.id.embedded_text_editor);
	    this.header.setText(this.getString(R.string.secure_notes));
	    this.editor.setHint(this.getString(R.string.edit_secure_note_hint));
	    this.editor.setSingleLine(false);
	    this.editor.setLines(17);
	    Bundle extras = getIntent().getExtras();
	    if ( extras != null ) {
			// A missing extra or -1 means a new note. The NEW_MESSAGE flag sent by the list is not
			// read here.
			long idToEdit = extras.getLong("EDIT_MESSAGE", -1);
			if ( idToEdit != -1 ) {
				try {
					// If loading fails, note stays null, so a later save creates a new note
					// instead.
					this.note = new JSMessage(idToEdit);
					this.editor.setText(this.note.getBody());
				} catch (NotLoggedInException e) {
					UiAlerts.showToast(getApplicationContext(), e.getMessage(), (ViewGroup) findViewById(R.id.toast_layout_root));
				}
			}
		}
	    FontHelper.applyFonts(this, findViewById(R.id.outerLayout));
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 		

		try {
			// The prompt appears only for back with non-empty text that is new or differs from the
			// stored body. When note is null, the first operand short-circuits, so getBody is not
			// called on null. Clearing the text never prompts.
			if ( keyCode == KeyEvent.KEYCODE_BACK && ((!this.editor.getText().toString().isEmpty() && this.note == null) 
				|| (!this.editor.getText().toString().isEmpty() && !this.editor.getText().toString().equals(this.note.getBody())))) {
	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.save_secure_note);
				builder.setIcon(R.drawable.appicon_notification);
				builder.setPositiveButton(R.string.yes, new SecureNotesSaveListener(this));
				builder.setNegativeButton(R.string.no, new SecureNotesCloseListener(this));
				final AlertDialog alert = builder.create();
				alert.show();
				// Returning true consumes the back key, so the activity stays open until a dialog
				// choice is made.
				return true;
			} 
		} catch (NotLoggedInException e) {
			UiAlerts.showToast(getApplicationContext(), this.getString(R.string.ss_locked), (ViewGroup) findViewById(R.id.toast_layout_root));
		}
	 	    
		// Unchanged or empty text falls through to normal back handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JSStorage store = JSStorage.getInstance();
		if ( store.isUnlocked() != true ) {
			UiAlerts.showToast(getApplicationContext(), this.getString(R.string.ss_locked), (ViewGroup) findViewById(R.id.toast_layout_root));
			finish();
		}
	}
}
