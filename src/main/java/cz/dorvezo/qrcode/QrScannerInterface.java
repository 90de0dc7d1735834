/*
 * Exposed to page JavaScript through @JavascriptInterface. openQrScanner() asks for the camera
 * permission and, once it is granted, starts QRCodeActivity for a result from the most recent
 * activity; a denied request does nothing.
 */
package cz.dorvezo.qrcode;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.permission.Permission;

public class QrScannerInterface {

    private Permission mPermission;

    public QrScannerInterface() {
        mPermission = Permission.fromStrings(android.Manifest.permission.CAMERA);
    }

    @JavascriptInterface
    public void openQrScanner() {
        mPermission.request((permission, status) -> {
            onPermissionResult(permission, status);
        });
    }

    private void onPermissionResult(@NonNull String permission, @NonNull Permission.Status status) {
        if (status.isGranted()) {
            // The scanner is started from whichever activity getLast() returns, with request code
            // 1234.
            Activity activity = Activity.getLast();
            Intent scannerIntent = new Intent(activity, QRCodeActivity.class);
            activity.startActivityForResult(scannerIntent, 1234);
        }
    }
}
