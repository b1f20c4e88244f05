package com.selravex.cryptophone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selravex.cryptophone.utils.AppEnv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Class for backing up the securestorage.
 */

public class SecureStoreBackup {
	
	private static final String TAG = SecureStoreBackup.class.getName();

	/**
	 * Restore the SecStore.dat/idx files from {@param stream}.
	 * Return whether successful or not.
	 */
	public static boolean restoreFromStream(Context context,InputStream stream) {
		boolean success = false;
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(stream))) {
			ZipEntry ze;
			byte[] buffer = new byte[2048];
			String rootDir, currDir, restoreDir, tmpDir;
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			rootDir = info.applicationInfo.dataDir + "/";
			currDir = rootDir + "securestorage/";
			restoreDir = rootDir + "securestorage-restore/";
			tmpDir = rootDir + "securestorage-tmp/";
			File restoreSrcDir = new File(restoreDir);
			File tmpSrcDir = new File(tmpDir);
			
			// Leftovers from an earlier run are removed first, so old files cannot mix into this
			// restore. This also lets mkdirs succeed, since it returns false when the directory
			// already exists.
			if (cleanupDirs(restoreSrcDir, tmpSrcDir) == false) {
				if (AppEnv.DEBUG) Log.e(TAG,"restoreSecstore: cleanup previous dirs failed - out");
				return false;
			}

			if (restoreSrcDir.mkdirs() == false) {
				if (AppEnv.DEBUG) Log.e(TAG,"restoreSecstore: could not create restore dir - out");
				return false;
			}
			
			if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: extracting backup to:" + restoreDir);
			//store to secure restore area:
			while ((ze = zis.getNextEntry()) != null) {
				//skip entries that would land outside the restore dir
				File outFile = new File(restoreDir + ze.getName());
				// The trailing separator also rejects siblings that share the prefix, such as
				// "securestorage-restore2". Entries that resolve outside the restore dir are
				// skipped.
				if (!outFile.getCanonicalPath().startsWith(restoreSrcDir.getCanonicalPath() + File.separator)) {
					zis.closeEntry();
					continue;
				}
				try (FileOutputStream fout = new FileOutputStream(outFile)) {
					int readbytes = 0;
					while ((readbytes = zis.read(buffer)) != -1) {
						fout.write(buffer,0,readbytes);
					}
				}
				zis.closeEntry();
			}
			//close everything, since this is an external file
			zis.close();
			if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: done extracting");
			
			//well, we have the new files in restore dir - check if secstore files exist:
			File restoreSecIdx = new File(restoreDir + "SecStore.idx");
			File restoreSecDat = new File(restoreDir + "SecStore.dat");
			if (restoreSecIdx.exists() && restoreSecDat.exists()) {
				if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: found new files - try to swap dirs");
					
				//swap existing and restore folder
				File currSrcDir = new File(currDir);
				// The current store is moved aside first so the restore dir can take its name. If
				// this first rename fails, nothing moves and the result stays false.
				if (currSrcDir.renameTo(tmpSrcDir)) {
					if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: moved old to tmp");
					if (restoreSrcDir.renameTo(currSrcDir)) {
						if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: moved restore to old");
						// The new store is already in place at this point. A false result here
						// therefore does not mean the old store is still active.
						if (StorageCleaner.deleteRecursive(tmpSrcDir)) {
							if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: deleted tmp dir - DONE!");
							success = true; //only valid case is everything works.
						}
					}
					else {
						//rename restore dir to curr dir FAILED
						if (AppEnv.DEBUG) Log.e(TAG,"restoreSecstore: could not mv restore to old - recover");
						// Puts the old store back under its original name after the second rename
						// failed.
						if (tmpSrcDir.renameTo(currSrcDir)) {
							if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: recovered old - DONE!");
						}
						else { //recovery failed: tmp holds the only copy of the old store, keep it
							if (AppEnv.DEBUG) Log.e(TAG,"restoreSecstore: could not recovery old!");
							return false;
						}
					}
				}
			}
			else {
				if (AppEnv.DEBUG) Log.e(TAG,"restoreSecstore: could not find new idx+dat");
			}
			
			// Removes the unused restore dir and the tmp copy. The result of this call is ignored.
			cleanupDirs(restoreSrcDir, tmpSrcDir);
			
		}
		catch (FileNotFoundException e) {
			Log.e(TAG,"Could not load secure store backup",e);
		}
		catch (IOException e) {
			Log.e(TAG,"Could not load secure store backup",e);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"Could not load secure store backup",e);
		}
		if (AppEnv.DEBUG) Log.i(TAG,"restoreSecstore: out - retval:" + success);
		return success;
	}
	
	/**
	 * The tmp dir is deleted only if the restore dir was deleted first. False means something was
	 * left behind.
	 */
	private static boolean cleanupDirs(File restoreSrcDir, File tmpSrcDir) {
		boolean success = true;
		if (restoreSrcDir.exists())
			success = StorageCleaner.deleteRecursive(restoreSrcDir);
		
		if (tmpSrcDir.exists() && success)
			success = StorageCleaner.deleteRecursive(tmpSrcDir);
		
		return success;
	}
	
	/**
	 * A missing file returns false without touching the current store.
	 */
	public static boolean restoreFromFile(Context context, String path) {
		boolean success = false;
		try {
			success = restoreFromStream(context, new FileInputStream(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Backup the secstore files from the securestorage dir in the app data dir
	 * to path, save as zip.
	 * Return, whether save was successful or not.
	 */
	public static boolean backupToFile(Context context, String path) {
			try {
				byte[] chunk = new byte[2048];
				//save both databases:
				String dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
				String secstoreLoc = dataDir + "/securestorage/";
				String[] secstoreFiles = { secstoreLoc + "SecStore.idx",
								secstoreLoc + "SecStore.dat" };
				
				FileOutputStream backupFile = new FileOutputStream(path);
				ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(backupFile));
				zipOut.setLevel(Deflater.NO_COMPRESSION); //store only
				
				FileInputStream fin;
				BufferedInputStream origin;
				ZipEntry entry;
				//may throw FileNotFoundException
				fin = new FileInputStream(secstoreFiles[0]);
				origin = new BufferedInputStream(fin, 2048);
				//get database filename
				entry = new ZipEntry("SecStore.idx");
				zipOut.putNextEntry(entry);
				//copy the file itself
				int readBytes = 0;
				while ((readBytes = origin.read(chunk,0,2048)) != -1) {
					zipOut.write(chunk,0,readBytes);
				}
				origin.close();
				
				//Copy both databases: repeat opensteps for another dbfile
				fin = new FileInputStream(secstoreFiles[1]);
				origin = new BufferedInputStream(fin, 2048);
				entry = new ZipEntry("SecStore.dat");
				zipOut.putNextEntry(entry);
				readBytes = 0;
				while ((readBytes = origin.read(chunk,0,2048)) != -1) {
					zipOut.write(chunk,0,readBytes);
				}
				zipOut.close();
				origin.close();
				fin.close();
				return true;
		}
		catch (FileNotFoundException e) {
			Log.e(TAG,"Could not save secure store backup",e);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"Could not save secure store backup",e);
		} catch (IOException e) {
			Log.e(TAG,"Could not save secure store backup",e);
		}
			
		return false;		
	}
}
