/*
 * Wraps a native folder handle and forwards getElementAt, size and setFolderPtr to a delegate,
 * which is either an instance of mImplClass or a JSMessageListImpl. The handle constructor builds
 * the delegate at once and hands it the pointer, and the protected constructor leaves the delegate
 * to be created on the first call.
 */
package com.selravex.cryptophone.jsdblib;

public class JSMessageList {
    private JSMessageList mImpl;
    public static Class mImplClass = null;

    protected JSMessageList() { }
    /**
     * With a replacement class, the pointer arrives through setFolderPtr after construction;
     * otherwise JSMessageListImpl stores it in its constructor.
     */
    public JSMessageList(long ptr) {
    	if (mImplClass != null) {
    		try {
    			mImpl = (JSMessageList)mImplClass.newInstance();
    			mImpl.setFolderPtr(ptr);
    		}
    		catch (IllegalAccessException e) {}
    		catch (InstantiationException e) {}
    	} else {
    		mImpl = new JSMessageListImpl(ptr);
    	}
    }
    private void initImpl() {
    	if(mImpl == null) {
    		if(mImplClass != null) {
    			try { mImpl = (JSMessageList)mImplClass.newInstance(); } 
    			catch (IllegalAccessException e) {} 
    			catch (InstantiationException e) {}
    		}
    		else mImpl = new JSMessageListImpl();
    	}
    }
    
    public JSMessage getElementAt(int index) {
		initImpl();
		return mImpl.getElementAt(index);
	}

    public void setFolderPtr(long ptr) {
		initImpl();
		mImpl.setFolderPtr(ptr);
	}

    public int size() {
		initImpl();
		return mImpl.size();
	}
}
