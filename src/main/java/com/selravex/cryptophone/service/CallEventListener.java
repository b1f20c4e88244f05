package com.selravex.cryptophone.service;

/**
 * Listener interface for call state change and information update events
 */
public interface CallEventListener
{
    /**
     * Handles incoming call event
     *
     * @param callEvent Event that indicates a call related update has been received
     * @param callInfo  Call information object for easy access to a particular event information
     */
    void onCallEvent(final CallEventType callEvent, final CallInfo callInfo);
}
