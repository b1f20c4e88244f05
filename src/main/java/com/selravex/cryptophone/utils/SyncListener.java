package com.selravex.cryptophone.utils;

/**
 * onSyncStarted comes from the thread calling ContactSync.sync. onContactStatus and onSyncFinished
 * come from the worker thread.
 */
public interface SyncListener
{
  /**
   * Called when sync is started.
   * 
   * Implementations MUST treat this like a notification (event handler).
   * Also note that this may not be called on the UI thread, so
   * locks might also be needed for implementors.
   */
  public void
  onSyncStarted();

  /**
   * Called when sync is finished.
   * 
   * Implementations MUST treat this like a notification (event handler).
   * Also note that this may not be called on the UI thread, so
   * locks might also be needed for implementors.
   */
  public void
  onSyncFinished();
  
  /**
   * Called when the status of a contact changes.
   * 
   * Implementations MUST treat this like a notification (event handler).
   * Also note that this may not be called on the UI thread, so
   * locks might also be needed for implementors.
   * 
   * @param  status the status of the processed contact
   */
  public void
  onContactStatus( int status );
}
