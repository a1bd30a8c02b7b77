package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's ActivityCompat: hands each call on to Activity (API 23+). */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
