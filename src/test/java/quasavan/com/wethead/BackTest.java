/*
 * Robolectric tests of the back button on the main screen. Back from a game returns to home, and
 * two presses close together on home open the exit dialog. Presses further apart only repeat the
 * hint. NSFragmentManager's page stack grows on putFragment and shrinks on goBack. Each test opens
 * a fresh MainActivity through Launcher and moves the main looper's clock with idleFor.
 */
package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pelrirex.com.easyfragments.NSFragmentManager;
import quasavan.com.wethead.fragments.ChallengeFragment;
import quasavan.com.wethead.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    private MainActivity _main;

    @Before
    public void openHome() {
        _main = Launcher.openMain(null);
    }

    @Test
    public void backLeavesAGameForHomeAndTwiceOnHomeAsksToExit() {
        // The spinner button opens a game; the idle lets the fragment change finish before back is
        // pressed.
        _main.findViewById(R.id.btn_home_spinner).performClick();
        Launcher.idleFor(1000);
        _main.onBackPressed();
        Launcher.idleFor(1000);
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
        assertTrue(_main.findViewById(R.id.btn_home_spinner).isEnabled());

        // On home, the first press only shows the hint toast.
        _main.onBackPressed();
        assertEquals(_main.getString(R.string.confirm_hit_back), ShadowToast.getTextOfLatestToast());
        Launcher.idleFor(1000);
        // One second after the hint, this press falls inside the window and opens the exit dialog.
        _main.onBackPressed();

        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(_main.getString(R.string.closing_wet_head),
                ((TextView) exit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(_main.getString(R.string.confirm_exit),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the dialog and leaves the activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.idleFor(100);
        assertFalse(exit.isShowing());
        assertFalse(_main.isFinishing());
    }

    @Test
    public void aSecondPressAfterTwoSecondsOnlyShowsTheHintAgain() {
        _main.onBackPressed();
        Dialog before = ShadowDialog.getLatestDialog();
        // 2100 ms is past the two-second window, so the next press starts over instead of opening
        // the dialog.
        Launcher.idleFor(2100);
        ShadowToast.reset();
        _main.onBackPressed();

        // The latest dialog is still the same object, so no exit dialog was created.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(_main.getString(R.string.confirm_hit_back), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void putPushesTheCurrentFragmentOnThePageStackAndBackPopsIt() {
        NSFragmentManager manager = NSFragmentManager.getInstance();
        // Home is the root page, so the stack starts empty.
        assertTrue(manager.getCurrentPageStack().isEmpty());

        manager.putFragment(ChallengeFragment.TAG);
        Launcher.idleFor(1000);
        // putFragment pushed the tag of the page that was showing, home, before switching.
        assertEquals(Arrays.asList(HomeFragment.TAG), manager.getCurrentPageStack());
        assertTrue(manager.getCurrentFragment() instanceof ChallengeFragment);

        assertTrue(manager.goBack());
        Launcher.idleFor(1000);
        assertTrue(manager.getCurrentPageStack().isEmpty());
        assertTrue(manager.getCurrentFragment() instanceof HomeFragment);
        // With the stack empty again, goBack has nothing to pop and reports false.
        assertFalse(manager.goBack());
    }
}
