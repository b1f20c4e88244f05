package com.selravex.cryptophone;

import android.os.Build;

import java.io.File;

/**
 * Helps you out to determine if the device is rooted.
 * 
 */
public final class RootDetector {
	
	private static boolean hasSuperuserApk()
	{
		boolean exists  = false;
		try {
			exists = new File("/system/app/Superuser.apk").exists();
		} catch (Exception e) {}
		return exists;
	}
	
	/**
	 * Returns {@code true} if it has found evidence that the device is
	 * rooted, otherwise {@code false}.
	 */
	public final boolean isRooted() {
		// The cheap checks run first, and the shell check runs only when both of them fail.
		if( (Build.TAGS != null && Build.TAGS.contains("test-keys")) || hasSuperuserApk() )
		{
			return true;
		}
		// Any non-null result, even an empty list, counts as rooted. Null means the command could
		// not be started.
		return ShellCommand.executeCommand(SuBinaryCheck.check_su_binary) != null;
	}
}
