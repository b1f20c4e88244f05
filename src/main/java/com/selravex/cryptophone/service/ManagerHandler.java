/*
 * Receives replies from CryptoPhoneService on the manager's reply Messenger. Each message code
 * becomes an update of the manager's shared callState, callInfo and connectionState, followed by a
 * notification of the matching listener set. Call codes rewrite callInfo in place, so every
 * listener receives the same mutable CallInfo object. Connection codes only change
 * connectionState. Code 12 answers the service's registration reply by sending code 30. Code 81
 * restores a full call snapshot that unbind() saved earlier.
 */
package com.selravex.cryptophone.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;

import com.selravex.cryptophone.ContactKex;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.utils.AppEnv;

final class ManagerHandler extends Handler {

    private CryptoPhoneManager manager;

    ManagerHandler(CryptoPhoneManager manager) {
        this.manager = manager;
    }

    @Override
    public final void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
    }

    @Override
    public final void handleMessage(Message msg) {

        String content;

        if (AppEnv.DEBUG) Log.v(CryptoPhoneManager.TAG, "Incoming message:" + msg);

        if (AppEnv.DEBUG) Log.i(CryptoPhoneManager.TAG, msg.toString());

        switch (msg.what) {
            case 1:
                manager.callState = CallEventType.INCOMING;
                // Falls back to "" when the bundle lacks the number.
                manager.callInfo.phoneNumber = msg.getData().getString("CALL_NUMBER", "");
                // The name is "" when storage is locked or no contact matches.
                manager.callInfo.phoneName = CryptoPhoneManager.lookupContactName(manager.callInfo.phoneNumber);
                // Hashes are null at call start but "" after a disconnect, so listeners must
                // handle both values.
                manager.callInfo.myHash = null;
                manager.callInfo.partnerHash = null;
                manager.callInfo.phoneState = manager.context.getString(R.string.ringing);
                manager.callInfo.inCall = false;
                manager.callInfo.isRinging = true;
                manager.callInfo.quality = 0;

                // Iterates the live HashSet; adding or removing a listener from inside onCallEvent
                // makes the fail-fast iterator throw ConcurrentModificationException.
                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            case 2:
                manager.callState = CallEventType.OUTGOING;
                manager.callInfo.phoneNumber = msg.getData().getString("CALL_NUMBER", "");
                manager.callInfo.phoneName = CryptoPhoneManager.lookupContactName(manager.callInfo.phoneNumber);
                manager.callInfo.myHash = null;
                manager.callInfo.partnerHash = null;
                manager.callInfo.phoneState = manager.context.getString(R.string.dialing);
                manager.callInfo.inCall = false;
                manager.callInfo.isRinging = true;
                manager.callInfo.quality = 0;

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            case 18:
                manager.callState = CallEventType.DISCONNECTED;
                manager.callInfo.myHash = "";
                manager.callInfo.partnerHash = "";
                manager.callInfo.phoneName = "";
                manager.callInfo.phoneNumber = "";
                manager.callInfo.phoneState = "";
                manager.callInfo.inCall = false;
                manager.callInfo.isRinging = false;
                manager.callInfo.quality = 0;

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            // These codes are accepted and deliberately produce no update.
            case 8:
            case 10:
            case 11:
            case 13:
                break;
            case 5:
                // Codes 5, 7, 6 and 9 correspond to the phoneState values the service replays, and
                // only change connectionState.
                manager.connectionState = ConnectionState.CONNECTING;
                for (ConnectionStateListener l : manager.connectionListeners) {
                    l.onConnectionStateChanged(manager.connectionState);
                }
                break;
            case 7:
                manager.connectionState = ConnectionState.CONNECTED;
                for (ConnectionStateListener l : manager.connectionListeners) {
                    l.onConnectionStateChanged(manager.connectionState);
                }
                break;
            case 6:
                manager.connectionState = ConnectionState.DISCONNECTED;
                for (ConnectionStateListener l : manager.connectionListeners) {
                    l.onConnectionStateChanged(manager.connectionState);
                }
                break;
            case 9:
                manager.connectionState = ConnectionState.DISABLED;
                for (ConnectionStateListener l : manager.connectionListeners) {
                    l.onConnectionStateChanged(manager.connectionState);
                }
                break;
            case 12:
                // Code 12 is the service's reply to registration. The manager answers with 30,
                // which makes the service refresh phone status when the network is connected. This
                // send assumes serviceMessenger is already set.
                try {
                    Message m = Message.obtain(null, 30);
                    m.replyTo = manager.replyMessenger;   //Messenger object to reply on
                    manager.serviceMessenger.send(m);
                } catch (RemoteException re) {
                    Log.e(CryptoPhoneManager.TAG, "Exception" , re);
                }
                break;
            case 14:
                // Code 14 shows a notification built from the bundle text.
                content = msg.getData().getString("NOTIFICATION_CONTENT");
                UiAlerts.showNotification(manager.context.getApplicationContext(), content);
                break;
            case 15:
                content = msg.getData().getString("NOTIFICATION_CONTENT");
                // Casts the context to Activity, so code 15 requires a manager constructed with an
                // Activity; any other context throws ClassCastException.
                ViewGroup aViewGroup = (ViewGroup) ((Activity) manager.context).findViewById(R.id.toast_layout_root);
                UiAlerts.showToast(manager.context.getApplicationContext(), content, aViewGroup);
                break;
            case 3:
                manager.callState = CallEventType.KXDONE;

                // The first three characters become partnerHash and the rest myHash: "abc1234"
                // gives partner "abc" and mine "1234". A null or shorter string throws.
                String keyHash = msg.getData().getString("KEY_HASH");

                manager.callInfo.myHash =  keyHash.substring(3);
                manager.callInfo.phoneState = manager.context.getString(R.string.call_in_progress);
                manager.callInfo.partnerHash = keyHash.substring(0,3);
                manager.callInfo.phoneName = "";
                manager.callInfo.inCall = true;
                manager.callInfo.isRinging = false;

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            case 4:
                // Only the state changes; callInfo keeps the values from the earlier key exchange.
                manager.callState = CallEventType.SECURE;

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            case 19:
                manager.callState = CallEventType.CALLERID;
                // No default here, so a missing number is null before the lookup.
                manager.callInfo.phoneNumber = msg.getData().getString("CALL_NUMBER");
                manager.callInfo.phoneName = CryptoPhoneManager.lookupContactName(manager.callInfo.phoneNumber);
                manager.callInfo.isRinging = true;
                manager.callInfo.inCall = false;

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;

            case 20:
                manager.callState = CallEventType.CLOSE;
                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;

            case 21:
                manager.callState = CallEventType.KXPROGRESS;
                manager.callInfo.inCall = true;
                manager.callInfo.isRinging = false;

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            case 70:
                manager.callState = CallEventType.QUALITY;
                // Quality defaults to 0 when the bundle lacks it.
                manager.callInfo.quality = msg.getData().getInt("LINE_QUALITY", 0);

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            case 63:
                manager.callState = CallEventType.DISCONNECTREASON;
                manager.callInfo.myHash = "";
                manager.callInfo.partnerHash = "";
                manager.callInfo.phoneName = "";
                manager.callInfo.phoneNumber = "";
                // The reason string from the service is turned into display text by
                // ContactKex.getCsrErrorText.
                manager.callInfo.phoneState = ContactKex.getCsrErrorText(manager.context.getApplicationContext(),
                        msg.getData().getString("CALL_DISCONNECTED_REASON_CONTENT"));
                manager.callInfo.inCall = false;
                manager.callInfo.isRinging = false;
                manager.callInfo.quality = 0;

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            case 81:
                // When the service has no saved session, it sends an empty bundle. Every field
                // then takes its default ("" / false / 0), the state comes from code 0, and
                // listeners are notified anyway.
                Bundle aFullBundle = msg.getData();
                manager.callInfo.phoneName = aFullBundle.getString("PHONENAME", "");
                manager.callInfo.phoneNumber = aFullBundle.getString("PHONENUMBER", "");
                manager.callInfo.myHash = aFullBundle.getString("MYHASH", "");
                manager.callInfo.partnerHash = aFullBundle.getString("PARTNERHASH", "");
                manager.callInfo.phoneState = aFullBundle.getString("PHONESTATE", "");
                manager.callInfo.inCall = aFullBundle.getBoolean("INCALL", false);
                manager.callInfo.isRinging = aFullBundle.getBoolean("ISRINGING", false);
                manager.callInfo.quality = aFullBundle.getInt("QUALITY", 0);
                manager.callState = CallEventType.fromCode(aFullBundle.getInt("CALLSTATE", 0));

                for (CallEventListener l : manager.callListeners) {
                    l.onCallEvent(manager.callState, manager.callInfo);
                }
                break;
            default:
                // Unhandled codes go to Handler's default handling.
                super.handleMessage(msg);
        }
    }
}
