package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's ActivityCompat, which no registry here serves:
 * asks for the permissions through the framework's Activity, which answers in
 * onRequestPermissionsResult.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, this stub has no fallback for Android before 6.0, where
        // Activity has no requestPermissions.
        activity.requestPermissions(permissions, requestCode);
    }
}
