/*
 * Gates the activity's camera and image-storage steps behind runtime permissions. Each WithCheck
 * method calls the matching activity method at once when its permissions are already held, and
 * otherwise asks the system using its own request code. onRequestPermissionsResult maps that code
 * back and calls the same method only if the grant results pass verifyPermissions, so a denied
 * request ends with no call.
 */
package com.ralvavan.rskompas;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class CameraActivityPermissionsDispatcher {
    private static final int REQUEST_REQUESTCAMERAPERMISSION = 0;

    private static final String[] PERMISSION_REQUESTCAMERAPERMISSION = {"android.permission.CAMERA"};

    private static final int REQUEST_REQUESTPERMISSIONFORIMAGES = 1;

    private static final String[] PERMISSION_REQUESTPERMISSIONFORIMAGES = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private CameraActivityPermissionsDispatcher() {
    }

    static void requestCameraPermissionWithCheck(CameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTCAMERAPERMISSION)) {
            target.requestCameraPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTCAMERAPERMISSION, REQUEST_REQUESTCAMERAPERMISSION);
        }
    }

    static void requestPermissionForImagesWithCheck(CameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONFORIMAGES)) {
            target.requestPermissionForImages();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONFORIMAGES, REQUEST_REQUESTPERMISSIONFORIMAGES);
        }
    }

    /**
     * The activity forwards every permission result here; codes other than the two request codes
     * fall through to default and are ignored.
     */
    static void onRequestPermissionsResult(CameraActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_REQUESTCAMERAPERMISSION:
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.requestCameraPermission();
            }
            break;
        case REQUEST_REQUESTPERMISSIONFORIMAGES:
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.requestPermissionForImages();
            }
            break;
        default:
            break;
        }
    }
}
