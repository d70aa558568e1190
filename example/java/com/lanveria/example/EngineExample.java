/*
 * Launches the app under Robolectric, then calls each device part's static methods the way native
 * engine code would, and prints each answer. Battery state and contacts are put in place first,
 * through a sticky broadcast and a contacts provider registered in the test, because the parts
 * read them from the system. Each callback is checked with EngineStub.take, called after the
 * broadcast or request that leads to it. The tests in other packages use launch() as well, so they
 * all start from the same launched activity.
 */
package com.lanveria.example;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;

import com.lanveria.downloader.util.AppCheckHelper;
import com.lanveria.engine.device.ClipboardImpl;
import com.lanveria.engine.device.Contact;
import com.lanveria.engine.device.ContactsImpl;
import com.lanveria.engine.device.NetworkInfoImpl;
import com.lanveria.engine.device.PermissionsImpl;
import com.lanveria.engine.device.PowerInfoImpl;
import com.lanveria.engine.stub.ContactsProviderStub;
import com.lanveria.engine.stub.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's example. Robolectric stands for the phone and launches the app from its manifest;
 * then this class does the engine's part, calling the device parts as the engine does through JNI,
 * and prints what comes back. The engine stand-in prints the callbacks that it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /**
     * Starts the app as Android does, with the launcher intent that the manifest declares.
     */
    public static ActivityController<? extends Activity> launchController() throws ClassNotFoundException {
        // The launcher intent comes from the package manager's view of this app's own manifest, so
        // the manifest must declare a launcher activity; if it doesn't, the intent is null and the
        // next line throws.
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its onCreate has already
        // run Device.init and the parts' init methods before any caller gets it.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    public static Activity launch() throws ClassNotFoundException {
        return launchController().get();
    }

    @Test
    public void run() throws Exception {
        // Every later call depends on this launch, since the device parts reach the system through
        // the activity it registers.
        Activity activity = launch();
        System.out.println("started: " + activity.getClass().getName());

        ClipboardImpl.setString("hello from the engine");
        System.out.println("clipboard: " + ClipboardImpl.getString());

        System.out.println("network: connected " + NetworkInfoImpl.isNetworkConnected()
                + ", type " + NetworkInfoImpl.getNetworkType() + ", " + NetworkInfoImpl.getNetworkTypeName());
        // Kind 1 is the camera, as PermissionsImplTest shows, where a status of 1 means granted.
        System.out.println("camera permission status: " + PermissionsImpl.getStatus(1));

        // The phone's part: its battery state and its contacts.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The broadcast is sticky, so it stays in place for receivers that register after it is
        // sent; level 80 on a scale of 100.
        System.out.println("battery: level " + PowerInfoImpl.getBatteryLevel() + ", charging "
                + PowerInfoImpl.isCharging() + ", plugged " + PowerInfoImpl.isPlug());

        // The provider has to be registered under the contacts authority before the inserts, or
        // the resolver has nowhere to send them and ContactsImpl finds nothing, as
        // ContactsImplTest expects.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        for (String name : new String[] { "Mira", "Anton" }) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            // insert returns the new row's URI, and its last path segment is the row id that links
            // the phone row below to this contact.
            long id = Long.parseLong(activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            // The number ends with the id, so contact 1 gets "555-011".
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555-01" + id);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            activity.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        System.out.println("contacts: " + ContactsImpl.getCount());
        // ContactsImplTest expects read(0, 2, 0) to give the first two contacts by name, so this
        // call lists up to ten of them.
        for (Contact contact : ContactsImpl.read(0, 10, 0)) {
            System.out.println("  " + contact.name + " mobile " + contact.mobileNumber);
        }

        // Callbacks: the engine stand-in prints each one as it arrives on the render thread.
        NetworkInfoImpl.enableConnectivityNetworkEvent(true);
        // Only a receiver registered by the enable call above can see this broadcast, and it is
        // delivered only when the main looper is idled on the next line.
        activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Turning the event off again keeps later broadcasts away from the engine.
        NetworkInfoImpl.enableConnectivityNetworkEvent(false);
        EngineStub.take("NetworkInfoImpl.nativeEvent");

        Message msg = Message.obtain();
        Bundle data = new Bundle();
        // The request is a JSON string in the bundle under the key "data", the same shape the
        // AppCheckHelper tests send.
        data.putString("data", "{\"package_name\": \"" + activity.getPackageName() + "\"}");
        msg.setData(data);
        AppCheckHelper.getAppInfo(activity, msg);
        // The reply goes back through HandlerManager.luaCallEvent under the event name
        // getInstalledAppInfo.
        EngineStub.take("getInstalledAppInfo");
    }
}
