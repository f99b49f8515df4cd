/*
 * Stand-in for the crash-reporting library's libcrashsdk.so: only what makes a loadable library,
 * so that the app's System.loadLibrary("crashsdk") finds it. The crashes are reported in Java.
 */
int crashsdk_loaded = 1;
