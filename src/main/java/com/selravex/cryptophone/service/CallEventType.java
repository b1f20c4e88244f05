/*
 * Defines the call event codes that call listeners receive, and converts between each event and
 * its integer code in both directions. fromCode turns a raw integer into an event, and getCode
 * gives the integer back. isInProgress groups the events whose codes fall between UNKNOWN and
 * DISCONNECTED.
 */
package com.selravex.cryptophone.service;

/**
 * Call related events
 */
public enum CallEventType
{
    /**
     * Code 0 is also what fromCode returns for any integer it does not recognise.
     */
    UNKNOWN(0),
    /**
     * Incoming call
     */
    INCOMING(1),
    /**
     * Outgoing call
     */
    OUTGOING(2),
    /**
     * Call is being connected
     */
    SIGNALING(3),
    /**
     * Key exchange is in progress
     */
    KXPROGRESS(4),
    /**
     * Key exchange is over
     */
    KXDONE(5),
    /**
     * Call security is established
     */
    SECURE(6),
    /**
     * Caller ID information
     */
    CALLERID(7),
    /**
     * Call quality event
     */
    QUALITY(8),
    /**
     * Call is disconnected
     */
    DISCONNECTED(9),
    /**
     * Reason for a disconnect
     */
    DISCONNECTREASON(10),
    CLOSE(11),
    /**
     * Accept incoming call
     */
    ACCEPT(12),
    /**
     * Decline incoming call
     */
    DECLINE(13);

    /**
     * Integer representation of the event
     */
    private int code;

    /**
     * Get CallEventType matching code
     *
     * @param code Integer representation of the event type
     * @return Event type matching the given code, UNKNOWN if none matches
     */
    public static CallEventType fromCode(int code)
    {
        // The mapping is written out case by case, so a new constant also needs a case here. For
        // example, fromCode(9) gives DISCONNECTED, while 0, 14 or -1 give UNKNOWN.
        switch (code)
        {
            case 1:
                return INCOMING;
            case 2:
                return OUTGOING;
            case 3:
                return SIGNALING;
            case 4:
                return KXPROGRESS;
            case 5:
                return KXDONE;
            case 6:
                return SECURE;
            case 7:
                return CALLERID;
            case 8:
                return QUALITY;
            case 9:
                return DISCONNECTED;
            case 10:
                return DISCONNECTREASON;
            case 11:
                return CLOSE;
            case 12:
                return ACCEPT;
            case 13:
                return DECLINE;

            default:
                return UNKNOWN;
        }
    }

    /**
     * Returns a clone of all enum values
     *
     * @return Array of all CallEventType values
     */
    public static CallEventType[] copyValues()
    {
        // values() already builds a new array, and the clone is one more private copy that callers
        // may change freely.
        return values().clone();
    }

    /**
     * Event type constructor
     *
     * @param code A distinct integer for each event type
     */
    CallEventType(int code)
    {
        this.code = code;
    }

    /**
     * Self-explanatory accessor to the 'code'
     *
     * @return Integer code associated with this event type
     */
    public final int getCode()
    {
        return code;
    }

    /**
     * @return true if the code lies strictly between UNKNOWN and DISCONNECTED
     */
    public final boolean isInProgress()
    {
        // Codes 1 to 8 (INCOMING through QUALITY) count as in progress. DISCONNECTED,
        // DISCONNECTREASON, CLOSE, ACCEPT and DECLINE, with codes 9 to 13, do not, even though
        // ACCEPT and DECLINE come later in the call.
        return code > UNKNOWN.code && code < DISCONNECTED.code;
    }

}
