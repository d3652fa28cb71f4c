package com.telmerel.app;

import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own.
 */
public class Application extends android.app.Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
