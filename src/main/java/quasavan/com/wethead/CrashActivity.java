/*
 * Shows a crash report to the user: the activity inflates its crash layout on creation and, each
 * time it starts, copies the report string from its launching intent, found under
 * CRASH_REPORT_TAG, into the info text view.
 */
package quasavan.com.wethead;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/***********************************************************************************************************************
 * Activity to be used to catch crashes from the application and inform the user of the crash details.
 **********************************************************************************************************************/
public class CrashActivity extends Activity {
    /**
     * Extra key under which the launching intent must carry the report text.
     */
    public static final String CRASH_REPORT_TAG = "CRASH_REPORT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
    }

    @Override
    public void onStart() {
        super.onStart();

        TextView reportTextView = (TextView) findViewById(R.id.txt_crashinfo);
        Bundle extras = getIntent().getExtras();
        String report = extras.getString(CRASH_REPORT_TAG);
        reportTextView.setText(report);
    }
}
