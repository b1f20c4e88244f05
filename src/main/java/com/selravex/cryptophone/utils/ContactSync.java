package com.selravex.cryptophone.utils;

import android.content.ContentResolver;

import com.selravex.cryptophone.jsdblib.JSStorage;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sync with the native android contacts/phonebook.
 * 
 * The sync is done in a separate task, so to the user
 * it appears to be running in background. This also means
 * that this class can not be used for UI stuff, since its
 * worker runs with the ContentResolver passed through
 * the constructor. This is meant to be a singleton
 */
public class ContactSync
{
  private static final String TAG = ContactSync.class.getName();
  private static ContactSync instance = null;

  final ContentResolver resolver; //for use in ContactSyncWorker
  Set listeners; //for use in ContactSyncWorker
  private String lastSyncNotice = null;
  private final ContactSyncWorker worker = new ContactSyncWorker( this );

  private ContactSync( ContentResolver resolver )
  {
    this.resolver = resolver;
    // screens add and remove themselves while the worker's thread goes through the set
    this.listeners = new CopyOnWriteArraySet();
  }

  /**
   * Returns null until the resolver overload has run once.
   */
  public static ContactSync
  getInstance()
  {
    return ContactSync.instance;
  }

  public static ContactSync 
  getInstance( ContentResolver resolver )
  {
    // The resolver is used only on the first call, and later calls ignore their argument.
    if( ContactSync.instance == null )
      ContactSync.instance = new ContactSync( resolver );
    return ContactSync.instance;
  }

  public final void
  addListener( SyncListener l )
  {
    this.listeners.add( l );
  }

  public final void
  removeListener( SyncListener l )
  {
    this.listeners.remove( l );
  }

  public final void
  setLastSyncNotice( String notice )
  {
    this.lastSyncNotice = notice;
  }


  public final void
  sync()
  {
    // Does nothing while the secure store is locked.
    if( !JSStorage.getInstance().isUnlocked() )
    {
      return;
    }

    // A call while a sync is running is ignored. Listeners get onSyncStarted only when a worker
    // run actually starts, and lastSyncNotice is cleared then.
    if( !this.worker.isWorking() )
    {
      this.worker.start();
      for( Iterator i = this.listeners.iterator(); i.hasNext();)
      {
        ((SyncListener)i.next()).onSyncStarted();
      }
      this.lastSyncNotice = null;
    }
  }

  public final String
  getLastSyncNotice()
  {
    return this.lastSyncNotice;
  }
}
