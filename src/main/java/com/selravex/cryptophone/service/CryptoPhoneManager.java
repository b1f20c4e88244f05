/*
 * Client-side bridge between an app component and CryptoPhoneService over Android Messenger IPC.
 * bind() starts an asynchronous bind. Its ServiceConnector callback fills serviceMessenger. Until
 * then, sendMessage parks outgoing messages in pendingMessages, and the callback flushes them once
 * connected. Replies come back through replyMessenger to a ManagerHandler, which rewrites the
 * shared callState, callInfo and connectionState fields and passes them to the registered listener
 * sets. unbind() hands the current call snapshot to the service as message 80 before
 * unregistering, so a later bind can get it back through message 81.
 */
package com.selravex.cryptophone.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.utils.AppEnv;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The CryptoPhone API exposes a PhoneController and two Listener interfaces. The CallEventListener interface notifies when
 * calls events occur (outgoing call, incoming call, etc), and the ConnectionStateListener can be used to keep your
 * activity informed about when cryptophone is connected to / disconnected from the server.
 * <p/>
 * To start your activity you basically need to do this:
 * <code>
 * CryptoPhoneManager cpMgr = new CryptoPhoneManager(context);
 * <p/>
 * // maybe add some listeners
 * cpMgr.addCallListener(callListener);
 * cpMgr.addConnectionListener(connectionListener);
 * <p/>
 * // now we are ready to bind to the CryptoPhoneService
 * cpMgr.bind();
 * <p/>
 * // To send a Message:
 * cpMgr.sendMessage(message);
 *
 * </code>
 * <p/>
 * To stop your Activity, simply unbind the CryptoPhoneService:
 * <code>
 * <p/>
 * // remove the callListener
 * cpMgr.removeCallListener(callListener);
 * <p/>
 * // unbind the service
 * cpMgr.unbind();
 *
 * @see ConnectionStateListener
 * @see CallEventListener
 * @see PhoneController
 */
public class CryptoPhoneManager implements PhoneController {

    /**
     * Component that bind() builds its Intent for; because it is a mutable static, changing it
     * affects every manager that binds afterwards.
     */
    public static Class serviceClass = CryptoPhoneService.class;
    static final String TAG = CryptoPhoneManager.class.getName();
    Context context;
    private boolean bound = false;
    /**
     * Null until ServiceConnector.onServiceConnected sets it and again after
     * onServiceDisconnected; while null, sendMessage queues instead of sending.
     */
    Messenger serviceMessenger = null;
    /**
     * Set as replyTo on every outgoing message so the service can address replies to this manager.
     * The no-argument Handler constructor binds ManagerHandler to the constructing thread's
     * Looper, so the manager must be created on a thread that has one, typically the main thread.
     */
    final Messenger replyMessenger = new Messenger(new ManagerHandler(this));
    /**
     * Plain HashSets: duplicates collapse, and they are not synchronized, so adds, removes and the
     * iteration in ManagerHandler should all happen on the same thread.
     */
    HashSet<ConnectionStateListener> connectionListeners;
    HashSet<CallEventListener> callListeners;
    /**
     * Stays null until the first connection message arrives; notifyConnectionListener does nothing
     * while it is null.
     */
    ConnectionState connectionState;
    CallEventType callState;
    CallInfo callInfo;
    /**
     * Filled by queueMessage while no messenger is available, then sent and cleared by
     * ServiceConnector when the service connects.
     */
    ArrayList<Message> pendingMessages = new ArrayList<>();
    private ServiceConnector serviceConnection = new ServiceConnector(this);

    /**
     * Creates a new CryptoPhoneManager associated to the given context
     *
     * @return A new CryptoPhoneManager
     */
    public CryptoPhoneManager(Context context) {
        super();
        this.callState = CallEventType.UNKNOWN;
        // Empty placeholder values let notifyCallListener report UNKNOWN with empty strings and
        // zero quality before any event, rather than a null CallInfo.
        this.callInfo = new CallInfo("", "","", "","", false,false, 0, 0);
        this.context = context;
        connectionListeners = new HashSet<>(3);
        callListeners = new HashSet<>(3);
    }

    /**
     * Returns the contact name for the given phone number, or an empty string if not found.
     *
     * @param number the phone number you want to look up
     * @return the corresponding contact name
     */
    final static String lookupContactName(String number) {
        // Starts empty and is only replaced when storage is unlocked and a contact matches; every
        // exception is logged and swallowed, so callers always get a string, possibly "".
        String name = "";
        try {
            // find username
            if (JSStorage.getInstance().isUnlocked()) {
                name = JSStorage.getInstance().findContactByPhone(number, true).getName();
            }
        } catch (NotLoggedInException e) {
            Log.e(TAG, "Exception" , e);
        } catch (NoSuchContactException e) {
            Log.e(TAG, "Exception" , e);
        } catch (Exception e) {
            Log.e(TAG, "default exception: ", e);
        }
        return name;
    }

    /**
     * Asynchronously bounds your Class to the CryptoPhoneService. You usually want to call this in onStart() of your
     * Activity.
     */
    public final void bind() {
        // The bound flag makes repeated bind() calls no-ops; it is set as soon as the bind is
        // requested, before the connection callback arrives.
        if (!bound) {
            Intent serviceIntent = new Intent(context, serviceClass);

            context.bindService(serviceIntent, serviceConnection, Context.BIND_IMPORTANT);
            bound = true;
            if (AppEnv.DEBUG) Log.i(TAG, "Bound...");
        }
    }

    /**
     * Send a {@link Message} to the CryptoPhoneService via Messenger object.
     * <p/>
     * Refer to {@link Messenger}
     * </p>
     *
     * @param message The instance of Message will be sent to CryptoPhoneService
     * @see Messenger
     */
    @Override
    public final void sendMessage(Message message) {
        if (AppEnv.DEBUG) Log.v(TAG, "send message:" + message);

        try {
            // replyTo is set before the null check, so queued messages also carry the reply
            // address when they are flushed later.
            message.replyTo = replyMessenger;
            if (serviceMessenger != null) {
                serviceMessenger.send(message);
            } else {
                queueMessage(message);
            }
        } catch (RemoteException re) {
            Log.e(TAG, "Exception" , re);
            // A failed send is not lost but queued, to be retried on the next onServiceConnected.
            queueMessage(message);
        }
    }

    /**
     * Locks on the manager instance itself.
     */
    private synchronized void queueMessage(Message message) {
        pendingMessages.add(message);
    }

    /**
     * Add a callListener which will be notified on call event. Adding the same listener multiple times will have no effect
     * at all.
     *
     * @param l the call event listener to be added
     */
    @Override
    public final void addCallListener(CallEventListener l) {
        callListeners.add(l);
    }

    /**
     * Add a connectionListener which will be notified on connection event. Adding the same listener multiple times will have
     * no effect at all.
     *
     * @param l the connection event listener to be added
     */
    public final void addConnectionListener(ConnectionStateListener l) {
        connectionListeners.add(l);
    }

    /**
     * Calls Unbind() on the CryptoPhoneService and allows to minimize interactions with the service. You usually want to
     * call this in onStop() of your Activity.
     */
    public final void unbind() {
        /*
         * All the current call data is handed to the service in a Message, so that it can be restored from the service
         * when the application is started again.
         */
        if (bound) {
            // These keys match the ones ServiceHandler reads for message 80 and writes for message
            // 81, so the snapshot can round-trip through the service.
            Bundle aBundle = new Bundle();
            aBundle.putString("PHONENAME", this.callInfo.phoneName);
            aBundle.putString("PHONENUMBER", callInfo.phoneNumber);
            aBundle.putString("MYHASH", this.callInfo.myHash);
            aBundle.putString("PARTNERHASH", this.callInfo.partnerHash);
            aBundle.putString("PHONESTATE", callInfo.phoneState);
            aBundle.putBoolean("INCALL", this.callInfo.inCall);
            aBundle.putBoolean("ISRINGING", this.callInfo.isRinging);
            aBundle.putInt("QUALITY", this.callInfo.quality);
            // The call state travels as its integer code; ManagerHandler turns it back into an
            // enum with CallEventType.fromCode.
            aBundle.putInt("CALLSTATE", this.callState.getCode());

            // Sent through sendMessage, so if no messenger is present the snapshot is queued
            // rather than sent.
            Message aMessage = Message.obtain(null, 80);
            aMessage.setData(aBundle);
            sendMessage(aMessage);
            if (serviceMessenger != null) {
                try {
                    // Message 13 makes ServiceHandler remove this replyMessenger from its client
                    // set. It is sent directly, so it is dropped rather than queued when there is
                    // no messenger.
                    Message message = Message.obtain(null, 13);
                    message.replyTo = replyMessenger;
                    serviceMessenger.send(message);
                } catch (RemoteException re) {
                    Log.e(TAG, "Exception" , re);
                }
            }
            // A normal unbind does not trigger onServiceDisconnected on Android, so
            // serviceMessenger keeps its previous value here.
            context.unbindService(serviceConnection);
            bound = false;
            if (AppEnv.DEBUG) Log.i(TAG, "Unbound...");
        }
    }

    /**
     * Removes a callListener from the list of listeners. Removing a listener which is not on the list of listeners has no
     * effect at all.
     *
     * @param l the callListener to remove
     */
    @Override
    public final void removeCallListener(CallEventListener l) {
        callListeners.remove(l);
    }

    /**
     * Notifies the specified listener with the current connection state. CryptoPhoneManager does not notify listeners that get
     * added. If the listener needs to know in which state the CryptoPhoneManager is in, you need to call this method for the
     * newly added listener.
     *
     * @param l the listener to notify
     */
    public final void notifyConnectionListener(ConnectionStateListener l) {
        // A listener added before any connection message receives nothing.
        if (connectionState != null) {
            l.onConnectionStateChanged(connectionState);
        }
    }

    /**
     * Notifies the specified listener with the current call state. CryptoPhone does not notify listeners that get added.
     * Typically, CryptoPhoneManager is constructed when your activity starts up, but instantiating the CryptoPhoneManager does
     * not create or destroy any call, as the CryptoPhoneService is still running. In order to reflect the
     * correct state on resumption of the activity, this method should be called with the newly added call listener.
     *
     * @param l the listener to notify
     */
    @Override
    public final void notifyCallListener(CallEventListener l) {
        // Always notifies, because callState and callInfo are set in the constructor and never set
        // to null here.
        l.onCallEvent(callState, callInfo);
    }
}
