// Stand-in for Firebase ML Vision (firebase-ml-vision, not served by any registry): a barcode found in an image.
package com.google.firebase.ml.vision.barcode;

import androidx.annotation.Nullable;

/** A barcode found by {@link FirebaseVisionBarcodeDetector}. */
public class FirebaseVisionBarcode {
    /** QR code format, for {@link FirebaseVisionBarcodeDetectorOptions.Builder#setBarcodeFormats}. */
    public static final int FORMAT_QR_CODE = 256;

    private final String mValue;

    FirebaseVisionBarcode(@Nullable String value) {
        mValue = value;
    }

    /** The decoded content as text for display. */
    @Nullable
    public String getDisplayValue() {
        return mValue;
    }
}
