/*
 * Robolectric tests of the roulette challenge screen, opened from the home screen before each
 * test. Setup gives every sound 6000 ms of media info and records each MediaPlayer shadow in
 * `_players` in creation order, so `lastSound()` reads the newest player's resource id. Tests tap
 * or fling the wheel, let time pass through `Launcher`, then check the wheel's spin state, the
 * "MINE" log tag, the result dialog's images through `imageOf` and the sound that follows. The
 * tests rely on each spin writing exactly one "MINE" entry, which is how refused taps are
 * detected.
 */
package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import pelrirex.com.easyfragments.NSFragmentManager;
import quasavan.com.wethead.fragments.ChallengeFragment;
import quasavan.com.wethead.fragments.HomeFragment;
import quasavan.com.wethead.implementations.roulette.RouletteWheel;

@RunWith(RobolectricTestRunner.class)
public class RouletteTest {
    /**
     * Sounds accepted after a losing result (a "yikes" header); `APPLAUSE` holds those accepted
     * after a "safe" one.
     */
    private static final List<Integer> DUMDUM = Arrays.asList(R.raw.dumdum_1, R.raw.lose_1, R.raw.lose_2, R.raw.lose_3);
    private static final List<Integer> APPLAUSE = Arrays.asList(R.raw.applause_1, R.raw.win_1, R.raw.win_2, R.raw.win_3,
            R.raw.win_4, R.raw.win_5);

    /**
     * Filled by the create listener, so the last element is always the most recently created
     * player.
     */
    private final List<ShadowMediaPlayer> _players = new ArrayList<>();
    private MainActivity _main;
    private RouletteWheel _wheel;

    @Before
    public void openTheRouletteFromHome() {
        // the speaker: each sound lasts as long as a spin
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        // Registered before the activity opens, so even the first sound the screen makes is
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(shadow));
        _main = Launcher.openMain(null);
        _main.findViewById(R.id.btn_home_spinner).performClick();
        Launcher.idleFor(1000);
        _wheel = _main.findViewById(R.id.row_roulette);
    }

    @Test
    public void aTapSpinsTheWheelShowsTheResultAndTheDialogUnlocksTheWheel() {
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof ChallengeFragment);

        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        Launcher.idleFor(100);
        // Polls until the newest player holds the spinner sound and has reached STARTED, rather
        // than assuming it starts within a fixed time.
        Launcher.waitUntil(() -> lastSound() == R.raw.spinner
                && _players.get(_players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(_wheel.isSpinning());

        // With the 100 ms above, 5600 ms after the tap, the spin is over and its dialog is up.
        Launcher.idleFor(5500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int header = imageOf(dialog, R.id.img_dialogmessage_header);
        // The result sound becomes the newest player only after the spinner sound, so the check
        // below waits for it to replace the spinner.
        Launcher.waitUntil(() -> lastSound() != R.raw.spinner);
        // A "yikes" header must come with a `DUMDUM` sound, any other header with an `APPLAUSE`
        // one.
        assertTrue((header == R.drawable.design_message_yikes ? DUMDUM : APPLAUSE).contains(lastSound()));

        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        // The positive button both closes the dialog and unlocks the wheel.
        assertFalse(_wheel.isSpinning());

        Launcher.idleFor(1000);
        // A new tap 1000 ms later spinning the wheel proves the lock was released.
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        Launcher.idleFor(100);
        assertTrue(_wheel.isSpinning());
    }

    @Test
    public void aFlingDownSpinsOneWayAndAFlingUpTheOther() {
        View base = _main.findViewById(R.id.img_roulette_base);

        // Positive dy moves the finger down the screen, which logs the negative-angle generator;
        // negative dy logs the positive one.
        fling(base, 300);
        Launcher.idleFor(100);
        assertTrue(_wheel.isSpinning());
        assertTrue(lastLog("MINE").startsWith("generateNegativeRotateAngle"));

        // The first spin must end and its dialog be confirmed, or the wheel would stay locked and
        // the second fling would be refused.
        finishSpin();
        fling(base, -300);
        Launcher.idleFor(100);
        assertTrue(_wheel.isSpinning());
        assertTrue(lastLog("MINE").startsWith("generateRotateAngle"));
    }

    @Test
    public void theDialogsImagesAndSoundFollowTheResultCode() {
        ChallengeFragment fragment = (ChallengeFragment) NSFragmentManager.getInstance().getCurrentFragment();
        // Indexed by result code 0 to 4: header drawable first, message drawable second.
        int[][] expected = {
                {R.drawable.design_message_yikes, R.drawable.design_message_pull_one_respin},
                {R.drawable.design_message_yikes, R.drawable.design_message_pull_one},
                {R.drawable.design_message_safe, R.drawable.design_message_skip},
                {R.drawable.design_message_yikes, R.drawable.design_message_pull_two},
                {R.drawable.design_message_safe, R.drawable.design_message_reverse}};
        for (int code = 0; code < expected.length; code++) {
            // Snapshot of the player count so the wait below targets the player created for this
            // code, not an earlier one.
            int sounds = _players.size();
            fragment.onRouletteResult(code);
            Launcher.idleFor(300);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(expected[code][0], imageOf(dialog, R.id.img_dialogmessage_header));
            assertEquals(expected[code][1], imageOf(dialog, R.id.img_dialog_message_message));
            // A new player reports source id 0 until its sound is set, so both conditions are
            // needed.
            Launcher.waitUntil(() -> _players.size() > sounds && _players.get(sounds).getSourceResId() != 0);
            // Codes 2 and 4 are the "safe" rows above and must play applause; the rest must play a
            // losing sound.
            assertTrue((code == 2 || code == 4 ? APPLAUSE : DUMDUM).contains(lastSound()));
            dialog.findViewById(R.id.btn_dialog_positive).performClick();
        }
    }

    @Test
    public void aTapWhileSpinningIsRefusedUntilTheLockIsReleased() {
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        Launcher.idleFor(1000);
        // The second tap comes 1000 ms into the spin; one "MINE" entry after the spin shows it
        // started nothing.
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        Launcher.idleFor(5500);
        assertEquals(1, ShadowLog.getLogsForTag("MINE").size());

        // the result dialog is up and the wheel still locked
        Launcher.idleFor(1000);
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        // At about 7500 ms the result dialog is up and the tap is still refused.
        assertEquals(1, ShadowLog.getLogsForTag("MINE").size());

        // Releasing the lock directly, without the dialog's button, is enough to let the next tap
        // spin.
        _wheel.releaseSpinLock();
        Launcher.idleFor(1000);
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        assertEquals(2, ShadowLog.getLogsForTag("MINE").size());
    }

    @Test
    public void aResultSoundIsNeverPickedTwiceInARow() {
        WetHeadApplication application = (WetHeadApplication) _main.getApplication();
        // With two entries, each pick must differ from the one before, so 50 picks must alternate.
        int last = application.randomizeFromList(new int[] {R.raw.win_1, R.raw.win_2});
        for (int i = 0; i < 50; i++) {
            int next = application.randomizeFromList(new int[] {R.raw.win_1, R.raw.win_2});
            assertNotEquals(last, next);
            last = next;
        }
        // With a single entry there is nothing else to pick, and the call returns 0 rather than
        // that entry.
        assertEquals(0, application.randomizeFromList(new int[] {R.raw.dumdum_1}));
    }

    @Test
    public void cancellingTheResultDialogOrTheHamburgerLeavesForHome() {
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        Launcher.idleFor(6000);
        // Cancelling, unlike the positive button, leaves the screen for home.
        ShadowDialog.getLatestDialog().cancel();
        Launcher.idleFor(1000);
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);

        _main.findViewById(R.id.btn_home_spinner).performClick();
        Launcher.idleFor(1000);
        _main.findViewById(R.id.ibtn_challenge_hamburger).performClick();
        Launcher.idleFor(1000);
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void leavingDuringASpinStopsItsSoundTimerAndResult() {
        // back while the spin sound is being made ready
        CountDownLatch back = new CountDownLatch(1);
        // Holds whichever thread creates the player for up to 10 s, keeping the spin sound in
        // preparation until back has been pressed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            _players.add(shadow);
            try {
                back.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Counted before the tap so the end of this spin's timer can be seen as the count falling
        // below it.
        long timers = reflectionTimers();
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        Launcher.waitUntil(() -> !_players.isEmpty());
        _main.onBackPressed();
        Launcher.idleFor(1000);
        back.countDown();
        // Waits for either state so a sound that wrongly started fails on the assertion below
        // instead of hanging.
        Launcher.waitUntil(() -> EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.END)
                .contains(_players.get(0).getState()));
        assertEquals(ShadowMediaPlayer.State.END, _players.get(0).getState());
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
        // The spin's timer thread must end after leaving.
        Launcher.waitUntil(() -> reflectionTimers() < timers);

        // the app ends just after the wheel stops, before its result shows
        _main.findViewById(R.id.btn_home_spinner).performClick();
        Launcher.idleFor(1000);
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        // 1000 + 5100 ms after opening the screen the wheel has stopped, per the comment above;
        // the activity is then destroyed and 500 ms pass so the pending result runs against it,
        // and the test passes if nothing throws.
        Launcher.idleFor(5100);
        Launcher._main.pause().stop().destroy();
        Launcher._main = null;
        Launcher.idleFor(500);
    }

    @Test
    public void whenNoSoundCanBePlayedTheWheelStillSpinsAndShowsItsResult() {
        // No source gets media info, so no sound can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        _main.findViewById(R.id.ibtn_roulette_button).performClick();
        Launcher.idleFor(5500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The second player is the result sound; its existence shows the result was reached even
        // though the spinner sound failed.
        Launcher.waitUntil(() -> _players.size() == 2 && _players.get(1).getSourceResId() != 0);
        // 200 ms of wall-clock time for any sound failure to surface; the dialog must still be
        // showing after it.
        long end = System.currentTimeMillis() + 200;
        Launcher.waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void finishSpin() {
        // 6000 ms covers a full spin, after which the positive button unlocks the wheel for the
        // next gesture.
        Launcher.idleFor(6000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Launcher.idleFor(1000);
    }

    private static long reflectionTimers() {
        // `java.util.Timer` names its thread "Timer-" plus a number, so this counts the live
        // threads of all such timers.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    private int lastSound() {
        return _players.isEmpty() ? 0 : _players.get(_players.size() - 1).getSourceResId();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws if the tag has no entries, so callers must first cause at least one log.
        return logs.get(logs.size() - 1).msg;
    }

    private static int imageOf(Dialog dialog, int id) {
        // The Robolectric shadow tells which drawable resource the image was created from.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger moving dy pixels over the view within 30 ms. */
    private static void fling(View view, int dy) {
        // All events share this down time so the view sees them as one gesture.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starts half of dy above the centre so the gesture is centred: for dy = 300 on a view 400
        // high, y goes from 50 to 350.
        float y = view.getHeight() / 2f - dy / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two moves at a third and two thirds of dy, 10 ms apart, then the finger lifts at full dy
        // after 30 ms, giving a fast fling.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y + dy / 3f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, y + 2 * dy / 3f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
