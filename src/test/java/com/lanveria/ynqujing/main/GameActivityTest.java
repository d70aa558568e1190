package com.lanveria.ynqujing.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanveria.engine.device.Device;
import com.lanveria.engine.device.NetworkInfoImpl;
import com.lanveria.engine.stub.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanveria.example.EngineExample;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void launchesAndCallbacksReachTheEngineOnItsRenderThread() throws Exception {
        EngineStub.clear();
        GameActivity activity = (GameActivity) EngineExample.launch();
        assertSame(activity, GameActivity.mActivity);
        assertSame(activity, Device.getActivity());

        NetworkInfoImpl.enableConnectivityNetworkEvent(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        NetworkInfoImpl.enableConnectivityNetworkEvent(false);

        String line = EngineStub.take("NetworkInfoImpl.nativeEvent(");
        assertNotNull(line);
        assertEquals("engine [RenderThread] NetworkInfoImpl.nativeEvent(true)", line);
    }
}
