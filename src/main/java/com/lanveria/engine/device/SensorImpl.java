/*
 * Streams accelerometer readings to the native layer in batches. catchAccelerometer turns its
 * calling thread into a loop thread. A sensor listener on a separate HandlerThread converts each
 * event to g units, aligns the axes with the screen and queues it. The loop thread then wakes and
 * delivers the queue through nativeAccelerometerEvent. onPause, onResume and releaseAccelerometer
 * reach the loop only through flags guarded by syncThread, and each waits until the loop
 * acknowledges; threadId holds the loop thread's id while the loop runs.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

class SensorImpl {

    /**
     * Microseconds per second. Dividing by the requested frequency gives the sampling period
     * passed to registerListener.
     */
    private static final int SAMPLING_US = 1000000;
    private static SensorManager sensorManager = null;
    private static Sensor sensorDefault = null;
    private static int interval = 0;
    private static long startTime = 0;
    /**
     * Volatile because onPause, onResume and releaseAccelerometer read it without holding
     * syncThread. A value of 0 means no loop is recorded.
     */
    private static volatile long threadId = 0;
    /**
     * Lock and condition for the event queue and every flag below. Each state change is followed
     * by notifyAll, so both the loop and any blocked callers recheck their conditions.
     */
    private static Object syncThread = new Object();
    private static boolean hasData = false;
    /**
     * askExit is the exit request made from the loop thread itself. askThreadExit is the exit
     * request made from any other thread.
     */
    private static boolean askExit = false;
    private static boolean askThreadExit = false;
    private static boolean isThreadExit = false;
    /**
     * askThreadPause is what callers want and isThreadPause is what the loop has applied. The loop
     * acts whenever the two differ.
     */
    private static boolean askThreadPause = false;
    private static boolean isThreadPause = false;

    /**
     * Runs on the calling thread until the loop is released, holding the class lock the whole
     * time. A call from another thread therefore blocks until the first loop ends, then starts its
     * own loop. Without an accelerometer, or while threadId is still set, it returns at once.
     */
    public static synchronized void catchAccelerometer(int freq) {
        if (Device.getContext()
            .getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
            && threadId <= 0) {
            Log.e("Sensor " + Thread.currentThread().getName(), "catchAccelerometer start");
            // init clears every flag first, so any pause or release asked for before the loop
            // started is dropped.
            init();
            threadId = Thread.currentThread().getId();
            // Example: freq 50 gives a period of 20000 microseconds. freq must be positive,
            // because 0 throws ArithmeticException.
            interval = SAMPLING_US / freq;
            // Sensor callbacks arrive on this separate thread, which leaves the loop thread free
            // to block in wait between batches.
            HandlerThread handlerThread = new HandlerThread("SensorHandler");
            handlerThread.start();
            /*
             * Blocks until looper is prepared, which is fairly quick
             */
            Looper sensorLooper = handlerThread.getLooper();
            Handler sensorHandler = new Handler(sensorLooper);

            // Filled by the listener and drained by the loop, both while holding syncThread.
            final ArrayList<AccelerometerData> accData = new ArrayList<AccelerometerData>();
            SensorEventListener accSensor = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // Dividing by 9.81 converts m/s² to g, so a device lying flat reads about
                        // 1.0 on z.
                        float accelX = event.values[0] / 9.81f;
                        float accelY = event.values[1] / 9.81f;
                        float accelZ = event.values[2] / 9.81f;
                        // The first event's timestamp becomes the zero point. For example, an
                        // event 1500000000 ns later gets time 1.5 seconds.
                        if (0 == startTime) {
                            startTime = event.timestamp;
                        }
                        double time = (event.timestamp - startTime) / 1e9;

                        int orientation = Device.getActivity().getResources().getConfiguration().orientation;
                        int screen = ((WindowManager) Device.getActivity().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay()
                            .getRotation();
                        // Swaps the axes when the display is rotated. In landscape, x=0.2, y=0.5
                        // becomes x=-0.5, y=0.2; in portrait, the same reading becomes x=0.5,
                        // y=-0.2.
                        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (screen != Surface.ROTATION_0)) {
                            float temp = accelX;
                            accelX = -accelY;
                            accelY = temp;
                        } else if ((orientation == Configuration.ORIENTATION_PORTRAIT) && (screen != Surface.ROTATION_0)) {
                            float temp = accelX;
                            accelX = accelY;
                            accelY = -temp;
                        }

                        AccelerometerData data = new AccelerometerData();
                        data.x = accelX;
                        data.y = accelY;
                        data.z = accelZ;
                        data.timestamp = time;
                        // Wakes the loop. Because delivery also holds syncThread, the listener
                        // blocks here while the loop is delivering a batch.
                        synchronized (syncThread) {
                            accData.add(data);
                            hasData = true;
                            syncThread.notifyAll();
                        }
                    }
                }
            };

            sensorManager = getSensorManager();
            sensorDefault = getSensor();
            // Registered with sensorHandler, so callbacks run on the HandlerThread and not on this
            // loop thread.
            sensorManager.registerListener(accSensor, sensorDefault, interval, sensorHandler);
            while (true) {
                synchronized (syncThread) {
                    try {
                        // Waits only while nothing is asked of it, so a request made between two
                        // turns is not missed. Every wakeup rechecks all flags, so spurious or
                        // unrelated notifications just loop again. Interrupts are ignored.
                        if (!askThreadExit && askThreadPause == isThreadPause && !hasData) {
                            syncThread.wait();
                        }
                    } catch (InterruptedException e) {
                        /* ignore */
                    }
                    // Exit is checked before pause and data, so any events still queued are
                    // dropped. notifyAll releases releaseAccelerometer, which waits for
                    // isThreadExit.
                    if (askThreadExit) {
                        askThreadExit = false;
                        isThreadExit = true;
                        Log.e("Sensor " + Thread.currentThread().getName(), "exit2");
                        sensorManager.unregisterListener(accSensor);
                        if (handlerThread.isAlive()) {
                            handlerThread.quitSafely();
                        }
                        syncThread.notifyAll();
                        break;
                    }
                    // Pausing unregisters the listener, and resuming registers it again with the
                    // same period and handler. notifyAll releases the waiting onPause or onResume.
                    if (askThreadPause != isThreadPause) {
                        isThreadPause = askThreadPause;
                        if (isThreadPause) {
                            Log.e("Sensor " + Thread.currentThread().getName(), "pause");
                            sensorManager.unregisterListener(accSensor);
                        } else {
                            Log.e("Sensor " + Thread.currentThread().getName(), "resume");
                            sensorManager.registerListener(accSensor, sensorDefault, interval, sensorHandler);
                        }
                        syncThread.notifyAll();
                    }
                    // nativeAccelerometerEvent runs on this loop thread, in arrival order, while
                    // syncThread is held.
                    if (hasData) {
                        for (int i = 0; i < accData.size(); i++) {
                            AccelerometerData data = accData.get(i);
                            nativeAccelerometerEvent(data.x, data.y, data.z, data.timestamp);
                        }
                        accData.clear();
                        hasData = false;
                        // askExit is set only when releaseAccelerometer is called from this
                        // thread, for example inside a native callback. It takes effect after the
                        // current batch is delivered, and releases any thread still waiting.
                        if (askExit) {
                            isThreadExit = true;
                            Log.e("Sensor " + Thread.currentThread().getName(), "exit");
                            sensorManager.unregisterListener(accSensor);
                            if (handlerThread.isAlive()) {
                                handlerThread.quitSafely();
                            }
                            syncThread.notifyAll();
                            break;
                        }
                        syncThread.notifyAll();
                    }
                }
            }
            // Reset after the loop ends. Waiters were already released through isThreadExit, and
            // later onPause, onResume and releaseAccelerometer calls see that no loop is running.
            threadId = 0;
            Log.e("Sensor " + Thread.currentThread().getName(), "catchAccelerometer stop");
        }
    }

    /**
     * Cached like sensorManager. catchAccelerometer only reaches this call after checking that the
     * accelerometer feature exists.
     */
    private static Sensor getSensor() {
        if (sensorDefault == null) {
            sensorDefault = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        return sensorDefault;
    }

    private static SensorManager getSensorManager() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) Device.getActivity().getSystemService(Context.SENSOR_SERVICE);
        }
        return sensorManager;
    }

    /**
     * catchAccelerometer also calls this before each loop. threadId 0 makes onPause and onResume
     * do nothing until a new loop records its thread.
     */
    public static void init() {
        threadId = 0;
        hasData = false;
        askExit = false;
        askThreadExit = false;
        isThreadExit = false;
        askThreadPause = false;
        isThreadPause = false;
    }

    static native void nativeAccelerometerEvent(float axisX, float axisY, float axisZ, double timeStamp);

    /**
     * Blocks until the loop confirms the pause or exits. An interrupt is re-flagged, and waiting
     * continues.
     * It must not be called from the loop thread, which would then wait on itself.
     */
    public static void onPause() {
        if (threadId > 0) {
            Log.e("Sensor " + Thread.currentThread().getName(), "onPause begin");
            synchronized (syncThread) {
                askThreadPause = true;
                syncThread.notifyAll();
                // The wait also ends when the loop has exited, so the caller is not left waiting
                // on a loop that can no longer answer.
                while (!isThreadPause && !isThreadExit) {
                    try {
                        syncThread.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            Log.e("Sensor " + Thread.currentThread().getName(), "onPause end");
        }
    }

    public static void onResume() {
        if (threadId > 0) {
            Log.e("Sensor " + Thread.currentThread().getName(), "onResume begin");
            synchronized (syncThread) {
                askThreadPause = false;
                // Forcing isThreadPause to true makes the loop see a difference from
                // askThreadPause and register the listener again. It also gives this wait a state
                // to watch: the wait ends when the loop sets isThreadPause back to false.
                isThreadPause = true;
                syncThread.notifyAll();
                while (isThreadPause && !isThreadExit) {
                    try {
                        syncThread.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            Log.e("Sensor " + Thread.currentThread().getName(), "onResume end");
        }
    }

    /**
     * From another thread, this blocks until the loop exits, and returns at once when none runs.
     * From the loop thread, it only sets askExit, because waiting there could never be answered.
     */
    public static void releaseAccelerometer() {
        Log.e("Sensor " + Thread.currentThread().getName(), "releaseAccelerometer begin");
        // threadId is volatile, so this comparison sees the loop's id without taking the lock.
        if (Thread.currentThread().getId() != threadId) {
            synchronized (syncThread) {
                askThreadExit = true;
                syncThread.notifyAll();
                // Returns at once when no loop is recorded. Otherwise it returns once the loop has
                // marked itself exited.
                while (threadId > 0 && !isThreadExit) {
                    try {
                        syncThread.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            askExit = true;
        }
        Log.e("Sensor " + Thread.currentThread().getName(), "releaseAccelerometer end");
    }
}
