// Stand-in for Firebase ML Vision (firebase-ml-vision, not served by any registry): which barcode formats to detect.
package com.google.firebase.ml.vision.barcode;

import androidx.annotation.NonNull;

/** Options of a {@link FirebaseVisionBarcodeDetector}. */
public class FirebaseVisionBarcodeDetectorOptions {
    /** Bit set of FirebaseVisionBarcode.FORMAT_* values. */
    final int formats;

    private FirebaseVisionBarcodeDetectorOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        // QR codes are the only format this detector reads, so the default is all of them.
        private int mFormats = FirebaseVisionBarcode.FORMAT_QR_CODE;

        /** Limits detection to the given formats. */
        @NonNull
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mFormats = format;
            for (int more : moreFormats)
                mFormats |= more;
            return this;
        }

        @NonNull
        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(mFormats);
        }
    }
}
