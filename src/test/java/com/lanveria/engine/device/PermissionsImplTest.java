/*
 * Tests PermissionsImpl's request flow. A kind number picks the Android permission, a request id
 * comes back with the result in PermissionsImpl.nativeEvent(id, granted), and requestReason shows
 * a dialog before it asks. Kind 1 is CAMERA, 2 is READ_EXTERNAL_STORAGE and 3 is READ_CONTACTS.
 * Answers reach PermissionsImpl as the result of the system's prompt activity, which answer()
 * plays.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsImplTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        EngineStub.clear();
        activity = EngineExample.launch();
    }

    /** The system's answer to the last prompt, handed back as the prompt's result, as Android does; none is a cancel. */
    private void answer(int... grantResults) {
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries the permission names that were requested, together with one grant
        // code for each of them.
        Intent data = grantResults.length == 0 ? null : new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        shadowOf(activity).receiveResult(prompt, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void requestAsksAndTheResultReachesTheEngine() throws Exception {
        // 7 is the request id; it comes back unchanged in the engine callback.
        PermissionsImpl.request(1, 7);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        answer(PackageManager.PERMISSION_GRANTED);
        assertNotNull(EngineStub.take("PermissionsImpl.nativeEvent(7, true)"));

        PermissionsImpl.request(3, 8);
        assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_DENIED);
        assertNotNull(EngineStub.take("PermissionsImpl.nativeEvent(8, false)"));

        PermissionsImpl.request(4, 9);
        // A cancelled prompt is reported as not granted.
        answer();
        assertNotNull(EngineStub.take("PermissionsImpl.nativeEvent(9, false)"));
    }

    @Test
    public void grantedPermissionIsReportedWithoutPrompt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // getStatus returns 1 for a permission that has been granted.
        assertEquals(1, PermissionsImpl.getStatus(1));
        PermissionsImpl.request(1, 10);
        // An already granted permission is answered at once, without asking the system.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(EngineStub.take("PermissionsImpl.nativeEvent(10, true)"));
    }

    @Test
    public void requestReasonShowsTheDialogFirst() throws Exception {
        PermissionsImpl.requestReason(2, 11, "Pick a picture", "OK", "Cancel");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Pick a picture", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is processed on the main looper, so it has to be idled before the
        // request can be seen.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_GRANTED);
        assertNotNull(EngineStub.take("PermissionsImpl.nativeEvent(11, true)"));

        PermissionsImpl.requestReason(2, 12, "Pick a picture", "OK", "Cancel");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button reports false without showing any system prompt.
        assertNotNull(EngineStub.take("PermissionsImpl.nativeEvent(12, false)"));
    }
}
