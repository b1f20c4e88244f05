package com.selravex.cryptophone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.BackupInfo;
import com.selravex.cryptophone.utils.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Scanner;

/**
 * House keeping stuff.
 */

public class StorageCleaner {
	/**
	 * Both formats use the same pattern. SimpleDateFormat keeps parse state, so these shared
	 * instances need synchronised access if used from more than one thread.
	 */
	private static final String TAG = StorageCleaner.class.getName();
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm, dd MMM yyyy");
	public static final DateFormat DATE_FORMAT_ALT = new SimpleDateFormat("HH:mm, dd MMM yyyy");
	
	/**
	 * Deletes depth first, because a directory can only be removed once it is empty. It stops at
	 * the first child that fails and returns false, leaving the rest in place. For a plain file it
	 * skips the loop and just deletes it.
	 */
	public static boolean deleteRecursive(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(dir, children[i]));
				if (!success) return false;
			}
		}
		return dir.delete();
	}
	
	/**
	 * Returns the text after "serveraddr=" up to the next newline, or to the end of the file if no
	 * newline follows. Returns "" when cpip.ini cannot be read or names no server.
	 */
	public static String readServerAddress(Context context) {
		String result = "";
		try {
			// The "\Z" delimiter makes next() return the whole file as one token.
			Scanner scanner = new Scanner(new File(context.getFilesDir()+"/cpipcfg/cpip.ini"));
			String cfg = scanner.useDelimiter("\\Z").next();
			scanner.close();
			int i1 = cfg.indexOf("serveraddr=") + "serveraddr=".length();
			int i2 = cfg.indexOf("\n",i1);
			if (cfg.contains("serveraddr="))
				result = (i2 != -1) ? cfg.substring(i1,i2) : cfg.substring(i1);
		} catch (IOException e) {
			Log.e(TAG,"Could not get current server address from cpip.ini",e);
		}
		return result;
	}
	
	/**
	 * Only regular files ending in ".secstore" directly inside dir are removed. Subdirectories are
	 * not searched, and a missing directory is ignored.
	 */
	private static void deleteSecstoreFiles(File dir) {
		if (dir.exists() && dir.isDirectory() && dir.listFiles() != null) {
			for (File f: dir.listFiles()) {
				//WARNING! HERE WE DO THE ACTUAL DELETE!
				if (f.isFile() && f.getAbsolutePath().endsWith(".secstore")) {
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Manual clearing action. Deletes the local app data and secure store files.
	 */
	public final void clearAppData(Context ctx) {
		// The store is logged out, if it is open, before any of its files are deleted.
		if (JSStorage.getInstance().isUnlocked()) {
			JSStorage.getInstance().logout();
		}
		PhoneControl.emergencyErase();
		
		//delete secstore file if it exists
		File secstore = new File(AppEnv.secstorePath);
		if (secstore.exists())
			secstore.delete();
		
		//get rid of backup files
		ExternalStorage.getBackupStorage();
		String backupPath = BackupInfo.path;
		deleteSecstoreFiles(new File(backupPath));
		//get rid of secstore files on external storage
		String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		deleteSecstoreFiles(new File(externalDir));
		deleteSecstoreFiles(new File("/storage/emmc/"));
		
		//delete everything in the app data dir, except the lib dir
		String path = ctx.getCacheDir().getParent();
		File dir = new File(path);
		if (dir.exists()) {
			String[] children = dir.list();
			for (String child : children) {
				// Only the "lib" entry is kept. Everything else in the data dir, including cache,
				// is removed.
				if (!child.equals("lib"))
					deleteRecursive(new File(dir,child));
			}
		}
		
		//delete storage in files dir
		deleteRecursive(ctx.getFilesDir());
	}

	/**
	 * Checks if a wifi or mobile connection is available.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		// Only the wifi and mobile network types are checked. Any other transport counts as not
		// connected.
		ConnectivityManager c = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = c.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetwork = c.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifi != null && wifi.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected());
	}
}
