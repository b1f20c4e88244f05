package com.selravex.cryptophone.jsdblib;

import java.util.Date;

public class JSMessageImpl extends JSMessage {

	/**
	 * Native message handle. It is 0 after destroy(), and 0 for no-arg instances until newEmpty()
	 * or setMessageIdx() sets it.
	 */
	private long _smessageidx;

	public JSMessageImpl() { }
    public JSMessageImpl(long ptr){
    	_smessageidx = ptr;
    }

	public long get_smessageidx() {
		return _smessageidx;
	}
	public void setMessageIdx(long ptr) {
		_smessageidx = ptr;
	}

	public void addPeer(JSContact contact) {
		addPeerN(_smessageidx, contact.get_scontactidx());
	}
    private native void addPeerN(long ptr, long ptr1);

    public static native void clearFlagN(long ptr, int flag);
    public void clearFlag(int flag) {
		clearFlagN(_smessageidx, flag);
	}

	/**
	 * Orders by timestamp, ascending. If NotLoggedInException is thrown, the two messages count as
	 * equal.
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

	 public static native boolean deleteFromDBN(long ptr);
	public boolean deleteFromDB() {
    	return deleteFromDBN(_smessageidx);
    }

    /**
     * Zeroes the handle so that later calls pass 0, not the released value.
     */
    public void destroy() {
    	destroyN(_smessageidx);
    	_smessageidx = 0;
    }
    private native void destroyN(long ptr);
    
    private native String getBodyN(long ptr);
    public String getBody(){
    	return getBodyN(_smessageidx);
    }

    private native String getCipherTextN(long ptr);
    public String getCipherText(){
    	return getCipherTextN(_smessageidx);
    }

    private native int getFlagsN(long ptr);
	public int getFlags() {
		return getFlagsN(_smessageidx);
	}

	private native String getOutNumberN(long ptr);
	public String getOutNumber() {
		return getOutNumberN(_smessageidx);
	}

	public JSContactList getPeers() {
		long ptr = getPeersN(_smessageidx);
		return new JSContactList(ptr);
	}
	private native long getPeersN(long ptr);

    private native long getTimestampN(long ptr);
	public Date getTimestamp() {
		long timestamp = getTimestampN(_smessageidx);
		// The native value is in seconds and Date takes milliseconds. For example, 60 becomes
		// 60000. The multiplication is done in long.
		Date date = new Date (timestamp * 1000);
		return date;
	}
	
	
    private native long newFromWire(String wireData, String peer);

	private native long newEmptyN();
	public void newEmpty() {
		_smessageidx = newEmptyN();
	}

	private native void setBodyN(long ptr, String body);
	public void setBody(String body) {
		setBodyN(_smessageidx, body);
	}

	private native void setFlagN(long ptr, int flag);
	public void setFlag(int flag) {
		setFlagN(_smessageidx, flag);
	}

	public static native void setTimestampN(long ptr);
	public void setTimestamp() {
		setTimestampN(_smessageidx);
	}

	public static native boolean setTimestampStringN(long ptr, String timestamp);
	public boolean setTimestamp(String timestamp) {
		return setTimestampStringN(_smessageidx, timestamp);
	}

	/**
	 * Reads the flags from native storage on every call. The result is true if any bit of flag is
	 * set, so 0x005 matches a message that has only FLAG_READ.
	 */
	public boolean testFlag(int flag){
    	return ((getFlagsN(_smessageidx) & flag) != 0);
    }
    
    /**
     * Collection destroys the native message, so a handle given to this object is owned by it from
     * then on.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }
}
