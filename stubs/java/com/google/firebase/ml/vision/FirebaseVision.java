// Stand-in for Firebase ML Vision (firebase-ml-vision, not served by any registry): entry point; detectors decode with ZXing.
package com.google.firebase.ml.vision;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

/** Creates vision detectors for the default Firebase app. */
public class FirebaseVision {
    private static FirebaseVision sInstance;

    private FirebaseVision() {
    }

    /**
     * Returns the instance for the default Firebase app.
     *
     * @throws IllegalStateException when the default Firebase app is not initialised
     */
    @NonNull
    public static synchronized FirebaseVision getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null)
            sInstance = new FirebaseVision();
        return sInstance;
    }

    @NonNull
    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(@NonNull FirebaseVisionBarcodeDetectorOptions options) {
        return new FirebaseVisionBarcodeDetector(options);
    }
}
