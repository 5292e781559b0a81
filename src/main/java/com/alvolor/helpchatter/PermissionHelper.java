package com.alvolor.helpchatter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Asks for the permission behind a PermissionType. The result comes back with request code 113.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 113;

    /**
     * From Android 13 an app that targets it is never granted READ_EXTERNAL_STORAGE; it asks for
     * READ_MEDIA_IMAGES there instead.
     */
    public static String getPermission(PermissionType type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static void requestPermission(Activity activity, PermissionType type) {
        activity.requestPermissions(new String[]{getPermission(type)}, REQUEST_CODE);
    }

    /**
     * After a second denial the system asks no more, so the app's settings page is opened, where
     * the permission can still be granted.
     */
    public static void onPermissionDenied(PermissionType type) {
        Helpchatter.getInstance().debugLog("permission denied twice: " + type);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + Helpchatter.getInstance().getBundleId()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Helpchatter.getInstance().context.startActivity(intent);
    }
}
