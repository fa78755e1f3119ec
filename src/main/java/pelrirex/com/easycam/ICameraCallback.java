/*
 * Hooks for recording start, recording stop with its file, and clicks.
 */
package pelrirex.com.easycam;

import java.io.File;

public interface ICameraCallback {
    void onRecordingStart();

    void onRecordingStop(File videoOutputFile);

    boolean onClickReceived();
}
