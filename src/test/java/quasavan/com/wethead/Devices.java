/*
 * Test fixtures for the camera path. addRearCamera registers one back-facing camera with a single
 * output size in the shadowed CameraManager. render gives a TextureView a texture and fires its
 * listener, which is what Camera2Preview waits for. Two shadows replace the capture session and
 * the media recorder. Tests enable the shadows through @Config and read CameraSession.previewing
 * to know when the preview runs.
 */
package quasavan.com.wethead;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Size;
import android.view.TextureView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The devices of a run, as Robolectric's shadows give them: a rear camera, its capture session, and a recorder
 * that writes the video it recorded; the renderer hands the preview its texture.
 */
final class Devices {

    private Devices() {
    }

    static void addRearCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Being back-facing is what makes Camera2Preview pick this camera's id.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        // Registered under id "0", the only id the manager then lists.
        shadowOf(cameraManager).addCamera("0", characteristics);
    }

    /** The texture that a device's renderer gives a shown TextureView. */
    static void render(TextureView preview) {
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The listener is called by hand, as a renderer would once the view is shown, with the
        // view's current width and height.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CameraSession extends ShadowCameraCaptureSessionImpl {
        /** Whether the camera feeds the preview. */
        static volatile boolean previewing;

        /**
         * The app starts the preview through this call, so it raises the flag; 1 is returned as
         * the sequence id.
         */
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            previewing = true;
            return 1;
        }

        @Implementation
        protected void abortCaptures() {
        }

        @Implementation
        @Override
        protected void close() {
            // Cleared before the parent close, so a test polling the flag sees the session as
            // stopped.
            previewing = false;
            super.close();
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {

        @Implementation
        @Override
        protected void stop() {
            // After the usual stop, four bytes are written to the output path, so the recorded
            // video exists as a file that the tests' folder listing counts.
            super.stop();
            try {
                Files.write(Paths.get(getOutputPath()), new byte[] {0, 0, 0, 24});
            } catch (IOException e) {
                // A failed write makes stop throw, which fails the test that recorded.
                throw new IllegalStateException(e);
            }
        }
    }
}
