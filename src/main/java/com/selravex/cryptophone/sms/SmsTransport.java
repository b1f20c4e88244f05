/*
 * Contract for sending text for a stored record and for reporting whether sending is possible.
 */
package com.selravex.cryptophone.sms;

import android.content.Context;

public interface SmsTransport {
    void send(final Context context, String number, String text, long messageRecordId);
    boolean isAvailable();
}
