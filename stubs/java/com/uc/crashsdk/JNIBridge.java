/*
 * Stand-in for the crash-reporting library's native bridge: instead of a real signal, the crash
 * that nativeCrash asks for is reported by CrashApi as a native crash would be.
 */
package com.uc.crashsdk;

import com.uc.crashsdk.export.CrashApi;

public class JNIBridge {
    /** threadType 0 crashes in the calling thread, 1 in a new plain thread. */
    public static void nativeCrash(final int type, int threadType) {
        if (threadType != 1) {
            CrashApi.onNativeCrash(type);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CrashApi.onNativeCrash(type);
            }
        }, "pure native thread");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
