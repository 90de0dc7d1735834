/*
 * Finds QR codes in camera frames with a Firebase ML Kit barcode detector limited to the QR
 * format, using the one-frame-at-a-time scheduling in ScanningProcessorBase. A successful
 * detection collects each code's display value; a frame with no codes reports nothing. A failed
 * detection reports null and then logs the error. Results reach the listener through
 * AndroidUtil.handler, and stop() closes the detector.
 */
package cz.dorvezo.qrcode;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QRScanningProcessor extends ScanningProcessorBase<List<FirebaseVisionBarcode>> {

	private static final Log LOG = new Log(QRScanningProcessor.class);
    private final FirebaseVisionBarcodeDetector mDetector;
	private OnQrCodeResultListener mOnQrCodeResultListener;

	public QRScanningProcessor(OnQrCodeResultListener onQrResultListener) throws IllegalStateException {
		mOnQrCodeResultListener = onQrResultListener;
		FirebaseVisionBarcodeDetectorOptions options =
				new FirebaseVisionBarcodeDetectorOptions.Builder()
						.setBarcodeFormats(
								FirebaseVisionBarcode.FORMAT_QR_CODE)
						.build();

		// FirebaseVision.getInstance() throws IllegalStateException when Firebase is unavailable,
		// which is why the constructor declares it.
		mDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
	}

	@Override
	public void stop() {
        try {
            mDetector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	@Override
	protected Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
		return mDetector.detectInImage(image);
	}

	@Override
	protected void onSuccess(@NonNull List<FirebaseVisionBarcode> barcodes) {
		ArrayList<String> barcodesList = new ArrayList<>();

		for (FirebaseVisionBarcode barcode : barcodes) {
			barcodesList.add(barcode.getDisplayValue());
		}

		// Empty frames stay silent, so the listener hears only of found codes or of a failure, and
		// a null list marks the failure.
		if (barcodes.size() > 0)
			onQrResult(barcodesList);
	}

	@Override
	protected void onFailure(@NonNull Exception e) {
		onQrResult(null);
		LOG.error(e.getMessage());
	}

	private void onQrResult(ArrayList<String> barcodes) {
		// Posting to the handler moves the listener call off the detector's callback, and the
		// listener is read when the post runs rather than when it is queued.
		AndroidUtil.handler.post(() -> {
            if (mOnQrCodeResultListener != null)
                mOnQrCodeResultListener.onQrCodeResult(barcodes);
        });
	}

    public interface OnQrCodeResultListener {
		void onQrCodeResult(ArrayList<String> barcodes);
	}
}
