package com.selravex.cryptophone;

import android.util.Log;

import com.selravex.cryptophone.utils.AppEnv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/*
Runs a shell command and collects the lines it prints.
 */
final class ShellCommand {

	private ShellCommand() {
	}

	// returns the output lines, or null if the command could not be started
	public static ArrayList executeCommand(SuBinaryCheck cmd) {
		// A raw list holding one String per output line.
		ArrayList fullResponse = new ArrayList();
		Process localProcess = null;
		try {
			// Null when the process cannot be started, which callers must tell apart from an empty
			// list.
			localProcess = Runtime.getRuntime().exec(cmd.commandArgs);
		} catch (Exception e) {
			return null;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
		try {
			String response;
			while ((response = in.readLine()) != null) {
				if (AppEnv.DEBUG) Log.d("ROOTCHECKER", "rootcheck: " + response);
				fullResponse.add(response);
			}
			in.close();
		} catch (Exception e) {
			Log.e("ROOTCHECKER", "Exception checking for root", e);
		}
		localProcess.destroy();
		if (AppEnv.DEBUG) Log.d("ROOTCHECKER", "full response: " + fullResponse);
		return fullResponse;
	}
}
