/*
 * Keeps the Application object in a static field set in onCreate; getInstance returns null until
 * that has run.
 */
package com.valtebex.yfhybus;

import android.app.Application;

/**
 * The application object, reachable from code that has no Context of its own.
 */
public class StringsApp extends Application {

	private static StringsApp instance;

	public static StringsApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
