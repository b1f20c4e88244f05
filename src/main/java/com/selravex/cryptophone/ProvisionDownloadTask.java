/*
 * Downloads a provisioning file in the background for the splash screen. execute is given one
 * address without a scheme, and doInBackground fetches it over HTTPS into the app's files
 * directory. onPostExecute then starts a fresh Splash and finishes the old one. The result string
 * carries the outcome: the saved file's path on success, an empty string on any I/O failure.
 */
package com.selravex.cryptophone;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

import com.selravex.cryptophone.utils.TlsSocketFactory;

final class ProvisionDownloadTask extends AsyncTask
{
	private Splash	owner;

	ProvisionDownloadTask(Splash activity)
	{
		owner = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		// execute receives a String[] as its varargs array, so params is that same array and the
		// cast holds; only its first element is used.
		return downloadProvision((String[]) params);
	}

	/**
	 * Opens the downloaded file in a new splash, as if the user had opened it; without one the
	 * new splash starts as usual.
	 */
	@Override
	protected final void onPostExecute(Object pFileName)
	{
		Intent intent = new Intent(owner, Splash.class);
		// The saved path ends in .cp and Uri.fromFile gives it the file scheme, so the new Splash
		// takes its provisioning-import branch.
		if (((String) pFileName).length() > 0)
		{
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(new File((String) pFileName)));
		}
		owner.startActivity(intent);
		owner.finish();
	}

	private String downloadProvision(String... url)
	{
		String pFileStr = "";
		int count;

		File filesDir = new File(owner.getFilesDir() + "/provision.cp");
		try (OutputStream output = new FileOutputStream(filesDir)) {

			String mecryptUrl = "https://" + url[0];
			URL serverUrl = new URL(mecryptUrl);


			byte[] data = new byte[1024];
			HttpsURLConnection httpsConnection = (HttpsURLConnection)
					serverUrl.openConnection();
			// The wrapped factory must be set before getInputStream opens the connection.
			SSLSocketFactory sf = new TlsSocketFactory(
					httpsConnection.getSSLSocketFactory());
			httpsConnection.setSSLSocketFactory(sf);
			InputStream is = httpsConnection.getInputStream();
			while ((count = is.read(data)) != -1)
			{
				output.write(data, 0, count);
			}
			is.close();
			httpsConnection.disconnect();

			output.close();
			// The path is set only after the whole body has been copied, so any exception leaves
			// pFileStr empty.
			pFileStr = filesDir.getPath();
		} catch (ClientProtocolException e)
		{
			Log.e(Splash.TAG, "Could not download provisioning file", e);
		} catch (IOException e)
		{
			Log.e(Splash.TAG, "Could not download provisioning file", e);
		}
		return pFileStr;
	}
}
