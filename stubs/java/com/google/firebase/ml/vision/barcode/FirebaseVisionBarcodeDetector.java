// Stand-in for Firebase ML Vision (firebase-ml-vision, not served by any registry): decodes QR codes with ZXing.
package com.google.firebase.ml.vision.barcode;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds barcodes in images. Detection runs on the calling thread; the task's listeners run on the
 * main thread.
 */
public class FirebaseVisionBarcodeDetector implements Closeable {
    private final FirebaseVisionBarcodeDetectorOptions mOptions;
    private final QRCodeMultiReader mReader = new QRCodeMultiReader();
    private volatile boolean mClosed;

    public FirebaseVisionBarcodeDetector(@NonNull FirebaseVisionBarcodeDetectorOptions options) {
        mOptions = options;
    }

    /**
     * Detects the barcodes in image. The task succeeds with every code found (an empty list when
     * none), or fails with a FirebaseMLException when the image cannot be read or the detector is
     * closed.
     */
    @NonNull
    public Task<List<FirebaseVisionBarcode>> detectInImage(@NonNull FirebaseVisionImage image) {
        if (mClosed)
            return Tasks.forException(new FirebaseMLException("Detector is closed"));
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        if ((mOptions.formats & FirebaseVisionBarcode.FORMAT_QR_CODE) == 0)
            return Tasks.forResult(barcodes);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(image.toLuminanceSource()));
            for (Result result : mReader.decodeMultiple(bitmap))
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
        } catch (NotFoundException e) {
            // no readable code in this image
        } catch (FirebaseMLException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }

    /** Frees the detector; later detections fail. */
    @Override
    public void close() throws IOException {
        mClosed = true;
    }
}
