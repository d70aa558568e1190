/*
 * Tests NetworkInfoImpl's answers for the active network that is set in Robolectric's
 * ConnectivityManager, and the connectivity event it passes to the engine while the event is
 * turned on. Each case shows a type code and a name: Wi-Fi gives 1 and "WIFI", mobile with LTE
 * gives 0 and "4g", and no network gives 3 and "unknown".
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoImplTest {
    private Activity activity;
    private ShadowConnectivityManager connectivity;

    @Before
    public void start() throws Exception {
        EngineStub.clear();
        activity = EngineExample.launch();
        connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private void connect(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow's factory takes no type name, so mTypeName is set by reflection; "WIFI" and
        // "MOBILE" are what getNetworkTypeName is expected to return or use.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        connectivity.setActiveNetworkInfo(info);
    }

    @Test
    public void answersForWifiMobileAndNoNetwork() {
        connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        assertTrue(NetworkInfoImpl.isNetworkConnected());
        assertEquals(1, NetworkInfoImpl.getNetworkType());
        assertEquals("WIFI", NetworkInfoImpl.getNetworkTypeName());

        // For mobile networks the name comes from the telephony network type, so LTE is expected
        // to read as "4g".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        assertEquals(0, NetworkInfoImpl.getNetworkType());
        assertEquals("4g", NetworkInfoImpl.getNetworkTypeName());

        // A null active network is the no-network case.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkInfoImpl.isNetworkConnected());
        assertEquals(3, NetworkInfoImpl.getNetworkType());
        assertEquals("unknown", NetworkInfoImpl.getNetworkTypeName());
    }

    @Test
    public void connectivityBroadcastReachesTheEngineWhileEnabled() throws Exception {
        connectivity.setActiveNetworkInfo(null);
        NetworkInfoImpl.enableConnectivityNetworkEvent(true);
        // Turning the event on twice, and off twice below, is expected to go through without
        // error.
        NetworkInfoImpl.enableConnectivityNetworkEvent(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only delivered when the main looper runs, and that must happen while
        // the event is still on.
        ShadowLooper.idleMainLooper();
        NetworkInfoImpl.enableConnectivityNetworkEvent(false);
        NetworkInfoImpl.enableConnectivityNetworkEvent(false);
        // The event carries false because the active network was set to null before the broadcast.
        assertEquals("engine [RenderThread] NetworkInfoImpl.nativeEvent(false)", EngineStub.take("NetworkInfoImpl"));
    }
}
