/*
 * Reads a provisioning zip into memory, checks it, writes its entries into the config directory
 * and reloads the configuration. processProvisioningFile collects every non-directory entry into a
 * map keyed by bare file name. It then requires a cpip.ini containing serveraddr=, writes all
 * entries and only then calls ConfigLoader.loadConfigFile.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a provisioning file: a zip archive of the configuration files, valid when it holds a
 * cpip.ini that names the server (serveraddr=). Its files are written to the config dir, and the
 * mdm.prefs among them is applied to the preferences.
 */
public final class ProvisioningInstaller {
	private static final String TAG = ProvisioningInstaller.class.getName();
	/**
	 * Directory the entries are written into; processProvisioningFile creates it on demand.
	 */
	private final String cpipcfgDir;

	public ProvisioningInstaller(String cpipcfgDir) {
		this.cpipcfgDir = cpipcfgDir;
	}

	/**
	 * Returns true when the file was valid and installed; an invalid one changes nothing.
	 */
	public boolean processProvisioningFile(String path, Context context) {
		// read all entries first, so that an invalid file leaves the installed one alone
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(path));
			try {
				ZipEntry entry;
				// One 2048-byte buffer is reused for every entry; read returns -1 at the end of
				// the current entry, not the end of the archive.
				byte[] buffer = new byte[2048];
				// Each entry is buffered whole in memory. Entries with the same file name in
				// different folders collapse into one and the later one wins, so a/x.ini followed
				// by b/x.ini keeps b's bytes.
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					int count;
					while ((count = zis.read(buffer)) != -1) {
						content.write(buffer, 0, count);
					}
					// only the file name is kept, entries cannot reach outside the config dir
					files.put(new File(entry.getName()).getName(), content.toByteArray());
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read provisioning file", e);
			return false;
		}

		byte[] config = files.get("cpip.ini");
		// The check decodes with the platform charset and tests the substring anywhere in the
		// file, so any occurrence of serveraddr= is enough.
		if (config == null || !new String(config).contains("serveraddr=")) {
			Log.e(TAG, "Provisioning file holds no server configuration");
			return false;
		}

		try {
			File dir = new File(cpipcfgDir);
			// The result of mkdirs is ignored; if the directory cannot be made, the first
			// FileOutputStream throws and the method returns false.
			dir.mkdirs();
			// A write that fails midway returns false after earlier files were already replaced,
			// and the configuration is then not reloaded.
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				FileOutputStream out = new FileOutputStream(new File(dir, file.getKey()));
				out.write(file.getValue());
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not install provisioning file", e);
			return false;
		}
		// The reload happens only after every file is written, so the preferences come from the
		// new set.
		ConfigLoader.loadConfigFile(context);
		return true;
	}
}
