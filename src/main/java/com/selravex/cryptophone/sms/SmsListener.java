package com.selravex.cryptophone.sms;

/** Interface for SMS event listeners */
public interface SmsListener {

	/** Inbox is processed */
	public void onInboxProcessed();

	/** Message is sent successfully */
	public void onMessageSent();

	/** Message delivery status is changed */
	public void onDeliveryChanged();

}
