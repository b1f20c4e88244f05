/*
 * Non-instantiable static front over the engine. Each method forwards straight to one NativeIfImpl
 * native and passes arguments and results through unchanged. No method keeps state or checks its
 * arguments, so return codes and errors come directly from the engine.
 */
package com.selravex.cryptophone;

/**
 * Static front of the phone engine's natives in NativeIfImpl.
 */
public final class PhoneControl {

	private PhoneControl() {
	}

	// loads the native libraries and hands them the data dir and audio parameters
	public static void initNative() {
		NativeIfImpl.loadNativeLibraries();
	}

	public static void setNativeLogEnabled(boolean enabled) {
		NativeIfImpl.setNativeLogEnabledN(enabled);
	}

	public static int startPhone() {
		return NativeIfImpl.startPhoneN();
	}

	/**
	 * 0 disconnected, 1 disabled, 2 connecting, 3 connected, 4 in call, 5 ringing.
	 */
	public static int getPhoneState() {
		return NativeIfImpl.getPhoneStateN();
	}

	public static boolean isInCall() {
		return NativeIfImpl.isInCallN();
	}

	public static boolean isInGsmCall() {
		return NativeIfImpl.isInGsmCallN();
	}

	public static String getOwnNumber() {
		return NativeIfImpl.getOwnNumberN();
	}

	/**
	 * Forwards to triggerDialN and returns its boolean unchanged.
	 */
	public static boolean placeCall(String number) {
		return NativeIfImpl.triggerDialN(number);
	}

	public static void triggerAccept() {
		NativeIfImpl.triggerAcceptN();
	}

	public static void triggerHangup() {
		NativeIfImpl.triggerHangupN();
	}

	/**
	 * Makes the same native call as triggerHangup, so the two behave identically.
	 */
	public static void hangup() {
		NativeIfImpl.triggerHangupN();
	}

	public static void triggerReconnect() {
		NativeIfImpl.triggerReconnectN();
	}

	public static void connected() {
		NativeIfImpl.connectedN();
	}

	/**
	 * Forwards to notconnectedN, whose name is spelled in lower case.
	 */
	public static void notConnected() {
		NativeIfImpl.notconnectedN();
	}

	public static void setCallMute(boolean muted) {
		NativeIfImpl.setCallMuteN(muted);
	}

	public static void setRingerMute(boolean muted) {
		NativeIfImpl.setRingerMuteN(muted);
	}

	// returns the request id of the message, -1 when it could not be sent
	public static int sendIpMessage(String recipient, String text, long messageId) {
		return NativeIfImpl.sendIPMessageN(recipient, text, messageId);
	}

	// returns 0 on success
	public static int changePassphrase(String oldPassphrase, String newPassphrase) {
		return NativeIfImpl.changePassphraseN(oldPassphrase, newPassphrase);
	}

	public static void emergencyErase() {
		NativeIfImpl.emergencyEraseN();
	}
}
