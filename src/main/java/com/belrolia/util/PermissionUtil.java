/*
 * Checks and requests runtime permissions for an activity or fragment, acting only on API 23 and
 * above, where permissions are granted at run time.
 */
package com.belrolia.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtil {
    public static final boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Below API 23 permissions are granted at install, so true is returned; on 23 and above a null
     * context or an empty name gives false.
     */
    public static boolean isPermissionGrant(Context context, String permission) {
        if (API23) {
            if (context == null || TextUtils.isEmpty(permission))
                return false;
            int permissionStatus = ContextCompat.checkSelfPermission(context, permission);
            return permissionStatus == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGrant(Fragment fragment, String permission) {
        if (API23) {
            if (fragment == null || TextUtils.isEmpty(permission))
                return false;
            // The check runs against the fragment's host activity.
            int permissionStatus = ContextCompat.checkSelfPermission(fragment.getActivity(), permission);
            return permissionStatus == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }


    /**
     * Does nothing below API 23 or with a null activity; the outcome arrives later in the
     * activity's onRequestPermissionsResult with reqCode.
     */
    public static void requestGrantPermission(Activity activity, int reqCode, String... permissions) {
        if (API23 && activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, reqCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestGrantPermission(Fragment fragment, int reqCode, String... permissions) {
        if (API23 && fragment != null) {
            fragment.requestPermissions(permissions, reqCode);
        }
    }
}
