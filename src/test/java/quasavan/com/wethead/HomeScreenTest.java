package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelrirex.com.easyfragments.NSFragmentManager;
import quasavan.com.wethead.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsItsButtonsAndOrderOpensTheOrderPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(NSFragmentManager.getInstance().getCurrentFragment() instanceof HomeFragment);
        View spinner = activity.findViewById(R.id.btn_home_spinner);
        View trivia = activity.findViewById(R.id.btn_home_trivia);
        View order = activity.findViewById(R.id.btn_home_order);
        assertTrue(spinner.isShown() && trivia.isShown() && order.isShown());

        order.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.order_toy_url)), intent.getData());
    }
}
