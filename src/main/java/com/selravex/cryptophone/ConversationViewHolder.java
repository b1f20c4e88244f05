/*
 * Caches the child views of one inflated conversation row so the adapter avoids repeated
 * findViewById calls.
 */
package com.selravex.cryptophone;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

// Ui elements
final class ConversationViewHolder {

	// Individual message fields
	TextView messageText = null;
	TextView timeText = null;
	/**
	 * Set once the message views have been looked up; kxBound does the same for the key exchange
	 * panel.
	 */
	boolean messageBound = false;
	ImageView sentIcon = null;
	ImageView deliveredIcon = null;

	// Key exchange fields
	TextView partnerHashText = null;
	TextView yourHashText = null;
	TextView statusText = null;
	ProgressBar progressBar = null;
	Button cancelButton = null;
	Button acceptButton = null;
	boolean kxBound = false;
}
