/*
 * Shared base for the camera implementations: it reads settings from its Builder, owns the
 * background HandlerThread and the MediaRecorder, and turns record-button clicks into start and
 * stop calls. The constructor enables recording only when a capture button was supplied, then
 * setUp creates the output folder and registers this object as the button's click listener.
 * Subclasses build the preview and prepare the recorder; startRecordingVideo here only starts
 * whatever recorder they prepared, and stopRecordingVideo is left to them. Builder.build chooses
 * the implementation from the running API level.
 */
package pelrirex.com.easycam;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public abstract class CameraBase implements View.OnClickListener {
    /**
     * Maps a display rotation constant to the degree value used as the recorder's orientation
     * hint; it is filled in the static block below.
     */
    protected static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    protected ICameraCallback _callbackHandler;
    protected Handler _backgroundHandler;
    protected HandlerThread _backgroundThread;
    protected MediaRecorder _mediaRecorder;
    private File _videoOutputDirectory;

    //control
    protected boolean _canRecord = false;
    /**
     * Changed only in onPostExecute after a start or stop task finishes, and read to choose the
     * next action.
     */
    protected boolean _isRecording = false;
    protected ImageButton _captureVideo;
    protected int _startRecordingResourceId;
    protected int _stopRecordingResourceId;

    protected Context _context;
    private String _outputDirectoryName;
    /**
     * Debounce flag: set when a click is accepted and cleared 1.5 seconds after the task finishes,
     * so clicks in between are ignored.
     */
    private boolean _recordButtonTriggered = false;

    protected CameraBase() {}

    /**
     * Recording is enabled only when the builder got a capture button; setUp runs last because it
     * needs _canRecord and the copied directory name.
     */
    protected CameraBase(Builder builder) {
        _context = builder.getContext();
        _outputDirectoryName = builder.getOutputDirectoryName();
        _callbackHandler = builder.getCallbackHandler();
        if (builder.getCaptureVideo() != null) {
            _captureVideo = builder.getCaptureVideo();
            _startRecordingResourceId = builder.getStartRecordingResourceId();
            _stopRecordingResourceId = builder.getStopRecordingResourceId();
            _canRecord = true;
        }
        setUp();
    }

    protected void setUp() {
        if (_canRecord) {
            setVideoOutputDirectory(_outputDirectoryName);
            _captureVideo.setOnClickListener(this);
        }
    }


    /**
     * The folder sits under the shared Movies directory, and mkdir creates only its last level.
     */
    private void setVideoOutputDirectory(String directoryName) {
        String rootPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).toString();
        String filepath = rootPath + File.separator + directoryName;
        _videoOutputDirectory = new File(filepath);
        if (!_videoOutputDirectory.exists()) {
            _videoOutputDirectory.mkdir();
        }
    }

    /**
     * Two calls within the same second return the same File.
     */
    protected File generateVideoOutputFile() {
        // Names have one-second resolution, on the 24-hour clock.
        String timeStamp = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss").format(Calendar.getInstance().getTime()) + ".mp4";
        return new File(_videoOutputDirectory, timeStamp);
    }

    @Override
    public void onClick(View view) {
        // The callback can veto any click by returning false.
        if (!_callbackHandler.onClickReceived()) {
            return;
        }
        if (view.equals(_captureVideo)) {
            // Clicks that arrive while a previous toggle is still running, or within its 1.5
            // second cool-down, return here.
            if (_recordButtonTriggered) return;
            _recordButtonTriggered = true;
            // get() makes onClick wait until doInBackground has finished; onPostExecute is posted
            // to the main thread and so runs after onClick returns, which is when the icon and
            // _isRecording change.
            try {
                if (!_isRecording) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        public Void doInBackground(Void... voids) {
                            startRecordingVideo();
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void v) {
                            _captureVideo.setImageResource(_stopRecordingResourceId);
                            _isRecording = true;
                            // new Handler() binds to the looper of the thread running
                            // onPostExecute, the main thread, so the flag is cleared there.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _recordButtonTriggered = false;
                                }
                            }, 1500);
                        }
                    }.execute().get();
                } else {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        public Void doInBackground(Void... voids) {
                            stopRecordingVideo();
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void v) {
                            _captureVideo.setImageResource(_startRecordingResourceId);
                            _isRecording = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _recordButtonTriggered = false;
                                }
                            }, 1500);
                        }
                    }.execute().get();
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    static {
        // For example, a display at Surface.ROTATION_90 yields 0 and one at ROTATION_270 yields
        // 180.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public int getOrientation() {
        // The display rotation is read on every call, so the hint follows how the device is held
        // when the recorder is set up.
        int rotation = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        return ORIENTATIONS.get(rotation);
    }

    /**
     * Only starts the background thread; subclasses open the device after calling this.
     */
    public void openCamera() {
        openBackgroundThread();
    }

    public void closeCamera() {
        // Only Camera2Implementation stops the background thread here; the recorder is released
        // for either implementation when recording is enabled.
        if (this instanceof Camera2Implementation) {
            closeBackgroundThread();
        }

        if (_canRecord && _mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    public void startRecordingVideo() {
        try {
            // The recorder exists only after a subclass has prepared it; an unprepared or already
            // started recorder throws IllegalStateException, which is printed and otherwise
            // ignored.
            if (_mediaRecorder != null) {
                _mediaRecorder.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public abstract void stopRecordingVideo();

    protected abstract void initializeMediaRecorder() throws IOException;

    protected void openBackgroundThread() {
        // Camera callbacks and session requests are delivered on this thread through
        // _backgroundHandler.
        _backgroundThread = new HandlerThread("Camera2 Background Thread");
        _backgroundThread.start();
        _backgroundHandler = new Handler(_backgroundThread.getLooper());
    }

    protected void closeBackgroundThread() {
        // From API 18, quitSafely lets messages already due run before the looper stops; on older
        // releases quit drops them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            _backgroundThread.quitSafely();
        } else {
            _backgroundThread.quit();
        }

        try {
            // The fields are cleared only after join returns, so an interrupted join leaves them
            // set.
            _backgroundThread.join();
            _backgroundThread = null;
            _backgroundHandler = null;
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /* ACCESSOR METHODS */
    public boolean isRecording() {
        return _isRecording;
    }

    public abstract View getPreview();

    public static class Builder {
        private Context _context;
        private String _outputDirectoryName;

        private ImageButton _captureVideo;
        private int _startRecordingResourceId;
        private int _stopRecordingResourceId;

        private ImageButton _captureImage;
        private ICameraCallback _callbackHandler;

        protected Builder() {}

        public Builder(@NonNull Context context,
                       @NonNull String outputDirectoryName,
                       @NonNull ICameraCallback callbackHandler) {
            _context = context;
            _outputDirectoryName = outputDirectoryName;
            _callbackHandler = callbackHandler;
        }

        /**
         * Optional: without this call _canRecord stays false, so no output folder is made and no
         * click listener is set.
         */
        public Builder captureVideo(@NonNull ImageButton captureVideo,
                                    @NonNull int startRecordingResourceId,
                                    @NonNull int stopRecordingResourceId) {
            _captureVideo = captureVideo;
            _startRecordingResourceId = startRecordingResourceId;
            _stopRecordingResourceId = stopRecordingResourceId;
            return this;
        }

        public CameraBase build() {
            CameraBase simpleCamera;
            // API 21 and above get the camera2 implementation; older devices get
            // CameraImplementation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                simpleCamera = new Camera2Implementation(this);
            } else {
                simpleCamera = new CameraImplementation(this);
            }
            return simpleCamera;
        }

        /* accessor methods */
        public Context getContext() {
            return _context;
        }

        public String getOutputDirectoryName() {
            return _outputDirectoryName;
        }

        public ImageButton getCaptureVideo() {
            return _captureVideo;
        }

        public int getStartRecordingResourceId() {
            return _startRecordingResourceId;
        }

        public int getStopRecordingResourceId() {
            return _stopRecordingResourceId;
        }

        public ICameraCallback getCallbackHandler() {
            return _callbackHandler;
        }
    }
}
