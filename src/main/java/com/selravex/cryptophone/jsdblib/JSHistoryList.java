/*
 * Forwards every call to a delegate that is created on the first call to getElementAt, size or
 * syncNow and kept afterwards. The delegate is an instance of mImplClass when that is set, and a
 * JSHistoryListImpl otherwise.
 */
package com.selravex.cryptophone.jsdblib;

/**
 * List of history items, delegating to an implementation class.
 */
public class JSHistoryList {
    private JSHistoryList mImpl;		// means implementation class
    /**
     * Shared by all instances and read only when a delegate is created, so it must be set before
     * an instance's first call to affect that instance.
     */
    public static Class mImplClass = null;
    
    protected JSHistoryList() {
    }
    
    private void initImpl() {
        if(mImpl == null) {
            if(mImplClass != null) {
                try { mImpl = (JSHistoryList)mImplClass.newInstance(); } 
                catch (IllegalAccessException e) {} 
                catch (InstantiationException e) {}
            }
            else mImpl = new JSHistoryListImpl();
        }
    }

    public JSHistoryItem getElementAt(int position) {
        initImpl();
        return mImpl.getElementAt(position);
    }

    public int size() {
        initImpl();
        return mImpl.size();
    }

    public void syncNow() {
        initImpl();
        mImpl.syncNow();
    }

}
