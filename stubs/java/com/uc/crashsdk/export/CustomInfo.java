/*
 * Stand-in for the crash-reporting library's settings, written from this app's calls.
 */
package com.uc.crashsdk.export;

public class CustomInfo {
    /** Names the library's folder under the app's data dir and starts each log's name. */
    public String mCrashLogPrefix = "crashsdk";
    public boolean mUnexpOnlyKnownReason;
    public boolean mUploadUcebuCrashLog;
    public boolean mZipLog;
    public boolean mBackupLogs;
    public boolean mDebugCrashSDK;
    public boolean mEnableStatReport;
    public int mMaxCustomLogCountPerTypePerDay = 3;
}
