/*
 * Reports the device's connectivity to the native layer, both when asked and as change events.
 * getNetworkType, getNetworkTypeName and isNetworkConnected each read the active NetworkInfo from
 * a ConnectivityManager. That manager is fetched lazily from Device's activity and cached until
 * init clears it. enableConnectivityNetworkEvent registers a receiver for connectivity broadcasts.
 * On each broadcast the receiver rechecks connectivity, and onNetworkEvent hands the result to
 * nativeEvent on the render thread. For mobile networks, getNetworkTypeName narrows the answer to
 * a generation label taken from the telephony network type.
 */
package com.lanveria.engine.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkInfoImpl {

    /**
     * Records whether networkReceiver is registered by this class. It changes only together with
     * the matching register or unregister call, so enabling twice registers once.
     */
    private static boolean isNetworkReg = false;
    /**
     * Numeric codes returned by getNetworkType. Any state that is not a connected mobile, wifi or
     * ethernet network is reported as NETWORK_TYPE_UNK.
     */
    private static final int NETWORK_TYPE_MOBILE = 0;
    private static final int NETWORK_TYPE_WIFI = 1;
    private static final int NETWORK_TYPE_ETHERNET = 2;
    private static final int NETWORK_TYPE_UNK = 3;

    private static ConnectivityManager connManager;

    /**
     * 用来监听网络状态改变，触发事件的广播接收器
     */
    public static BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent itself is not read. Connectivity is queried afresh, so the native side
            // gets the state at the moment the broadcast is handled.
            if (isNetworkConnected()) {
                onNetworkEvent(true);
            } else {
                onNetworkEvent(false);
            }
        }
    };

    /**
     * Works the same way in both directions: enabling while registered does nothing, and disabling
     * while not registered skips unregisterReceiver.
     */
    public static void enableConnectivityNetworkEvent(boolean enabled) {
        if (enabled) {
            if (!isNetworkReg) {
                isNetworkReg = true;

                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                Device.getActivity().registerReceiver(networkReceiver, filter);
            }
        } else {
            if (isNetworkReg) {
                isNetworkReg = false;

                Device.getActivity().unregisterReceiver(networkReceiver);
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls end up sharing one cached instance. The manager
     * stays cached until init sets it back to null.
     */
    private synchronized static ConnectivityManager getConnectivityManager() {
        if (connManager == null) {
            connManager = (ConnectivityManager) Device.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connManager;
    }

    private static String getMobileNetworkTypeName() {
        String typeName = "unknown";
        TelephonyManager telephonyManager = Device.getTelephonyManager();
        // A SecurityException (for example, READ_PHONE_STATE not granted) ends up as "unknown".
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            networkType = telephonyManager.getNetworkType();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Maps each listed telephony code to a generation label. For example, NETWORK_TYPE_LTE
        // gives "4g", NETWORK_TYPE_HSPAP gives "3g" and NETWORK_TYPE_GPRS gives "2g". Codes not
        // listed fall to default and keep "unknown".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                typeName = "2g";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                typeName = "2g";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                typeName = "2g";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                typeName = "2g";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                typeName = "2g";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                typeName = "4g";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                typeName = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                typeName = "unknown";
                break;
            default:
                break;
        }
        return typeName;
    }

    /**
     * A null active network, or one that is not connected, gives NETWORK_TYPE_UNK (3). A connected
     * TYPE_MOBILE_DUN network counts as NETWORK_TYPE_MOBILE (0), just like TYPE_MOBILE.
     */
    public static int getNetworkType() {
        int type = NETWORK_TYPE_UNK;
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                type = NETWORK_TYPE_ETHERNET;
                break;
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE:
                type = NETWORK_TYPE_MOBILE;
                break;
            case ConnectivityManager.TYPE_WIFI:
                type = NETWORK_TYPE_WIFI;
                break;
            default:
                break;
            }
        }
        return type;
    }

    public static String getNetworkTypeName() {
        String typeName = "unknown";
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // A missing or disconnected network gives "unknown". Mobile networks give the generation
        // label from getMobileNetworkTypeName, and any other type gives the platform's own type
        // name for that network.
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                typeName = getMobileNetworkTypeName();
                break;
            default:
                typeName = networkInfo.getTypeName();
                break;
            }
        }
        return typeName;
    }

    /**
     * Drops the cached ConnectivityManager, so the next query fetches it again from the current
     * Device activity.
     */
    public static void init() {
        connManager = null;
    }

    public static boolean isNetworkConnected() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 网络状态改变时, 通知native层
     * @param valid true可用，false不可用
     */
    static native void nativeEvent(boolean valid);

    /**
     * 网络状态发生改变事件响应
     * @param valid 是否可用
     */
    public static void onNetworkEvent(final boolean valid) {
        // nativeEvent is called only from the render thread. valid is captured as a final
        // parameter, so the posted Runnable reports the state seen when the event arrived.
        Device.getInstance().runOnRenderThread(new Runnable() {

            @Override
            public void run() {
                nativeEvent(valid);
            }
        });
    }
}
