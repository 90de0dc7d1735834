/*
 * Lets the user scan a QR code with the camera and authenticate with the URL it holds. Tapping the
 * scan image requests camera permission, and once it is granted QRCodeActivity is started. Scanned
 * data comes back through mOnQrCodeListener, which initViews registers with QrScannerHandler and
 * onDestroy unregisters. handleUrl shows progress and calls the native authenticate, keeping the
 * returned handle in mHandle. onAuthenticated clears the handle, hides the progress dialog and
 * reports the outcome.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.cloudsoftphone.common.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.qrcode.QrScannerHandler;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

/**
 * Scans a QR code and authenticates with the URL it contains.
 */
public class WebAuthenticationActivity extends cz.dorvezo.app.Activity implements Permission.OnResult
{
    private ProgressDialog mProgressDialog;
    /**
     * Built with the field, so every tap requests the same camera permission object.
     */
    private Permission mPermission = Permission.fromStrings(Manifest.permission.CAMERA);
    private Handle mHandle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setContentView(R.layout.web_authentication);
        initViews();
    }

    private void initViews()
    {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(Util.getFontSpannableString(AndroidUtil.getString(R.string.loading)));

        registerQRReceiver();

        findViewById(R.id.scan_image).setOnClickListener(v -> mPermission.request(this));
    }

    private void registerQRReceiver()
    {
        QrScannerHandler.getInstance().registerQrScannerReceiver(this, mOnQrCodeListener);
    }

    /**
     * Only the first entry of the data list is used. Null data passes null, which handleUrl
     * ignores.
     */
    QrScannerHandler.OnQrCodeListener mOnQrCodeListener = data -> handleUrl(data != null ? data.get(0) : null);

    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status)
    {
        // Only permanent denial and grant lead to any action. Any other status does nothing, and
        // the screen stays as it is.
        switch (status)
        {
            case DeniedPermanently:
                Permissions.showPermissionDeniedSnack(Manifest.permission.CAMERA, R.string.camera_denied, null, getContentView(), true, AndroidUtil.getString(R.string.settings));
                break;
            case Granted:
                // This class does not override onActivityResult; the URL arrives through the QR
                // receiver instead.
                startActivityForResult(new Intent(this, QRCodeActivity.class), 1234);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            QrScannerHandler.getInstance().unRegisterQrScannerReceiver(this);
        }
        catch (IllegalArgumentException e)
        {
            // Receiver not registered.
        }
        // Closes a progress dialog that may still be showing when the screen is destroyed.
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    protected void handleUrl(String url)
    {
        // A null or empty scan is dropped before any progress is shown.
        if (TextUtils.isEmpty(url)) return;
        mProgressDialog.show();
        // mHandle holds the pending request until onAuthenticated clears it.
        mHandle = authenticate(url);

    }

    /**
     * A null or empty error means success; any other text is shown in a dialog that must be
     * dismissed with OK, unless the screen is gone by then.
     */
    public void onAuthenticated(@Nullable String error)
    {
        mHandle = null;
        mProgressDialog.dismiss();
        // On success only a toast is shown, and the screen stays open.
        if (TextUtils.isEmpty(error))
        {
            AndroidUtil.toast(true, AndroidUtil.getString(R.string.web_authentication_passed));
        }
        else if (!isDestroyed())
        {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(AndroidUtil.getString(R.string.web_authentication_failed, error))
                    .setCancelable(false)
                    .setPositiveButton(AndroidUtil.getString(android.R.string.ok), null)
                    .create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        }
    }

    @SuppressWarnings("JniMissingFunction")
    private native Handle authenticate(@NonNull String url);
}
