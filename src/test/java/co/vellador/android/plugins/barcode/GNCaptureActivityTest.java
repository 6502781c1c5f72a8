/*
 * Tests the barcode capture screen as zxing-android-embedded starts it: scanIntent builds the
 * intent through ScanOptions naming GNCaptureActivity, and each test builds the activity from it
 * with Robolectric. The title test flips the static Constants.scanTitle and the config's appName
 * to walk the three-step fallback and restores both afterwards. The camera test registers a back
 * camera, then keeps pumping the main looper: first it hands the preview a surface, then it feeds
 * frames drawn by frame until the activity finishes with the decoded text.
 */
package co.vellador.android.plugins.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.ScanOptions;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import core.AppConfig;
import resources.Constants;
import resources.R;

@RunWith(RobolectricTestRunner.class)
public class GNCaptureActivityTest {
    /** The intent a caller starts the screen with, through zxing-android-embedded. */
    private static Intent scanIntent() {
        // Beeping is turned off, so decoding a frame plays no sound during the test.
        ScanOptions options = new ScanOptions().setCaptureActivity(GNCaptureActivity.class).setBeepEnabled(false);
        return options.createScanIntent(RuntimeEnvironment.getApplication());
    }

    private static String title(GNCaptureActivity activity) {
        return ((TextView) activity.findViewById(R.id.title_label)).getText().toString();
    }

    @After
    public void tearDown() {
        // scanTitle is static, so it is reset after every test to stop one test's title from
        // reaching another.
        Constants.scanTitle = "";
    }

    @Test
    public void theTitleIsTheScanTitleElseTheAppNameElseTheDefault() {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        String appName = config.appName;
        Constants.scanTitle = "Scan your ticket";
        assertEquals("Scan your ticket", title(Robolectric.buildActivity(GNCaptureActivity.class, scanIntent()).setup().get()));
        Constants.scanTitle = "";
        // With scanTitle empty the title falls back to the configured appName.
        assertEquals("Vellador", title(Robolectric.buildActivity(GNCaptureActivity.class, scanIntent()).setup().get()));
        // With appName empty as well, the title is the default_scan_title string resource; the
        // finally restores appName because the config instance is reused after this test.
        config.appName = "";
        try {
            GNCaptureActivity activity = Robolectric.buildActivity(GNCaptureActivity.class, scanIntent()).setup().get();
            assertEquals(activity.getString(R.string.default_scan_title), title(activity));
        } finally {
            config.appName = appName;
        }
    }

    @Test
    public void theBackButtonClosesTheScreen() {
        GNCaptureActivity activity = Robolectric.buildActivity(GNCaptureActivity.class, scanIntent()).setup().get();
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCodeTheCameraSeesGoesBackToTheCaller() throws Exception {
        // The camera permission is granted and a camera 0 facing back is registered, so the shadow
        // camera list has one camera for the scanner to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<GNCaptureActivity> controller = Robolectric.buildActivity(GNCaptureActivity.class, scanIntent()).setup();
        GNCaptureActivity activity = controller.get();
        // The first child of the barcode surface view is the TextureView the preview draws on; the
        // loop below gives it its texture by hand.
        TextureView surface = (TextureView) ((ViewGroup) activity.findViewById(R.id.zxing_barcode_surface)).getChildAt(0);

        Camera camera = null;
        // Up to 2000 rounds of 5 ms each: every round idles the main looper, then reads the camera
        // by reflection from the view's cameraInstance and its cameraManager, either of which may
        // still be null while the camera is opening.
        for (int i = 0; i < 2000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object instance = ReflectionHelpers.getField(activity.findViewById(R.id.zxing_barcode_surface), "cameraInstance");
            CameraManager manager = instance == null ? null : ReflectionHelpers.getField(instance, "cameraManager");
            camera = manager == null ? null : manager.getCamera();
            // When the camera is open but not yet previewing, a new SurfaceTexture is set and the
            // listener told it is available so preview can start; once previewing, each round
            // pushes a QR frame through the preview callback.
            if (camera != null && !shadowOf(camera).isPreviewing()) {
                SurfaceTexture texture = new SurfaceTexture(false);
                surface.setSurfaceTexture(texture);
                surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
            } else if (camera != null) {
                shadowOf(camera).invokePreviewCallback(frame(camera.getParameters().getPreviewSize(), "ticket-42"));
            }
            Thread.sleep(5);
        }
        // The loop ends when the activity finishes; it must return RESULT_OK with the decoded text
        // in the SCAN_RESULT extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ticket-42", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    /** A camera frame (NV21) whose picture is a QR code holding the text, black on white. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // The code takes three quarters of the shorter side and is centred; for a 640x480 preview,
        // side = 480*3/4 = 360, left = (640-360)/2 = 140, top = (480-360)/2 = 60, and the array
        // holds 640*480*3/2 = 460800 bytes.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 stores a full-size luma plane followed by interleaved chroma at quarter resolution,
        // hence width*height*3/2 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xFF luma is white everywhere; the dark modules of the code then get luma 0.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Only the luma plane is written, row by row with width bytes per row.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // 0x80 is the neutral chroma value, so the picture is grey scale and only luma carries the
        // code.
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        return frame;
    }
}
