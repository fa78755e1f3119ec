/*
 * Robolectric test that an exception no thread catches ends on the crash screen. A thread throws
 * while MainActivity is open. The test then checks the intent started from MainActivity, builds
 * CrashActivity from that intent and reads the report it shows.
 */
package quasavan.com.wethead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionOpensCrashActivityWithItsReport() throws Exception {
        MainActivity main = Launcher.openMain(null);
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("the game broke");
        });
        failing.start();
        // join returns once the thread has died, and the uncaught-exception handler runs on that
        // thread before it dies.
        failing.join();

        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), report.getComponent().getClassName());
        assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, report).setup().get();
        String text = ((TextView) crash.findViewById(R.id.txt_crashinfo)).getText().toString();
        // The report begins with the exception's toString, and the trace includes a frame from
        // this test's lambda.
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: the game broke"));
        assertTrue(text, text.contains("CrashReportTest"));
    }
}
