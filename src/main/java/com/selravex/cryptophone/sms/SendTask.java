/*
 * Sends one outbox message on its own background thread through the shared transport. It passes
 * the stored message index, so that later status reports reach the same record.
 */
package com.selravex.cryptophone.sms;

import android.content.Context;
import android.util.Log;

import com.selravex.cryptophone.jsdblib.JSMessage;

final class SendTask implements Runnable {

    private Context context;
    private String number;
    private String text;
    private JSMessage message;

    SendTask(Context context, String number, String text, JSMessage message) {

        this.context = context;
        this.number = number;
        this.text = text;
        this.message = message;
    }

    @Override
    public final void run() {
        try {
            PendingSms.getSender().send(context, number, text, message.get_smessageidx());
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the thread ends quietly.
            Log.e(SmsDispatcher.TAG, "Exception when sending msg:", e);
        }
    }
}
