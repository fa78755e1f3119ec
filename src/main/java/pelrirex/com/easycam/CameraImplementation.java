/*
 * Runs video capture on the legacy android.hardware.Camera API. setUp picks the first back-facing
 * camera, and when CameraPreview's surface appears it calls openCamera and setPreviewView, then
 * starts the preview. startRecordingVideo builds a MediaRecorder through initializeMediaRecorder,
 * which unlocks the camera and hands the recorder the surface saved by setPreviewView, so the
 * preview must be up before recording starts. stopRecordingVideo finishes the file, has the media
 * scanner index it and passes it to the callback. closeCamera tears down in order: recorder, then
 * pending output file, then camera.
 */
package pelrirex.com.easycam;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CameraImplementation extends CameraBase {

    private Camera _camera;
    /**
     * Index from findRearFacingCamera, or -1 when no camera faces back; set by setUp, which must
     * run before openCamera.
     */
    private int _cameraID;
    private SurfaceHolder _previewSurface;
    /**
     * Output of the recording in progress; stopRecordingVideo clears it once the file is handed
     * on, so closeCamera deletes only the file of an unfinished recording or a failed start.
     */
    private File _videoOutputFile;

    private CameraImplementation(){/* Instances are created through the builder. */}

    protected CameraImplementation(Builder builder){
        super(builder);
    }

    @Override
    public void setUp() {
        super.setUp();
        _cameraID = findRearFacingCamera();
    }

    @Override
    public View getPreview() {
        // Each call builds a new view; the camera is opened only when that view's surface is
        // created.
        return new CameraPreview(_context, this);
    }

    public Camera getCamera(){
        return _camera;
    }

    public void setPreviewView(SurfaceHolder holder)throws
            IOException{
        // The holder is kept only if attaching succeeded, since an IOException skips the
        // assignment.
        _camera.setPreviewDisplay(holder);
        _previewSurface = holder;

    }

    @Override
    public void openCamera() {
        try{
            // Failures here are only printed. _camera then stays null, as closeCamera leaves it,
            // and CameraPreview starts no preview.
            _camera = Camera.open(_cameraID);
            Camera.Parameters params = _camera.getParameters();
            params.set("cam_mode", 1);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            _camera.setParameters(params);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void closeCamera() {
        try{
            if (_mediaRecorder != null) {
                if(_isRecording){
                    _mediaRecorder.stop();
                    _mediaRecorder.reset();
                    _isRecording = false;
                    // Restores the start-recording image on the capture control, since the
                    // recording ends here.
                    _captureVideo.setImageResource(_startRecordingResourceId);
                }
                _mediaRecorder.release();
                _mediaRecorder = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
                try{
                    if (_videoOutputFile != null) {
                        _videoOutputFile.delete();
                        _videoOutputFile = null;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    // These still run if stopping the recorder or deleting the file fails, so the
                    // camera is always released; there is none when openCamera failed.
                    if (_camera != null) {
                        _camera.stopPreview();
                        _camera.release();
                        _camera = null;
                    }
                }
            }
        super.closeCamera();
        }

    @Override
    public void startRecordingVideo() {
        try{
            // Prepare and start follow the full configuration; if any step throws,
            // onRecordingStart is not called and the exception is only printed.
            initializeMediaRecorder();
            _mediaRecorder.prepare();
            _mediaRecorder.start();
            _callbackHandler.onRecordingStart();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void stopRecordingVideo() {
        try{
            _mediaRecorder.stop();
            _mediaRecorder.reset();
            _mediaRecorder.release();

            // Scanning adds the finished file to the media store before the callback receives it.
            MediaScannerConnection.scanFile(_context, new String[]{_videoOutputFile.getPath()}, null, null);
            _callbackHandler.onRecordingStop(_videoOutputFile);
        }catch(Exception e){
            e.printStackTrace();
            // A recorder whose stop() threw is released all the same.
            if (_mediaRecorder != null) _mediaRecorder.release();
            if(_videoOutputFile != null){
                _videoOutputFile.delete();
                _videoOutputFile = null;
            }
        } finally{
            // Cleared on success too: the callback already holds the file, and closeCamera must
            // not delete it.
            _videoOutputFile = null;
            // Released on both paths, so the recorder is dropped.
            _mediaRecorder = null;
        }
    }

    @Override
    protected void initializeMediaRecorder() throws IOException {
        _mediaRecorder = new MediaRecorder();
        _videoOutputFile = generateVideoOutputFile();

        // MediaRecorder can take over the camera only after the camera is unlocked.
        _camera.unlock();

        _mediaRecorder.setCamera(_camera);
        // MediaRecorder needs this order: sources first, then output format, then output file and
        // encoders; a setter called out of order throws IllegalStateException.
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(_videoOutputFile.getAbsolutePath());
        // 10,000,000 bits per second, that is 10 Mbit/s, at 30 frames per second.
        _mediaRecorder.setVideoEncodingBitRate(10000000);
        _mediaRecorder.setVideoFrameRate(30);
        _mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        _mediaRecorder.setOrientationHint(getOrientation());

        // Reads the surface saved by setPreviewView.
        _mediaRecorder.setPreviewDisplay(_previewSurface.getSurface());
    }

    private int findRearFacingCamera(){
        // -1 stays when no camera faces back. The first match wins: with camera 0 facing front and
        // camera 1 facing back, the loop returns 1.
        int cameraID = -1;

        int numCameras = Camera.getNumberOfCameras();
        for(int i = 0; i < numCameras; i++){
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                cameraID = i;
                break;
            }
        }
        return cameraID;
    }
}
