/*
 * Keeps one crash-reporting instance in static fields and sets it up once in initialize, using
 * custom settings, version data and a callback client. Once initialize has run, prepareCrashInfo
 * loads the native library and reports it loaded. It then registers the thread, marks the process
 * as main and foreground, and adds header values and an info callback. The nested client logs each
 * event and, for the CallbackTest key, answers with JVM memory figures. The other static methods
 * pass their calls straight to the instance, so each needs initialize to have run first.
 */
package com.uc.crashsdk.tests.standard;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.CustomLogInfo;
import com.uc.crashsdk.export.ICrashClient;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;
import java.util.ArrayList;

public class CrashWrapper {
    /**
     * Shared by registerInfoCallback, onGetCallbackInfo and the custom log's callback list; all
     * three must use the same string for the memory figures to reach a log.
     */
    public static final String CallbackTest = "vm info:";

    protected static final String TAG = "crashsdk";
    /**
     * Read only when getCustomInfo runs inside initialize, so changing it afterwards does not
     * affect the existing instance.
     */
    public static boolean IS_DEBUG_VERSION = true;
    public static boolean IS_PUBLIC_RELEASE_VERSION = false;
    public static final boolean ENABLE_UNEXP_LOG = true;
    public static final boolean ENABLE_NATIVE_LOG = true;
    public static final boolean ENABLE_JAVA_LOG = true;

    /**
     * Null until initialize; every forwarding method dereferences it.
     */
    private static CrashApi sCrashApi = null;
    /**
     * Kept so getIMEI can reach the telephony service.
     */
    private static Context sContext = null;
    private static class CrashClientImpl implements ICrashClient {
        @Override
        public File onBeforeUploadLog(File crashLogFile) {
            // Returns the same file, so the log is uploaded unchanged.
            return crashLogFile;
        }
        @Override
        public void onLogGenerated(File crashLogFile, String type) {
            Log.i(TAG, "onLogGenerated: " + crashLogFile
                    + ", type: " + type + ", isCrash: " + isCrashType(type)
                    + ", exist: " + crashLogFile.exists()
                    + ", len: " + crashLogFile.length());
        }
        /**
         * Only "java" and "jni" count as crashes; null, empty or any other type, such as "mytype"
         * from generateCustomLog, gives false.
         */
        private boolean isCrashType(String type) {
            if (type == null || "".equals(type)) {
                return false;
            }
            return "java".equals(type) || "jni".equals(type);
        }
        @Override
        public void onCrashRestarting(boolean isJavaCrash) {
            Log.i(TAG, "onCrashRestarting, isJava: " + isJavaCrash);
        }
        @Override
        public boolean onAddCrashStats(String processName, int key, int count) {
            Log.i(TAG, "onAddCrashStats, processName: " + processName
                    + ", key: " + key + ", count: " + count);
            return false;
        }
        @Override
        public String onGetCallbackInfo(String description) {
            Log.i(TAG, "onGetCallbackInfo, description: " + description);

            // Figures are read from the running JVM at call time; any other description gets an
            // empty string rather than null.
            if (CallbackTest.equals(description)) {
                return "MaxMemory: " + Runtime.getRuntime().maxMemory() + "\n"
                        + "TotalMemory: " + Runtime.getRuntime().totalMemory() + "\n"
                        + "FreeMemory: " + Runtime.getRuntime().freeMemory();
            }

            return "";
        }
    }

    public static void initialize(Context context) {
        Log.i(TAG, "CrashWrapper.initialize");

        sContext = context;
        // sContext is assigned before this so getIMEI can use it later; the three trailing flags
        // are all true.
        sCrashApi = CrashApi.createInstance(
                context,
                getCustomInfo(),
                getVersionInfo(),
                new CrashClientImpl(),
                "http://upload.example:8012/upload",
                true, true, true);
    }


    public static void setNewInstall() {
        sCrashApi.setNewInstall();
    }

    public static void uploadCrashLog() {
        Log.d(TAG, "uploadCrashLogs, server url: " + sCrashApi.getCrashLogUploadUrl());
        sCrashApi.uploadCrashLogs();
    }

    private static void updateVersionInfoTest() {
        VersionInfo testVersionInfo = new VersionInfo();
        testVersionInfo.mVersion = "1.1.1.1";
        testVersionInfo.mSubVersion = "release";
        testVersionInfo.mBuildSeq = "151122000000";

        sCrashApi.updateVersionInfo(testVersionInfo);
    }

    public static void setForeground(boolean isForeground) {
        sCrashApi.setForeground(isForeground);
    }

    public static boolean onExit() {
        sCrashApi.onExit();
        return true;
    }

    public static void registerThread(String prefix) {
        // The prefix is passed on unchanged; prepareCrashInfo passes null.
        sCrashApi.registerThread(17, prefix);
    }

    /**
     * Must follow initialize; the library is loaded and reported through crashSoLoaded before the
     * thread, process and header setup calls.
     */
    public static void prepareCrashInfo(String soPath, boolean asNewUser) {
        loadCrashsdkSo(soPath);
        Log.i(TAG, "crashSoLoaded");
        sCrashApi.crashSoLoaded();
        registerThread(null);
        sCrashApi.setMainProcess();
        sCrashApi.setForeground(true);

        if (asNewUser) {
            Log.i(TAG, "setNewInstall");
            setNewInstall();
        }
        // The stored exit code is named by exitTypeToString, e.g. 3 logs
        // "BACKGROUND_CAUGHT_CRASH".
        Log.i(TAG, "lastExitType: " + exitTypeToString(sCrashApi.getLastExitType()));

        /*
         * 添加crash日志头部信息
         */
        sCrashApi.addHeaderInfo("imei", getIMEI());
        sCrashApi.addHeaderInfo("header key", "header value");

        // Same key that generateCustomLog lists, so onGetCallbackInfo is asked for it when that
        // log is built.
        sCrashApi.registerInfoCallback(CallbackTest, 17);
    }

    /**
     * Codes 1 to 6 map to fixed names; any other value, such as 0, gives "UNKNOWN: 0".
     */
    private static String exitTypeToString(int type) {
        String typeStr;
        switch (type) {
            case 1:
                typeStr = "NORMAL_EXIT";
                break;
            case 2:
                typeStr = "FOREGROUND_CAUGHT_CRASH";
                break;
            case 3:
                typeStr = "BACKGROUND_CAUGHT_CRASH";
                break;
            case 4:
                typeStr = "UNKNOWN_GROUND_CAUGHT_CRASH";
                break;
            case 5:
                typeStr = "FOREGROUND_UNCAUGHT_CRASH";
                break;
            case 6:
                typeStr = "BACKGROUND_UNCAUGHT_CRASH";
                break;
            default:
                typeStr = "UNKNOWN: " + type;
                break;
        }
        return typeStr;
    }

    /**
     * Any exception, such as a NullPointerException before initialize or a SecurityException
     * without phone permission, is printed and null is returned, so the header value can be null.
     */
    public static String getIMEI() {
        TelephonyManager telephonyMgr = null;
        String imei = null;
        try {
            telephonyMgr = (TelephonyManager) sContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyMgr.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    public static void reportCrashStats() {
        sCrashApi.reportCrashStats(false);
    }
    public static void resetCrashStats() {
        sCrashApi.resetCrashStats(false);
    }

    /**
     * Builds a "mytype" log that adds a thread dump for the listed ids and the CallbackTest
     * output, and returns generateCustomLog's result.
     */
    public static boolean generateCustomLog() {
        StringBuffer crashLog = new StringBuffer();
        crashLog.append("Any strings as you want write into the log from java.");
        CustomLogInfo logInfo = new CustomLogInfo(crashLog, "mytype");
        logInfo.mAddThreadsDump = true;
        logInfo.mDumpTids = new ArrayList<Integer>();
        // Process id and current thread id are both added; on the main thread they are equal, so
        // the list holds the same id twice.
        logInfo.mDumpTids.add(android.os.Process.myPid());
        logInfo.mDumpTids.add(android.os.Process.myTid());
        logInfo.mCallbacks = new ArrayList<String>();
        logInfo.mCallbacks.add(CallbackTest);

        return sCrashApi.generateCustomLog(logInfo);
    }

    private static void loadCrashsdkSo(String soPath) {
        // A libcrashsdk.so inside soPath takes priority; otherwise the library is found by name on
        // the default path, and loadLibrary throws UnsatisfiedLinkError if it is absent.
        File soFile = new File(soPath, "libcrashsdk.so");
        if (soFile.exists()) {
            System.load(soFile.getPath());
        } else {
            System.loadLibrary("crashsdk");
        }
    }

    /**
     * Flags follow the two build switches; with the defaults, debug true and public release false,
     * logs are not zipped, are backed up, and mUnexpOnlyKnownReason is false.
     */
    private static CustomInfo getCustomInfo() {
        CustomInfo customInfo = new CustomInfo();
        customInfo.mCrashLogPrefix = "CrashSDK";
        customInfo.mUnexpOnlyKnownReason = IS_PUBLIC_RELEASE_VERSION;
        customInfo.mUploadUcebuCrashLog = true;
        customInfo.mZipLog = !IS_DEBUG_VERSION;
        customInfo.mBackupLogs = IS_DEBUG_VERSION;
        customInfo.mDebugCrashSDK = IS_DEBUG_VERSION;
        customInfo.mEnableStatReport = true;

        return customInfo;
    }

    /**
     * Fixed values given at creation; updateVersionInfoTest can later replace them through
     * updateVersionInfo.
     */
    private static VersionInfo getVersionInfo() {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.mVersion = "1.0.0.1";
        versionInfo.mSubVersion = "beta";
        versionInfo.mBuildSeq = "150102001122";

        return versionInfo;
    }
}
