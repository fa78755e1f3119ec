/*
 * Turns an uncaught throwable into a crash screen. uncaughtException writes the full stack trace
 * into a string and starts CrashActivity with it as an extra, through the activity given at
 * construction. It then kills the current process.
 */
package quasavan.com.wethead;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/***********************************************************************************************************************
 * Catches the exceptions that no thread handles, shows their stack trace in CrashActivity and ends the process.
 **********************************************************************************************************************/
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Activity _activity;

    public CrashHandler(Activity activity) {
        _activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter report = new StringWriter();
        // The PrintWriter writes into the StringWriter, so report holds the trace text, whose
        // first line is the exception's class and message.
        exception.printStackTrace(new PrintWriter(report));

        Intent intent = new Intent(_activity, CrashActivity.class);
        intent.putExtra(CrashActivity.CRASH_REPORT_TAG, report.toString());
        // The crash screen starts in a task of its own, since the process behind the current
        // screen is killed right after.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _activity.startActivity(intent);

        // Runs once the start request is sent; the process ends here and nothing after this call
        // runs.
        Process.killProcess(Process.myPid());
    }
}
