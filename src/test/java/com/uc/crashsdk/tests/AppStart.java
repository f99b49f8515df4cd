/*
 * The start: Robolectric hosts the app. It creates the real TestApplication and launches
 * TestCrashSDKActivity as the manifest names them, picks the thread choice (-Dthread=non-main,
 * main or native) and clicks the list items named in -Daction (comma separated), lets the app's
 * clock run 11 s, then ends the activity (pause, stop, destroy) or presses back (-Dback=true),
 * unless the app was killed first. -Drecreate=true recreates the activity first, as a rotation
 * does. It prints the Logcat lines, each toast and each log written.
 * The app's data dir is kept in -Dappdata (default target/appdata); -Dfresh=true wipes it first.
 */
package com.uc.crashsdk.tests;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {
    private static final List<String> THREADS = Arrays.asList("non-main", "main", "native");

    private ActivityController<TestCrashSDKActivity> mController;
    private HandlerThread mWorker;
    private int mToasts;
    private boolean mInBack;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Path data = Paths.get(System.getProperty("appdata", "target/appdata")).toAbsolutePath();
        if (Boolean.getBoolean("fresh") && Files.exists(data)) {
            try (Stream<Path> all = Files.walk(data)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(data);
        // Robolectric makes the data dir in its temp folder, which it deletes afterwards; a link
        // made first puts it in the kept folder.
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath()
                .resolve("com.uc.crashsdk.tests-dataDir"), data);
        Set<String> before = logs(data).stream().map(p -> p.getFileName().toString())
                .collect(Collectors.toSet());

        mController = Robolectric.buildActivity(TestCrashSDKActivity.class).setup();
        if (Boolean.getBoolean("recreate")) {
            mController.recreate();
        }
        TestCrashSDKActivity activity = mController.get();
        mWorker = ReflectionHelpers.getStaticField(TestCrashSDKActivity.class, "mMyThread");
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(
                android.R.id.content)).getChildAt(0);
        RadioGroup radio = (RadioGroup) container.getChildAt(0);
        ListView list = (ListView) container.getChildAt(1);

        radio.getChildAt(THREADS.indexOf(System.getProperty("thread", "non-main"))).performClick();
        String actions = System.getProperty("action", "");
        for (String action : actions.isEmpty() ? new String[0] : actions.split(",")) {
            int position = -1;
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(action.trim())) {
                    position = i;
                }
            }
            final int clicked = position;
            if (clicked < 0) {
                System.out.println("=== no item named " + action);
                continue;
            }
            onMain(() -> list.performItemClick(null, clicked, clicked));
            if (!run(Duration.ZERO)) {
                break;
            }
        }

        if (run(Duration.ofSeconds(11))) {
            if (Boolean.getBoolean("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK));
            }
            if (!ShadowProcess.wasKilled(Process.myPid())) {
                (mInBack ? mController : mController.pause().stop()).destroy();
            }
        }
        if (!run(Duration.ZERO)) {
            System.out.println("=== process killed");
        }
        for (Path log : logs(data)) {
            if (!before.contains(log.getFileName().toString())) {
                System.out.println("=== log " + log.getFileName() + "\n"
                        + new String(Files.readAllBytes(log), "UTF-8"));
            }
        }
    }

    /** Lets the app's clock run in 100 ms steps; false once the process was killed. */
    private boolean run(Duration time) throws InterruptedException {
        for (long ms = 0; ; ms += 100) {
            onMain(() -> shadowOf(Looper.getMainLooper()).idle());
            CountDownLatch idle = new CountDownLatch(1);
            Looper worker = mWorker.getLooper();
            try {
                if (worker != null && new Handler(worker).post(idle::countDown)) {
                    while (mWorker.isAlive() && !idle.await(20, TimeUnit.MILLISECONDS)) {
                        // the worker is busy
                    }
                }
            } catch (IllegalStateException e) {
                // the worker's looper has died of an uncaught exception
            }
            if (idle.getCount() > 0) {
                mWorker.join(); // the worker ends; its uncaught-exception handler has finished
            }
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; mToasts < toasts.size(); mToasts++) {
                System.out.println("=== toast: "
                        + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text"));
            }
            if (ShadowProcess.wasKilled(Process.myPid())) {
                return false;
            }
            if (shadowOf(mController.get()).isTaskMovedToBack() && !mInBack) {
                // A task moved to the back leaves the screen: its activity is paused and stopped.
                mInBack = true;
                mController.pause().stop();
            }
            if (ms >= time.toMillis()) {
                return true;
            }
            onMain(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
        }
    }

    /** As on a device, an exception on the main thread reaches that thread's handler. */
    private static void onMain(Runnable work) {
        try {
            work.run();
        } catch (Throwable e) {
            Thread.currentThread().getUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), e);
        }
    }

    private static Set<Path> logs(Path data) throws IOException {
        try (Stream<Path> all = Files.walk(data)) {
            return all.filter(p -> p.toString().endsWith(".log")).collect(Collectors.toSet());
        }
    }
}
