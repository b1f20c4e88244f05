/*
 * Wraps one message handle and forwards every operation to a delegate, which is either an instance
 * of mImplClass or a JSMessageImpl. The handle constructor builds the delegate at once, and the
 * no-argument constructor leaves it to be created on the first call. The flag constants are bit
 * masks that setFlag, clearFlag and testFlag apply to the stored flags. Ordering through
 * Comparable follows the delegate's compareTo.
 */
package com.selravex.cryptophone.jsdblib;

import java.util.Date;

public class JSMessage implements Comparable {
	/**
	 * Each constant is a distinct bit, so masks can be ORed: FLAG_READ | FLAG_FLAGGED is 0x005.
	 */
	final static public int FLAG_NONE        	= 0x000;
    final static public int FLAG_READ        	= 0x001;
    final static public int FLAG_YOUREYESONLY	= 0x002;
    final static public int FLAG_FLAGGED     	= 0x004;
    final static public int FLAG_OUTGOING    	= 0x008;
    final static public int FLAG_RECEIPT     	= 0x010;
    final static public int FLAG_ROBUST      	= 0x020;
    final static public int FLAG_DRAFT      	= 0x040;
    final static public int FLAG_SENDPENDING 	= 0x080;
    final static public int FLAG_PROTOCOL    	= 0x100;
    final static public int FLAG_NOTE 			= 0x200;
    final static public int FLAG_NEEDSMERGE  	= 0x400;
    final static public int FLAG_TEMPORARY_NAME	= 0x800;
    final static public int FLAG_DELIVERED   	= 0x1000;
    final static public int FLAG_NOTDELIVERED   = 0x2000;

    private JSMessage mImpl;		// means implementation class
    /**
     * Shared across instances and read only when a message builds its delegate, so changing it
     * affects only messages whose delegate does not exist yet.
     */
    public static Class mImplClass = null;

	public JSMessage() {
	}
    /**
     * With a replacement class, the handle reaches the new delegate through setMessageIdx after it
     * is constructed. Otherwise the handle goes to the JSMessageImpl constructor, and the
     * NotLoggedInException that constructor declares is caught here.
     */
    public JSMessage(long ptr) {
    	if (mImplClass != null) {
    		try {
    			mImpl = (JSMessage)mImplClass.newInstance();
    			mImpl.setMessageIdx(ptr);
    		}
    		catch (IllegalAccessException e) {}
    		catch (InstantiationException e) {}
    	} else {
			try {
				mImpl = new JSMessageImpl(ptr);
			} catch (NotLoggedInException e) {}
    	}
    }
    /**
     * Serves objects made with the no-argument constructor, whose delegate has no handle until
     * setMessageIdx or newEmpty gives it one.
     */
    private void initImpl() {
    	if(mImpl == null) {
    		if(mImplClass != null) {
    			try { mImpl = (JSMessage)mImplClass.newInstance(); } 
    			catch (IllegalAccessException e) {} 
    			catch (InstantiationException e) {}
    		}
    		else mImpl = new JSMessageImpl();
    	}
    }

	public long get_smessageidx() {
		initImpl();
		return mImpl.get_smessageidx();
	}
	public void setMessageIdx(long ptr) {
		initImpl();
		mImpl.setMessageIdx(ptr);
	}

    
    public void addPeer(JSContact contact) throws NotLoggedInException {
		initImpl();
		mImpl.addPeer(contact);
	}

	public int compareTo(JSMessage jsMessage) {
		initImpl();
		return mImpl.compareTo(jsMessage);
	}

    public boolean deleteFromDB() throws NotLoggedInException {
		initImpl();
    	return mImpl.deleteFromDB();
    }
    
    public String getBody() throws NotLoggedInException{
		initImpl();
    	return mImpl.getBody();
    }
    public String getCipherText() throws NotLoggedInException{
		initImpl();
    	return mImpl.getCipherText();
    }
   
	public int getFlags() throws NotLoggedInException {
		initImpl();
		return mImpl.getFlags();
	}

	public String getOutNumber() throws NotLoggedInException {
		initImpl();
		return mImpl.getOutNumber();
	}

	public JSContactList getPeers() throws NotLoggedInException {
		initImpl();
		return mImpl.getPeers();
	}

	public Date getTimestamp() throws NotLoggedInException {
		initImpl();
		return mImpl.getTimestamp();
	}
   
	public void newEmpty() throws NotLoggedInException {
		initImpl();
		mImpl.newEmpty();
	}

	public void setBody(String body) throws NotLoggedInException {
		initImpl();
		mImpl.setBody(body);
	}

	public void setFlag(int flag) throws NotLoggedInException {
		initImpl();
		mImpl.setFlag(flag);
	}

	public void clearFlag(int flag) throws NotLoggedInException {
		initImpl();
		mImpl.clearFlag(flag);
	}

	public boolean testFlag(int flag) throws NotLoggedInException {
		initImpl();
		return mImpl.testFlag(flag);
	}

	public boolean setTimestamp(String timestamp) throws NotLoggedInException {
		initImpl();
		return mImpl.setTimestamp(timestamp);
	}

	public void setTimestamp() throws NotLoggedInException {
		initImpl();
		mImpl.setTimestamp();
	}

	//--- comparable interface
	@Override
	public int compareTo(Object another)
	{
		// Entry point for raw Comparable; the cast throws ClassCastException for any argument that
		// is not a JSMessage.
		return compareTo((JSMessage) another);
	}
}
