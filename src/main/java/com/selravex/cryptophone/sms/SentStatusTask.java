/*
 * Runs on the main looper once a part is queued, and reports result 0 (sent) for the message to
 * SmsDispatcher.
 */
package com.selravex.cryptophone.sms;

import android.content.Context;

import com.selravex.cryptophone.jsdblib.JSMessage;

final class SentStatusTask implements Runnable {
    private Context context;
    private String number;
    private JSMessage message;

    SentStatusTask(SmsSender smssender, Context context, String number, JSMessage message) {
        this.context = context;
        this.number = number;
        this.message = message;
    }

    @Override
    public final void run() {
        SmsDispatcher.onMessageStatus(context, 0, number, message);
    }
}
