/*
 * Runnable that reloads its fragment's contact list when run, so the reload can be posted to the
 * UI thread.
 */
package com.selravex.cryptophone.ui.tabs;

final class ContactsRefresher implements Runnable {
	private ContactsTabFragment fragment;

	ContactsRefresher(ContactsTabFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.loadContacts();
	}
}
