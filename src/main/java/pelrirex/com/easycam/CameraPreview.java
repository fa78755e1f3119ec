/*
 * Shows the camera preview and ties camera start-up to its surface: creating the surface opens the
 * camera and starts the preview, and a surface change restarts the preview with the current
 * orientation. Destroying the surface does nothing here, so the camera stays open until
 * closeCamera is called.
 */
package pelrirex.com.easycam;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{

    private final CameraImplementation _camera;
    private final SurfaceHolder _holder;

    public CameraPreview(Context context, CameraImplementation camera){
        super(context);
        _camera = camera;
        _holder = this.getHolder();
        _holder.addCallback(this);
        // Push buffers are required for camera preview on older Android versions; newer ones
        // ignore this setting.
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder){
        try{
            _camera.openCamera();
            // openCamera leaves no camera on failure, so no preview is started.
            if (_camera.getCamera() == null) return;
            _camera.setPreviewView(surfaceHolder);
            _camera.getCamera().setDisplayOrientation(_camera.getOrientation());
            _camera.getCamera().startPreview();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if(_holder.getSurface() == null){
            return;
        }


        try{
            // The preview is stopped before the surface is reattached.
            _camera.getCamera().stopPreview();
        }catch(Exception e){
            // Ignored: the preview may not be running yet.
        }

        try{
            _camera.setPreviewView(_holder);
            _camera.getCamera().setDisplayOrientation(_camera.getOrientation());
            _camera.getCamera().startPreview();
        }catch(Exception e){
            String TAG = "CameraPreview";
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder){}
}
