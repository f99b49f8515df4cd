/*
 * Static entry point that the application and the test screen call; each call hands on to the
 * standard CrashWrapper.
 */
package com.uc.crashsdk.tests;

import android.content.Context;

import com.uc.crashsdk.tests.standard.CrashWrapper;

/**
 * Each of the eight methods passes its arguments unchanged to the static CrashWrapper method of
 * the same name and returns that method's result as is. This class therefore keeps no state and
 * adds no checks, and any call order the SDK needs is left to CrashWrapper.
 */
public class CrashWrapperSelector {
    public static void initialize(Context context) {
        CrashWrapper.initialize(context);
    }

    public static void prepareCrashInfo(String soPath, boolean asNewUser) {
        CrashWrapper.prepareCrashInfo(soPath, asNewUser);
    }

    public static void registerThread(String prefix) {
        CrashWrapper.registerThread(prefix);
    }

    public static boolean generateCustomLog() {
        return CrashWrapper.generateCustomLog();
    }

    public static void uploadCrashLog() {
        CrashWrapper.uploadCrashLog();
    }

    public static void reportCrashStats() {
        CrashWrapper.reportCrashStats();
    }

    public static void setForeground(boolean isForeground) {
        CrashWrapper.setForeground(isForeground);
    }

    public static boolean onExit() {
        return CrashWrapper.onExit();
    }
}
