package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;

/**
 * The host's part of a run: the stand-in game server, the start from the launcher activity, carrying the intents
 * that the app starts, and letting the main looper run while the app waits on the server.
 */
final class Launcher {

    /** The MainActivity the host runs: the tests drive its lifecycle, and it is ended before the next is started. */
    static ActivityController<MainActivity> _main;

    private Launcher() {
    }

    /** Starts the stand-in server once per JVM, unless wethead.api already points at one. */
    static void startGameServer() throws IOException {
        if (System.getProperty("wethead.api") == null) {
            HttpServer server = GameServer.start(0);
            System.setProperty("wethead.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/authorisation/");
        }
    }

    /** Runs what is due on the main looper, its clock stopped, until the condition holds; fails after ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the clock run, as the user's time passes between taps. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app with no stored token, lets it log in and opens the MainActivity that it starts. */
    static MainActivity loginToMain() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        PreferenceValues.setToken("");
        splash.setup();
        waitUntil(() -> !PreferenceValues.getToken().isEmpty());
        idleFor(750);
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return openMain(main);
    }

    /** Opens MainActivity with the intent, after ending the one of the run before. */
    static MainActivity openMain(Intent intent) {
        if (_main != null) {
            _main.pause().stop().destroy();
        }
        _main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleFor(1000);
        return _main.get();
    }
}
