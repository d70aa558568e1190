/*
 * Keeps the activity the engine runs in, along with one single-thread executor on which engine
 * callbacks run one at a time, in the order they are submitted. init must run before any other
 * static method, because those methods read the stored activity and getTelephonyManager
 * dereferences it. The activity's pause and resume are passed through to SensorImpl.
 */
package com.lanveria.engine.device;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the activity the engine runs in, and the engine's render thread, where every native
 * callback runs. The renderer is not part of this project, so a thread of Device's own stands for
 * its render thread.
 */
public class Device {
    private static final Device instance = new Device();
    /**
     * This stays null until init is called; getActivity and getContext both return it.
     */
    private static Activity activity = null;

    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RenderThread");
        // The thread is a daemon, so a queued callback never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    public static Device getInstance() {
        return instance;
    }

    /**
     * The activity hands itself in at its start, before any device part runs.
     */
    public static void init(Activity act) {
        activity = act;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getContext() {
        return activity;
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Runnables run one after another on the single RenderThread, so callbacks never overlap and
     * they reach the engine in the order they were submitted.
     */
    public void runOnRenderThread(Runnable runnable) {
        renderThread.execute(runnable);
    }

    /**
     * The activity's pause and resume reach the accelerometer loop, which is package-private.
     */
    public static void onPause() {
        SensorImpl.onPause();
    }

    public static void onResume() {
        SensorImpl.onResume();
    }
}
