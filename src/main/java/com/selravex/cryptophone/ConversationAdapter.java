/*
 * Renders each row of a conversation from a MessageItem, using one of two layouts. Items with a
 * message get a chat row. All other items get a key exchange panel filled from the item's hash,
 * status, progress and button getters. Each layout keeps its own ConversationViewHolder under its
 * own view tag, so a recycled view is reused only for the same row kind. Panel buttons get
 * AcceptKexListener or CancelKexListener, which act on the item and then call refreshListener and
 * notifyDataSetChanged.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;

import java.util.List;

// Adapter rendering the messages and key exchange panels of a conversation
public final class ConversationAdapter extends ArrayAdapter {

	private Context context = null;

	/**
	 * Package-private so the key exchange button listeners can trigger a refresh after they act.
	 */
	RefreshListener refreshListener = null;

	// Constructor
	public ConversationAdapter(Context context, RefreshListener listener, int layoutId, List objects) {
		super(context, R.layout.sms_conversation_row, objects);
		this.context = context;
		this.refreshListener = listener;
	}

	// Called when rendering a row in a conversation
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ConversationViewHolder holder = null; // View holder pattern
		// Every list element must be a MessageItem, or this cast throws ClassCastException.
		MessageItem messageObject = (MessageItem) getItem(position); // Object to extract text and data from

		// Try to extract text and show in UI
		if (messageObject.hasMessage()) {

			// Create or extract view holder
			if (convertView != null && convertView.getTag(R.id.TAG_VIEWHOLDER_MSG) != null) {
				holder = (ConversationViewHolder) convertView.getTag(R.id.TAG_VIEWHOLDER_MSG);
			} else {
				// A recycled view carries only the tag of the layout it was inflated for. A view
				// of the other kind, or a brand-new row, therefore gets a fresh holder whose
				// messageBound is false, which forces inflation below.
				holder = new ConversationViewHolder();
			}

			// Extract view data and store
			if (!holder.messageBound) {
				// Inflating here replaces whatever convertView was passed in, so a view of the
				// wrong kind is discarded.
				convertView = LayoutInflater.from(context).inflate(R.layout.sms_conversation_row, parent, false);
				holder.messageText = (TextView) convertView.findViewById(R.id.message_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.message_time);
				holder.sentIcon = (ImageView) convertView.findViewById(R.id.message_sent);
				holder.deliveredIcon = (ImageView) convertView.findViewById(R.id.message_delivered);
				holder.messageBound = true;
				convertView.setTag(R.id.TAG_VIEWHOLDER_MSG, holder);
			}

			// Extract data from message
			boolean encrypted = messageObject.isEncrypted();
			String message = messageObject.getBody();
			String time = messageObject.getRelativeTime();

			// Update message layout
			holder.messageText.setText(message);

			// Orient chat sent left / right
			LinearLayout.LayoutParams paramsTxt = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
			LinearLayout.LayoutParams paramsTime = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();

			// Hide "sent" and "delivered" icons.
			holder.sentIcon.setAlpha(0.4f);
			holder.deliveredIcon.setAlpha(0.4f);
			// Icons are hidden on every bind because a recycled row keeps the visibility and image
			// of the message it last showed.
			holder.sentIcon.setVisibility(View.GONE);
			holder.deliveredIcon.setVisibility(View.GONE);

			// Align right and show the icons if encrypted
			if (encrypted) {
				// Encrypted messages align right; the sent icon shows when isIncoming is true, and
				// the delivered icon shows only for pending or failed messages, otherwise staying
				// gone.
				paramsTxt.gravity = Gravity.RIGHT;
				paramsTime.gravity = Gravity.RIGHT;

				holder.timeText.setGravity(Gravity.RIGHT);
				holder.messageText.setGravity(Gravity.RIGHT);

				if (messageObject.isIncoming())
					holder.sentIcon.setVisibility(View.VISIBLE);

				if (messageObject.isPending()) {
					holder.deliveredIcon.setVisibility(View.VISIBLE);
					holder.deliveredIcon.setImageResource(R.drawable.msg_pending);
				} else if (messageObject.isFailed()) {
					holder.deliveredIcon.setVisibility(View.VISIBLE);
					holder.deliveredIcon.setImageResource(R.drawable.msg_notdelivered);
				}

			} else {
				paramsTxt.gravity = Gravity.LEFT;
				paramsTime.gravity = Gravity.LEFT;

				holder.timeText.setGravity(Gravity.LEFT);
				holder.messageText.setGravity(Gravity.LEFT);
			}

			// Update UI
			holder.timeText.setTextSize(10);
			holder.timeText.setText(time);
			holder.timeText.setTextColor(context.getResources().getColor(R.color.textColor));
			// Reassigning the edited LayoutParams makes the new gravity take effect.
			holder.timeText.setLayoutParams(paramsTime);
			holder.messageText.setLayoutParams(paramsTxt); // Save LayoutParams
			holder.messageText.setTextColor(context.getResources().getColor(R.color.textColor));
		}

		// Else render a key exchange layout
		else {

			// Create or extract view holder
			if (convertView != null && convertView.getTag(R.id.TAG_VIEWHOLDER_KX) != null) {
				holder = (ConversationViewHolder) convertView.getTag(R.id.TAG_VIEWHOLDER_KX);
			} else {
				holder = new ConversationViewHolder();
			}

			// Extract view data and store
			if (!holder.kxBound) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sms_conversation_kx, parent, false);
				holder.partnerHashText = (TextView) convertView.findViewById(R.id.lblPartnerHash);
				holder.yourHashText = (TextView) convertView.findViewById(R.id.lblYourHash);
				holder.statusText = (TextView) convertView.findViewById(R.id.txtStatusExplanation);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.cancelButton = (Button) convertView.findViewById(R.id.btnCancel);
				holder.acceptButton = (Button) convertView.findViewById(R.id.btnAccept);
				holder.kxBound = true;
				convertView.setTag(R.id.TAG_VIEWHOLDER_KX, holder);
			}

			// Update UI
			holder.partnerHashText.setText(messageObject.getHashSuffix());
			// The user's own label gets the hash prefix, while the partner label above gets the
			// suffix.
			holder.yourHashText.setText(messageObject.getHashPrefix());
			holder.statusText.setText(messageObject.getStatusText());
			// The maximum comes from a static MessageItem value, so every panel shares the same
			// scale.
			holder.progressBar.setMax(MessageItem.getMaxProgress());
			holder.progressBar.setProgress(messageObject.getProgress());

			// Setup cancel button
			String cancelText = messageObject.getCancelButtonText();
			// An empty label hides the button with INVISIBLE, which keeps its space. Otherwise a
			// new listener bound to this item replaces the one from the row's previous item. The
			// button is enabled only while SmsDispatcher reports the sender ready.
			if (cancelText.isEmpty()) {
				holder.cancelButton.setVisibility(View.INVISIBLE);
			} else {
				holder.cancelButton.setText(cancelText);
				holder.cancelButton.setOnClickListener(new CancelKexListener(this, messageObject));
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.cancelButton.setEnabled(SmsDispatcher.isSenderReady(context));
			}

			// Setup the action button
			String actionText = messageObject.getPrimaryButtonText();
			if (actionText.isEmpty()) {
				holder.acceptButton.setVisibility(View.INVISIBLE);
			} else {
				holder.acceptButton.setText(actionText);
				holder.acceptButton.setOnClickListener(new AcceptKexListener(this, messageObject));
				holder.acceptButton.setVisibility(View.VISIBLE);
				holder.acceptButton.setEnabled(SmsDispatcher.isSenderReady(context));
			}
		}

		return convertView;
	}
}
