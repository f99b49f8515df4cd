/*
 * Manual test screen that triggers Java and native crashes, kills, exits, custom logs and a
 * main-thread backtrace through CrashWrapperSelector and JNIBridge. The first onCreate in a
 * process prepares crash info and starts a worker HandlerThread whose first task registers that
 * thread. The same onCreate then schedules stats reporting and log upload on the worker. The list
 * and radio group live in static fields, are built once, and are reattached to each new activity
 * instance. A click runs doCrash for the chosen label on the main looper or the worker, depending
 * on the radio choice.
 */
package com.uc.crashsdk.tests;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.uc.crashsdk.JNIBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestCrashSDKActivity extends Activity {

    /**
     * Labels double as match keys in doCrash, which searches by substring, so no label may contain
     * another label that doCrash checks earlier.
     */
    private static final String ACTION_JAVA_CRASH = "java crash";
    private static final String ACTION_JAVA_OOM_CRASH = "java oom crash";
    private static final String ACTION_JAVA_EMFILE_CRASH = "java too many open files crash";
    private static final String ACTION_JAVA_BG_CRASH = "java bg crash";
    private static final String ACTION_KILL = "kill in java (unexp)";

    private static final String ACTION_JNI_CRASH = "native crash";
    private static final String ACTION_JNI_HEAP_CRASH = "native heap corruption";
    private static final String ACTION_JNI_EMFILE_CRASH = "native too many open files crash";
    private static final String ACTION_JNI_ABORT_CRASH = "native abort (test for android 5.x)";
    private static final String ACTION_JNI_STACKOVERFLOW_CRASH = "native stack overflow";
    private static final String ACTION_JNI_EXIT = "native exit (unexp)";
    private static final String ACTION_JNI_BG_CRASH = "native bg crash";

    private static final String ACTION_GENERATE_CUSTOM_LOG = "generate custom log";

    private static final String ACTION_LOCAL_UNWIND = "backtrace main thread";

    private static final String DISABLED = " (disabled)";

    /**
     * Static, so it is filled only once per process under the mContainer check in createItems; the
     * adapter shows this same list in order, so a click position indexes it directly.
     */
    private static List<String> TEST_ITEMS = new ArrayList<String>();

	protected static final String TAG = "crashsdk";

	private static Handler mUIHandler = null;
	/**
	 * Shared by every activity instance in the process; a null mMyThread is what lets the one-time
	 * setup in onCreate run.
	 */
	private static HandlerThread mMyThread = null;
	private static Handler mMyHandler = null;
	
	//storage UI items, and init them only once
    private static LinearLayout mContainer = null;
    private static ListView mTestListView = null;
    private static RadioGroup mCrashThreadRadio = null;

    /**
     * Keeps the streams opened by useOutAllFileHandles referenced, so their descriptors stay in
     * use until the crash.
     */
    private final List<FileInputStream> mFiles = new ArrayList<FileInputStream>();


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This main-looper handler is passed to doCrash as the thread handler when a test runs on
		// the main thread.
		if (mUIHandler == null) {
			mUIHandler = new Handler(Looper.getMainLooper());
		}
		if (mMyThread == null) {
            String appLibDir = this.getApplicationInfo().dataDir + "/lib";
		    // Runs only once per process because it deletes or creates marker files, so a second
		    // call in the same process would return false.
		    boolean newInstall = checkNewInstall();
	        CrashWrapperSelector.prepareCrashInfo(appLibDir, newInstall);
			mMyThread = new HandlerThread("MyThread");
			mMyThread.start();
			mMyHandler = new Handler(mMyThread.getLooper());
            // Registration is the first task in the worker's queue, so it runs before the delayed
            // stats and upload tasks and before any crash posted from a click.
            mMyHandler.post(new Runnable() {
                @Override
                public void run() {
                    CrashWrapperSelector.registerThread(null); //register current thread
                }
            });
			uploadCrashLogs();
			reportCrashStats();
		}
        // Runs on every onCreate, including recreated activities, to attach the shared view tree.
        createItems();
	}

    private void createItems() {
        // Items and views are built once per process; building them again would append duplicate
        // labels to the static TEST_ITEMS.
        if (mContainer == null) {
            boolean crashSdkEnabled = true;
            // The flags here are constant true, so every appender is empty; with a false flag the
            // label gets the DISABLED suffix and still matches in doCrash, e.g. "native crash
            // (disabled)".indexOf("native crash") is 0.
            String appender = crashSdkEnabled ? "" : DISABLED;
            TEST_ITEMS.add(ACTION_JAVA_CRASH + appender);
            TEST_ITEMS.add(ACTION_JAVA_OOM_CRASH + appender);
            TEST_ITEMS.add(ACTION_JAVA_EMFILE_CRASH + appender);
            TEST_ITEMS.add(ACTION_JAVA_BG_CRASH + appender);
            boolean jniCrashEnabled = true;
            String jniAppender = jniCrashEnabled ? "" : DISABLED;
            boolean unExpJniCrashEnabled = true;
            String unExpAppender = unExpJniCrashEnabled ? "" : DISABLED;
            TEST_ITEMS.add(ACTION_KILL + unExpAppender);
            TEST_ITEMS.add(ACTION_JNI_CRASH + jniAppender);
            TEST_ITEMS.add(ACTION_JNI_HEAP_CRASH + jniAppender);
            TEST_ITEMS.add(ACTION_JNI_EMFILE_CRASH + jniAppender);
            TEST_ITEMS.add(ACTION_JNI_ABORT_CRASH + jniAppender);
            TEST_ITEMS.add(ACTION_JNI_STACKOVERFLOW_CRASH + jniAppender);
            TEST_ITEMS.add(ACTION_JNI_EXIT + jniAppender);
            TEST_ITEMS.add(ACTION_JNI_BG_CRASH + jniAppender);

            TEST_ITEMS.add(ACTION_GENERATE_CUSTOM_LOG);

            TEST_ITEMS.add(ACTION_LOCAL_UNWIND);

            //prepare UI
            requestWindowFeature(Window.FEATURE_PROGRESS);
            mContainer = new LinearLayout(this);
            mContainer.setOrientation(LinearLayout.VERTICAL);
            { //radio group
                // Button order defines meaning: child 0 is non-main, 1 is main, 2 is pure native;
                // crashInMainThread and crashInPureNativeThread look up children 1 and 2 by index,
                // so reordering changes where tests run.
                mCrashThreadRadio = new RadioGroup(this);
                RadioButton nonMainRadioBtn = new RadioButton(this);
                nonMainRadioBtn.setText("In non-main thread");
                mCrashThreadRadio.addView(nonMainRadioBtn);
                // The non-main thread is the default choice.
                nonMainRadioBtn.setChecked(true);

                RadioButton mainRadioBtn = new RadioButton(this);
                mainRadioBtn.setText("In main thread");
                mCrashThreadRadio.addView(mainRadioBtn);

                RadioButton pureNativeRadioBtn = new RadioButton(this);
                pureNativeRadioBtn.setText("In pure native thread (native crash)");
                mCrashThreadRadio.addView(pureNativeRadioBtn);

                mContainer.addView(mCrashThreadRadio);
            }

            { //ListView, select test case from the list
                mTestListView = new ListView(this);
                mTestListView.setAdapter(new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, TEST_ITEMS));
                mTestListView.setTextFilterEnabled(true);

                mContainer.addView(mTestListView);
            }
        }

        //register click events
        registerClickEvents();

        // The static container may still belong to an earlier activity's window, and a view that
        // already has a parent cannot be added again, so it is detached before setContentView.
        ViewParent curParent = mContainer.getParent();
        if (curParent != null && curParent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) curParent;
            group.removeView(mContainer);
        }
        setContentView(mContainer);
    }

    /**
     * True only when the button at index 1 is checked; before the UI exists it returns false,
     * which sends tests to the worker thread.
     */
    private boolean crashInMainThread() {
	    if (mCrashThreadRadio == null) {
	        return false;
        }
	    int checkedId = mCrashThreadRadio.getCheckedRadioButtonId();

	    View radio = mCrashThreadRadio.getChildAt(1);

	    return (checkedId == radio.getId());
    }

    /**
     * Checks the button at index 2; this choice does not move doCrash off the worker thread, it
     * only makes nativeCrash ask for a pure native thread.
     */
    private boolean crashInPureNativeThread() {
        if (mCrashThreadRadio == null) {
            return false;
        }
        int checkedId = mCrashThreadRadio.getCheckedRadioButtonId();

        View radio = mCrashThreadRadio.getChildAt(2);

        return (checkedId == radio.getId());
    }

	private void nativeCrash(int type) {
        // threadType 0 crashes in the calling thread and 1 in a pure native thread; the type code
        // is passed to JNIBridge as given.
        int threadType = 0; //current thread
	    if (crashInPureNativeThread()) {
            threadType = 1; //pure native thread
        }
        JNIBridge.nativeCrash(type, threadType);
    }

	/**
	 * threadHandler belongs to the thread doCrash runs on, and the background cases use it to run
	 * their delayed crash on that same thread.
	 */
	private void doCrash(String clicked, Handler threadHandler) {
        if (clicked.indexOf(ACTION_KILL) >= 0) {
            // kill the process from java code, without any crash
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (clicked.indexOf(ACTION_JNI_CRASH) >= 0) {
            nativeCrash(0);
        } else if (clicked.indexOf(ACTION_JNI_HEAP_CRASH) >= 0) {
            nativeCrash(1);
        } else if (clicked.indexOf(ACTION_JNI_EMFILE_CRASH) >= 0) {
            // Descriptors are exhausted first, so the crash is captured while the process has few
            // or none left to open.
            useOutAllFileHandles();
            nativeCrash(0);
        } else if (clicked.indexOf(ACTION_JNI_ABORT_CRASH) >= 0) {
		    nativeCrash(2); //abort
        } else if (clicked.indexOf(ACTION_JNI_STACKOVERFLOW_CRASH) >= 0) {
            nativeCrash(3); //stack overflow
        } else if (clicked.indexOf(ACTION_JNI_EXIT) >= 0) {
            nativeCrash(4); //exit
        } else if (clicked.indexOf(ACTION_JNI_BG_CRASH) >= 0) {
            // The task goes to the background and the crash follows a second later on the same
            // thread, so it happens after the activity has left the foreground.
            moveTaskToBack(true);
            threadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nativeCrash(0);
                }
            }, 1000);
        } else if (clicked.indexOf(ACTION_JAVA_CRASH) >= 0) {
            crashInJava();
        } else if (clicked.indexOf(ACTION_JAVA_OOM_CRASH) >= 0) {
            javaOOMCrash();
        } else if (clicked.indexOf(ACTION_JAVA_EMFILE_CRASH) >= 0) {
            useOutAllFileHandles();
            crashInJava();
        }  else if (clicked.indexOf(ACTION_JAVA_BG_CRASH) >= 0) {
            moveTaskToBack(true);
            threadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    crashInJava();
                }
            }, 1000);
        } else if (clicked.indexOf(ACTION_GENERATE_CUSTOM_LOG) >= 0) {
            boolean ret = CrashWrapperSelector.generateCustomLog();
            String msg = "generateCustomLog " + (ret?"succeed":"failed. It may reach CustomInfo.mMaxCustomLogCountPerTypePerDay");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            Log.d(TAG, clicked);
        } else if (clicked.indexOf(ACTION_LOCAL_UNWIND) >= 0) {
            nativeCrash(100); //backtrace main thread
        }
	}

	private void registerClickEvents() {
		final Activity activity = this;
        mTestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			final String clicked = TEST_ITEMS.get(position);
				Toast.makeText(activity, clicked, Toast.LENGTH_LONG).show();
				Log.d(TAG, clicked);
				// Main-thread tests run synchronously inside this click callback; all others,
				// including the pure native choice, are posted to the worker thread registered in
				// onCreate.
				if (crashInMainThread()) {
                    doCrash(clicked, mUIHandler);
				} else {
				    mMyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doCrash(clicked, mMyHandler);
                        }
                    });
                }
            }

        });
	}

	//to mark this is the new install case
    private boolean checkNewInstall() {
	    // True when the NewInstall marker exists (it is deleted) or the HasStarted marker is
	    // missing (it is created); e.g. first launch returns true and creates HasStarted, the next
	    // returns false; if createNewFile fails, later launches keep returning true.
	    boolean ret = false;
        String newInstallFile = this.getApplicationInfo().dataDir + "/NewInstall";
        File f = new File(newInstallFile);
        if (f.exists()) {
            f.delete();
            //this is the new install case
            ret = true;
        }
        String startedFile = this.getApplicationInfo().dataDir + "/HasStarted";
        f = new File(startedFile);
        if (!f.exists()) {
            ret = true;
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

	void useOutAllFileHandles() {
        // Opens /dev/null up to 1024 times and stops at the first exception, so the loop ends
        // either at this cap or at the descriptor limit.
        int testMaxFiles = 1024;
        for (int i = 0; i < testMaxFiles; i++) {
            try {
                @SuppressWarnings("resource")
                FileInputStream inputStream = new FileInputStream("/dev/null");
                mFiles.add(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
                Log.v(TAG, "!!!!! too many open files!");
                break;
            }
        }
    }

	void crashInJava() {
		// The string starts non-null and is set to null by a condition that always holds, so the
		// second equals call runs on null.
		String nullStr = "1";
		if (nullStr.equals("1")) {
			nullStr = null;
		}
		// dereference null to throw a NullPointerException
		if (nullStr.equals("")) {
		}
	}

    void javaOOMCrash() {
		// The error is thrown directly without allocating, so the report carries this message and
		// no memory is actually used up.
		throw new OutOfMemoryError("test out of memory");
	}

	private void uploadCrashLogs() {
		// Runs 10 s after setup on the worker thread; the 5 s stats task shares the same queue and
		// still runs first.
		mMyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CrashWrapperSelector.uploadCrashLog();
            }
        }, 10000);
	}

    public void reportCrashStats() {
        mMyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CrashWrapperSelector.reportCrashStats();
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both onPause and onStop clear the flag, so every move to the background sends it twice;
        // onStart and onResume likewise set it twice.
        CrashWrapperSelector.setForeground(false);
        Log.v(TAG, "setForeground(false), onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        CrashWrapperSelector.setForeground(false);
        Log.v(TAG, "setForeground(false), onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashWrapperSelector.setForeground(true);
        Log.v(TAG, "setForeground(true), onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrashWrapperSelector.setForeground(true);
        Log.v(TAG, "setForeground(true), onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onKeyDown also calls onExit on the back key, so leaving by back can call it twice.
        CrashWrapperSelector.onExit();
        Log.v(TAG, "onDestroy, CrashWrapper.onExit");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When onExit returns true the process is killed at once and super is never reached;
            // otherwise the key goes on to the default back handling.
            if (CrashWrapperSelector.onExit()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            Log.v(TAG, "onKeyDown, CrashWrapper.onExit");
        }
        return super.onKeyDown(keyCode, event);
    }
}
