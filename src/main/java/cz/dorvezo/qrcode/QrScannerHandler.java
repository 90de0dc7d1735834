/*
 * Process-wide singleton that routes scan results to their consumer. A broadcast receiver
 * registered on an activity receives the scanned-codes broadcast and validates the list. It plays
 * an acknowledge or error sound and passes the first code to a WebView's page script, or the whole
 * list to an OnQrCodeListener. The receiver and media player are shared across calls, and each
 * registration replaces the callback. The class also injects the bundled script into a page and
 * reports whether Firebase Vision can be obtained.
 */
package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.ml.vision.FirebaseVision;

import org.json.JSONObject;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class QrScannerHandler {

    private static QrScannerHandler sInstance;
    private QrScannerReceiver mQrScannerReceiver;

    public interface OnQrCodeListener {
        void onQrCodeReceived(ArrayList<String> result);
    }

    @NonNull
    public static QrScannerHandler getInstance() {
        if (sInstance == null) {
            // The second check inside the lock stops two threads that both passed the first check
            // from each creating an instance.
            synchronized (QrScannerHandler.class) {
                if (sInstance == null)
                    sInstance = new QrScannerHandler();
            }
        }
        return sInstance;
    }

    /**
     * Injects the bundled softphone.js asset into the page's head.
     */
    public void injectSoftphoneScript(WebView view) {
        try {
            InputStream inputStream = AndroidUtil.getAssets().open("softphone.js");

            try {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                // The script travels as Base64 and is decoded with atob in the page, so quotes or
                // newlines in it cannot break the surrounding string literal; NO_WRAP keeps the
                // encoded text on one line for the same reason.
                view.evaluateJavascript("javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');" +
                        "parent.appendChild(script)" +
                        "})()", null);
            } finally {
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if a non-empty code was scanned
     */
    public boolean checkScanCallback(Object callback, ArrayList<String> result) {
        // A null list and an empty list are treated the same: error toast, error sound, false.
        if (result == null || result.size() <= 0) {
            Toast.makeText(AndroidUtil.getContext(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
            playSound(R.raw.qr_error);
            return false;
        }

        // Only the first code is checked and sent to a WebView, while a listener receives the
        // whole list.
        String url = result.get(0);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(AndroidUtil.getContext(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
            playSound(R.raw.qr_error);
            return false;
        }

        playSound(R.raw.qr_ack);

        if (callback != null) {
            // A callback of any other type is ignored, yet the method still returns true because
            // the code itself was valid.
            if (callback instanceof WebView)
                handleUrl((WebView) callback, url);
            else if (callback instanceof OnQrCodeListener)
                ((OnQrCodeListener) callback).onQrCodeReceived(result);
        }

        return true;
    }

    public void handleUrl(WebView view, String url) {
        if (TextUtils.isEmpty(url) || view == null)
            return;

        // the scanned text is passed as an escaped string literal
        view.evaluateJavascript("softphone.onQrCode(" + JSONObject.quote(url) + ");", null);
    }

    public void playSound(int resId) {
        AudioManager audioManager = (AudioManager) AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
        // In silent or vibrate mode the method returns before touching any player it already
        // holds.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
            return;

        // The previous sound is released before a new one starts, so at most one player is held at
        // a time.
        if (mMediaPlayer != null)
            mMediaPlayer.release();

        AssetFileDescriptor afd = AndroidUtil.getResources().openRawResourceFd(resId);

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // The descriptor is closed whether or not the player setup succeeded.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    MediaPlayer mMediaPlayer;

    private class QrScannerReceiver extends BroadcastReceiver {

        private Object mCallback;

        public void setCallback(Object callback) {
            mCallback = callback;
        }

        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();

            if (QRCodeActivity.SCANNED_QR_CODE.equals(action)) {
                // The codes sit in a bundle stored under a key equal to the action name.
                Bundle bundle = intent.getExtras().getBundle(action);
                boolean accepted = checkScanCallback(mCallback, bundle.getStringArrayList(QRCodeActivity.EXTRA_QR_CODES));
                Intent result = new Intent();
                result.setAction("qrcode");
                result.putExtra("qrcode", accepted);
                // The acceptance flag goes out as an ordered "qrcode" broadcast with this receiver
                // as the result receiver; onReceive ignores that action, so the broadcast does not
                // loop back.
                context.sendOrderedBroadcast(
                        result, null, this, null, Activity.RESULT_OK, null, null);
            }
        }
    }

    private void initQrScannerReceiver(Object callback) {
        // One receiver is reused, and each registration replaces its callback.
        if (mQrScannerReceiver == null)
            mQrScannerReceiver = new QrScannerReceiver();
        mQrScannerReceiver.setCallback(callback);
    }

    /**
     * callback may be WebView or OnQrCodeListener
     */
    public void registerQrScannerReceiver(Activity activity, Object callback) {
        initQrScannerReceiver(callback);
        // With a null activity the callback is still replaced, but nothing is registered.
        if (activity != null)
            activity.registerReceiver(
                    mQrScannerReceiver, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE));
    }

    public void unRegisterQrScannerReceiver(Activity activity) {
        if (activity != null)
            activity.unregisterReceiver(mQrScannerReceiver);
    }

    /**
     * Availability is judged only by whether FirebaseVision.getInstance() throws
     * IllegalStateException.
     */
    public static boolean isQRScannerAvailable() {
        try {
            FirebaseVision.getInstance();
        } catch (IllegalStateException e) {
            return false;
        }

        return true;
    }
}
