/*
 * Lists the user's secure notes from JSStorage and lets the user open, create, edit or delete
 * them. onResume starts LoginSplash (request 1) when the store is locked, and it rebuilds the list
 * on every resume. A tap opens the editor for that note. A long-press offers Edit/Delete in a
 * dialog whose choice arrives in the DialogInterface onClick. selectedIndex carries the chosen row
 * from the selection handlers to openEditor and deletion.
 */
package com.selravex.cryptophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSMessageList;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.ContactHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecureNotes extends ListActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
	private static final String TAG = SecureNotes.class.getName();
	/**
	 * Holds JSMessage objects in the order shown on screen, which is the adapter's backing list.
	 */
	private List notes = null;
	/**
	 * -1 means no row is selected; in that state openEditor(false) starts nothing.
	 */
	private int selectedIndex = -1;
	private NotesListAdapter notesAdapter = null;
	private ImageButton addButton = null;
	private ImageButton smsSwitchButton = null;
	private CharSequence[] itemActions;
		
	/**
	 * Rebuilds the list, adapter, dialog labels and header on every call. If the store is not
	 * logged in, the list is simply left empty.
	 */
	private void loadNotes() {
		this.notes = new ArrayList();
		try {
			JSMessageList jsnotes = JSStorage.getInstance().getNotes();
			jsnotes.size();
			for(int i=0; i < jsnotes.size(); i++) {
				this.notes.add(jsnotes.getElementAt(i));
			}
		} catch (NotLoggedInException e) {
			Log.e(TAG, "Could not get notes", e);
		}
		// Sorting and then reversing shows the notes in descending natural order of JSMessage.
		Collections.sort(this.notes);
		Collections.reverse(this.notes);
		// The index of each label is the 'which' value handled in the dialog onClick: 0 edits, 1
		// deletes.
		this.itemActions = new CharSequence[2];
		this.itemActions[0] = getString(R.string.edit);
		this.itemActions[1] = getString(R.string.delete_action);
		
		this.notesAdapter = new NotesListAdapter(getApplicationContext(), R.layout.notes_list_item, this.notes);
	    this.setListAdapter(this.notesAdapter);
	    this.addButton = (ImageButton) findViewById(R.id.btnAddConversation);
	    this.addButton.setOnClickListener(this);
	    this.smsSwitchButton = (ImageButton) findViewById(R.id.btnSmsSwitchView);
	    this.smsSwitchButton.setOnClickListener(this);
    	this.smsSwitchButton.setVisibility(View.GONE);
    	TextView header = (TextView) findViewById(R.id.txtInboxTabHeader);
    	header.setText(getString(R.string.secure_notes));
	}
	
	/**
	 * Colours the row at list position pos; a row scrolled out of sight has no view to colour.
	 */
	private void colourRow(int pos, int color) {
		// Child views cover only visible rows, so the index is relative: for example, pos 12 with
		// first visible 10 gives child 2.
		View row = getListView().getChildAt(pos - getListView().getFirstVisiblePosition());
		if ( row != null )
			row.setBackgroundColor(getResources().getColor(color));
	}

	/**
	 * For a new row, this colours the row and clears the old one. For the same row, it colours it
	 * if the switch button is hidden, and otherwise hides the button and clears the colour.
	 */
	private void highlightRow(int pos) {
    	if ( this.selectedIndex != pos ) {
			colourRow(pos, android.R.color.holo_blue_light);
			if ( this.selectedIndex != -1 ) {
				colourRow(this.selectedIndex, android.R.color.transparent);
			}
	    }
	    else {
	    	if ( this.selectedIndex == pos ) {
	    		if ( this.smsSwitchButton.getVisibility() == View.GONE )
	    			colourRow(pos, android.R.color.holo_blue_light);
	    		else {
	    			this.smsSwitchButton.setVisibility(View.GONE);
					colourRow(pos, android.R.color.transparent);
	    		}
	    	} else {
	    		colourRow(pos, android.R.color.transparent);
	    		this.smsSwitchButton.setVisibility(View.GONE);
	    		this.selectedIndex = -1;
	    	}
	    }
    	// The selection is always cleared here, so callers must assign selectedIndex after calling
    	// this method.
    	this.selectedIndex = -1;
    }
    
    private void openEditor(boolean newNote){
		Intent intent = new Intent(this, SecureNotesEditor.class);
		if ( newNote ) {
			intent.putExtra("NEW_MESSAGE", true);
			startActivity(intent);
		} else if ( !newNote && selectedIndex != -1 ) {
			// Passes the note's index so SecureNotesEditor can load it by its EDIT_MESSAGE extra.
			intent.putExtra("EDIT_MESSAGE", ((JSMessage) this.notes.get(this.selectedIndex)).get_smessageidx());
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Request 1 is the login started in onResume. A LOGIN_RESULT of RESULT_OK closes this
	    // list; any other result reloads it.
	    if ( requestCode == 1 ) {
	    	if ( resultCode == RESULT_OK ) {
	    		int result = data.getIntExtra("LOGIN_RESULT", 0);
	    		if ( result == Activity.RESULT_OK ) {			    			
	    			finish();
	    		} else {
	    			this.loadNotes();
	    		}
	    	}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
        case 0:
        	this.openEditor(false);
        	break;
        case 1:
        	// The note is removed from storage first. If that fails, a toast is shown and the list
        	// is left untouched.
        	try {
				((JSMessage) this.notes.get(this.selectedIndex)).deleteFromDB();
			} catch (NotLoggedInException e) {
				UiAlerts.showToast(getApplicationContext(), e.getMessage(), (ViewGroup) findViewById(R.id.toast_layout_root));
				break;
			}
        	// The in-memory list is updated and the adapter notified, so the view changes without
        	// a full reload.
        	this.notes.remove(this.selectedIndex);
        	this.notesAdapter.notifyDataSetChanged();
        	// Since pos equals selectedIndex, highlightRow takes its same-row branch and then
        	// clears the selection to -1.
        	this.highlightRow(this.selectedIndex);
	    	try {
				JSStorage.getInstance().getNotes().size();
			} catch (NotLoggedInException e) {
			}
	    	break;
		}
	}
	
	@Override
	public void onClick(View v){
		if ( v == this.addButton ) {
			this.openEditor(true);
		} else if ( v == this.smsSwitchButton ) {
			this.openEditor(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    // FLAG_SECURE keeps screenshots and previews of notes out of non-debuggable builds.
	    if(!ContactHelper.isDebuggable(this))
 	    {
 	        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
 	    }
	    this.setContentView(R.layout.secure_notes);
	    this.getListView().setOnItemLongClickListener(this);
	    FontHelper.applyFonts(this, findViewById(R.id.layoutSecureNotes));
    }
    
	@Override
    public boolean onItemLongClick(AdapterView parentContainer, final View view, int pos, long id) {
    	this.highlightRow((int)id);
    	// The selection is set after highlightRow, which resets it, so the Edit and Delete choices
    	// know which note to act on.
    	this.selectedIndex = (int)id;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_action));
		builder.setIcon(R.drawable.appicon_notification);
        builder.setItems(this.itemActions, this);
        final AlertDialog alert = builder.create();
		alert.show();
    	return true;
    }
    
    @Override
    protected void onListItemClick (ListView l, View v, int position, long id)  {
    	super.onListItemClick(l, v, position, id);
    	this.highlightRow(position);
    	this.selectedIndex = position;	
    	this.openEditor(false);
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// The login is launched for a result, but the list is still loaded now; while locked,
    	// loadNotes leaves it empty.
    	if ( JSStorage.getInstance().isUnlocked() != true ) {
    		Intent intent = new Intent(this, LoginSplash.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		this.startActivityForResult(intent, 1);
    	}
    	this.loadNotes();
    }
}
