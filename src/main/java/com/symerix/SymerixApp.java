/*
 * Application class: attachBaseContext installs MultiDex before onCreate runs, so classes in
 * secondary dex files can load before the startup call in onCreate.
 */
package com.symerix;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.r;

public class SymerixApp extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		r.a(getApplicationContext());
	}
	
	@Override 
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    MultiDex.install(this);
	}
}
