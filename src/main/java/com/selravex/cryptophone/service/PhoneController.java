/*
 * Contract that CryptoPhoneManager implements for sending Messages to the service and for managing
 * and refreshing call listeners; connection listeners are not part of it.
 */
package com.selravex.cryptophone.service;

import android.os.Message;

/**
 * PhoneController adds and removes call listeners and sends messages, as well as notifying a listener of the current
 * call state.
 */
public interface PhoneController {

    void sendMessage(Message msg);

    void addCallListener(CallEventListener l);

    void removeCallListener(CallEventListener l);

    void notifyCallListener(CallEventListener l);
}
