/*
 * Runtime permission gate for the report export, covering reading and writing external storage. If
 * both are already held the export runs at once; otherwise they are requested, and the export runs
 * from the result callback only when the grants verify.
 */
package com.ralvavan.rskompas;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ReportActivityPermissionsDispatcher {
    /**
     * Tags the request so onRequestPermissionsResult ignores results with any other code.
     */
    private static final int REQUEST_GETREPORTFILEANDMAILIT = 2;
    private static final String[] PERMISSION_GETREPORTFILEANDMAILIT = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private ReportActivityPermissionsDispatcher() {
    }

    static void getReportFileAndMailItWithCheck(@NonNull ReportActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETREPORTFILEANDMAILIT)) {
            target.getReportFileAndMailIt();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETREPORTFILEANDMAILIT, REQUEST_GETREPORTFILEANDMAILIT);
        }
    }

    static void onRequestPermissionsResult(@NonNull ReportActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETREPORTFILEANDMAILIT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // On denial nothing happens and no export starts.
                    target.getReportFileAndMailIt();
                }
                break;
            default:
                break;
        }
    }
}
