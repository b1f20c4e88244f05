/*
 * Mutable value holder whose public fields are set once by the constructor in parameter order. It
 * does no validation, so any String may be null and the ints may hold any value.
 */
package com.selravex.cryptophone.service;

/**
 * State of the current call as the service and the UI exchange it.
 */
public class CallInfo {
    public String phoneName;
    public String phoneNumber;
    public String myHash;
    public String partnerHash;
    public String phoneState;
    public boolean inCall;
    public boolean isRinging;
    public int quality;
    // CallEventType code
    public int callState;

    /**
     * Nine positional arguments, with two booleans and two ints side by side, so swapping inCall
     * with isRinging or quality with callState still compiles.
     */
    public CallInfo(String phoneName, String phoneNumber, String myHash, String partnerHash, String phoneState,
                    boolean inCall, boolean isRinging, int quality, int callState) {
        this.phoneName = phoneName;
        this.phoneNumber = phoneNumber;
        this.myHash = myHash;
        this.partnerHash = partnerHash;
        this.phoneState = phoneState;
        this.inCall = inCall;
        this.isRinging = isRinging;
        this.quality = quality;
        this.callState = callState;
    }
}
