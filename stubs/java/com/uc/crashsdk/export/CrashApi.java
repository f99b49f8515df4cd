/*
 * Stand-in for the crash-reporting library's CrashApi, written from this app's calls. It keeps its
 * logs, the exit type and the crash counts in a folder under the app's data dir named from
 * mCrashLogPrefix, so that a start sees the previous one's exit, and uploads the logs by HTTP POST.
 */
package com.uc.crashsdk.export;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CrashApi {
    private static final String TAG = "crashsdk";
    /** Keys of the crash counts that reportCrashStats hands to the client. */
    private static final int STAT_START = 1, STAT_JAVA = 2, STAT_JNI = 3, STAT_UNEXP = 4,
            STAT_CUSTOM = 5;
    private static final String[] NATIVE_CRASHES = {"crash (SIGSEGV)",
            "heap corruption (SIGSEGV)", "abort (SIGABRT)", "stack overflow (SIGSEGV)"};

    private static CrashApi sInstance;

    private final Context mContext;
    private final CustomInfo mInfo;
    private final ICrashClient mClient;
    private final String mUploadUrl;
    private final boolean mNativeLogEnabled;
    private final File mDir;
    private final File mLogDir;
    private final File mStateFile;
    private final Properties mState = new Properties();
    private final int mLastExitType;
    private VersionInfo mVersion;
    private boolean mNativeLog;
    private boolean mNewInstall;
    private boolean mMainProcess;
    /** Null until setForeground is first called. */
    private Boolean mForeground;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private final List<Thread> mThreads = new ArrayList<Thread>();
    private final List<String> mCallbacks = new ArrayList<String>();

    public static CrashApi createInstance(Context context, CustomInfo info, VersionInfo version,
            ICrashClient client, String uploadUrl, boolean javaLog, boolean nativeLog,
            boolean unexpLog) {
        sInstance = new CrashApi(context, info, version, client, uploadUrl, javaLog, nativeLog,
                unexpLog);
        return sInstance;
    }

    private CrashApi(Context context, CustomInfo info, VersionInfo version, ICrashClient client,
            String uploadUrl, boolean javaLog, boolean nativeLog, boolean unexpLog) {
        mContext = context;
        mInfo = info;
        mVersion = version;
        mClient = client;
        mUploadUrl = uploadUrl;
        mNativeLogEnabled = nativeLog;
        mDir = new File(context.getApplicationInfo().dataDir, info.mCrashLogPrefix);
        mLogDir = new File(mDir, "logs");
        mLogDir.mkdirs();
        mStateFile = new File(mDir, "state");

        // The previous start stored 1 on exit or 2 to 4 on a logged crash; neither means it ended
        // unexpectedly, in the foreground (5) or the background (6).
        if (!mStateFile.exists()) {
            mLastExitType = 0;
        } else {
            try (FileInputStream in = new FileInputStream(mStateFile)) {
                mState.load(in);
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + mStateFile, e);
            }
            String exit = mState.getProperty("exit");
            mLastExitType = exit != null ? Integer.parseInt(exit)
                    : Boolean.parseBoolean(mState.getProperty("fg")) ? 5 : 6;
        }
        mState.remove("exit");
        mState.remove("fg");
        count(STAT_START);
        if (mLastExitType >= 5) {
            count(STAT_UNEXP);
            if (unexpLog) {
                writeLog("unexp", "previous start ended unexpectedly, exit type " + mLastExitType
                        + "\n");
            }
        }
        save();

        if (javaLog) {
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    crash("java", STAT_JAVA, true, "java crash in thread " + thread.getName()
                            + "\n" + trace);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    } else {
                        Process.killProcess(Process.myPid());
                    }
                }
            });
        }
    }

    /** Called by JNIBridge in the crashing thread. */
    public static void onNativeCrash(int type) {
        sInstance.nativeCrash(type);
    }

    private void nativeCrash(int type) {
        if (type == 100) {
            Thread main = Looper.getMainLooper().getThread();
            StringBuilder sb = new StringBuilder();
            dump(sb, main, main.getStackTrace());
            writeLog("backtrace", sb.toString());
            return;
        }
        if (mNativeLog && type >= 0 && type < NATIVE_CRASHES.length) {
            crash("jni", STAT_JNI, false, "native " + NATIVE_CRASHES[type] + " in thread "
                    + Thread.currentThread().getName() + "\n");
        }
        if (type >= 0 && type <= 4) {
            Process.killProcess(Process.myPid());
        }
    }

    private synchronized void crash(String type, int stat, boolean isJava, String what) {
        StringBuilder sb = new StringBuilder(what);
        for (Thread thread : mThreads) {
            dump(sb, thread, thread.getStackTrace());
        }
        for (String callback : mCallbacks) {
            addCallback(sb, callback);
        }
        writeLog(type, sb.toString());
        mClient.onCrashRestarting(isJava);
        count(stat);
        mState.setProperty("exit", mForeground == null ? "4" : mForeground ? "2" : "3");
        save();
    }

    private static void dump(StringBuilder sb, Thread thread, StackTraceElement[] trace) {
        sb.append("--- thread ").append(thread.getName()).append(" (").append(thread.getId())
                .append(") ---\n");
        for (StackTraceElement element : trace) {
            sb.append("\tat ").append(element).append('\n');
        }
    }

    private void addCallback(StringBuilder sb, String callback) {
        sb.append("--- ").append(callback).append(" ---\n")
                .append(mClient.onGetCallbackInfo(callback)).append('\n');
    }

    private File writeLog(String type, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("version: ").append(mVersion.mVersion).append('\n')
                .append("sub version: ").append(mVersion.mSubVersion).append('\n')
                .append("build seq: ").append(mVersion.mBuildSeq).append('\n')
                .append("new install: ").append(mNewInstall).append('\n')
                .append("foreground: ").append(mForeground).append('\n')
                .append("main process: ").append(mMainProcess).append('\n');
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        sb.append("--- ").append(type).append(" ---\n").append(body);
        File log = null;
        try {
            log = File.createTempFile(mInfo.mCrashLogPrefix + "_", "_" + type + ".log", mLogDir);
            Files.write(log.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "cannot write a " + type + " log", e);
        }
        mClient.onLogGenerated(log, type);
        return log;
    }

    private void count(int key) {
        mState.setProperty("stat." + key, String.valueOf(stat(key) + 1));
    }

    private int stat(int key) {
        return Integer.parseInt(mState.getProperty("stat." + key, "0"));
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(mStateFile)) {
            mState.store(out, null);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + mStateFile, e);
        }
    }

    public void crashSoLoaded() {
        mNativeLog = mNativeLogEnabled;
    }

    public synchronized void setNewInstall() {
        mNewInstall = true;
    }

    public synchronized void setMainProcess() {
        mMainProcess = true;
    }

    public synchronized void setForeground(boolean isForeground) {
        mForeground = isForeground;
        mState.setProperty("fg", String.valueOf(isForeground));
        save();
    }

    public synchronized void onExit() {
        mState.setProperty("exit", "1");
        save();
    }

    public int getLastExitType() {
        return mLastExitType;
    }

    public synchronized void updateVersionInfo(VersionInfo versionInfo) {
        mVersion = versionInfo;
    }

    public synchronized void registerThread(int type, String prefix) {
        if (!mThreads.contains(Thread.currentThread())) {
            mThreads.add(Thread.currentThread());
        }
    }

    public synchronized void addHeaderInfo(String key, String value) {
        mHeaders.put(key, value);
    }

    public synchronized void registerInfoCallback(String name, int type) {
        mCallbacks.add(name);
    }

    public synchronized boolean generateCustomLog(CustomLogInfo info) {
        String key = "custom." + info.mLogType + "." + LocalDate.now();
        int made = Integer.parseInt(mState.getProperty(key, "0"));
        if (made >= mInfo.mMaxCustomLogCountPerTypePerDay) {
            return false;
        }
        StringBuilder sb = new StringBuilder().append(info.mData).append('\n');
        if (info.mAddThreadsDump && info.mDumpTids != null) {
            for (Map.Entry<Thread, StackTraceElement[]> thread
                    : Thread.getAllStackTraces().entrySet()) {
                if (info.mDumpTids.contains((int) thread.getKey().getId())) {
                    dump(sb, thread.getKey(), thread.getValue());
                }
            }
        }
        if (info.mCallbacks != null) {
            for (String callback : info.mCallbacks) {
                if (mCallbacks.contains(callback)) {
                    addCallback(sb, callback);
                }
            }
        }
        writeLog(info.mLogType, sb.toString());
        mState.setProperty(key, String.valueOf(made + 1));
        count(STAT_CUSTOM);
        save();
        return true;
    }

    /** Hands each count to the client, logs those it did not take, and starts counting afresh. */
    public synchronized void reportCrashStats(boolean onlyMainProcess) {
        StringBuilder sb = new StringBuilder();
        for (int key = STAT_START; key <= STAT_CUSTOM; key++) {
            int count = stat(key);
            if (count > 0 && !mClient.onAddCrashStats(
                    mContext.getApplicationInfo().processName, key, count)) {
                sb.append(key).append(": ").append(count).append('\n');
            }
        }
        if (mInfo.mEnableStatReport && sb.length() > 0) {
            writeLog("stat", sb.toString());
        }
        resetCrashStats(onlyMainProcess);
    }

    public synchronized void resetCrashStats(boolean onlyMainProcess) {
        for (int key = STAT_START; key <= STAT_CUSTOM; key++) {
            mState.remove("stat." + key);
        }
        save();
    }

    public String getCrashLogUploadUrl() {
        return mUploadUrl;
    }

    /** Each log that is sent with HTTP 200 is backed up or deleted; the others wait. */
    public synchronized void uploadCrashLogs() {
        File[] logs = mLogDir.listFiles();
        if (logs == null) {
            return;
        }
        Arrays.sort(logs);
        for (File log : logs) {
            File send = mClient.onBeforeUploadLog(log);
            if (send == null) {
                continue;
            }
            try {
                String name = send.getName();
                byte[] body = Files.readAllBytes(send.toPath());
                if (mInfo.mZipLog) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                        zip.putNextEntry(new ZipEntry(name));
                        zip.write(body);
                    }
                    name += ".zip";
                    body = zipped.toByteArray();
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(mUploadUrl + "?name="
                        + URLEncoder.encode(name, "UTF-8")).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "upload of " + name + " answered " + status);
                } else if (mInfo.mBackupLogs) {
                    File backup = new File(mDir, "backup");
                    backup.mkdirs();
                    log.renameTo(new File(backup, log.getName()));
                } else {
                    log.delete();
                }
            } catch (IOException e) {
                Log.w(TAG, "upload of " + log.getName() + " failed: " + e);
            }
        }
    }
}
