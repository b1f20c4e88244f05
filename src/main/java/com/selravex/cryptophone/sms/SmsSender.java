/*
 * Sends outgoing text over PhoneControl's IP messaging and tracks each queued part until its
 * delivery report arrives. send splits long text into parts, and sendPart queues each one under a
 * request id in pendingSends. It also posts a sent status to the main looper. Later, IpMsgReceiver
 * calls reportSendResult with the request id, which turns into a delivered or not-delivered status
 * in SmsDispatcher.
 */
package com.selravex.cryptophone.sms;

import static com.selravex.cryptophone.utils.AppEnv.DEBUG;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.jsdblib.JSMessage;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SmsSender implements SmsTransport {
    private static final String logTag = SmsSender.class.getName();

    /**
     * Keys are Integer request ids, so remove in reportSendResult matches by value.
     */
    private HashMap pendingSends = new HashMap(1);

    private void sendPart(Context context, String number, String textPart, long messageRecordId) {
        PendingSms sms = new PendingSms(this, number, messageRecordId);

        Integer requestId = new Integer(PhoneControl.sendIpMessage(number, textPart, textPart.length()));
        // A request id of -1 means the part is neither tracked nor reported as sent.
        if (requestId != -1) {
            pendingSends.put(requestId, sms);

            Handler handler = new Handler(context.getMainLooper());
            JSMessage message = new JSMessage(messageRecordId);
            handler.post(new SentStatusTask(this, context, number, message));
        }
    }

    protected final void reportSendResult(Context context, Integer requestId, boolean result) {
        // Unknown or already-reported ids are ignored, so a repeated delivery broadcast changes
        // nothing.
        PendingSms pendingSMS = (PendingSms) pendingSends.remove(requestId);
        if (pendingSMS == null) {
            return;
        }

        JSMessage message = new JSMessage(pendingSMS.messageId);
        // 1: delivered, 2: not delivered
        SmsDispatcher.onMessageStatus(context, result ? 1 : 2, pendingSMS.number, message);
    }

    @Override
    public final void send(Context context, String number, String text, long messageRecordId) {
        // longer texts are sent in parts of 160 characters
        if (text.length() > 160) {
            // For 400 characters, the capacity is (400+159)/160 = 3. The parts are [0,160),
            // [160,320) and [320,400), of lengths 160, 160 and 80.
            List textParts = new ArrayList((text.length() + 160 - 1) / 160);
            for (int j = 0; j < text.length(); j += 160) {
                textParts.add(text.substring(j, Math.min(text.length(), j + 160)));
            }

            for (Iterator iterator = textParts.iterator(); iterator.hasNext(); ) {
                String s = (String) iterator.next();
                if (DEBUG) {
                    Log.i(logTag, "sending message [" + s + "]");
                }

                sendPart(context, number, s, messageRecordId);
                try {
	                SecureRandom srand = new SecureRandom();
	                // nextInt(400) gives 0 to 399, so the pause is 501 to 900 ms, and it also
	                // follows the last part. An interrupt is logged and the next part is still
	                // sent.
	                Thread.sleep(srand.nextInt(400) + 500 + 1);
                } catch (InterruptedException e) {
                    Log.e(logTag, "Exception", e);
                }
            }
        } else {
            if (DEBUG) {
                Log.i(logTag, "sending message [" + text + "]");
            }

            sendPart(context, number, text, messageRecordId);
        }
    }

    @Override
    public final boolean isAvailable() {
        // The same phone state 3 that SmsDispatcher.sendOutbox requires for the IP transport.
        return 3 == PhoneControl.getPhoneState();
    }
}
