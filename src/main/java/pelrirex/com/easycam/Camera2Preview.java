/*
 * Sets up the camera from the preview's side. The constructor registers this view with the
 * Camera2Implementation and listens for its own texture. Once the texture is available, it scans
 * the camera ids for the first rear-facing one and hands that id to the implementation, with the
 * first listed video size and preview size. Then it asks the implementation to open the camera.
 * The implementation holds the camera state; this view only feeds it values and calls openCamera
 * after a texture exists.
 */
package pelrirex.com.easycam;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.TextureView;

/**
 * Preview texture that drives the camera: once its texture is available it picks the rear camera, gives its sizes to
 * the implementation and opens it.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Preview extends TextureView implements TextureView.SurfaceTextureListener {

    private final Camera2Implementation _camera;

    public Camera2Preview(Context context, Camera2Implementation camera) {
        super(context);
        _camera = camera;
        // The implementation learns its preview view before any texture callback can reach this
        // listener, which is only set on the next line.
        _camera.setPreviewView(this);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING may be absent, so null is checked before unboxing; the first
                // back-facing id is taken and the loop stops there.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    _camera.setCameraId(cameraId);
                    // Index 0 is the first size the stream map lists for each target; the width
                    // and height passed to this callback play no part in the choice.
                    _camera.setVideoSize(map.getOutputSizes(MediaRecorder.class)[0]);
                    _camera.setPreviewSize(map.getOutputSizes(SurfaceTexture.class)[0]);
                    break;
                }
            }
        } catch (CameraAccessException cae) {
            // An access failure is only printed, and openCamera below still runs with whatever was
            // set before the failure.
            cae.printStackTrace();
        }
        // Without a rear camera the id stays null, and openCamera opens nothing.
        _camera.openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself once this call
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
