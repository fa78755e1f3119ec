/*
 * Robolectric tests of the login that SplashActivity runs against the local game server. With no
 * token, the app logs in, stores its credentials and opens MainActivity. A stored token skips the
 * login. A wrong password leaves the token empty and the splash open.
 */
package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Sets wethead.api before any activity is built; later calls in the same JVM keep the
        // server already running.
        Launcher.startGameServer();
    }

    @Test
    public void firstLaunchLogsInStoresTheCredentialsAndOpensMain() {
        MainActivity main = Launcher.loginToMain();

        assertFalse(PreferenceValues.getToken().isEmpty());
        assertFalse(PreferenceValues.getPassword().isEmpty());
        assertEquals("password", PreferenceValues.getGrantType());
        assertEquals("wethead", PreferenceValues.getClientId());
        assertFalse(PreferenceValues.getClientSecret().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void storedTokenSkipsTheLogin() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        // Set before setup so the splash already finds a token when it is created.
        PreferenceValues.setToken("stored-token");
        splash.setup();
        // The same 750 ms that loginToMain waits before reading the intent for MainActivity.
        Launcher.idleFor(750);

        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("stored-token", PreferenceValues.getToken());
    }

    @Test
    public void refusedLoginStaysOnTheSplash() {
        // A full login runs first and stores credentials; the next splash then starts with an
        // empty token and a changed password.
        Launcher.loginToMain();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        PreferenceValues.setToken("");
        PreferenceValues.setPassword("wrong");
        splash.setup();

        // Runs the looper until the request has logged its outcome, then gives the splash a second
        // to act on it.
        Launcher.waitUntil(() -> !ShadowLog.getLogsForTag("Login Post").isEmpty());
        Launcher.idleFor(1000);

        // The status and message of the refusal are the first entry under this tag, and no
        // activity was started afterwards.
        assertEquals("Error: 401 - wrong password", ShadowLog.getLogsForTag("Login Post").get(0).msg);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertEquals("", PreferenceValues.getToken());
    }
}
