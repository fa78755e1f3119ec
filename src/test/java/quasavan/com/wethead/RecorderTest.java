/*
 * Robolectric tests of the trivia recorder. After a login, a shadowed rear camera shows its
 * preview under the question overlay. The tests record, save or drop videos, answer questions,
 * check permissions, refuse back and menu taps while recording, and leave and reopen the app.
 * Devices supplies the camera, session and recorder shadows; Launcher supplies the server, the
 * login and the clock. CameraSession.previewing is shared static state, so each test clears it
 * before logging in.
 */
package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import pelrirex.com.easycam.Camera2Preview;
import pelrirex.com.easycam.CameraBase;
import pelrirex.com.easyfragments.NSFragmentManager;
import quasavan.com.wethead.fragments.HomeFragment;
import quasavan.com.wethead.fragments.RecorderFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.CameraSession.class, Devices.Recorder.class})
public class RecorderTest {
    // The three permissions the recorder needs, in the order the permission test expects them to
    // be asked for.
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    private MainActivity _main;

    @BeforeClass
    public static void startServer() throws Exception {
        Launcher.startGameServer();
    }

    @Before
    public void logIn() {
        // The static flag would otherwise carry a true value over from an earlier test.
        Devices.CameraSession.previewing = false;
        // Registered for each test, before the recorder can look for a camera.
        Devices.addRearCamera();
        _main = Launcher.loginToMain();
    }

    @Test
    public void recordsTheTriviaOnCameraAndKeepsTheVideo() {
        openRecorder();
        // The preview is the first child of the content view.
        assertTrue(((ViewGroup) _main.findViewById(R.id.content)).getChildAt(0) instanceof Camera2Preview);
        assertEquals("Which gas do trees take from the air?", text(R.id.txt_recorder_overlay_trivia_question));

        // The first tap starts recording and swaps the icon to stop.
        tap(R.id.ibtn_cameracontrol);
        assertEquals(R.drawable.ic_btn_recording_stop, image(_main.findViewById(R.id.ibtn_cameracontrol)));
        // 1600 ms passes before the stop tap, since a tap only 1000 ms after a start is ignored,
        // as theRecordButtonIgnoresTapsUntilAStartOrStopHasSettled shows.
        Launcher.idleFor(1600);
        tap(R.id.ibtn_cameracontrol);
        assertEquals(R.drawable.ic_btn_recording_start, image(_main.findViewById(R.id.ibtn_cameracontrol)));

        Dialog save = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.design_message_videosave_inquiry, image(save.findViewById(R.id.img_dialoginquiry_message)));
        // Yes keeps the file that the Recorder shadow wrote on stop, so exactly one video is left
        // in the folder.
        save.findViewById(R.id.btn_dialog_yes).performClick();
        assertFalse(save.isShowing());
        assertEquals(View.VISIBLE, _main.findViewById(R.id.rl_recorder_videosaved_notice).getVisibility());
        assertEquals(1, videos().length);

        Launcher.idleFor(1000);
        // Carbon dioxide answers the first question correctly, so the result panel shows the
        // correct message.
        tapAnswer("Carbon dioxide");
        assertEquals(View.VISIBLE, _main.findViewById(R.id.fl_recorder_result).getVisibility());
        assertEquals(R.drawable.design_message_correct, image(_main.findViewById(R.id.img_recorder_result_header_message)));
        Launcher.idleFor(1000);
        // The positive button hides the result and brings up the next question.
        tap(R.id.btn_recorder_result_positive);
        assertEquals(View.GONE, _main.findViewById(R.id.fl_recorder_result).getVisibility());
        assertEquals("How many players of one team are on the pitch in a football match?",
                text(R.id.txt_recorder_overlay_trivia_question));
    }

    @Test
    public void eachMissingPermissionIsAskedForInTurnAndTheRecorderOpensOnceAllAreGranted() {
        // Without the permissions, yes in the trivia dialog asks for them instead of opening the
        // recorder.
        _main.findViewById(R.id.btn_home_trivia).performClick();
        Dialog inquiry = ShadowDialog.getLatestDialog();
        inquiry.findViewById(R.id.btn_dialog_yes).performClick();
        for (String permission : PERMISSIONS) {
            // Each round sees one request for the next missing permission, in order, while the
            // dialog stays open.
            assertEquals(permission, shadowOf(_main).getLastRequestedPermission().requestedPermissions[0]);
            assertTrue(inquiry.isShowing());
            // Granting answers the pending request, after which the next permission is asked for.
            systemGrants(permission);
        }
        assertTrue(inquiry.isShowing());

        // Once all are granted, a second yes opens the recorder fragment.
        inquiry.findViewById(R.id.btn_dialog_yes).performClick();
        Launcher.idleFor(100);
        assertFalse(inquiry.isShowing());
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof RecorderFragment);
    }

    @Test
    public void noOrCancelOnTheSaveDialogDeletesTheVideo() {
        openRecorder();
        record();
        // No deletes the video that the stop wrote.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_no).performClick();
        assertEquals(0, videos().length);

        // Lets the record button accept taps again before the second recording.
        Launcher.idleFor(1600);
        record();
        // Cancelling the dialog has the same effect as no.
        ShadowDialog.getLatestDialog().cancel();
        Launcher.idleFor(100);
        assertEquals(0, videos().length);
    }

    @Test
    public void backAndTheHamburgerAreRefusedWhileRecording() {
        openRecorder();
        tap(R.id.ibtn_cameracontrol);

        _main.onBackPressed();
        // While recording, back is refused with this toast.
        assertEquals("Stop recording first.", ShadowToast.getTextOfLatestToast());
        Launcher.idleFor(1000);
        // Cleared so the next assertion only sees a toast from the hamburger tap.
        ShadowToast.reset();
        tap(R.id.ibtn_recorder_hamburger);
        assertEquals("Stop recording first.", ShadowToast.getTextOfLatestToast());
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof RecorderFragment);

        // Waits until the button takes the stop tap, then saves, after which back returns home.
        Launcher.idleFor(1600);
        tap(R.id.ibtn_cameracontrol);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        _main.onBackPressed();
        Launcher.idleFor(1000);
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void theRecordButtonIgnoresTapsUntilAStartOrStopHasSettled() {
        openRecorder();
        tap(R.id.ibtn_cameracontrol);
        Launcher.idleFor(1000);
        // This tap comes 1000 ms after the start and is ignored, so the icon still shows stop.
        tap(R.id.ibtn_cameracontrol);
        assertEquals(R.drawable.ic_btn_recording_stop, image(_main.findViewById(R.id.ibtn_cameracontrol)));

        Launcher.idleFor(800);
        // After another 800 ms, 1800 ms in all, the tap is taken and stops the recording.
        tap(R.id.ibtn_cameracontrol);
        assertEquals(R.drawable.ic_btn_recording_start, image(_main.findViewById(R.id.ibtn_cameracontrol)));
    }

    @Test
    public void afterTheAppIsLeftAndOpenedAgainTheTimerGoesOnWhereItStopped() {
        openRecorder();
        Launcher.idleFor(4000);
        Launcher._main.pause().stop();
        // Three seconds pass while the activity is stopped; the check below expects the timer not
        // to have reset.
        Launcher.idleFor(3000);
        Launcher._main.start().resume();
        Launcher.idleFor(1000);
        // Only a lower bound: the timer ran through openRecorder's last idle, the four seconds
        // before leaving and the one after returning.
        assertTrue(((ProgressBar) _main.findViewById(R.id.pbar_recorder_timer)).getProgress() >= 5900);
    }

    @Test
    public void leavingTheAppClosesTheCameraAndAnAnsweredQuestionKeepsItsResult() {
        openRecorder();
        // The question is answered before the app is left, so it has a result to keep.
        tapAnswer("Carbon dioxide");
        Launcher._main.pause().stop();
        // Stopping the activity closed the capture session.
        assertFalse(Devices.CameraSession.previewing);

        // Times the resume, which must return within one second instead of waiting for the camera.
        long start = System.nanoTime();
        Launcher._main.start().resume();
        assertTrue("the camera held up the screen", System.nanoTime() - start < 1_000_000_000L);
        // The session starts again after resume without another render call.
        Launcher.waitUntil(() -> Devices.CameraSession.previewing);
        // 31 s passes, and the answered question still shows the correct result.
        Launcher.idleFor(31000);
        assertEquals(R.drawable.design_message_correct, image(_main.findViewById(R.id.img_recorder_result_header_message)));
    }

    @Test
    public void closingTheCameraTwiceWithoutPermissionToOpenItDoesNotBlock() throws InterruptedException {
        // Built directly, outside the recorder screen, and with no permissions granted.
        CameraBase camera = new CameraBase.Builder(_main, "Wet Head", new RecorderFragment()).build();
        Thread closing = new Thread(() -> {
            camera.closeCamera();
            camera.closeCamera();
        });
        // As a daemon thread, it cannot keep the JVM running if closeCamera blocks.
        closing.setDaemon(true);
        closing.start();
        // Waits at most five seconds; a live thread afterwards means a close call blocked.
        closing.join(5000);
        assertFalse(closing.isAlive());
    }

    @Test
    @Config(qualifiers = "fr")
    public void aLanguageWithoutQuestionsAsksTheServerOnce() {
        // Granted up front, so yes opens the recorder without any permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        _main.findViewById(R.id.btn_home_trivia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        // Runs the looper for half a second of real time, so a repeated request would have time to
        // log.
        long end = System.currentTimeMillis() + 500;
        Launcher.waitUntil(() -> System.currentTimeMillis() > end);
        // Exactly one result line means the questions were asked for only once.
        assertEquals(1, ShadowLog.getLogsForTag(RecorderFragment.WH_LOG).stream()
                .filter(log -> log.msg.startsWith("get questions result")).count());
    }

    /** The user grants the permission in the system's dialog, which answers the request. */
    private void systemGrants(String permission) {
        // Granted first, so the permission is already held when the result reaches the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        Intent request;
        // Skips other activities started for a result until the permission request intent.
        do {
            request = shadowOf(_main).getNextStartedActivityForResult().intent;
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        // Built like the system's permission result: the requested names and PERMISSION_GRANTED
        // for each.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        // Delivered as the result of that request intent.
        shadowOf(_main).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Grants the permissions, answers yes to recording, and lets the camera show its preview and the question. */
    private void openRecorder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        _main.findViewById(R.id.btn_home_trivia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        Launcher.idleFor(100);
        // Answer buttons appear once the questions have loaded.
        Launcher.waitUntil(() -> ((ViewGroup) _main.findViewById(R.id.ll_recorder_overlay_trivia_answers)).getChildCount() > 0);
        // The preview opens the camera only after render hands it a texture.
        Devices.render((TextureView) ((ViewGroup) _main.findViewById(R.id.content)).getChildAt(0));
        // The preview runs once the session's repeating request has been made.
        Launcher.waitUntil(() -> Devices.CameraSession.previewing);
        Launcher.idleFor(1000);
    }

    /** Starts and stops a recording, which brings up the save dialog. */
    private void record() {
        tap(R.id.ibtn_cameracontrol);
        Launcher.idleFor(1600);
        tap(R.id.ibtn_cameracontrol);
        // The stop left a file in the folder, which the save dialog then keeps or deletes.
        assertNotEquals(0, videos().length);
    }

    private void tap(int id) {
        _main.findViewById(id).performClick();
        // 100 ms lets what the click posted run.
        Launcher.idleFor(100);
    }

    private void tapAnswer(String answer) {
        ViewGroup answers = _main.findViewById(R.id.ll_recorder_overlay_trivia_answers);
        for (int i = 0; i < answers.getChildCount(); i++) {
            // Every button whose text equals the answer is clicked; if none matches, nothing is
            // clicked.
            if (((Button) answers.getChildAt(i)).getText().toString().equals(answer)) {
                answers.getChildAt(i).performClick();
            }
        }
        Launcher.idleFor(600);
    }

    private String text(int id) {
        return ((TextView) _main.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // Returns the resource id the drawable was created from, for comparison with R.drawable
        // ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static File[] videos() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Wet Head");
        // listFiles gives null when the folder does not exist, as before any recording, and that
        // counts as no videos.
        File[] videos = folder.listFiles();
        return videos == null ? new File[0] : videos;
    }
}
