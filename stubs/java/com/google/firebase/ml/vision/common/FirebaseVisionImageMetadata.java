// Stand-in for Firebase ML Vision (firebase-ml-vision, not served by any registry): size and format of a camera frame.
package com.google.firebase.ml.vision.common;

import androidx.annotation.NonNull;

/** Describes the bytes of a {@link FirebaseVisionImage}. */
public class FirebaseVisionImageMetadata {
    final int format;
    final int width;
    final int height;

    private FirebaseVisionImageMetadata(Builder builder) {
        format = builder.mFormat;
        width = builder.mWidth;
        height = builder.mHeight;
    }

    public static class Builder {
        private int mFormat;
        private int mWidth;
        private int mHeight;

        /** @param format an android.graphics.ImageFormat value; NV21 is read */
        @NonNull
        public Builder setFormat(int format) {
            mFormat = format;
            return this;
        }

        @NonNull
        public Builder setWidth(int width) {
            mWidth = width;
            return this;
        }

        @NonNull
        public Builder setHeight(int height) {
            mHeight = height;
            return this;
        }

        /** QR codes are read in any orientation, so the rotation is not needed to decode. */
        @NonNull
        public Builder setRotation(int rotation) {
            return this;
        }

        @NonNull
        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(this);
        }
    }
}
