/*
 * Tests PowerInfoImpl through Robolectric broadcasts. The battery level, charging and plug queries
 * are answered from the sticky ACTION_BATTERY_CHANGED intent. Once enabled, the power-connection
 * and low-battery listeners pass broadcasts to the engine as nativeEvent calls, which
 * EngineStub.take reads back. Each test starts with an empty call log and a newly launched
 * activity.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PowerInfoImplTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Empties the recorded calls so that take cannot match a line left behind by an earlier
        // test.
        EngineStub.clear();
        activity = EngineExample.launch();
    }

    /**
     * Sticky, so a later query sees the most recent of these intents; the scale is always 200, and
     * the asserted levels assume the level is divided by it.
     */
    private void battery(int level, int status, int plugged) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void answersFromTheStickyBatteryBroadcast() {
        battery(90, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        // 90 / 200 gives 0.45.
        assertEquals(0.45f, PowerInfoImpl.getBatteryLevel(), 0.0001f);
        assertTrue(PowerInfoImpl.isCharging());
        assertTrue(PowerInfoImpl.isPlug());

        // Level 200 over scale 200 gives 1, and a plugged value of 0 means no power source, so
        // both flags must read false.
        battery(200, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(1f, PowerInfoImpl.getBatteryLevel(), 0.0001f);
        assertFalse(PowerInfoImpl.isCharging());
        assertFalse(PowerInfoImpl.isPlug());
    }

    @Test
    public void powerAndLowBatteryBroadcastsReachTheEngine() throws Exception {
        PowerInfoImpl.enablePowerConnectionEvent(true);
        PowerInfoImpl.enableLowPowerEvent(true);
        String[] actions = { Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY };
        // Paired by index with actions: the first argument is 0 for power connection and 1 for low
        // battery, and the flag is true for connected or low.
        String[] events = { "(0, true)", "(0, false)", "(1, true)", "(1, false)" };
        for (int i = 0; i < actions.length; i++) {
            activity.sendBroadcast(new Intent(actions[i]));
            // Runs the receivers queued on the main looper before take looks for the call.
            ShadowLooper.idleMainLooper();
            assertNotNull(actions[i], EngineStub.take("PowerInfoImpl.nativeEvent" + events[i]));
        }
        // Skipped if an assertion above fails.
        PowerInfoImpl.enablePowerConnectionEvent(false);
        PowerInfoImpl.enableLowPowerEvent(false);
    }
}
