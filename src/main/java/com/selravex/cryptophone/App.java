/*
 * Stores the application context for static access and sets up shared startup state before any
 * activity runs.
 */
package com.selravex.cryptophone;

import android.app.Application;
import android.content.Context;

import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;

public class App extends Application {
	private static Context appContext;
	
	public static Context getAppContext() {
		return appContext;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		App.appContext = this;
		AppEnv.DEBUG = ContactHelper.isDebuggable(this);

		PhoneControl.initNative();
		// Native logging is on exactly when the build is debuggable, using the flag set above.
		PhoneControl.setNativeLogEnabled(AppEnv.DEBUG);
	}
}
