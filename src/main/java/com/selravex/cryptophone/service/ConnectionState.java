/*
 * Lists the four states delivered to ConnectionStateListener. The constructor keeps no code, so
 * constants differ only by identity, name and ordinal.
 */
package com.selravex.cryptophone.service;

/**
 * Connection states
 */
public enum  ConnectionState
{
    /**
     * DISCONNECTED
     */
    DISCONNECTED(1),
    /**
     * CONNECTING
     */
    CONNECTING(2),
    /**
     * CONNECTED
     */
    CONNECTED(3),

    /**
     * DISABLED
     */
    DISABLED(4);

    /**
     * Enumeration constructor
     *
     * @param code A unique integer code for the state (not stored)
     */
    ConnectionState(int code)
    {
    }

    /**
     * Returns a clone of all enum values
     *
     * @return Array of all connection state values
     */
    public static ConnectionState[] copyValues()
    {
        // Gives each caller its own array to change.
        return values().clone();
    }
}
