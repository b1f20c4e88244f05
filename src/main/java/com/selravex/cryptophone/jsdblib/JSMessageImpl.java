/*
 * Holds a native message handle in _smessageidx and implements each JSMessage operation by passing
 * that handle to a matching native function. The handle comes from the constructor, setMessageIdx
 * or newEmpty. It is released by destroy, which finalize also runs, so the message is not usable
 * after destroy. Flags are read and written on the native side, and testFlag applies the mask in
 * Java.
 */
package com.selravex.cryptophone.jsdblib;

import java.util.Date;

public class JSMessageImpl extends JSMessage {

	/**
	 * Native message handle, set to 0 by destroy.
	 */
	private long _smessageidx;

	public JSMessageImpl() { }
    public JSMessageImpl(long ptr) throws NotLoggedInException {
    	_smessageidx = ptr;
    }

	public long get_smessageidx() {
		return _smessageidx;
	}
	public void setMessageIdx(long ptr) {
		_smessageidx = ptr;
	}

	public void addPeer(JSContact contact) throws NotLoggedInException {
		addPeerN(_smessageidx, contact.get_scontactidx());
	}
    private native void addPeerN(long ptr, long ptr1) throws NotLoggedInException;

    public static native void clearFlagN(long ptr, int flag) throws NotLoggedInException;
    public void clearFlag(int flag) throws NotLoggedInException {
		clearFlagN(_smessageidx, flag);
	}

	/**
	 * Orders messages by timestamp, earliest first. If reading either timestamp throws
	 * NotLoggedInException, the pair compares as equal (0).
	 */
	public int compareTo(JSMessage jsMessage) {
		try {
			return getTimestamp().compareTo(jsMessage.getTimestamp());
		} catch (NotLoggedInException e) {}
		return 0;
	}

	public int compareTo(Object another) {
		return compareTo((JSMessage) another);
	}

	 public static native boolean deleteFromDBN(long ptr) throws NotLoggedInException;
	public boolean deleteFromDB() throws NotLoggedInException {
    	return deleteFromDBN(_smessageidx);
    }

    /**
     * Resets the handle after releasing it, so the object no longer refers to the released native
     * message.
     */
    public void destroy() {
    	destroyN(_smessageidx);
    	_smessageidx = 0;
    }
    private native void destroyN(long ptr);
    
    private native String getBodyN(long ptr) throws NotLoggedInException;
    public String getBody() throws NotLoggedInException{
    	return getBodyN(_smessageidx);
    }

    private native String getCipherTextN(long ptr) throws NotLoggedInException;
    public String getCipherText() throws NotLoggedInException{
    	return getCipherTextN(_smessageidx);
    }

    private native int getFlagsN(long ptr) throws NotLoggedInException;
	public int getFlags() throws NotLoggedInException {
		return getFlagsN(_smessageidx);
	}

	private native String getOutNumberN(long ptr) throws NotLoggedInException;
	public String getOutNumber() throws NotLoggedInException {
		return getOutNumberN(_smessageidx);
	}

	public JSContactList getPeers() throws NotLoggedInException {
		long ptr = getPeersN(_smessageidx);
		// Wraps the native peer-list handle in a JSContactList.
		return new JSContactList(ptr);
	}
	private native long getPeersN(long ptr) throws NotLoggedInException;

    private native long getTimestampN(long ptr) throws NotLoggedInException;
	public Date getTimestamp() throws NotLoggedInException {
		// The native value is in seconds and Date takes milliseconds, so 90 becomes 90000.
		long timestamp = getTimestampN(_smessageidx);
		return new Date (timestamp * 1000);
	}
	
	
    private native long newFromWire(String wireData, String peer);

	private native long newEmptyN() throws NotLoggedInException;
	public void newEmpty() throws NotLoggedInException {
		// Replaces the handle with one for a newly created native message; this method does not
		// release any earlier handle.
		_smessageidx = newEmptyN();
	}

	private native void setBodyN(long ptr, String body) throws NotLoggedInException;
	public void setBody(String body) throws NotLoggedInException {
		setBodyN(_smessageidx, body);
	}

	private native void setFlagN(long ptr, int flag) throws NotLoggedInException;
	public void setFlag(int flag) throws NotLoggedInException {
		setFlagN(_smessageidx, flag);
	}

	public static native void setTimestampN(long ptr) throws NotLoggedInException;
	public void setTimestamp() throws NotLoggedInException {
		setTimestampN(_smessageidx);
	}

	public static native boolean setTimestampStringN(long ptr, String timestamp) throws NotLoggedInException;
	public boolean setTimestamp(String timestamp) throws NotLoggedInException {
		return setTimestampStringN(_smessageidx, timestamp);
	}

	public boolean testFlag(int flag) throws NotLoggedInException{
    	// True if any bit of flag is set. With flags 0x005, FLAG_FLAGGED (0x004) gives true and
    	// FLAG_OUTGOING (0x008) gives false.
    	return ((getFlagsN(_smessageidx) & flag) != 0);
    }
    
    /**
     * Runs destroy when the garbage collector finalizes the object.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }
}
