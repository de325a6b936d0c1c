package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's AppCompatActivity, which no registry here serves:
 * the app's screens get everything they call from the framework's Activity.
 */
public class AppCompatActivity extends Activity {
}
