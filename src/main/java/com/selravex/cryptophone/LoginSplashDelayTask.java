/*
 * Timer task that calls LoginSplash.liftLoginLock on the timer's thread when it fires; it holds no
 * state of its own.
 */
package com.selravex.cryptophone;

import java.util.TimerTask;

/**
 * Lifts the login lock once its time is over.
 */
final class LoginSplashDelayTask extends TimerTask {

	LoginSplashDelayTask(LoginSplash loginSplash) {
	}

	@Override
	public final void run() {
		LoginSplash.liftLoginLock();
	}
}
