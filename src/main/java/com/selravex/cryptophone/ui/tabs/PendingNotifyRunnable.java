/*
 * Shows the contact sync's last notice in an info dialog over the controller, then sets that
 * notice to null so a later run does not show it again.
 */
package com.selravex.cryptophone.ui.tabs;

import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.utils.ContactSync;

final class PendingNotifyRunnable implements Runnable {

	private TabController controller;

	PendingNotifyRunnable(TabController controller) {

		this.controller = controller;

	}

	@Override
	public final void run() {
		UiAlerts.showInfoDialog(controller, ContactSync.getInstance().getLastSyncNotice());
		ContactSync.getInstance().setLastSyncNotice(null);
	}

}
