/*
 * Robolectric tests of the trivia screen against the game server, started once for the whole
 * class. Before each test the app logs in, opens trivia from home, answers no to recording and
 * waits for the first question load, counted by `loads()` from "called onFinish" log entries.
 * Tests answer through `answer()`, which waits 600 ms after the tap, and check the question text,
 * answer buttons, timer bar and the result dialog's image. They cover the order of difficulty,
 * each question's time, a timeout, leaving and reopening the app, repeated taps and the language
 * qualifier.
 */
package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import pelrirex.com.easyfragments.NSFragmentManager;
import quasavan.com.wethead.fragments.HomeFragment;
import quasavan.com.wethead.fragments.TriviaFragment;

@RunWith(RobolectricTestRunner.class)
public class TriviaTest {
    private MainActivity _main;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once, so every test's login goes to the same server instance.
        Launcher.startGameServer();
    }

    /** Logs in, taps trivia on the home screen, answers no to recording and waits for the first question. */
    @Before
    public void openTriviaFromHome() {
        _main = Launcher.loginToMain();
        _main.findViewById(R.id.btn_home_trivia).performClick();
        Dialog inquiry = ShadowDialog.getLatestDialog();
        inquiry.findViewById(R.id.btn_dialog_no).performClick();
        Launcher.idleFor(100);
        // Ensures the first questions have arrived before any test reads the screen.
        Launcher.waitUntil(() -> loads() > 0);
    }

    @Test
    public void questionsFromTheServerAreShownTimedAndAnsweredWithDialogs() {
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof TriviaFragment);
        // The newest dialog is still the loading dialog, which has already been hidden.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(_main.getString(R.string.load_questions), shadowOf(loading).getMessage());
        assertFalse(loading.isShowing());
        // the easiest questions come first: the last of them in the file is on top
        assertEquals("Which gas do trees take from the air?", question());
        assertEquals(4, answers().getChildCount());
        assertEquals(TriviaFragment.DURATION_EASY, timer().getMax());
        assertEquals(R.drawable.design_header_environment,
                shadowOf(((ImageView) _main.findViewById(R.id.img_trivia_header)).getDrawable()).getCreatedFromResId());

        answer("Carbon dioxide");
        Dialog correct = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.design_message_correct, dialogImage(correct));
        correct.findViewById(R.id.btn_dialog_positive).performClick();
        assertFalse(correct.isShowing());
        assertEquals("How many players of one team are on the pitch in a football match?", question());

        // Waits past the 750 ms window that follows the first answer's tap, or this answer would
        // be ignored.
        Launcher.idleFor(1000);
        answer("9");
        assertEquals(R.drawable.design_message_wrong, dialogImage(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void questionsComeByDifficultyWithTheirTimeAndReloadWhenNoneAreLeft() {
        List<Integer> durations = new ArrayList<>();
        // Eight questions, each answered with its first button after a 1000 ms wait; each timer's
        // maximum is recorded before answering.
        for (int i = 0; i < 8; i++) {
            durations.add(timer().getMax());
            Launcher.idleFor(1000);
            answer(((Button) answers().getChildAt(0)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        }
        // Three questions at 30000 ms, three at 25000 ms, then two at 20000 ms: the time shrinks
        // as difficulty rises.
        assertEquals(Arrays.asList(30000, 30000, 30000, 25000, 25000, 25000, 20000, 20000), durations);

        // Once the eight are used up, a reload brings back the first, easiest question with its
        // easy duration.
        Launcher.waitUntil(() -> "Which gas do trees take from the air?".equals(question()));
        assertEquals(TriviaFragment.DURATION_EASY, timer().getMax());
    }

    @Test
    public void whenTheTimeRunsOutTheWrongDialogShows() {
        // At 29000 ms the time has not run out, and the bar shows at least 28000 ms spent.
        Launcher.idleFor(29000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(timer().getProgress() >= 28000);

        // 30600 ms in, the 30000 ms easy limit has passed along with the half-second delay before
        // the dialog, so the wrong dialog shows and the bar is full.
        Launcher.idleFor(1600);
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertTrue(wrong.isShowing());
        assertEquals(R.drawable.design_message_wrong, dialogImage(wrong));
        assertEquals(TriviaFragment.DURATION_EASY, timer().getProgress());
    }

    @Test
    public void afterTheAppIsLeftAndOpenedAgainTheTimerGoesOnWhereItStopped() {
        Launcher.idleFor(5000);
        Launcher._main.pause().stop();
        Launcher.idleFor(3000);
        Launcher._main.start().resume();
        Launcher.idleFor(1000);
        // 5000 ms before pausing plus 1000 ms after resuming make about 6000 ms on the bar.
        assertTrue(timer().getProgress() >= 5900);

        // 6000 + 23000 = 29000 ms, still under 30000, so no dialog; 1600 ms more reaches 30600 and
        // the wrong dialog.
        Launcher.idleFor(23000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Launcher.idleFor(1600);
        assertEquals(R.drawable.design_message_wrong, dialogImage(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anAnsweredQuestionKeepsItsTimerStoppedAfterTheAppIsLeftAndOpenedAgain() {
        Launcher.idleFor(1000);
        answer("Carbon dioxide");
        Dialog correct = ShadowDialog.getLatestDialog();
        Launcher._main.pause().stop();
        Launcher._main.start().resume();
        // 31000 ms exceeds the full time, yet the newest dialog is still the correct one, so no
        // timeout fired after the answer.
        Launcher.idleFor(31000);
        assertSame(correct, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aResultDueAfterTheScreenIsLeftShowsNoDialog() {
        // the time runs out just before the user goes back home
        Launcher.idleFor(30200);
        // The time ran out at 30000 ms and its dialog is due about half a second later, so going
        // back at 30200 ms comes before it.
        _main.onBackPressed();
        Launcher.idleFor(1000);
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // an answer just before the app is ended
        _main.findViewById(R.id.btn_home_trivia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_no).performClick();
        // A second load, since this is the second visit to the screen.
        Launcher.waitUntil(() -> loads() > 1);
        Launcher.idleFor(1000);
        // A direct click skips the 600 ms wait of `answer()`, so the app is destroyed before the
        // result dialog is due; the 600 ms that follow let it come due, and the test passes if
        // nothing throws.
        answers().getChildAt(0).performClick();
        Launcher._main.pause().stop().destroy();
        Launcher._main = null;
        Launcher.idleFor(600);
    }

    @Test
    @Config(qualifiers = "fr")
    public void aLanguageWithoutQuestionsAsksTheServerOnceAndShowsNone() {
        long end = System.currentTimeMillis() + 500;
        // 500 ms of wall-clock time for any further request to show up as a second load.
        Launcher.waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, loads());
        assertEquals(0, answers().getChildCount());
    }

    @Test
    public void aSecondTapWithin750MillisecondsIsIgnored() {
        Launcher.idleFor(1000);
        answer("Carbon dioxide");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Dialog first = ShadowDialog.getLatestDialog();

        // 600 ms after the last answer
        answer("11");
        // The tap is refused: the newest dialog is still the one from before.
        assertSame(first, ShadowDialog.getLatestDialog());

        // Now 1200 ms after the first answer, past the 750 ms window, so the tap counts and "11"
        // is correct.
        answer("11");
        assertEquals(R.drawable.design_message_correct, dialogImage(ShadowDialog.getLatestDialog()));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanAsksForTheGermanQuestions() {
        // The "de" qualifier brings the German set, whose easiest question is the same as in
        // English.
        assertEquals("Welches Gas nehmen Baeume aus der Luft auf?", question());
    }

    @Test
    public void theHamburgerLeavesForHome() {
        Launcher.idleFor(1000);
        _main.findViewById(R.id.ibtn_trivia_hamburger).performClick();
        Launcher.idleFor(1000);
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
    }

    private static int dialogImage(Dialog dialog) {
        // The dialog's image is the first child of the layout that holds its positive button.
        ImageView image = (ImageView) ((LinearLayout) dialog.findViewById(R.id.btn_dialog_positive).getParent()).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static long loads() {
        // The fragment logs "called onFinish" under its log tag once per question load, so this
        // counts the loads.
        return ShadowLog.getLogsForTag(TriviaFragment.WH_LOG).stream().filter(log -> log.msg.equals("called onFinish")).count();
    }

    private String question() {
        return ((TextView) _main.findViewById(R.id.txt_trivia_question)).getText().toString();
    }

    private LinearLayout answers() {
        return _main.findViewById(R.id.ll_trivia_answers);
    }

    private ProgressBar timer() {
        return _main.findViewById(R.id.pbar_trivia_timer);
    }

    /** Taps the answer's button and waits the half second before its dialog. */
    private void answer(String text) {
        // Taps every button whose text matches; with no match nothing is tapped but the 600 ms
        // still passes.
        for (int i = 0; i < answers().getChildCount(); i++) {
            Button button = (Button) answers().getChildAt(i);
            if (button.getText().toString().equals(text)) {
                button.performClick();
            }
        }
        Launcher.idleFor(600);
    }
}
