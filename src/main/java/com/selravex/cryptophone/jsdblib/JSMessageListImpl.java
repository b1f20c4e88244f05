/*
 * Stores a native folder handle, answers size and getElementAt through native calls on it, and
 * releases it through destroy or finalize.
 */
package com.selravex.cryptophone.jsdblib;

public class JSMessageListImpl extends JSMessageList {
	
	private long _sfolderptr;
	
	public JSMessageListImpl() {	}
    public JSMessageListImpl(long ptr) {
    	_sfolderptr = ptr;
    }
    
    public void destroy() {
        // The zero check makes destroy do nothing after its first call, so finalize after an
        // explicit destroy releases nothing twice.
        if(_sfolderptr != 0) {
        	destroyN(_sfolderptr) ;
        	_sfolderptr = 0;
        }
    }
    private native void destroyN(long ptr);
    
    public JSMessage getElementAt(int index) {
        long ptr = memberN(_sfolderptr, index);
        // A zero handle from the native side means there is no message at that index. A nonzero
        // handle is wrapped in a JSMessage, which builds its own delegate.
        if(ptr != 0L) return new JSMessage(ptr);
        throw new IndexOutOfBoundsException();
    }

	 private native long memberN(long ptr, int index);
	 
	 public void setFolderPtr(long ptr) {
		 _sfolderptr = ptr;
	 }
	 
	 public int size(){
    	return sizeN(_sfolderptr);
    }
    private native int sizeN(long ptr);
    
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }
}
