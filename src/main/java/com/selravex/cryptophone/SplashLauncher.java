package com.selravex.cryptophone;

import android.content.Intent;

import com.selravex.cryptophone.mecrypt.R;

/**
 * When run, replaces the given Splash activity with CryptoPhone: it starts CryptoPhone, finishes
 * the splash, and then sets fade animations for that transition.
 */
final class SplashLauncher implements Runnable {
	private Splash splash = null;
	SplashLauncher(Splash splash) {
		this.splash = splash;
	}
	@Override
	public final void run() {
		Intent intent = new Intent(this.splash, CryptoPhone.class);
		this.splash.startActivity(intent);
		this.splash.finish();
		this.splash.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
	}
}
