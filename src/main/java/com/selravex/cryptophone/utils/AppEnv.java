/*
 * Builds process-wide environment values: the secure-store file path, fixed once at class load
 * from the detected backup storage, a lazily cached application data directory, and the device's
 * audio output properties. The accessors need App's context to be available when they are first
 * called.
 */
package com.selravex.cryptophone.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Build;

import com.selravex.cryptophone.App;

public final class AppEnv {

    public static final String secstorePath;
    static{
        // This call runs for its side effect of filling BackupInfo.path, and its returned object
        // is ignored. secstorePath must be built after it; if no storage is detected, the path
        // keeps whatever BackupInfo.path held before.
        ExternalStorage.getBackupStorage();
        secstorePath = BackupInfo.path + "/secstore.enc";
    }
    /**
     * The sync worker and storage code check this before writing verbose log lines.
     */
    public static boolean DEBUG = false;
    private static String dataDirCache = null;
    private static String filesDirCache = null;


    public static String getDataDir()
    {
        if( dataDirCache == null )
        {
            if( filesDirCache == null )
            {
                filesDirCache = App.getAppContext().getFilesDir().getAbsolutePath();
            }

            // The files directory is cached first so that it remains the result if the package
            // lookup below throws.
            dataDirCache = filesDirCache;
            try
            {
                PackageInfo packageInfo=
                    App.getAppContext().getPackageManager()
                    .getPackageInfo( App.getAppContext().getPackageName(), 0 );

                dataDirCache = packageInfo.applicationInfo.dataDir;
            }
            catch( Exception e)
            {
                //keep the files dir as fallback
            }
        }
        return dataDirCache;
    }

    public static String getOutputFramesPerBuffer()
    {
        // The property is only read from API 17 on, and is returned as the raw string for the
        // caller to parse. Older versions get an empty string.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
               ((AudioManager) App.getAppContext()
                .getSystemService( Context.AUDIO_SERVICE ))
                .getProperty( AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER ) : "";
    }

    public static String getOutputSampleRate()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
               ((AudioManager) App.getAppContext()
                .getSystemService( Context.AUDIO_SERVICE ))
                .getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE ) : "";
    }
}
