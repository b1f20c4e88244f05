/*
 * Bridge to native phone code. loadNativeLibraries loads three shared libraries, the GNU C++
 * runtime first. It then hands the app data directory and audio output parameters to native code.
 * All other members are native entry points for call, message, state and passphrase actions,
 * implemented in the loaded libraries. loadNativeLibraries must run before any of them, since a
 * native call fails with UnsatisfiedLinkError until its library is loaded.
 */
package com.selravex.cryptophone;

import com.selravex.cryptophone.utils.AppEnv;

public class NativeIfImpl {
	private static final String TAG = NativeIfImpl.class.getName();

	public static void loadNativeLibraries() {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("cryptokern");
		System.loadLibrary("cryptophone");

		// These two setters are native too, so they can only be called after the loads above.
		setDataDirN(AppEnv.getDataDir());
		setAudioParamsN(AppEnv.getOutputFramesPerBuffer(),
				AppEnv.getOutputSampleRate());
	}

	private static native void setAudioParamsN(String framesPerBuffer,
			String sampleRate);

	public static native void setCallHistoryModeN(int mode);

	public static native void setCallMuteN(boolean muted);

	private static native void setDataDirN(String dataDir);

	public static native void setGsmCallActiveN(int active);

	public static native void setNativeLogEnabledN(boolean enabled);

	public static native void setPhoneStateN(int state);

	public static native void setRingerMuteN(boolean muted);

	public static native int startPhoneN();

	public static native void toggleStateN();

	public static native void triggerAcceptN();

	public static native boolean triggerDialN(String number);

	public static native void triggerHangupN();

	public static native void triggerReconnectN();

	public static native int sendIPMessageN(String recipient,
			String text, long messageId);

	public static native int changePassphraseN(String oldPassphrase,
			String newPassphrase);

	public static native int getPhoneStateN();

	public static native void connectedN();

	public static native void notconnectedN();

	public static native boolean isInCallN();

	public static native boolean isInGsmCallN();

	public static native String getOwnNumberN();

	public static native void emergencyEraseN();
}
