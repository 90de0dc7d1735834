package cz.dorvezo.qrcode;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Full-screen camera preview that scans for QR codes. The first result (or a failed detection)
 * is broadcast as SCANNED_QR_CODE to the registered QrScannerHandler receiver, returned as the
 * activity result, and the screen closes.
 */
public class QRCodeActivity extends Activity {
	/**
	 * Formats with %s placeholders, as the other calls to this logger do.
	 */
	private static final Log LOG = new Log(QRCodeActivity.class);

	/**
	 * Broadcast action; the extras hold a bundle under this same key, with the codes under
	 * EXTRA_QR_CODES.
	 */
	public static final String SCANNED_QR_CODE = "cz.dorvezo.qrcode.SCANNED_QR_CODE";
	public static final String EXTRA_QR_CODES = "qrcodes";

	private QRCodePreview mPreview;
	private CameraSource mCameraSource;
	private boolean mDone;

	/**
	 * When the camera source can't be built, the activity finishes with mCameraSource still null,
	 * and onResume then skips the preview.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreview = new QRCodePreview(this);
		setContentView(mPreview);
		try {
			mCameraSource = new CameraSource(this, new QRScanningProcessor(this::onQrCodeResult));
		} catch (IllegalStateException e) {
			LOG.error("QR scanning is not available: %s", e);
			AndroidUtil.toast(true, R.string.invalid_qr_code);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCameraSource == null) {
			return;
		}
		try {
			mPreview.start(mCameraSource);
		} catch (IOException | SecurityException e) {
			LOG.error("Cannot start the camera: %s", e);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Stopping on pause frees the camera while another app or screen may need it.
		mPreview.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mPreview.release();
		super.onDestroy();
	}

	/**
	 * @param codes the scanned texts, or null when detection failed
	 */
	private void onQrCodeResult(@Nullable ArrayList<String> codes) {
		// The processor can report further frames before finish takes effect; only the first
		// result is sent.
		if (mDone) {
			return;
		}
		mDone = true;
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(EXTRA_QR_CODES, codes);
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(SCANNED_QR_CODE).setPackage(getPackageName()).putExtra(SCANNED_QR_CODE, bundle));
		// A failed detection (null) gives RESULT_CANCELED; any list, even an empty one, gives
		// RESULT_OK.
		setResult(codes == null ? RESULT_CANCELED : RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_QR_CODES, codes));
		finish();
	}
}
