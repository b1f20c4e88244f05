/*
 * Exercises the secure notes list and its editor, which uses the same text field and send button
 * ids as a conversation. Each helper returns the activity Device.settle() reports in front, so
 * steps chain as save(type(add(notes), text)). Notes are JSMessage records flagged FLAG_NOTE with
 * timestamps in seconds. The list shows them newest first, with times formatted by
 * StorageCleaner.DATE_FORMAT, and expected rows are built the same way so the checks match.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.standin.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Secure notes: the list, new notes, editing, deleting and leaving the editor with unsaved text. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** The rows of the notes list: the note's text and time. */
    private static List<String> rows(SecureNotes notes) {
        ListView list = notes.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is drawn fresh, without an old view, so it reflects the current note.
            android.view.View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtNoteBody)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txtNoteTimestamp)).getText());
        }
        return rows;
    }

    private static String row(String body, long seconds) {
        // Expects the same format the list uses; seconds are turned into milliseconds, so 1000
        // becomes new Date(1000000).
        return body + " " + StorageCleaner.DATE_FORMAT.format(new Date(seconds * 1000));
    }

    private static Activity type(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.embedded_text_editor)).setText(text);
        return editor;
    }

    private static Activity save(Activity editor) {
        editor.findViewById(R.id.send_button_sms).performClick();
        return Device.settle();
    }

    private static Activity add(SecureNotes notes) {
        notes.findViewById(R.id.btnAddConversation).performClick();
        return Device.settle();
    }

    private static Activity back(Activity editor, int answer) {
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        // Idling the main looper lets the dialog's click handler and the editor's finish run
        // before settle reads the screen in front.
        shadowOf(Looper.getMainLooper()).idle();
        return Device.settle();
    }

    @Test
    public void notesAreListedNewestFirstAddedEditedAndDeleted() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        main.findViewById(R.id.btnMainNotes).performClick();
        // Notes need the store unlocked, so the button first shows the login screen.
        assertTrue(Device.settle() instanceof LoginSplash);
        SecureNotes notes = (SecureNotes) AppSteps.login(AppSteps.PASSPHRASE);
        assertEquals(0, notes.getListAdapter().getCount());

        // Taken in seconds before the edit, this is the lower bound for the edited note's new
        // timestamp.
        long now = System.currentTimeMillis() / 1000;
        // Saving returns to the same list instance, not a new one.
        assertTrue(save(type(add(notes), "first")) == notes);
        save(type(add(notes), "second"));
        ((JSMessage) notes.getListAdapter().getItem(0)).setTimestamp("1000");
        ListView list = notes.getListView();
        // Position 1 is now "first".
        list.performItemClick(null, 1, 1);
        Activity editor = Device.settle();
        assertEquals("first", ((EditText) editor.findViewById(R.id.embedded_text_editor)).getText().toString());
        save(type(editor, "first, edited"));
        long edited = ((JSMessage) notes.getListAdapter().getItem(0)).getTimestamp().getTime() / 1000;
        // Editing stamps the note anew, so it moves to the top of the list.
        assertTrue(edited >= now);
        assertEquals(Arrays.asList(row("first, edited", edited), row("second", 1000)), rows(notes));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(row("second", 1000)), rows(notes));
        // The store itself is left holding a single note.
        assertEquals(1, JSStorage.getInstance().getNotes().size());
    }

    @Test
    public void backWithUnsavedTextAsksWhetherToSave() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        AppSteps.unlock();
        main.findViewById(R.id.btnMainNotes).performClick();
        SecureNotes notes = (SecureNotes) Device.settle();

        // Positive saves the typed text and negative drops it; both return to the same list.
        assertTrue(back(type(add(notes), "kept"), DialogInterface.BUTTON_POSITIVE) == notes);
        assertEquals(1, notes.getListAdapter().getCount());
        assertTrue(back(type(add(notes), "dropped"), DialogInterface.BUTTON_NEGATIVE) == notes);
        assertEquals(1, notes.getListAdapter().getCount());
        assertEquals("kept", ((JSMessage) notes.getListAdapter().getItem(0)).getBody());
    }

    @Test
    public void olderNotesOpenAfterScrollingToTheEnd() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        AppSteps.unlock();
        // Stores 15 notes directly, with note i stamped 1000 + i, so newest first puts note 14 at
        // position 0 and note 0 at position 14.
        for (int i = 0; i < 15; i++) {
            JSMessage note = new JSMessage();
            note.newEmpty();
            note.setTimestamp(String.valueOf(1000 + i));
            note.setBody("note " + i);
            note.setFlag(JSMessage.FLAG_NOTE);
        }
        main.findViewById(R.id.btnMainNotes).performClick();
        SecureNotes notes = (SecureNotes) Device.settle();
        ListView list = notes.getListView();

        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the last position scrolls the list once the looper idles, so the rows tapped
        // next lie beyond the first screen.
        assertTrue(list.getFirstVisiblePosition() > 0);
        list.performItemClick(null, 14, 14);
        Activity editor = Device.settle();
        // Position 14 still maps to the oldest note after scrolling.
        assertEquals("note 0", ((EditText) editor.findViewById(R.id.embedded_text_editor)).getText().toString());
        editor.finish();
        Device.settle();

        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 13, 13);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu offers edit first, then delete.
        assertEquals(Arrays.asList(AppSteps.text(R.string.edit), AppSteps.text(R.string.delete_action)),
                Arrays.asList(dialog.getListView().getAdapter().getItem(0).toString(),
                        dialog.getListView().getAdapter().getItem(1).toString()));
        dialog.getListView().performItemClick(null, 0, 0);
        editor = Device.settle();
        // Position 13 maps to note 1, and edit opens that note.
        assertEquals("note 1", ((EditText) editor.findViewById(R.id.embedded_text_editor)).getText().toString());
    }
}
