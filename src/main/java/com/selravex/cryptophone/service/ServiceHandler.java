/*
 * Runs inside CryptoPhoneService and handles messages from bound managers. It keeps registered
 * reply Messengers in service.clients and forwards call commands to the service. It starts a
 * PhoneStateTask for codes 5 to 9 and stores a saved call snapshot in service.session. Replies are
 * built as Messages and passed to service.dispatchMessage. Registration (12) immediately replays
 * the current phoneState as a message code. When the last client leaves (13), it updates the
 * suspend time and refreshes the hash keys.
 */
package com.selravex.cryptophone.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selravex.cryptophone.AppException;
import com.selravex.cryptophone.PhoneStateTask;
import com.selravex.cryptophone.StorageCleaner;
import com.selravex.cryptophone.utils.AppEnv;

final class ServiceHandler extends Handler {

    private CryptoPhoneService service;

    ServiceHandler(CryptoPhoneService service) {
        this.service = service;
    }

    @Override
    public final void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "Received system message");
    }

    @Override
    public final void handleMessage(Message msg) {
        String content;
        if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "Received message [" + msg.toString() + "]");

        switch (msg.what) {
            case 1:
                if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "CALL_STATE_INCOMMING");
                // Passed on unchanged to the service's dispatchMessage.
                service.dispatchMessage(msg);
                break;
            case 2:
                if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "CALL_STATE_OUTGOING");
                String number = msg.getData().getString("CALL_NUMBER");
                if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "calling number: [" + number + "]");
                // The outgoing call is signalled before it is placed. If placeCall returns false,
                // a disconnect reason of "17" is signalled instead.
                service.signalOutgoingCall(number);
                if (!service.placeCall(number)) {
                    if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "calling number failed - send DisconnectReason");
                    service.signalDisconnectReason("17");
                }
                break;
            case 3:
            case 4:
            case 10:
            case 11:
                break;
            case 5:
                // A new PhoneStateTask is created for each message and given that message's code.
                new PhoneStateTask().execute(5);
                break;
            case 6:
                new PhoneStateTask().execute(6);
                break;
            case 7:
                new PhoneStateTask().execute(7);
                break;
            case 8:
                new PhoneStateTask().execute(8);
                break;
            case 9:
                new PhoneStateTask().execute(9);
                break;
            case 12:
                // The sender's replyTo becomes a registered client; CryptoPhoneManager sets it on
                // every message it sends.
                service.clients.add(msg.replyTo);
                Message replyMessage = Message.obtain(null, 12);
                service.dispatchMessage(replyMessage);
                // The current phoneState is sent as the message code itself. If LocalSocketServer
                // last set 7, the new client receives 7, which ManagerHandler treats as CONNECTED.
                Message replyMessageGetPhoneState = Message.obtain(null, service.phoneState);
                service.dispatchMessage(replyMessageGetPhoneState);
                if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "client register " + service.clients.size() + " phone state " + service.phoneState);
                service.resetSuspendTime();
                break;
            case 13:
                service.clients.remove(msg.replyTo);
                if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "client unregister " + service.clients.size());
                // The suspend time and hash refresh only happen when the last client has
                // unregistered.
                if (service.clients.size() == 0) {
                    service.updateSuspendTime();
                    service.refreshHashKeys(false);
                }
                break;
            case 14:
                Bundle aBundle = new Bundle();
                // Echoes the received text, wrapped in a fixed sentence, back as a notification
                // message.
                content = "Hello UI, you sent this message [" + msg.getData().getString("NOTIFICATION_CONTENT") + "]";
                aBundle.putString("NOTIFICATION_CONTENT", content);
                Message m = Message.obtain(null, 14);
                m.setData(aBundle);
                service.dispatchMessage(m);
                break;
            case 15:
                Bundle aToastBundle = new Bundle();
                content = "Hello UI, you sent this message [" + msg.getData().getString("NOTIFICATION_CONTENT") + "]";
                aToastBundle.putString("NOTIFICATION_CONTENT", content);
                Message toastMsg = Message.obtain(null, 15);
                toastMsg.setData(aToastBundle);
                service.dispatchMessage(toastMsg);
                break;
            case 17:
                // started is only set after initAssets succeeds, so a failed start can be retried
                // by sending 17 again.
                if (!service.started) {
                    try {
                        service.initAssets();
                        service.started = true;
                        if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "phone started");
                    } catch (AppException e) {
                        Log.e(CryptoPhoneService.TAG, "Exception", e);
                        Bundle aAppExceptionBundle = new Bundle();
                        aAppExceptionBundle.putString("NOTIFICATION_CONTENT", e.getMessage());
                        // The failure reaches the UI as a toast message (15) carrying the
                        // exception text.
                        Message exceptionMsg = Message.obtain(null, 15);
                        exceptionMsg.setData(aAppExceptionBundle);
                        service.dispatchMessage(exceptionMsg);
                    }
                }
                break;
            case 20:
                service.stopPhone();
                break;
            case 30:
                // Nothing happens unless the network is connected.
                if (StorageCleaner.isNetworkConnected(service.getApplicationContext())) {
                    service.refreshPhoneStatus();
                    super.handleMessage(msg);
                }
                break;
            case 80:
                String phonename = msg.getData().getString("PHONENAME", "");
                String phonenumber = msg.getData().getString("PHONENUMBER", "");
                String myhash = msg.getData().getString("MYHASH", "");
                String partnerhash = msg.getData().getString("PARTNERHASH", "");
                String phonestate = msg.getData().getString("PHONESTATE", "");
                boolean incall = msg.getData().getBoolean("INCALL", false);
                boolean isringing = msg.getData().getBoolean("ISRINGING", false);
                int quality = msg.getData().getInt("QUALITY", 0);
                int callstate = msg.getData().getInt("CALLSTATE", 0);
                // A snapshot that is neither in a call nor ringing clears the session, so the next
                // 81 request is answered with an empty bundle.
                if (!incall && !isringing) {
                    service.session = null;
                } else {
                    service.session = new CallInfo(phonename, phonenumber, myhash, partnerhash, phonestate, incall, isringing, quality, callstate);
                }
                break;
            case 81:
                Bundle aPhoneStatusBundle = new Bundle();
                // session is null when idle; the reply then carries an empty bundle, and
                // ManagerHandler falls back to its defaults.
                if (service.session != null) { //Null if idle
                    aPhoneStatusBundle.putString("PHONENAME", service.session.phoneName);
                    aPhoneStatusBundle.putString("PHONENUMBER", service.session.phoneNumber);
                    aPhoneStatusBundle.putString("MYHASH", service.session.myHash);
                    aPhoneStatusBundle.putString("PARTNERHASH", service.session.partnerHash);
                    aPhoneStatusBundle.putString("PHONESTATE", service.session.phoneState);
                    aPhoneStatusBundle.putBoolean("INCALL", service.session.inCall);
                    aPhoneStatusBundle.putBoolean("ISRINGING", service.session.isRinging);
                    aPhoneStatusBundle.putInt("QUALITY", service.session.quality);
                    aPhoneStatusBundle.putInt("CALLSTATE", service.session.callState);
                }
                Message aPhoneStatusMessage = Message.obtain(null, 81);
                aPhoneStatusMessage.setData(aPhoneStatusBundle);
                service.dispatchMessage(aPhoneStatusMessage);
                break;
            default:
                super.handleMessage(msg);
        }

    }
}
