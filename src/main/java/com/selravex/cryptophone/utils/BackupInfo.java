package com.selravex.cryptophone.utils;

/**
 * Static fields written by ExternalStorage.getBackupStorage. AppEnv reads path once, when it is
 * loaded.
 */
public final class BackupInfo
{
  //contains the path to the back up directory
  public static String path = ""; 
  //may contain a description of the storage location
  public static String description = "";
}
