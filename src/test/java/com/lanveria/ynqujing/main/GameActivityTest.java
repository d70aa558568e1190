/*
 * Launches the game activity through EngineExample and checks that it becomes the activity seen by
 * both GameActivity.mActivity and Device.getActivity. It then checks that a task passed to
 * runOnLuaThread reaches the engine on the thread named RenderThread.
 */
package com.lanveria.ynqujing.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.device.CameraImpl;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void launchesFromTheManifestAndReachesTheEngineOnItsRenderThread() throws Exception {
        EngineStub.clear();
        GameActivity activity = (GameActivity) EngineExample.launch();
        assertSame(activity, GameActivity.mActivity);
        assertSame(activity, Device.getActivity());
        // The two request codes must differ so that a returned result can be matched to a single
        // request.
        assertNotEquals(CameraImpl.REQ_ID_CAMERA, CameraImpl.REQ_ID_CROP);

        activity.runOnLuaThread(() -> HandlerManager.getHandlerManager().luaCallEvent("started", "{}"));
        // take returns the whole recorded line, so the thread tag is compared too.
        assertEquals("engine [RenderThread] HandlerManager.luaCallEvent(started, {})", EngineStub.take("started"));
    }
}
