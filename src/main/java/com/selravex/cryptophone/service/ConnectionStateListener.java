package com.selravex.cryptophone.service;

/**
 * CryptoPhone connection state listener interface
 */
public interface ConnectionStateListener
{
    /**
     * Implementors of this interface will get notified about connection state changes
     *
     * @param state New state that now applies for the connection
     */
    void onConnectionStateChanged(ConnectionState state);
}
