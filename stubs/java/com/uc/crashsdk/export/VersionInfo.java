/*
 * Stand-in for the crash-reporting library's version data, shown in each log's header.
 */
package com.uc.crashsdk.export;

public class VersionInfo {
    public String mVersion;
    public String mSubVersion;
    public String mBuildSeq;
}
