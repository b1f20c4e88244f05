/*
 * Maps a contact's key-exchange state to list icons, key-exchange icons and status text, and also
 * holds file setup helpers for the app's private storage. getContactIcon and getStatusText share
 * mapKexStateIndex, whose result indexes both contactIcons and the lazily built statusStrings,
 * while getKexIcon and some getStatusText cases use their own switch on the same state.
 * writeAssetFiles and importProvisioning copy bundled assets and preinstalled configuration into
 * the files directory only when the target folder is missing, and hasBackupFiles checks the backup
 * folder for .secstore files.
 */
package com.selravex.cryptophone.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.service.CryptoPhoneService;
import com.selravex.cryptophone.sms.SmsDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class ContactHelper
{
	
	private static final String TAG = ContactHelper.class.getName();
	// contact statuses reported by ContactSyncWorker
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_SKIPPED = 2;
	public static final int STATUS_UPDATED = 3;
	public static final int STATUS_CREATED = 4;
	// indexed by mapKexStateIndex()
	private static final Integer contactIcons[] =
		{
			R.drawable.darkcontactsneutral,
			R.drawable.darkcontactsattention,
			R.drawable.darkcontactsinvitation,
			R.drawable.darkcontactskey,
			R.drawable.darkcontactsneutral,
			R.drawable.darkcontactsnew,
			R.drawable.darkcontactsprogress,
			R.drawable.darkcontactssecure,
			R.drawable.darkcontactsinsecure,
		};
	/**
	 * Built by the first getStatusText call with that call's Context and reused by every later
	 * call; its nine entries follow the same index order as contactIcons.
	 */
	private static String statusStrings[];
	
	
	//convert keystate to icon and string array indices
	private static int mapKexStateIndex(int keyExchangeState)
	{
		// Every path returns 0, 1, 2, 3 or 6, so the result always lies inside both nine-entry
		// tables; for example, state 16 gives 2 and an unlisted state such as 5 gives 6.
		int retval = 2;
		switch (keyExchangeState)
		{
			case 0:
			{
				retval = 0;
				break;
			}
			case 1:
			case 16:
			{
				retval = 2;
				break;
			}
			case 2:
			case 18:
			{
				retval = 6;
				break;
			}
			case 3:
			case 19:
			{
				retval = 1;
				break;
			}
			case 32:
			{
				retval = 3;
				break;
			}
			default:
			{
				retval = 6;
				break;
			}
		}
		return retval;
	}
	
	/**
	 * If the state lookup throws either contact exception, the neutral icon set before the try is
	 * returned.
	 */
	public static Integer getContactIcon(JSContact contact)
	{
		Integer icon = R.drawable.darkcontactsneutral;
		try
		{
			icon = contactIcons[mapKexStateIndex(contact.getKEXState())];
		}
		catch (NotLoggedInException e)
		{
		}
		catch (NoSuchContactException e)
		{
		}
		
		return icon;
	}
	
	/**
	 * States 0, 2, 4, 18 and 32 get text chosen here, and every other state goes through
	 * mapKexStateIndex into statusStrings; if a lookup throws, the empty string is returned.
	 */
	public static String getStatusText(Context context, JSContact contact)
	{
		if (statusStrings == null)
		{
			statusStrings = new String[9];
			statusStrings[0] = context.getString(R.string.ready_for_template);
			statusStrings[1] = context.getString(R.string.kex_progress_state_attention);
			statusStrings[2] = context.getString(R.string.kex_progress_state_invitation);
			statusStrings[3] = context.getString(R.string.ready_for_sec_call_kex);
			statusStrings[4] = context.getString(R.string.ready_for_enc_messages);
			statusStrings[5] = context.getString(R.string.kex_progress_state_new);
			statusStrings[6] = context.getString(R.string.kex_progress_state_progress);
			statusStrings[7] = context.getString(R.string.kex_progress_state_secure);
			statusStrings[8] = context.getString(R.string.kex_progress_state_insecure);
		}
		String status = "";
		
		try
		{
			switch (contact.getKEXState())
			{
				// The two tests give four outcomes: no IP number but reachable gives
				// ready_for_kex, IP number but unreachable gives ready_for_sec_call, neither gives
				// empty text, and both give ready_for_sec_call_kex.
				case 0:
				{
					//see kex color table
					if (!hasIpNumber(contact) && isReachable(contact))
					{
						status = context.getString(R.string.ready_for_kex);
					}
					else
					{
						if (hasIpNumber(contact) && !isReachable(contact))
						{
							status = context.getString(R.string.ready_for_sec_call);
						}
						else
						{
							if (!hasIpNumber(contact) && !isReachable(contact))
							{
								status = "";
							}
							else
							{
								status = context.getString(R.string.ready_for_sec_call_kex);
							}
						}
					}
					break;
				}
				case 2:
				case 4:
				case 18:
				{
					status = context.getString(R.string.kexprogress);
					break;
				}
				// Only the IP number decides between the call-and-messages text and the
				// messages-only text; reachability is not checked here.
				case 32:
				{
					if (hasIpNumber(contact))
					{
						status = context.getString(R.string.ready_for_sec_call_enc_messages);
					}
					else
					{
						status = context.getString(R.string.ready_for_enc_messages);
					}
					
					break;
				}
				// Example: state 3 maps to index 1, giving kex_progress_state_attention, and state
				// 16 maps to index 2, the invitation text.
				default:
				{
					status = statusStrings[mapKexStateIndex(contact.getKEXState())];
				}
			}
		}
		catch (NotLoggedInException e)
		{
		}
		catch (NoSuchContactException e)
		{
		}
		
		return status;
	}
	
	/**
	 * A missing backup folder gives false at once. Otherwise any secstore at AppEnv.secstorePath
	 * is first moved into the folder as backup_old.secstore, and since that name ends in
	 * .secstore, a successful move alone makes the result true; the scan returns true on the first
	 * matching regular file.
	 */
	public static boolean hasBackupFiles()
	{
		ExternalStorage.getBackupStorage();
		File backupDir = new File(BackupInfo.path);
		
		// check previous secstore
		if ( backupDir.exists() && backupDir.isDirectory() ) {
			File secstore = new File(AppEnv.secstorePath);
			if (secstore.exists()) {
				try {
					ExternalStorage.getBackupStorage();
					String path = BackupInfo.path + "/backup_old.secstore";
					// renameTo signals failure only through its ignored return value, so a failed
					// move leaves the file in place and the scan still runs.
					secstore.renameTo(new File(path));
				} catch (Exception e)	{
				}
			}
		}
		else {
			return false;
		}

		File[] files = backupDir.listFiles();
		for (File file : files)
		{
			if (file.isFile()) {
			// only find files with ".secstore" suffix
				if (file.getAbsolutePath().endsWith(".secstore")) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean isDebuggable(Context context)
	{
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
	
	/**
	 * Uses its own table rather than mapKexStateIndex: states 3, 4 and 19 give the attention
	 * drawable, 32 the secure icon, and any unlisted state the progress icon; a failed lookup
	 * returns the none icon.
	 */
	public static int getKexIcon(JSContact contact)
	{
		int iconHandle = R.drawable.iconkeyexchangenone;
		try
		{
			switch (contact.getKEXState())
			{
				case 0:
				{
					iconHandle = R.drawable.iconkeyexchangenone;
					break;
				}
				case 1:
				case 16:
				{
					iconHandle = R.drawable.iconkeyexchangeinvite;
					break;
				}
				case 2:
				case 18:
				{
					iconHandle = R.drawable.iconkeyexchangeprogress;
					break;
				}
				case 3:
				case 4:
				case 19:
				{
					iconHandle = R.drawable.darkcontactsattention;
					break;
				}
				case 32:
				{
					iconHandle = R.drawable.iconkeyexchangesecure;
					break;
				}
				default:
				{
					iconHandle = R.drawable.iconkeyexchangeprogress;
					break;
				}
			}
		}
		catch (NotLoggedInException e)
		{
		}
		catch (NoSuchContactException e)
		{
		}
		
		return iconHandle;
	}
	
	/**
	 * Only an exact match of Build.CPU_ABI against arm64-v8a or x86 is kept; any other value, such
	 * as x86_64, falls back to armeabi-v7a. The result names the integrity asset subfolder to
	 * copy.
	 */
	private static String getAbi()
	{
		String abi;
		
		if (0 == Build.CPU_ABI.compareTo("arm64-v8a"))
		{
			abi = "arm64-v8a";
		}
		else if (0 == Build.CPU_ABI.compareTo("x86"))
		{
			abi = "x86";
		}
		else
		{
			abi = "armeabi-v7a";
		}
		
		return abi;
	}
	
	/**
	 * Each asset set is copied only on the call that creates its target folder; once a folder
	 * exists it is never rewritten or completed, even if an earlier copy stopped part way. Copy
	 * errors are logged, not thrown.
	 */
	public static void writeAssetFiles(Context c)
	{
	
		if (AppEnv.DEBUG) Log.i(TAG, "writeAssetFiles");
	
		AssetManager am = c.getAssets();
		String sounds = c.getFilesDir().toString() + "/sounds";
		String integrity = c.getFilesDir().toString() + "/integrity";
	
		File inFile = new File(sounds);
		File inFileInt = new File(integrity);
		boolean needFileSysWrite = false;
		boolean needFileSysWriteInt = false;
	
		//write sounds to filesystem
		if (!inFile.exists())
		{
			inFile.mkdir();
			needFileSysWrite = true;
		}
		if (!inFileInt.exists())
		{
			inFileInt.mkdir();
			needFileSysWriteInt = true;
		}
		
		//sounds
		if (needFileSysWrite)
		{
			File outFile;
			FileOutputStream fos;
			String assetList[] = null;
			InputStream fis;
			try
			{
				if (AppEnv.DEBUG) Log.i(TAG, "writing sounds");
				assetList = am.list("sounds");
				for (int i = 0; i < assetList.length; i++)
				{
					if (assetList[i].contains("cp_"))   //copy only sounds
					{
						// Only sound asset names containing cp_ reach here; each is copied in
						// 2048-byte chunks to a file of the same name.
						fis = am.open("sounds" + "/" + assetList[i]);
						outFile = new File(sounds + "/" + assetList[i]);
						
						try
						{
							fos = new FileOutputStream(outFile);
						}
						catch (FileNotFoundException e)
						{
							android.util.Log.e(TAG, "skip writing sound file:" + outFile + " due to:", e);
							// A file that cannot be created is skipped; any other I/O error ends
							// the copy of the whole set.
							continue;
						}
						
						byte[] buffer = new byte[2048];
						int count;
						while ((count = fis.read(buffer)) != -1)
						{
							fos.write(buffer, 0, count);
						}
						fis.close();
						fos.close();
					}
				}
			}
			catch (IOException e)
			{
				android.util.Log.e(TAG, "Could not write sound asset files", e);
			}
			catch (Exception e)
			{
				android.util.Log.e(TAG, "Could not write sound asset files", e);
			}
		}
		
		if (needFileSysWriteInt)
		{
			File outFile;
			String assetList[] = null;
			FileOutputStream fos;
			InputStream fis;
			try
			{
				if (AppEnv.DEBUG) Log.i(TAG, "writing integrity");
				// Unlike the sounds, every file in the ABI folder is copied, for example
				// integrity/x86/name to files/integrity/name, dropping the ABI level.
				assetList = am.list("integrity" + "/" + getAbi());
				for (int i = 0; i < assetList.length; i++)
				{
					fis = am.open("integrity" + "/" + getAbi() + "/" + assetList[i]);
					outFile = new File(integrity + "/" + assetList[i]);
					
					try
					{
						fos = new FileOutputStream(outFile);
					}
					catch (FileNotFoundException e)
					{
						android.util.Log.e(TAG, "skip writing asset file:" + outFile + " due to:", e);
						continue;
					}
					
					byte[] buffer = new byte[2048];
					int count;
					while ((count = fis.read(buffer)) != -1)
					{
						fos.write(buffer, 0, count);
					}
					fis.close();
					fos.close();
					
				}
			}
			catch (IOException e)
			{
				android.util.Log.e(TAG, "Could not write integrity assets files", e);
			}
			catch (Exception e)
			{
				android.util.Log.e(TAG, "Could not write integrity assets files", e);
			}
		}
	}
	
	/**
	 * Copies preinstalled provisioning files into files/cpipcfg when that folder is missing. The
	 * folder is created before copying, so later calls copy nothing even if no source was found.
	 */
	public static void importProvisioning(Context c)
	{
		File preload;
		String cpipcfg = c.getFilesDir().toString() + "/cpipcfg";
		
		FileChannel src;
		FileChannel dst;
		
		File inFile = new File(cpipcfg);
		
		try
		{
			if (!inFile.exists())
			{
				inFile.mkdir();
				if (AppEnv.DEBUG) Log.i(TAG, "importProvisioning: try preload dir");
				preload = new File("/preload/gsmk/cpipcfg");
				if (!(preload.isDirectory() && preload.exists()))
				{
					if (AppEnv.DEBUG) Log.i(TAG, "importProvisioning: can not find preload dir - try system dir");
					
					preload = new File("/system/gsmk/cpipcfg");
				}
				// listFiles returns null for a missing path, which the loop condition treats as an
				// empty list.
				File preloadList[] = preload.listFiles();
				for (int i = 0; preloadList != null && i < preloadList.length; i++)
				{
					src = new FileInputStream(preload + "/" + preloadList[i].getName()).getChannel();
					dst = new FileOutputStream(cpipcfg + "/" + preloadList[i].getName()).getChannel();
					// Each file is copied whole from offset 0 for src.size() bytes; an I/O error
					// stops the remaining files and is logged.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(CryptoPhoneService.TAG, "Exception", e);
		}
		catch (IOException e)
		{
			Log.e(CryptoPhoneService.TAG, "Exception", e);
		}
	}
	
	public static boolean isIpContact(JSContact jsContact) throws NotLoggedInException, NoSuchContactException
	{
		return hasIpNumber(jsContact);
	}
	
	/**
	 * True when GSM transport is on and the primary GSM number is non-empty, or IP transport is on
	 * and an IP number exists.
	 */
	public static boolean isReachable(JSContact contact) throws NotLoggedInException, NoSuchContactException
	{
		return (SmsDispatcher.isGsmTransport() && !contact.getGSMNumberPrimary().isEmpty())
			|| (SmsDispatcher.isIpTransport() && hasIpNumber(contact));
	}
	
	// private methods
	
	public static boolean hasIpNumber(JSContact contact) throws NotLoggedInException, NoSuchContactException
	{
		// An empty IP number string counts as no number; lookup exceptions pass to the caller.
		return !contact.getIPNumber().isEmpty();
	}

	public static boolean hasGsmNumber(JSContact contact) throws NotLoggedInException, NoSuchContactException
	{
		return !contact.getGSMNumberPrimary().isEmpty();
	}
		
}
