// Stand-in for Firebase ML Vision (firebase-ml-vision, not served by any registry): entry point; detectors decode with ZXing.
package com.google.firebase.ml.vision;

import androidx.annotation.NonNull;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

/** Creates vision detectors. */
public class FirebaseVision {
    private static FirebaseVision sInstance;

    private FirebaseVision() {
    }

    /**
     * Returns the instance. ZXing decodes on the device and needs no Firebase project, so unlike
     * the real API this does not ask for the default Firebase app.
     */
    @NonNull
    public static synchronized FirebaseVision getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseVision();
        return sInstance;
    }

    @NonNull
    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(@NonNull FirebaseVisionBarcodeDetectorOptions options) {
        return new FirebaseVisionBarcodeDetector(options);
    }
}
