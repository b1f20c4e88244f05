package com.selravex.cryptophone.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.selravex.cryptophone.App;
import com.selravex.cryptophone.mecrypt.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper for detecting external secondary data storage.
 * 
 */
public class ExternalStorage
{
  static final String TAG = ExternalStorage.class.getName();
  /**
   * Storage type (1 non-removable, 2 removable) mapped to the last path that passed the write
   * probe in addPath. Only one path is kept per type.
   */
  static Map pathsByType = new HashMap( 2 );
  private static ExternalStorage instance = null; 
  static HashSet listeners = new HashSet( 0 );
  private static boolean secondaryFound = false;

  /**
   * Creating the instance is what fills pathsByType and sets secondaryFound, so callers run this
   * before calling getPath.
   */
  private static ExternalStorage
  getInstance()
  {
    if( instance == null )
      instance = new ExternalStorage();
    return instance;
  }

  /**
   * Called when the listened intents are received.
   * 
   */
  public static class StorageBroadcastReceiver extends BroadcastReceiver
  {
    /**
     * A mounted medium replaces the removable (type 2) entry. An unmount, bad removal, removal or
     * share drops that entry, whatever path the intent reports.
     */
    @Override
    public void
    onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      String path = intent.getDataString();
      boolean noticed = false;

      if( AppEnv.DEBUG )
          Log.d( TAG, "got action " + action );
      if( Intent.ACTION_MEDIA_MOUNTED.equals( action ) )
      {
        if( AppEnv.DEBUG )
          Log.d( TAG, "adding path: " + path );

        //drop the file: part of path :/
       if( ExternalStorage.addPath( 2,
          path.replace( "file://", "" ) ) == null )
         noticed = true;
      }
      else if( Intent.ACTION_MEDIA_UNMOUNTED.equals( action )
        || Intent.ACTION_MEDIA_BAD_REMOVAL.equals( action )
        || Intent.ACTION_MEDIA_REMOVED.equals( action )
        || Intent.ACTION_MEDIA_SHARED.equals( action ) )
      {
        if( AppEnv.DEBUG )
          Log.d( TAG, "removing path: " + path );
        if( ExternalStorage.pathsByType.remove( 
          2 ) != null )
          noticed = true;
      }
      if( noticed )
        for( Iterator i = ExternalStorage.listeners.iterator(); i.hasNext(); )
        {
          ((StorageListener)i.next()).onStorageChanged();
        }
    }
  }

  /**
   * Detect location of backup file.
   * 
   * @return BackupInfo containing the path to the back up directory
   *         and a description of it
   */
  public static final BackupInfo
  getBackupStorage()
  {
    // The result is written into the static BackupInfo.path and BackupInfo.description fields, and
    // callers read those.
    BackupInfo retval = new BackupInfo();
    boolean ok = false;
   
    // Non-removable storage is tried first. A removable path found in the next step overwrites it,
    // so removable storage wins when both exist.
    try
    {
      ExternalStorage.getInstance();
      BackupInfo.path = ExternalStorage.getPath( 1 );
      // Without an app context the description falls back to an empty string.
      BackupInfo.description = ( App.getAppContext() != null ? 
        App.getAppContext().getString( R.string.backup_secstore_point_nonremovable) : "");
      ok = true;
    }
    catch( FileNotFoundException e )
    {
      if( AppEnv.DEBUG )
        Log.d( TAG, "Constants: no non-removable storage." );
    }

    try
    {
      if( ExternalStorage.getInstance().hasRemovablePath(
        2 ) )
      {
        ExternalStorage.getInstance();
        BackupInfo.path = ExternalStorage.getPath(
          2 );
        BackupInfo.description = ( App.getAppContext() != null ? 
          App.getAppContext().getString( R.string.backup_secstore_point_removable) : "");
         ok = true;
      }
    }
    catch( FileNotFoundException e )
    {
      if( AppEnv.DEBUG )
        Log.d( TAG, "Constants: no removable storage." );
    }

    // When neither path exists, BackupInfo.path keeps its previous value, which starts as "".
    if( !ok )
    {
      Log.e( TAG, "ERROR: CAN NOT FIND BACKUPDIR!" );
    }
    return retval;
  }

  /**
   * Get the path of given storage type.
   * 
   * @param  type  type of storage (1: non-removable, 2: removable)
   * 
   * @return the filesystem path of given type
   * 
   * @throws  FileNotFoundException  if there is no path with given type.
   */
  private static String
  getPath( int type ) throws FileNotFoundException
  {
    // The int is boxed to an Integer key, matching the keys boxed by addPath.
    String retval = (String)ExternalStorage.pathsByType.get( type );
    if( retval == null )
      throw new FileNotFoundException( "Type: " + type + " does not exist." );
    return retval;
  }

  /**
   * Register a listener to storage state.
   * 
   * @param  listener  A listener to be triggered for a storage state change.
   * 
   * @see StorageListener
   * @see ExternalStorage
   */
  public static void
  addListener( StorageListener listener )
  {
    ExternalStorage.listeners.add( listener );
  }

  /**
   * Add a new path into the dataset.
   * 
   * Note: if the path is not found, or cannot be written to, it will not be
   *       added. Also, only the last path added of each type will be kept!
   * 
   * @param   type  the type of the storage to add (1: non-removable, 2: removable)
   * @param   path  the filesystem path to add
   * 
   * @return  the old path of given type. If there was no path, returns null.
   */
  static String
  addPath( int type, String path )
  {
    // For "/storage/sdcard1" the probe file is "/storage/sdcard1/.probe". A leftover probe is
    // deleted first so that createNewFile can succeed.
    String file = path + "/"+ ".probe";
    File test = new File( file );
    String retval = null;
    if( test.exists() )
      test.delete();

    //perform a write probe to verify the storage is actually available
    try
    {
      // The path is registered only if the probe file could be created. A null result covers both
      // a first entry and a failed probe.
      if( test.createNewFile() )
        retval = (String)ExternalStorage.pathsByType.put( type, path );
    }
    catch( IOException e )
    {
      Log.e( TAG, "addPath: can not write to: " + file );
      Log.e( TAG, "cause: " + e.getMessage() );
    }

    // The probe file is removed whether or not the write worked.
    if( test.exists() )
      test.delete();
    return retval;
  }

  /**
   * Remove a registered listener.
   * 
   * @param  listener  the StorageListener to remove.
   * 
   * @see  StorageListener
   */
  public static void
  removeListener( StorageListener listener )
  {
    ExternalStorage.listeners.remove( listener );
  }

  public static boolean
  isSecondaryFound()
  {
    // Set once by the constructor, so it stays false until getInstance has run.
    return secondaryFound;
  }

  private boolean
  hasRemovablePath( int type ) throws FileNotFoundException
  {
    // With no type 2 entry, getPath throws, so this never returns false.
    return getPath( 2 ) != null;
  }

  public static boolean 
  hasNoRemovableStorage()
  {
    // True only if secondary storage was detected at start-up but no removable path is registered
    // now, for example after an unmount.
    boolean retval = false;  
    if(!ExternalStorage.isSecondaryFound() )
      return retval;
    boolean ok =  false;
    try
    { 
      if( ExternalStorage.getInstance().hasRemovablePath(
        2 ) )
        {
          ok = true;
        }
    }
    catch( FileNotFoundException e )
    {
      if( AppEnv.DEBUG )
        Log.d( TAG, "Constants: no removable storage." );
    } 
    if (!ok)
      retval = true;
    return retval;
  }

  //detect NOT PRIMARY secondary storage
  private static boolean
  detectSecondaryStorage()
  {
    File f = null;
    // SECONDARY_STORAGE holds colon-separated mount points. "/storage/sdcard1:/storage/usbdisk"
    // gives two candidates.
    String secondary = System.getenv( "SECONDARY_STORAGE" );
    if( secondary != null )
    {
      String[] paths = secondary.split( ":" );
      for( int i = 0, len = paths.length; i < len; i++ )
      {
        File test = new File( paths[ i ] );
        if( test.exists() && test.isDirectory() )
        {
          // USB mounts are skipped in any of the three casings, and the first remaining existing
          // directory is taken.
          if( !paths[ i ].contains( "usb" ) 
             && !paths[ i ].contains( "Usb" ) 
             && !paths[ i ].contains( "USB" ) )
          {
            f = test;
            // f is set even if the probe fails, so the result reflects that the directory exists,
            // not that it can be written.
            addPath( 2, paths[ i ] );
            break;
          }
        }
      }
    }
    // Falls back to the primary external directory only when the platform reports it as removable.
    if( f == null )
    {
      String path = Environment.getExternalStorageDirectory()
         .getAbsolutePath();
      if( Environment.isExternalStorageRemovable() )
        {
          f = Environment.getExternalStorageDirectory();
          addPath( 2, path );
        }
    }
    return f != null;
  }

  private ExternalStorage()
  {
    new StorageBroadcastReceiver();

    String primary = Environment.getExternalStorageDirectory()
      .getAbsolutePath();
    // A mounted primary is filed by its removability. If it is unmounted but removable, a fixed
    // path is probed as non-removable instead.
    if( Environment.MEDIA_MOUNTED.equals( 
        Environment.getExternalStorageState() ) )
    {
      if( Environment.isExternalStorageRemovable() )
        ExternalStorage.addPath( 2, primary );
      else
        ExternalStorage.addPath( 1, primary );
    }
    else if( Environment.isExternalStorageRemovable() )
        ExternalStorage.addPath(
        1, "/storage/emmc/" );

    // Runs after the primary check, so a secondary storage it finds replaces a removable primary
    // under type 2.
    ExternalStorage.secondaryFound = ExternalStorage.detectSecondaryStorage(); 

    //use sd card if present
    File f = new File( "/storage/extSdCard" );
    // Checked last, so this directory, if it exists and is writable, overrides any removable path
    // found before.
    if( f.exists() && f.isDirectory() )
      ExternalStorage.addPath(
        2, "/storage/extSdCard" );  
  }
}
