package fr.inria.mimove.quantifiedself.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Lets callers skip branching on the API level themselves.
 */
public class PermissionUtils {

    /**
     * Runtime permissions exist from API 23 (Marshmallow) on.
     */
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Below API 23 permissions are granted at install time, so this is always true there.
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        if (!isMarshmallow()) {
            return true;
        }
        // This is only reached on API 23 and above.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with the given request code.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // Returns at once; whether the permission was granted is only known in the callback.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
