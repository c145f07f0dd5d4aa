/*
 * Checks whether the app holds the camera and audio-recording permissions and asks the user for
 * them. checkPermissions reads the app's target SDK and passes it to hasPermissions, which walks
 * the list and stops at the first permission not granted. requestPermissions hands the same list
 * to ActivityCompat with request code 2, so the result arrives in the stored activity's
 * permission-result callback.
 */
package com.pelbevia.gifer.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pelbevia.gifer.MainApplication;

public class PermissionHelper {

    public static final String[] PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO"
    };
    /**
     * Refers to the same array as PERMISSIONS, so both names see the same contents.
     */
    private static String[] permissions = PERMISSIONS;
    private PermissionCallback callback;
    private Activity activity;

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        // A null activity is rejected at construction because requestPermissions needs it; the
        // callback may be null.
        if (null == activity) {
            throw new NullPointerException();
        }

        this.activity = activity;
        this.callback = callback;
    }

    private boolean hasPermissions(String[] permissions, int targetSdkVersion) {
        boolean hasAllPermissions = true;
        for (String per : permissions) {

            // Below Android 6.0 every iteration is skipped, so the method returns true without
            // checking anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                continue;
            }

            //6.0才用动态权限

            if (targetSdkVersion >= Build.VERSION_CODES.M) {

                // Context.checkSelfPermission exists only from API 23, and this branch is reached
                // only when the device is at least that level.
                int permission = MainApplication.getInstance().getApplicationContext().checkSelfPermission(per);

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            } else {
                //targetSdkVersion低于6.0时通过Compat类检测是否有此权限
                int permission = ContextCompat.checkSelfPermission(MainApplication.getInstance().getApplicationContext(), per);

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }
        }
        return hasAllPermissions;
    }

    private int getTargetSdkVersion() {
        // Stays -1 if the package lookup fails, which sends hasPermissions down the ContextCompat
        // branch.
        int targetSdkVersion = -1;
        try {
            final PackageInfo info = MainApplication.getInstance().getApplicationContext().getPackageManager()
                    .getPackageInfo(MainApplication.getInstance().getApplicationContext().getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    public boolean checkPermissions() {
        int targetSdkVersion = getTargetSdkVersion();
        return hasPermissions(PERMISSIONS, targetSdkVersion);
    }

    public void requestPermissions() {
        // The activity's result handler must match request code 2 to recognise this request.
        ActivityCompat.requestPermissions(activity, permissions, 2);
    }

    public interface PermissionCallback {

    }
}
