/*
 * Wraps runtime permission checks and requests for storage, phone state and SMS access through
 * ActivityCompat. Each group pairs a granted check, which needs every permission in the group,
 * with a request that sends a fixed request code. The code comes back in the Activity's
 * onRequestPermissionsResult, where it tells which group answered. Rationale checks and requests
 * need an Activity, while granted checks accept any Context.
 */
package ir.pellavo.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {

    /**
     * Distinct codes let onRequestPermissionsResult tell the three request groups apart.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 25782;
    public static final int READ_PHONE_PERMISSION_REQUEST_CODE = 25783;
    public static final int READ_SMS_PERMISSION_REQUEST_CODE = 25583;
    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * Below API 23 this returns true without querying, since permissions are then granted at
     * install time.
     */
    private boolean checkPermissionGranted(Context context, String permission) {
        boolean permissionStatus = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionStatus = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return permissionStatus;
    }

    private boolean shouldShowPermissionRatioale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private void requestPermission(Activity activity, String[] permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    public boolean isStoragePermissionGranted(Context context) {
        return (checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                checkPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * True only when both storage permissions call for a rationale; if either does not, it returns
     * false.
     */
    public boolean showWhyNeedStorageDialog(Activity activity) {
        return (shouldShowPermissionRatioale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                shouldShowPermissionRatioale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    public void requestStoragePermissions(Activity activity) {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermission(activity, permissions, STORAGE_PERMISSION_REQUEST_CODE);
    }

    public boolean isPhoneStatePermissionGranted(Context context) {
        return checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean showWhyNeedReadPhoneStateDialog(Activity activity) {
        return shouldShowPermissionRatioale(activity, Manifest.permission.READ_PHONE_STATE);
    }

    public void requestPhoneStatePermissions(Activity activity) {
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        requestPermission(activity, permissions, READ_PHONE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Both SMS permissions must be granted; either one alone yields false.
     */
    public boolean isSmsPermissionGranted(Context context) {
        return (checkPermissionGranted(context, Manifest.permission.READ_SMS) &&
                checkPermissionGranted(context, Manifest.permission.RECEIVE_SMS));
    }


    public void requestSmsPermissions(Activity activity) {
        String[] permissions = new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
        requestPermission(activity, permissions, READ_SMS_PERMISSION_REQUEST_CODE);
    }
}
