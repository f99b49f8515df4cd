/*
 * Stand-in for the crash-reporting library's custom log request, written from this app's calls.
 */
package com.uc.crashsdk.export;

import java.util.ArrayList;

public class CustomLogInfo {
    public final StringBuffer mData;
    public final String mLogType;
    public boolean mAddThreadsDump;
    /** Ids of the threads to dump, as Process.myTid gives them. */
    public ArrayList<Integer> mDumpTids;
    /** Names given to CrashApi.registerInfoCallback whose answers go into the log. */
    public ArrayList<String> mCallbacks;

    public CustomLogInfo(StringBuffer data, String logType) {
        mData = data;
        mLogType = logType;
    }
}
