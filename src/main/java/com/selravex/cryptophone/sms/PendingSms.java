/*
 * Pairs a recipient number with its message record id while a sent part awaits its delivery
 * report, and lazily creates the one shared transport.
 */
package com.selravex.cryptophone.sms;

public class PendingSms {
    String number;
    Long messageId;

    static public SmsTransport sender;

    PendingSms(SmsSender smssender, String number, Long messageId) {
        this.number = number;
        this.messageId = messageId;
    }

    protected static SmsTransport getSender() {
        if (sender == null) {
            sender = new SmsSender();
        }

        return sender;
    }

    protected static int getTransportType() {
        getSender();

        return 2;
    }
}
