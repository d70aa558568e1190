/*
 * Tests CameraImpl's trip through the system camera: open starts the capture activity, the test
 * writes an 80 x 40 picture where EXTRA_OUTPUT points, and a result handed back to the activity
 * leads to CameraImpl.nativeEvent with a code and a path. Each picture is fitted to a 40 x 40 box,
 * so 0.5 x 80 x 40 gives 40 x 20. Format 0 is expected to save PNG and format 1 to save .jpg. Edit
 * mode adds a crop step with its own request code. Code 1 means a saved file, 0 a cancelled
 * capture, -1 a crop with no data and -2 no camera app.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CameraImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    @Before
    public void start() throws Exception {
        EngineStub.clear();
        activity = EngineExample.launch();
    }

    private void installCameraApp() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // An implicit intent is resolved only to activities whose filter has the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    private CameraImpl open(int format, boolean edit) {
        CameraImpl camera = new CameraImpl();
        // The output directory is the temporary folder, so saved files can be checked and are
        // removed after the test.
        camera.path = folder.getRoot().getPath();
        camera.width = 40;
        camera.height = 40;
        camera.format = format;
        camera.quality = 90;
        camera.edit = edit;
        camera.open();
        return camera;
    }

    /** Does the camera app's part: an 80 x 40 picture where EXTRA_OUTPUT points. */
    private IntentForResult capture() throws Exception {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        File picture = new File(started.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        // ImageIO writes the capture itself, in place of a camera app.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        return started;
    }

    @Test
    public void captureIsScaledAndSavedInTheGivenFormat() throws Exception {
        installCameraApp();
        open(0, false);
        IntentForResult started = capture();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());

        String line = EngineStub.take("CameraImpl.nativeEvent(1, ");
        // The saved path lies between the first ", " and the closing parenthesis of the recorded
        // line.
        File saved = new File(line.substring(line.indexOf(", ") + 2, line.length() - 1));
        assertEquals(folder.getRoot(), saved.getParentFile());
        // The first four bytes of a PNG file are 0x89 followed by "PNG", so this check shows that
        // format 0 was saved as PNG even though the capture was a JPEG.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
        byte[] head = new byte[4];
        System.arraycopy(Files.readAllBytes(saved.toPath()), 0, head, 0, 4);
        assertEquals(new String(png, "ISO-8859-1"), new String(head, "ISO-8859-1"));
        BufferedImage image = ImageIO.read(saved);
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
        // The file at the capture URI is expected to be deleted once the scaled copy has been
        // saved.
        assertFalse(new File(started.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).exists());
    }

    @Test
    public void editRunsTheCropperFirst() throws Exception {
        installCameraApp();
        open(1, true);
        shadowOf(activity).receiveResult(capture().intent, Activity.RESULT_OK, new Intent());
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(CameraImpl.REQ_ID_CROP, crop.requestCode);
        assertEquals(40, crop.intent.getIntExtra("outputX", 0));
        // These are the same 40 x 20 that fit gives for the 80 x 40 capture.
        assertEquals(20, crop.intent.getIntExtra("outputY", 0));
        String name = crop.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment();
        assertTrue(name.endsWith(".jpg"));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // take matches part of the line, and the saved path ends with this name and a ")", so the
        // file name alone is enough.
        assertNotNull(EngineStub.take("CameraImpl.nativeEvent(1, " + name + ")"));

        open(1, true);
        shadowOf(activity).receiveResult(capture().intent, Activity.RESULT_OK, new Intent());
        // A crop result with no data intent is expected to report -1 with an empty path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNotNull(EngineStub.take("CameraImpl.nativeEvent(-1, )"));
    }

    @Test
    public void cancelledCaptureAndMissingCameraReportFailure() throws Exception {
        installCameraApp();
        open(0, false);
        shadowOf(activity).receiveResult(capture().intent, Activity.RESULT_CANCELED, null);
        assertNotNull(EngineStub.take("CameraImpl.nativeEvent(0, )"));

        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.example.camera", "com.example.camera.Capture"));
        open(0, false);
        // With no camera activity left to resolve, open reports -2 right away and no result is
        // ever delivered.
        assertNotNull(EngineStub.take("CameraImpl.nativeEvent(-2, )"));
    }
}
