/*
 * Stand-in for androidx.core (ActivityCompat), which no registry here serves.
 * Only the member that this library calls, handing the request to the platform.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
