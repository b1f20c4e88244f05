/*
 * Receives broadcasts from the IP messaging layer and routes them into the SMS pipeline. For an
 * incoming-message action, it writes the number and payload to the inbox folder through
 * SmsDispatcher, and processes the inbox at once if JSStorage is unlocked. For a delivery action,
 * it hands the request id and success flag to the shared SmsSender. Broadcasts without extras are
 * ignored.
 */
package com.selravex.cryptophone.sms;

import static com.selravex.cryptophone.utils.AppEnv.DEBUG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selravex.cryptophone.jsdblib.JSStorage;

public class IpMsgReceiver extends BroadcastReceiver {
    private static final String TAG = IpMsgReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            Log.i(TAG, "onreceive called");
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if ("com.selravex.cryptopphone.intent.INCOMINMSG".equals(intent.getAction())) {
                String number = extras.getString("MESSAGE_INCOMING_NUMBER");
                String payload = extras.getString("MESSAGE_INCOMING_PAYLOAD");
                if (DEBUG) {
                    Log.i(TAG, "received [" + number + "] sms [" + payload + "]");
                }
                SmsDispatcher.storeIncomingSms(context, number, payload);
                // While storage is locked, the stored file waits in the inbox folder for a later
                // processInbox call.
                if (JSStorage.getInstance().isUnlocked()) {
                    SmsDispatcher.processInbox(context);
                }
            } else if ("com.selravex.cryptopphone.intent.DELIVEREDMSG".equals(intent.getAction())) {
                ((SmsSender) PendingSms.getSender()).reportSendResult(context,
                        extras.getInt("MESSAGE_DELIVERED_REQID"), extras.getInt("MESSAGE_DELIVERED_SUCCESS") != 0);
            }
        }
    }
}
