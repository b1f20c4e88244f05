package com.selravex.cryptophone.utils;

/**
 * Called from StorageBroadcastReceiver.onReceive when the removable storage entry may have
 * changed.
 */
public interface StorageListener
{
  /**
   * Called when the state of the external storage has changed.
   * 
   * Implementations MUST treat this like a notification (event handler).
   * Also note that this may not be called on the UI thread, so
   * locks might also be needed for implementors.
   * 
   * Implementors should reconfirm the state of the storage.
   */
  public void
  onStorageChanged();
}
