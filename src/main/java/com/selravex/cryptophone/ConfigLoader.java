package com.selravex.cryptophone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selravex.cryptophone.utils.AppEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * <p>
 * The ConfigLoader is to read a configuration file with application preference values.<br />
 * The file is parsed, the values are persisted in application preferences and the file is deleted afterwards.<br />
 * To set own values use "KEY=value" and seperate entries by newline.<br />
 * The following entries are processed:<br />
 * <br />
 * PASSPHRASE_LENGTH<br/> 
 * PASSPHRASE_COMPLEXITY<br />
 * PASSPHRASE_LOGOUT_TIMEOUT (also stored as PASSPHRASE_LOGOUT_TIMEOUT_MAX)<br />
 * TIMELINE_OPTIONS<br />
 * LOGIN_ERROR<br />
 * ROOTCHECK<br />
 */
public class ConfigLoader {
	private static String TAG = ConfigLoader.class.getName();
	
	/**
	 * Copies the recognised keys from cpipcfg/mdm.prefs into the "mdm_prefs" preferences as
	 * strings, then deletes the file. If the file does not exist, nothing changes. Unknown keys
	 * and keys without a value are skipped.
	 */
	public static void loadConfigFile(Context ctx) {
		
		// This preferences name must match the one ChangePassphraseDialog reads its passphrase
		// policy from.
		SharedPreferences prefs = ctx.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		File configFile = new File(ctx.getFilesDir() + "/cpipcfg/mdm.prefs");
		if (AppEnv.DEBUG) Log.i(TAG, "opening config " + configFile.getAbsoluteFile());

		try {
			if (configFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(configFile));
				String line;
	
				while ((line = br.readLine()) != null) {
					// Only the text between the first and second "=" is kept as the value, so
					// "KEY=a=b" stores "a".
					String[] settings = line.split("=");
					// A key without a value keeps its current setting.
					if (settings.length < 2) continue;
	
					if (settings[0].equals("PASSPHRASE_COMPLEXITY")) {
						if (AppEnv.DEBUG) Log.i(TAG, "processing " + settings[0] + " - " + settings[1]);
						editor.putString("PASSPHRASE_COMPLEXITY", settings[1]);
	
					} else if (settings[0].equals("PASSPHRASE_LENGTH")) {
						if (AppEnv.DEBUG) Log.i(TAG, "processing " + settings[0] + " - " + settings[1]);
						editor.putString("PASSPHRASE_LENGTH", settings[1]);
	
					} else if (settings[0].equals("PASSPHRASE_LOGOUT_TIMEOUT")) {
						if (AppEnv.DEBUG) Log.i(TAG, "processing " + settings[0] + " - " + settings[1]);
						editor.putString("PASSPHRASE_LOGOUT_TIMEOUT", settings[1]);
						// The timeout is also stored as the maximum, so both start out equal.
						editor.putString("PASSPHRASE_LOGOUT_TIMEOUT_MAX", settings[1]);
	
					} else if (settings[0].equals("TIMELINE_OPTIONS")) {
						if (AppEnv.DEBUG) Log.i(TAG, "processing " + settings[0] + " - " + settings[1]);
						editor.putString("TIMELINE_OPTIONS", settings[1]);
	
					} else if (settings[0].equals("LOGIN_ERROR")) {
						if (AppEnv.DEBUG) Log.i(TAG, "processing " + settings[0] + " - " + settings[1]);
						editor.putString("LOGIN_ERROR", settings[1]);
	
					} else if (settings[0].equals("ROOTCHECK")) {
						if (AppEnv.DEBUG) Log.i(TAG, "processing " + settings[0] + " - " + settings[1]);
						editor.putString("ROOTCHECK", settings[1]);
					}
					// Committing after every line keeps the values already read, even if a later
					// read fails.
					editor.commit();
				}
				br.close();
				// The file is deleted only after a full read. After an IOException it stays and is
				// processed again on the next call.
				configFile.delete();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not read configuration", e);
		} catch (IOException e) {
			Log.e(TAG, "Could not read configuration", e);
		}
	}
	
}
