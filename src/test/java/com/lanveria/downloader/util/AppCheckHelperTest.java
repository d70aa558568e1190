/*
 * Tests AppCheckHelper against a package that is installed in Robolectric's package manager. Each
 * request is a Message with JSON text under "data", and each answer is read back as the line
 * EngineStub recorded for HandlerManager.luaCallEvent. The tests cover app info for installed and
 * missing packages, APK info read from a file, and launching another app. clear() runs before each
 * launch, so no lines from an earlier test can answer this one.
 */
package com.lanveria.downloader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;

import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppCheckHelperTest {
    private static final String PACKAGE = "com.example.other";
    private Activity activity;
    private ShadowPackageManager packages;

    @Before
    public void start() throws Exception {
        EngineStub.clear();
        activity = EngineExample.launch();
        packages = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // These values come back as strings in the reply: "12" and "1.2".
        info.versionCode = 12;
        info.versionName = "1.2";
        packages.installPackage(info);
    }

    private static Message message(String data) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        // AppCheckHelper reads the request from the bundle key "data".
        bundle.putString("data", data);
        msg.setData(bundle);
        return msg;
    }

    /** The next reply to Lua, as its event name and JSON. */
    private static JSONObject reply(String event) throws Exception {
        String line = EngineStub.take("HandlerManager.luaCallEvent(");
        assertTrue(line, line.startsWith("engine [RenderThread] HandlerManager.luaCallEvent(" + event + ", "));
        // The JSON runs from the first brace up to, but not including, the closing parenthesis.
        // For example, "...luaCallEvent(getInstalledAppInfo, {\"package_exist\":\"false\"})"
        // yields {"package_exist":"false"}.
        return new JSONObject(line.substring(line.indexOf('{'), line.length() - 1));
    }

    @Test
    public void getAppInfoRepliesForInstalledAndMissingPackages() throws Exception {
        assertTrue(AppCheckHelper.isAppInstalled(activity, PACKAGE));
        // The next reply taken has to belong to the valid request below, so text that isn't JSON
        // is expected to send nothing to Lua.
        AppCheckHelper.getAppInfo(activity, message("not json"));
        AppCheckHelper.getAppInfo(activity, message("{\"package_name\": \"" + PACKAGE + "\"}"));
        JSONObject installed = reply("getInstalledAppInfo");
        // Every field is a JSON string, including the flag and the version code.
        assertEquals("true", installed.getString("package_exist"));
        assertEquals("12", installed.getString("package_version_code"));
        assertEquals("1.2", installed.getString("package_version_name"));
        assertEquals(PACKAGE, installed.getString("package_name"));

        AppCheckHelper.getAppInfo(activity, message("{\"package_name\": \"com.example.missing\"}"));
        // For a missing package, the reply holds only the flag, with no name or version.
        assertEquals("{\"package_exist\":\"false\"}", reply("getInstalledAppInfo").toString());
    }

    @Test
    public void getApkInfoReadsAnApkFile() throws Exception {
        // The system property names an APK file; the assertions below expect it to hold package
        // com.lanveria.ynqujing with version name 1.0.
        AppCheckHelper.getApkInfo(activity, message("{\"apk_path\": \"" + System.getProperty("resources.apk") + "\"}"));
        JSONObject apk = reply("getUninstallApkInfo");
        assertEquals("true", apk.getString("package_exist"));
        assertEquals("com.lanveria.ynqujing", apk.getString("package_name"));
        assertEquals("1.0", apk.getString("package_version_name"));

        AppCheckHelper.getApkInfo(activity, message("{\"apk_path\": \"/no/such.apk\"}"));
        assertEquals("false", reply("getUninstallApkInfo").getString("package_exist"));
    }

    @Test
    public void startNewAppLaunchesOnlyInstalledPackages() throws Exception {
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        // The package has to have an activity that answers MAIN/LAUNCHER, or no launch intent can
        // be resolved for it.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        AppCheckHelper.startNewApp(activity, message("{\"package_name\": \"com.example.missing\"}"));
        // No activity is expected to start for a package that isn't installed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppCheckHelper.startNewApp(activity, message("{\"package_name\": \"" + PACKAGE + "\"}"));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
