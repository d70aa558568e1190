/*
 * Tests SensorImpl's accelerometer loop. catchAccelerometer runs on its own thread and stays
 * inside until releaseAccelerometer is called from another thread; while it runs, a listener is
 * registered with the SensorManager. Every sample reaches the engine as nativeAccelerometerEvent
 * on that loop thread. Pausing the activity removes the listener and resuming adds it back. The
 * sensors and the injected events come from Robolectric's ShadowSensorManager.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorImplTest {

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds, until the loop thread registers
     * a listener. A timeout returns silently and leaves the failure to the assertion that follows.
     */
    private static void waitForListener(ShadowSensorManager sensors) throws InterruptedException {
        for (int i = 0; i < 500 && sensors.getListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void accelerometerLoopDeliversSamplesAndFollowsTheActivity() throws Exception {
        EngineStub.clear();
        ActivityController<? extends Activity> controller = EngineExample.launchController();
        Activity activity = controller.get();
        // No accelerometer is set up yet, so this call on the test thread returns instead of
        // looping.
        SensorImpl.catchAccelerometer(60);
        // With no loop running, a release from another thread returns at once.
        Thread release = new Thread(SensorImpl::releaseAccelerometer, "RenderThread");
        release.start();
        release.join(5000);
        assertFalse(release.isAlive());

        // From here the device reports an accelerometer, so the next catchAccelerometer registers
        // a listener and keeps running.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The thread name appears in the recorded line checked below, which shows that samples
        // arrive on the loop's own thread.
        Thread loop = new Thread(() -> SensorImpl.catchAccelerometer(60), "EngineThread");
        loop.start();
        waitForListener(sensors);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 0f, 0f, 9.81f }).setTimestamp(1).build());
        // 9.81 on z is reported as 1.000, so values come out in units of gravity. The text stops
        // after the third value, so later arguments don't have to match.
        assertNotNull(EngineStub.take("[EngineThread] SensorImpl.nativeAccelerometerEvent(0.000, 0.000, 1.000, "));

        // The listener is gone as soon as pause returns, with no waiting.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        waitForListener(sensors);
        // With rotation 90, raw (9.81, 19.62, 0) is (1, 2, 0) in g and is reported as (2, -1, 0):
        // x takes the raw y, and y takes the negated raw x.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 9.81f, 19.62f, 0f }).setTimestamp(1).build());
        assertNotNull(EngineStub.take("SensorImpl.nativeAccelerometerEvent(2.000, -1.000, 0.000, "));

        // Called from the test thread, this ends the loop. The join is bounded at five seconds,
        // and no listener may remain afterwards.
        SensorImpl.releaseAccelerometer();
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(sensors.getListeners().isEmpty());
    }
}
