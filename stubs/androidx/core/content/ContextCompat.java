/*
 * Stand-in for androidx.core (ContextCompat), which no registry here serves.
 * Only the member that this library calls, doing the real check on the platform.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
