/*
 * Reports the device's power state to the native layer, both when asked and as events. Two
 * broadcast receivers, registered and removed on demand, turn power connect/disconnect broadcasts
 * and battery low/okay broadcasts into nativeEvent calls on the render thread. Each call is tagged
 * with POWER_CONNECTED or BATTERY_LOW. getBatteryLevel, isCharging and isPlug read the sticky
 * ACTION_BATTERY_CHANGED intent on every call, so they need no registration.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerInfoImpl {

    /**
     * Track whether each receiver is registered. Repeated enable or disable calls then register or
     * unregister only once.
     */
    private static boolean isPowerConnectedReg = false;
    private static boolean isLowPowerReg = false;

    /**
     * Event handles passed to nativeEvent. valid then tells whether power is connected or, for
     * BATTERY_LOW, whether the battery is low.
     */
    private static final int POWER_CONNECTED = 0;
    private static final int BATTERY_LOW = 1;

    private static BroadcastReceiver powerConnectedReceiver = new BroadcastReceiver() {

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action is checked separately. The filter built in enablePowerConnectionEvent
            // admits only these two actions, so at most one branch matches.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                onPowerEvent(POWER_CONNECTED, true);
            }
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                onPowerEvent(POWER_CONNECTED, false);
            }
        }
    };

    private static BroadcastReceiver lowPowerReceiver = new BroadcastReceiver() {

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // BATTERY_LOW reports true on the low broadcast and false once the battery is okay
            // again.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                onPowerEvent(BATTERY_LOW, true);
            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                onPowerEvent(BATTERY_LOW, false);
            }
        }
    };

    /**
     * Both battery actions share one receiver and one filter, so they are always turned on and off
     * together.
     */
    public static void enableLowPowerEvent(boolean enabled) {

        if (enabled) {

            if (!isLowPowerReg) {
                isLowPowerReg = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_LOW);
                filter.addAction(Intent.ACTION_BATTERY_OKAY);
                Device.getActivity().registerReceiver(lowPowerReceiver, filter);
            }

        } else {
            if (isLowPowerReg) {
                isLowPowerReg = false;
                Device.getActivity().unregisterReceiver(lowPowerReceiver);
            }
        }
    }

    /**
     * Connect and disconnect share powerConnectedReceiver, so enabling this event delivers both
     * directions.
     */
    public static void enablePowerConnectionEvent(boolean enabled) {
        if (enabled) {
            if (!isPowerConnectedReg) {
                isPowerConnectedReg = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

                Device.getActivity().registerReceiver(powerConnectedReceiver, filter);
            }

        } else {
            if (isPowerConnectedReg) {
                isPowerConnectedReg = false;
                Device.getActivity().unregisterReceiver(powerConnectedReceiver);
            }
        }
    }

    /**
     * 返回的是目前电池剩下的level，为0-1之间的小数
     * @return The current battery level. This value is expressed as a float between 0.0 and 1.0.
     */
    public static float getBatteryLevel() {

        // ACTION_BATTERY_CHANGED
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // registerReceiver 第一个参数为null，说明只是得到这个已经注册进系统的receiver而不是注册一个新的receiver。
        Intent batteryStatus = Device.getActivity().registerReceiver(null, ifilter);

        // 当前电量
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // 电池的最大能量为fullEnergy
        int fullEnergy = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // level与fullE之比即为当前电池与最大电池之比。
        float remainingBattery = (float) level / fullEnergy;

        // Example: level 45 with scale 100 gives 0.45. The cast to float happens before the
        // division, so the result is not cut down to 0 by integer division.
        return remainingBattery;

    }

    /**
     * There is nothing to set up: the receivers register only when enabled, and the battery
     * queries keep no state.
     */
    public static void init() {

    }

    /**
     * Checks if the device is currently charging.
     * @return Boolean True if the battery is charging or full, false otherwise.
     */
    public static boolean isCharging() {

        // ACTION_BATTERY_CHANGED
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // registerReceiver 第一个参数为null，说明只是得到这个已经注册进系统的receiver而不是注册一个新的receiver。
        Intent batteryStatus = Device.getActivity().registerReceiver(null, ifilter);

        // Are we charging / charged ?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery still counts as charging. A missing extra gives -1, which matches neither
        // status and yields false.
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

        return isCharging;
    }

    /**
     * 检查是否插着电源（USB、AC或无线充电）
     * @return Bool值，true代表插着电源，false代表未插电源
     */
    @SuppressLint("InlinedApi")
    public static boolean isPlug() {

        // ACTION_BATTERY_CHANGED
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // registerReceiver 第一个参数为null，说明只是得到这个已经注册进系统的receiver而不是注册一个新的receiver。
        Intent batteryStatus = Device.getActivity().registerReceiver(null, ifilter);

        // Are we charging / charged ?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPlugged = false;
        // A missing extra (-1) or any other plug type gives false.
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB
            || chargePlug == BatteryManager.BATTERY_PLUGGED_AC
            || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            isPlugged = true;
        }

        return isPlugged;
    }

    /**
     * 电源事件通知native层
     * @param handle 事件类型（POWER_CONNECTED或BATTERY_LOW）
     * @param valid 事件状态（已连接电源 / 电量低）
     */
    static native void nativeEvent(int handle, boolean valid);

    /**
     * 更新电源状态
     * @param handle 两种不同状态的类型
     * @param valid 事件状态（已连接电源 / 电量低）
     */
    private static void onPowerEvent(final int handle, final boolean valid) {
        // Posted to the render thread, so nativeEvent runs there instead of inside the broadcast
        // receiver's onReceive.
        Device.getInstance().runOnRenderThread(new Runnable() {

            @Override
            public void run() {
                nativeEvent(handle, valid);
            }
        });
    }
}
