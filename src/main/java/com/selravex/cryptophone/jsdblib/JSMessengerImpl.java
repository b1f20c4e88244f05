/*
 * Implements each JSMessenger operation by turning its JSContact or JSMessage argument into a
 * native handle, taken from get_scontactidx or get_smessageidx. That handle is passed, with any
 * string arguments, to the matching native function, whose int or String result is returned
 * unchanged.
 */
package com.selravex.cryptophone.jsdblib;

public class JSMessengerImpl extends JSMessenger {

	private native static int AcceptKeyExchangeN (long contactptr);
	public static int AcceptKeyExchange (JSContact contact) {
    	return AcceptKeyExchangeN(contact.get_scontactidx());
	}

	private native static int AckKexReadoutHashN (long contactptr, String otherHash);
	public static int AckKexReadoutHash (JSContact contact, String otherHash) {
    	return AckKexReadoutHashN(contact.get_scontactidx(), otherHash);
	}

	private native static int CancelKeyExchangeN (long contactptr);
	public static int CancelKeyExchange (JSContact contact) {
    	return CancelKeyExchangeN(contact.get_scontactidx());
	}

	private native static int MessageToMessageN (long messageptr);
	public static int MessageToMessage (JSMessage message) {
    	// On a JSMessage wrapper, get_smessageidx forwards to its delegate, so the handle passed
    	// is the one the delegate holds.
    	return MessageToMessageN(message.get_smessageidx());
	}

	private native static int SendCryptoMessageN (long messageptr);
	public static int SendCryptoMessage (JSMessage message) {
    	return SendCryptoMessageN(message.get_smessageidx());
	}

	/**
	 * The wire string comes first, ahead of the message handle.
	 */
	private native static int WireToMessageN (String wire, long message);
	public static int WireToMessage (String wire, JSMessage message) {
    	return WireToMessageN(wire, message.get_smessageidx());
	}

	private native static int InitiateKeyExchangeN (long contactptr);
	public static int InitiateKeyExchange (JSContact contact) {
    	return InitiateKeyExchangeN(contact.get_scontactidx());
	}

	private native static String GetKexReadoutHashN (long contactptr);
    public static String GetKexReadoutHash (JSContact contact) {
    	return GetKexReadoutHashN(contact.get_scontactidx());
    }

}
