/*
 * Stand-in for the crash-reporting library's client callbacks, written from this app's calls.
 */
package com.uc.crashsdk.export;

import java.io.File;

public interface ICrashClient {
    File onBeforeUploadLog(File crashLogFile);

    void onLogGenerated(File crashLogFile, String type);

    void onCrashRestarting(boolean isJavaCrash);

    boolean onAddCrashStats(String processName, int key, int count);

    String onGetCallbackInfo(String description);
}
