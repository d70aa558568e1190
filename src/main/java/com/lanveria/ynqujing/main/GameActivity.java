/*
 * Loads the native engine library when the class is first used, registers the activity with
 * Device, and starts each device part in onCreate. System results come back here: activity results
 * go first to the pending camera request, and permission results go to PermissionsImpl. Each of
 * those reports whether it used the result, and any result it doesn't use goes on to the Activity
 * default. Pause and resume are passed to Device, which passes them to the sensor loop.
 */
package com.lanveria.ynqujing.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.engine.device.CameraImpl;
import com.lanveria.engine.device.ClipboardImpl;
import com.lanveria.engine.device.ContactsImpl;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.device.NetworkInfoImpl;
import com.lanveria.engine.device.PermissionsImpl;
import com.lanveria.engine.device.PowerInfoImpl;

/**
 * The game's activity: it loads the engine and sets the device parts going, then hands the
 * results the system sends back to the parts that asked for them.
 */
public class GameActivity extends Activity {
    /**
     * The camera's two request codes, and the first of PermissionsImpl's four, which follow it.
     */
    private static final int REQ_ID_CAMERA = 1;
    private static final int REQ_ID_CROP = 2;
    private static final int REQ_ID_PERMISSIONS_START = 100;

    /**
     * This is set in onCreate and stays null until then.
     */
    public static GameActivity mActivity;

    static {
        // This runs once, when the class is initialized, before onCreate, so the native methods
        // are bound before any part can call them.
        System.loadLibrary("engine");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Device.init comes first, so Device.getActivity and getContext already return this
        // activity when the parts' init methods run.
        Device.init(this);
        ClipboardImpl.Init();
        ContactsImpl.init();
        NetworkInfoImpl.init();
        PowerInfoImpl.init();
        // PermissionsImpl takes request codes from 100 upward, so they never collide with the
        // camera's codes 1 and 2.
        PermissionsImpl.init(REQ_ID_PERMISSIONS_START);
        CameraImpl.REQ_ID_CAMERA = REQ_ID_CAMERA;
        CameraImpl.REQ_ID_CROP = REQ_ID_CROP;
    }

    /**
     * The engine's Lua runs on its render thread.
     */
    public void runOnLuaThread(Runnable runnable) {
        Device.getInstance().runOnRenderThread(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Device.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Device.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If no camera request is pending, or the pending one doesn't claim this request code, the
        // result goes on to the default handling.
        if (CameraImpl.pending == null || !CameraImpl.pending.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A false return means the request code is not one of PermissionsImpl's, and the result
        // goes on to the Activity default.
        if (!PermissionsImpl.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
