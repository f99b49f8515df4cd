/*
 * Application entry point that asks CrashWrapperSelector to initialize when the process starts.
 */
package com.uc.crashsdk.tests;

import android.app.Application;

public class TestApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Try to initiate CrashWrapper
        CrashWrapperSelector.initialize(this);
	}
}
