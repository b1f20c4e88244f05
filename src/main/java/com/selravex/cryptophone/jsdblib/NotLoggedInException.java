/*
 * Checked exception that carries only a detail message to its caller.
 */
package com.selravex.cryptophone.jsdblib;

public class NotLoggedInException extends Exception{
    /**
     * Initialization constructor
     */
    public NotLoggedInException(final String detailMessage) {
        super(detailMessage);
    }
}
