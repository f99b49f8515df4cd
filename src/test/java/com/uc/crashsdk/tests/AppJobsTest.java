/*
 * One test a job of the app. Each start runs AppStart in its own JVM, as the README's start does,
 * so the app's statics and process end are as on a device, and the next start reads the last.
 */
package com.uc.crashsdk.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Each test calls start() one or more times against one data dir, then checks the child's printed
 * output and the log files that logs() finds there. start() builds a command line for a fresh JVM
 * that runs AppStart through JUnitCore, with the test classpath and the per-test data dir. It
 * fails the test unless the child exits with 0 and returns stdout and stderr as one string.
 * mStarted is the only state shared between starts: the first start of a test passes fresh=true so
 * AppStart wipes the dir, and later starts pass false so they read what the earlier start left.
 */
public class AppJobsTest {
    @Rule
    public TestName mName = new TestName();

    /**
     * Root for every test's data dir and for the upload server's received folder; it is resolved
     * against the working directory once, so children get an absolute path.
     */
    private final Path mData = Paths.get("target", "jobs").toAbsolutePath();
    /**
     * JUnit 4 makes a new instance for each test method, so this is false at each test's first
     * start.
     */
    private boolean mStarted;
    /**
     * The java binary of the JVM running the tests, so the child runs on the same runtime.
     */
    private static final String JAVA =
            Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /** This test's own data dir for the app. */
    private Path data() {
        // Named after the test method, so tests never read each other's state; a rerun of one test
        // reuses the dir, which the first start's fresh=true clears.
        return mData.resolve(mName.getMethodName());
    }

    private String start(String... props) throws Exception {
        // Reuses the classpath that Surefire gives the tests, so the child can load AppStart and
        // everything it loads.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA,
                "-cp", System.getProperty("surefire.test.class.path")));
        // The app.jvm property is split on single spaces, and each word becomes one JVM option
        // placed before the main class.
        command.addAll(Arrays.asList(System.getProperty("app.jvm").split(" ")));
        command.add("-Dappdata=" + data());
        // Only the first start of a test wipes the data; for example, the second start in
        // startMarksNewInstall... sees the first one's exit.
        command.add("-Dfresh=" + !mStarted);
        mStarted = true;
        // Each prop becomes one -D argument. "action=java crash" stays a single argument with its
        // space, because ProcessBuilder passes each list element as is.
        for (String prop : props) {
            command.add("-D" + prop);
        }
        // JUnitCore exits with 0 only when every test it ran passed. That is how a failed
        // assertion or error inside AppStart reaches this side.
        command.add("org.junit.runner.JUnitCore");
        command.add(AppStart.class.getName());
        // Merging stderr into stdout lets one read collect everything. It also stops the child
        // from blocking on a full, unread stderr pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads until the child closes its output. This must come before waitFor, or a child
        // filling the pipe would never exit.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's output is the assertion message, so a failed start shows what the app
        // printed.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** The contents of the logs of this type that the app keeps, waiting or backed up. */
    private List<String> logs(String type) throws Exception {
        // Walks subfolders too, so backed-up logs count as well as waiting ones. Files.walk gives
        // no set order, so where a test has more than one log of a type it searches with anyMatch
        // instead of taking an index.
        try (Stream<Path> all = Files.walk(data())) {
            List<String> logs = new ArrayList<>();
            // Matches on the name's end, for example type "java" matches any file ending in
            // "_java.log".
            for (Path log : all.filter(p -> p.toString().endsWith("_" + type + ".log"))
                    .collect(Collectors.toList())) {
                logs.add(new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
            }
            return logs;
        }
    }

    @Test
    public void startMarksNewInstallAndNextStartSeesNormalExit() throws Exception {
        String first = start();
        assertTrue(first, first.contains("lastExitType: UNKNOWN: 0"));
        assertTrue(first.contains("I/crashsdk: setNewInstall"));
        assertTrue(first.contains("onDestroy, CrashWrapper.onExit"));
        // The stat log exists because the one start reported its counts, including the new-install
        // start.
        assertTrue(logs("stat").get(0).contains("new install: true"));

        String second = start();
        assertTrue(second, second.contains("lastExitType: NORMAL_EXIT"));
        assertFalse(second.contains("setNewInstall"));
    }

    @Test
    public void javaCrashOnWorkerAndMainThreadWritesJavaLog() throws Exception {
        String worker = start("action=java crash");
        assertTrue(worker, worker.contains("onCrashRestarting, isJava: true"));
        assertTrue(worker.contains("=== process killed"));
        // The crash kills the process before the stats report, so onAddCrashStats is never
        // printed.
        assertFalse("killed before the stats report", worker.contains("onAddCrashStats"));
        assertTrue(logs("java").get(0).contains("java crash in thread MyThread\n"
                + "java.lang.NullPointerException"));

        // Same data dir, so this start also sees the worker crash before it.
        String main = start("thread=main", "action=java oom crash");
        assertTrue(main, main.contains("lastExitType: FOREGROUND_CAUGHT_CRASH"));
        assertTrue(main.contains("=== process killed"));
        // Both java logs now exist; the "MyThread\n" check picks the main-thread one.
        assertTrue(logs("java").stream().anyMatch(log -> log.contains(
                "java.lang.OutOfMemoryError: test out of memory") && !log.contains("MyThread\n")));
    }

    @Test
    public void killInJavaIsReportedAsUnexpectedNextStart() throws Exception {
        String kill = start("action=kill in java (unexp)");
        assertTrue(kill, kill.contains("=== process killed"));
        assertFalse(kill.contains("=== log"));

        String next = start();
        assertTrue(next, next.contains("lastExitType: FOREGROUND_UNCAUGHT_CRASH"));
        // The unexp log is written by the next start, not the killed one.
        assertTrue(logs("unexp").get(0).contains("exit type 5"));
    }

    @Test
    public void nativeCrashInPureNativeThreadAndInBackground() throws Exception {
        String pure = start("thread=native", "action=native crash");
        assertTrue(pure, pure.contains("onCrashRestarting, isJava: false"));
        assertTrue(logs("jni").get(0).contains("native crash (SIGSEGV) in thread pure native"));

        String bg = start("action=native bg crash");
        assertTrue(bg, bg.contains("lastExitType: FOREGROUND_CAUGHT_CRASH"));
        assertTrue(bg.contains("setForeground(false), onStop"));
        assertTrue(logs("jni").stream().anyMatch(log -> log.contains("foreground: false")
                && log.contains("in thread MyThread")));
    }

    @Test
    public void nativeExitWritesNothing() throws Exception {
        String exit = start("action=native exit (unexp)");
        assertTrue(exit, exit.contains("=== process killed"));
        assertFalse(exit.contains("onLogGenerated"));
        // Nothing is logged at the kill itself, yet the next start still reports the unexpected
        // end.
        assertTrue(start().contains("lastExitType: FOREGROUND_UNCAUGHT_CRASH"));
    }

    @Test
    public void customLogSucceedsUpToTheDailyCap() throws Exception {
        String out = start("action=generate custom log,generate custom log,generate custom log,"
                + "generate custom log");
        // Splitting on the phrase gives one piece more than its count when text follows the last
        // one: four clicks giving three successes yield four pieces, so 3.
        assertEquals(out, 3, out.split("toast: generateCustomLog succeed").length - 1);
        assertTrue(out.contains("toast: generateCustomLog failed"));
        List<String> logs = logs("mytype");
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).contains("Any strings as you want write into the log from java."));
        assertTrue(logs.get(0).contains("--- vm info: ---\nMaxMemory: "));
        assertTrue(logs.get(0).contains("--- thread MyThread"));
    }

    @Test
    public void backtraceKeepsTheAppGoing() throws Exception {
        String out = start("action=backtrace main thread");
        String backtrace = logs("backtrace").get(0);
        assertTrue(backtrace, backtrace.contains("--- backtrace ---\n--- thread "));
        assertFalse(backtrace.contains("MyThread"));
        assertTrue(out, out.contains("uploadCrashLogs, server url"));
        assertFalse(out.contains("=== process killed"));
    }

    @Test
    public void statsAreReportedOnceThenCountedAfresh() throws Exception {
        start("action=generate custom log");
        // One start and one custom log give count 1 for keys 1 and 5.
        assertTrue(logs("stat").get(0).contains("--- stat ---\n1: 1\n5: 1\n"));
        String next = start();
        // Only this start's count is seen, because the previous report reset the counts.
        assertTrue(next, next.contains("key: 1, count: 1"));
        assertFalse(next.contains("key: 5"));
    }

    @Test
    public void uploadKeepsLogsWhileTheServerIsDownThenSendsAndBacksThemUp() throws Exception {
        Path data = data();
        String down = start("action=generate custom log");
        // No server is running yet, so the upload fails and the log stays in logs.
        assertTrue(down, down.contains("failed: java.net.ConnectException"));
        // The log's name is captured now to check where it ends up after a successful upload.
        String name = data.resolve("CrashSDK/logs").toFile()
                .list((dir, file) -> file.endsWith("mytype.log"))[0];

        File received = mData.resolve("received").toFile();
        // The java launcher runs the single .java source file directly, with the received folder
        // as its argument.
        Process server = new ProcessBuilder(JAVA, "stubs/server/UploadServer.java",
                received.toString()).start();
        try {
            // Blocks until the server prints "upload", its ready signal, so the next start cannot
            // race its startup.
            assertTrue(new String(server.getInputStream().readNBytes(6)).equals("upload"));
            // This start uploads the waiting log at startup.
            start();
            assertTrue(new File(received, name).exists());
            assertTrue(data.resolve("CrashSDK/backup").resolve(name).toFile().exists());
            assertEquals(0, data.resolve("CrashSDK/logs").toFile().list().length);
        } finally {
            // In finally so the server does not outlive a failed assertion.
            server.destroy();
        }
    }

    @Test
    public void lifecycleTracksForegroundAndBackKeyExitsNormally() throws Exception {
        String bg = start("action=java bg crash");
        assertTrue(bg, bg.contains("setForeground(false), onPause"));
        assertTrue(logs("java").get(0).contains("foreground: false"));

        String back = start("back=true");
        // The previous start crashed in the background, which this start reports.
        assertTrue(back, back.contains("lastExitType: BACKGROUND_CAUGHT_CRASH"));
        assertTrue(back.contains("onKeyDown, CrashWrapper.onExit"));
        // The back key led to onExit, so this start sees a normal exit.
        assertTrue(start().contains("lastExitType: NORMAL_EXIT"));

        // Checks that foreground tracking still works after the activity is recreated.
        String rotated = start("recreate=true", "action=java bg crash");
        assertTrue(rotated, rotated.contains("foreground: false"));
    }
}
