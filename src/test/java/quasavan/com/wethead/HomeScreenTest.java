/*
 * Robolectric tests of the home screen. The three buttons are shown, and the order button opens
 * the order page through a view intent. Home comes back after the activity is recreated. The
 * German and Portuguese resource qualifiers change the order button and the logo's padding.
 */
package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelrirex.com.easyfragments.NSFragmentManager;
import quasavan.com.wethead.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsItsButtonsAndOrderOpensTheOrderPage() {
        MainActivity activity = Launcher.openMain(null);

        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
        View spinner = activity.findViewById(R.id.btn_home_spinner);
        View trivia = activity.findViewById(R.id.btn_home_trivia);
        View order = activity.findViewById(R.id.btn_home_order);
        // isShown is true only when each parent is visible too, so the screen around the buttons
        // must be up.
        assertTrue(spinner.isShown() && trivia.isShown() && order.isShown());

        order.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL is read from resources, so it follows the locale the test runs under.
        assertEquals(Uri.parse(activity.getString(R.string.order_toy_url)), intent.getData());
    }

    @Test
    public void homeComesBackWhenTheActivityIsRecreated() {
        Launcher.openMain(null);
        // recreate destroys the activity and creates a new one; the idle lets the fragment come
        // back.
        Launcher._main.recreate();
        Launcher.idleFor(1000);
        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
        // _main.get() returns the new activity, not the one from before recreate.
        assertTrue(Launcher._main.get().findViewById(R.id.btn_home_trivia).isShown());
    }

    @Test
    @Config(qualifiers = "de")
    public void germanHidesTheOrderButtonAndKeepsItsPlace() {
        MainActivity activity = Launcher.openMain(null);

        // INVISIBLE keeps the button's place in the layout, unlike GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_home_order).getVisibility());
        assertEquals(0, activity.findViewById(R.id.logo).getPaddingTop());
    }

    @Test
    @Config(qualifiers = "pt-xhdpi")
    public void portuguesePadsTheLogoBy25dp() {
        MainActivity activity = Launcher.openMain(null);

        View logo = activity.findViewById(R.id.logo);
        // xhdpi has a density of 2, so 25 dp of padding becomes 50 px.
        assertEquals(50, logo.getPaddingLeft());
        assertEquals(50, logo.getPaddingBottom());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_home_order).getVisibility());
    }
}
