// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): video capture settings.
package androidx.camera.core;

import android.util.Rational;

import androidx.annotation.NonNull;

/** Settings of a {@link VideoCapture}. */
public final class VideoCaptureConfig {
    final CameraX.LensFacing lensFacing;
    final Rational targetAspectRatio;
    final int targetRotation;

    private VideoCaptureConfig(Builder builder) {
        lensFacing = builder.mLensFacing;
        targetAspectRatio = builder.mTargetAspectRatio;
        targetRotation = builder.mTargetRotation;
    }

    public static final class Builder {
        private CameraX.LensFacing mLensFacing = CameraX.LensFacing.BACK;
        private Rational mTargetAspectRatio = new Rational(16, 9);
        private int mTargetRotation;

        public Builder setLensFacing(@NonNull CameraX.LensFacing lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        public Builder setTargetAspectRatio(@NonNull Rational aspectRatio) {
            mTargetAspectRatio = aspectRatio;
            return this;
        }

        /** @param rotation one of the Surface.ROTATION_* values */
        public Builder setTargetRotation(int rotation) {
            mTargetRotation = rotation;
            return this;
        }

        @NonNull
        public VideoCaptureConfig build() {
            return new VideoCaptureConfig(this);
        }
    }
}
