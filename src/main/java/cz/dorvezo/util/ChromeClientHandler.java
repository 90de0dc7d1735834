/*
 * Supplies a WebChromeClient that lets web pages pick a file or take a photo, and passes camera,
 * microphone and location requests from pages to the app's permission helpers. The host starts
 * intents through OnStartActivityListener and must route its onActivityResult here. That result
 * reaches the page through the single pending callback in mFileUriCallback. getWebChromeClient
 * returns a ChromeClient21, which extends ChromeClient19, and requests for new windows go to the
 * optional OnCreateWindowListener. Page permission prompts are handled only when
 * Instance.preferences is loaded and the allowWebviewPermissions preference is on.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChromeClientHandler {

    /**
     * Tags the chooser launch; onActivityResult ignores every other request code.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1001;

    public interface OnStartActivityListener {
        void onStartActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Requested together before the chooser opens; the camera option needs all three.
     */
    private static final Permission PERMISSIONS = Permission.fromStrings(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * Pending page callback for one open chooser; onActivityResult clears it after a single
     * delivery.
     */
    private ValueCallback<Uri> mFileUriCallback;
    private ChromeClient19 mChromeClient;
    private OnStartActivityListener mOnStartActivityListener;
    /**
     * File Uri the camera app was told to write to, used as the result when the returned intent
     * carries no data.
     */
    private Uri mCameraPhotoPath;
    /**
     * Counts the answers to the chooser's permission request and is reset for each chooser.
     */
    private int mAskedPermissionCount;
    private ChromeClientHandler.OnCreateWindowListener mOnCreateWindowListener;

    public interface OnCreateWindowListener {
        boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg);
    }

    public void setOnCreateWindowListener(OnCreateWindowListener listener) {
        mOnCreateWindowListener = listener;
    }

    public ChromeClientHandler(OnStartActivityListener listener) {
        mOnStartActivityListener = listener;
        mChromeClient = new ChromeClient21();
    }

    public WebChromeClient getWebChromeClient() {
        return mChromeClient;
    }

    /**
     * Delivers one result per pending chooser: the intent's data Uri when present, otherwise the
     * camera path, or null when the result is not RESULT_OK. For example, a photo taken with no
     * intent data returns mCameraPhotoPath. Because the callback is cleared afterwards, a second
     * result for the same code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFileUriCallback == null) {
            return;
        }
        Uri result = null;
        if (resultCode == Activity.RESULT_OK) {
            if(intent != null && !TextUtils.isEmpty(intent.getDataString())) {
                result = Uri.parse(intent.getDataString());
            } else {
                result = mCameraPhotoPath;
            }
        }
        mFileUriCallback.onReceiveValue(result);
        mFileUriCallback = null;
    }

    private class ChromeClient19 extends WebChromeClient {

        // Called by WebView before Android 5; the platform SDK does not declare it, so no @Override.
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mFileUriCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType == null ? "*/*" : acceptType);
            startActivityForResult(Intent.createChooser(i, "File Browser"), INPUT_FILE_REQUEST_CODE);
        }

        /**
         * Hands new-window requests to the listener when one is set, otherwise to the platform
         * default.
         */
        @Override
        public boolean onCreateWindow(
                WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg) {

            if (mOnCreateWindowListener != null) {
                return mOnCreateWindowListener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        /**
         * When no listener is set the intent is dropped and mFileUriCallback stays pending.
         */
        public void startActivityForResult(Intent intent, int requestCode) {
            if (mOnStartActivityListener != null) {
                mOnStartActivityListener.onStartActivityForResult(intent, requestCode);
            }
        }

    }

    private class ChromeClient21 extends ChromeClient19 {

        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // The result of super is not used; this method returns true, so WebView waits for
            // filePathCallback.
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams);

            // A chooser still pending receives null first, so the page's earlier callback
            // completes before it is replaced.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }

            // Adapts the single-Uri callback to the array form; null stays null, which the page
            // reads as cancelled.
            mFileUriCallback = (Uri uri) -> filePathCallback.onReceiveValue(uri == null ? null: new Uri[] { uri });
            final String[] permissions = PERMISSIONS.getPermissionStrings();
            final boolean[] allGranted = { true };
            mAskedPermissionCount = 0;
            // The chooser opens once all three permissions are answered; the camera is offered
            // only when all of them are granted, the file browser always.
            PERMISSIONS.request((permission, status) -> {
                mAskedPermissionCount++;
                // allGranted stays true only when every answer is Granted.
                allGranted[0] &= status == Permission.Status.Granted;
                if (mAskedPermissionCount == permissions.length) {
                    Context context = AndroidUtil.getContext();
                    // Camera.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Without the permissions or a camera app only the file browser is offered.
                    if (allGranted[0] && takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                        } catch (IOException ex) {
                            // After this message photoFile stays null, so the camera option is
                            // dropped below.
                            Toast.makeText(context, "Exception creating file", Toast.LENGTH_SHORT).show();
                        }

                        if (photoFile != null) {
                            mCameraPhotoPath = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
                        } else {
                            takePictureIntent = null;
                        }
                    } else {
                        takePictureIntent = null;
                    }

                    // File browser.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");
                    // When present, the camera intent is offered beside the file browser as an
                    // extra option.
                    Intent[] intentArray = takePictureIntent != null
                            ? new Intent[] { takePictureIntent }
                            : new Intent[0];
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                }
            });
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Instance.preferences != null &&
                    GuiContext.instance().allowWebviewPermissions.get()) {
                // granted counts resources approved so far; Integer.MIN_VALUE marks the request as
                // denied, so later answers neither grant nor deny again. For example, with two
                // resources, microphone granted (1) then camera granted (2, equal to the length)
                // calls grant once.
                final String[] resources = request.getResources();
                final int[] granted = { 0 };
                for (final String resource: resources) {
                    // The request is answered once: granted when each resource is, denied at the
                    // first refusal; other resource kinds are refused.
                    switch (resource) {
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            Permissions.MICROPHONE.request((permission, status) -> {
                                if (status == Permission.Status.Granted) {
                                    if (++granted[0] == resources.length)
                                        request.grant(resources);
                                } else if (granted[0] >= 0) {
                                    granted[0] = Integer.MIN_VALUE;
                                    request.deny();
                                }
                            });
                            break;
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            Permissions.CAMERA.request((permission, status) -> {
                                if (status == Permission.Status.Granted) {
                                    if (++granted[0] == resources.length)
                                        request.grant(resources);
                                } else if (granted[0] >= 0) {
                                    granted[0] = Integer.MIN_VALUE;
                                    request.deny();
                                }
                            });
                            break;
                        // Any other resource kind denies the whole request, unless it was denied
                        // already.
                        default:
                            if (granted[0] >= 0) {
                                granted[0] = Integer.MIN_VALUE;
                                request.deny();
                            }
                    }
                }
            } else {
                // Falls back to the platform default when preferences are not loaded or the option
                // is off.
                super.onPermissionRequest(request);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin,
                GeolocationPermissions.Callback callback) {
            // The location answer is passed to WebView with retain set to false, so the page is
            // asked again next time.
            if (Instance.preferences != null &&
                    GuiContext.instance().allowWebviewPermissions.get()) {
                Permissions.LOCATION.request((permission, status) ->
                        callback.invoke(origin, status == Permission.Status.Granted, false)
                );
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        /**
         * Creates a JPEG temp file in the public Pictures directory, with a prefix built from the
         * local time as yyyyMMdd_HHmmss using Locale.US. createTempFile adds its own unique part,
         * so two calls in the same second still get different files. It throws IOException when
         * the file cannot be created.
         */
        private File createImageFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }
    }
}
