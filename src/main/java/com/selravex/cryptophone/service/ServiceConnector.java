/*
 * Bind callback for CryptoPhoneManager. On connection it wraps the binder in the manager's
 * serviceMessenger, asks for the saved call snapshot with 81, registers the manager's reply
 * Messenger with 12, and then sends every message queued while unbound. On disconnection it clears
 * serviceMessenger, so later sendMessage calls queue again.
 */
package com.selravex.cryptophone.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.selravex.cryptophone.utils.AppEnv;

final class ServiceConnector implements ServiceConnection {
    private CryptoPhoneManager manager;

    ServiceConnector(CryptoPhoneManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        if (AppEnv.DEBUG) Log.v(CryptoPhoneManager.TAG, "onSeviceConnected...");

        // Set first so that the following sendMessage goes straight out instead of being queued.
        manager.serviceMessenger = new Messenger(service);
        try {
            Bundle aBundle = new Bundle();
            Message m = Message.obtain(null, 81);
            m.setData(aBundle);
            // Sent through sendMessage so it gets replyTo; the answer arrives as code 81 in
            // ManagerHandler.
            manager.sendMessage(m);

            Message message = Message.obtain(null, 12);
            message.replyTo = manager.replyMessenger;
            manager.serviceMessenger.send(message);
            // Locks the list object itself, not the manager instance that queueMessage locks.
            synchronized (manager.pendingMessages) {
                try {
                    // A RemoteException stops the flush part-way; the list is still cleared
                    // afterwards, so unsent messages are dropped.
                    for (Message curr : manager.pendingMessages) {
                        manager.serviceMessenger.send(curr);
                    }
                } catch (RemoteException re) {
                    Log.e(CryptoPhoneManager.TAG, "Exception" , re);
                }
                manager.pendingMessages.clear();
            }
        } catch (RemoteException re) {
            Log.e(CryptoPhoneManager.TAG, "Exception" , re);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only called by Android when the service connection is lost unexpectedly, not on a normal
        // unbind.
        manager.serviceMessenger = null;
        if (AppEnv.DEBUG) Log.v(CryptoPhoneManager.TAG, "onServiceDisconnected...");
    }
}
