package com.selravex.cryptophone.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone book (the ContactsContract provider, authority "com.android.contacts")
 * that ContactSyncWorker reads: an in-memory list of contacts and their numbers. Tests fill it
 * with addContact / addNumber, register it with
 * Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts") and empty it
 * with clear(). Answers two queries:
 * - Contacts.CONTENT_FILTER_URI/filter: columns _id, display_name of the contacts one of whose
 *   numbers, blanks removed, contains the filter text;
 * - Phone.CONTENT_URI with selection "contact_id = ?": columns data1 (Phone.NUMBER) and data2
 *   (Phone.TYPE, as text: "1" home, "2" mobile, "3" work) of that contact's numbers.
 */
public class PhoneBookProvider extends ContentProvider {

    private static final class Contact {
        final long id;
        final String name;
        final List<String[]> numbers = new ArrayList<>(); // {number, type}

        Contact(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final List<Contact> contacts = new ArrayList<>();
    private static long nextId = 1;

    /** Adds a contact with no numbers yet and returns its _id. */
    public static long addContact(String name) {
        synchronized (contacts) {
            Contact c = new Contact(nextId++, name);
            contacts.add(c);
            return c.id;
        }
    }

    /** Adds a number to a contact; type 1 home, 2 mobile, 3 work (Phone.TYPE_*). */
    public static void addNumber(long contactId, String number, int type) {
        synchronized (contacts) {
            for (Contact c : contacts) {
                if (c.id == contactId) {
                    c.numbers.add(new String[] {number, String.valueOf(type)});
                    return;
                }
            }
            throw new IllegalArgumentException("no contact " + contactId);
        }
    }

    /** Empties the phone book (call between tests). */
    public static void clear() {
        synchronized (contacts) {
            contacts.clear();
            nextId = 1;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Unlike the real contacts provider, projection and sortOrder are ignored, rows come in
     * insertion order, and a selection other than none or contact_id = ? throws instead of being
     * applied.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && path.get(0).equals("contacts") && path.get(1).equals("filter")) {
            return contactsWithNumberContaining(path.get(2));
        }
        if (uri.equals(Phone.CONTENT_URI)) {
            if (selection == null) {
                return numbersOf(null);
            }
            if (selection.equals(Phone.CONTACT_ID + " = ?")) {
                return numbersOf(selectionArgs[0]);
            }
            throw new IllegalArgumentException("selection not served: " + selection);
        }
        throw new IllegalArgumentException("uri not served: " + uri);
    }

    private static Cursor contactsWithNumberContaining(String filter) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME});
        synchronized (contacts) {
            for (Contact c : contacts) {
                for (String[] n : c.numbers) {
                    // Only numbers are matched here, as substrings once blanks are removed; the
                    // real filter matches contact names.
                    if (n[0].replaceAll("\\s+", "").contains(filter)) {
                        cursor.addRow(new Object[] {String.valueOf(c.id), c.name});
                        break;
                    }
                }
            }
        }
        return cursor;
    }

    /** The numbers of the contact with this _id, or of everyone for null. */
    private static Cursor numbersOf(String contactId) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
        synchronized (contacts) {
            for (Contact c : contacts) {
                if (contactId == null || String.valueOf(c.id).equals(contactId)) {
                    for (String[] n : c.numbers) {
                        cursor.addRow(new Object[] {String.valueOf(c.id), n[0], n[1]});
                    }
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The real provider gives MIME types for its URIs; this stub gives null for all.
        return null;
    }

    /**
     * The real provider writes rows; here insert, update and delete always throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("fill the phone book with addContact / addNumber");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("empty the phone book with clear()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("fill the phone book with addContact / addNumber");
    }
}
