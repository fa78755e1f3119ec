/*
 * Drives a camera2 device that shows a live preview in a TextureView and, when a record button was
 * configured, sends the same frames to a MediaRecorder. openCamera starts the inherited background
 * thread and asks CameraManager to open the device. The device state callback then builds a
 * capture session whose one repeating request targets the preview surface and, if recording is
 * enabled, the recorder's input surface. Starting a recording is inherited, while
 * stopRecordingVideo finishes the file and rebuilds the session, which also prepares a new
 * recorder for the next clip. The preview view, camera ID and sizes are expected to be set before
 * openCamera, and the open/close semaphore is shared by the state callbacks and closeCamera.
 */
package pelrirex.com.easycam;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.M)
public class Camera2Implementation extends CameraBase {
    public static final String TAG = "Camera2Implementation";
    public static final String WH_LOG = "WETHEAD";

    /**
     * Identifier passed to CameraManager.openCamera; while it is null, openCamera starts the
     * background thread but opens no device.
     */
    private String _cameraID;
    private TextureView _previewView;
    private CaptureRequest _previewCaptureRequest;
    private CameraDevice _cameraDevice;
    /**
     * Kept as a field because the session callback sets the exposure, focus, white balance and
     * stabilisation controls on it only after configuration, then builds the repeating request
     * from it.
     */
    private CaptureRequest.Builder _previewCaptureRequestBuilder;
    /**
     * Assigned only in onConfigured, so it stays null until the first session is configured;
     * closeCamera closes it and stopRecordingVideo stops its repeating request.
     */
    private CameraCaptureSession _cameraCaptureSession;
    private Size _videoSize;
    private Size _previewSize;

    /**
     * Target of the current recording, created by initializeMediaRecorder each time a session is
     * built with recording enabled, and cleared once stopRecordingVideo has passed it on or
     * deleted it.
     */
    private File _videoOutputFile;

    /**
     * Starts with one permit; every device state callback releases it, and closeCamera holds it
     * while it closes.
     */
    private final Semaphore _cameraOpenCloseLock = new Semaphore(1);
    private static final int OPEN_ATTEMPTS = 3;
    private boolean isCameraClosed;

    private final CameraDevice.StateCallback _cameraDeviceStateCallbackListener = new CameraDevice.StateCallback() {
        // The device becomes usable only here, so the first session is built from this callback,
        // which runs on the background handler given to openCamera.
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(WH_LOG, "called @Camera2Implementation onOpened");
            _cameraDevice = camera;
            createCameraPreviewSession();
            _cameraOpenCloseLock.release();
            isCameraClosed = false;
        }

        // On disconnect or error the device is closed and forgotten, so later
        // createCameraPreviewSession calls return early and closeCamera does not close it again.
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d(WH_LOG, "called @Camera2Implementation onDisconnected");
            _cameraOpenCloseLock.release();
            camera.close();
            _cameraDevice = null;
            isCameraClosed = true;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d(WH_LOG, "called @Camera2Implementation onError");
            _cameraOpenCloseLock.release();
            camera.close();
            _cameraDevice = null;
            isCameraClosed = true;
        }

    };

    private final CameraCaptureSession.CaptureCallback _cameraCaptureSessionCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    private Camera2Implementation() {}

    protected Camera2Implementation(CameraBase.Builder builder) {
        super(builder);
    }

    /**
     * Each call builds a new Camera2Preview bound to this instance.
     */
    @Override
    public View getPreview() {
        return new Camera2Preview(_context, this);
    }

    public Size getVideoSize() {
        return _videoSize;
    }

    public void setPreviewView(TextureView previewView) {
        _previewView = previewView;
    }

    public void setVideoSize(Size videoSize) {
        _videoSize = videoSize;
    }

    public void setPreviewSize(Size previewSize) {
        _previewSize = previewSize;
    }

    public void setCameraId(String cameraID) {
        _cameraID = cameraID;
    }

    /**
     * Returns the same semaphore that the state callbacks and closeCamera use.
     */
    public Semaphore getCameraOpenCloseLock() {
        return _cameraOpenCloseLock;
    }

    @Override
    public void openCamera() {
        // Without the CAMERA permission the method returns before any thread is started, so
        // closeCamera later finds no background thread.
        if (ContextCompat.checkSelfPermission(_context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;

        // The background thread is started first because _backgroundHandler is passed to
        // openCamera below and to every later session call.
        super.openCamera();
        // When the texture isn't ready yet, the view is registered as its own surface listener
        // instead of the device being opened now.
        if (_previewView.isAvailable()) {
            if (_cameraID != null) {
                CameraManager cameraManager = (CameraManager) _context.getSystemService(Context.CAMERA_SERVICE);
                // retry a second later while the camera can't be accessed, up to OPEN_ATTEMPTS tries
                for (int attempt = 1; ; attempt++) {
                    try {
                        cameraManager.openCamera(_cameraID, _cameraDeviceStateCallbackListener, _backgroundHandler);
                        break;
                    } catch (CameraAccessException cae) {
                        cae.printStackTrace();
                        // With three attempts the loop sleeps at most twice, so a failing open
                        // blocks the caller for about two seconds before it stops trying without
                        // reporting.
                        if (attempt == OPEN_ATTEMPTS) break;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // The cast requires the preview view to be a Camera2Preview; any other TextureView
            // throws ClassCastException here.
            _previewView.setSurfaceTextureListener((Camera2Preview) _previewView);
        }
    }

    @Override
    public void closeCamera() {
        try {
            // Blocks until a permit is free; the finally block returns it whatever happens below.
            _cameraOpenCloseLock.acquire();
            // The session is closed before its device, and each field is nulled, so a second
            // closeCamera call leaves them alone.
            if (_cameraCaptureSession != null) {
                _cameraCaptureSession.close();
                _cameraCaptureSession = null;
            }
            if (_cameraDevice != null) {
                _cameraDevice.close();
                _cameraDevice = null;
            }
            // The background thread and recorder exist only once openCamera got past the
            // permission check.
            if (_backgroundThread != null) super.closeCamera();
        } catch (InterruptedException e) {
            // An interrupt while waiting for the lock comes out as an unchecked exception.
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            _cameraOpenCloseLock.release();
        }
    }

    @Override
    public void stopRecordingVideo() {
        try {
            // Stopping the repeating request and aborting in-flight captures first means no more
            // frames reach the recorder surface while the recorder is stopped.
            _cameraCaptureSession.stopRepeating();
            _cameraCaptureSession.abortCaptures();
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }finally {
            try {
                // stop, reset and release run in this order; stop writes out the MP4 file and
                // throws when the recorder received no data.
                _mediaRecorder.stop();
                _mediaRecorder.reset();
                _mediaRecorder.release();
                // Media scanning makes the finished file visible to other apps before the callback
                // receives it.
                MediaScannerConnection.scanFile(_context, new String[]{_videoOutputFile.getPath()}, null, null);
                _callbackHandler.onRecordingStop(_videoOutputFile);
            } catch (Exception e) {
                e.printStackTrace();
                // A recorder whose stop() threw is released all the same.
                if (_mediaRecorder != null) _mediaRecorder.release();
                // A partly written file is deleted so a failed clip doesn't stay in the output
                // folder.
                if (_videoOutputFile != null) {
                    _videoOutputFile.delete();
                    _videoOutputFile = null;
                }
            } finally {
                _videoOutputFile = null;
                // Rebuilding the session restores the preview and, when recording is enabled,
                // calls initializeMediaRecorder again, so the next click records into a new file
                // with a new recorder.
                createCameraPreviewSession();
            }
        }
    }

    /**
     * The setters follow MediaRecorder's required order: sources, then output format, then file,
     * encoder settings and encoders; prepare is called later in createCameraPreviewSession.
     */
    @Override
    protected void initializeMediaRecorder() throws IOException {
        _mediaRecorder = new MediaRecorder();
        // A new timestamped file is chosen for every recorder, so each clip gets its own name.
        _videoOutputFile = generateVideoOutputFile();
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(_videoOutputFile.getAbsolutePath());
        // 10,000,000 bits per second, that is 10 Mbit/s, at 30 frames per second.
        _mediaRecorder.setVideoEncodingBitRate(10000000);
        _mediaRecorder.setVideoFrameRate(30);
        // _videoSize has to be set through setVideoSize before this point, or this line throws
        // NullPointerException.
        _mediaRecorder.setVideoSize(_videoSize.getWidth(), _videoSize.getHeight());
        _mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The hint is the degree value that ORIENTATIONS maps the display rotation to, e.g. 90 for
        // ROTATION_0.
        _mediaRecorder.setOrientationHint(getOrientation());
    }

    /**
     * Called from onOpened and after each stop; a newly created session replaces any previous one
     * on the device.
     */
    private void createCameraPreviewSession() {
        // Returns without doing anything until the device is open, the texture is available and a
        // preview size is set, so early calls have no effect.
        if (_cameraDevice == null || !_previewView.isAvailable() || _previewSize == null) return;

        try {
            SurfaceTexture surfaceTexture = _previewView.getSurfaceTexture();
            // The texture's default buffer size sets the resolution the camera delivers into the
            // preview surface.
            surfaceTexture.setDefaultBufferSize(_previewSize.getWidth(), _previewSize.getHeight());
            // The record template is used for the one request that serves both the preview and the
            // recorder target.
            _previewCaptureRequestBuilder = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfacesList = new ArrayList<>();

            Surface previewSurface = new Surface(surfaceTexture);
            surfacesList.add(previewSurface);
            // Every surface added as a request target is also put in surfacesList, since a capture
            // request may only target outputs the session was configured with.
            _previewCaptureRequestBuilder.addTarget(previewSurface);
            if (_canRecord) {
                initializeMediaRecorder();
                Surface mcSurface = new Surface(surfaceTexture);
                _mediaRecorder.setPreviewDisplay(mcSurface);
                // prepare must come before getSurface, which returns a usable input surface only
                // once the recorder is prepared.
                _mediaRecorder.prepare();
                Surface recordSurface = _mediaRecorder.getSurface();
                // Because the repeating request already targets the recorder surface, frames reach
                // it as soon as startRecordingVideo calls start.
                surfacesList.add(recordSurface);
                _previewCaptureRequestBuilder.addTarget(recordSurface);
            }
            CameraCaptureSession.StateCallback cameraCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed between session creation and this callback;
                    // in that case the session is left unused.
                    if (_cameraDevice != null) {
                        try {
                            // Auto white balance, auto exposure, continuous video autofocus and
                            // stabilisation are all set on the shared builder before the request
                            // is built.
                            _previewCaptureRequestBuilder.set(
                                    CaptureRequest.CONTROL_AWB_MODE,
                                    CaptureRequest.CONTROL_AWB_MODE_AUTO
                            );
                            _previewCaptureRequestBuilder.set(
                                    CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON
                            );
                            _previewCaptureRequestBuilder.set(
                                    CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                            );
                            _previewCaptureRequestBuilder.set(
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                            );
                            _previewCaptureRequest = _previewCaptureRequestBuilder.build();
                            // The session is stored only once it is configured, and this is where
                            // stopRecordingVideo and closeCamera find it.
                            _cameraCaptureSession = session;
                            HandlerThread ht = new HandlerThread("CameraPreview");
                            ht.start();
                            // The repeating request runs on the background handler and keeps the
                            // preview surface, and the recorder surface if present, supplied with
                            // frames until it is stopped or the session closes.
                            _cameraCaptureSession.setRepeatingRequest(
                                    _previewCaptureRequest,
                                    _cameraCaptureSessionCallback,
                                    _backgroundHandler
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            };
            _cameraDevice.createCaptureSession(surfacesList, cameraCaptureSessionStateCallback, _backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
