// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): image capture settings.
package androidx.camera.core;

import android.util.Rational;

import androidx.annotation.NonNull;

/** Settings of an {@link ImageCapture}. */
public final class ImageCaptureConfig {
    final CameraX.LensFacing lensFacing;
    final ImageCapture.CaptureMode captureMode;
    final FlashMode flashMode;
    final Rational targetAspectRatio;
    final int targetRotation;

    private ImageCaptureConfig(Builder builder) {
        lensFacing = builder.mLensFacing;
        captureMode = builder.mCaptureMode;
        flashMode = builder.mFlashMode;
        targetAspectRatio = builder.mTargetAspectRatio;
        targetRotation = builder.mTargetRotation;
    }

    public static final class Builder {
        private CameraX.LensFacing mLensFacing = CameraX.LensFacing.BACK;
        private ImageCapture.CaptureMode mCaptureMode = ImageCapture.CaptureMode.MIN_LATENCY;
        private FlashMode mFlashMode = FlashMode.OFF;
        private Rational mTargetAspectRatio = new Rational(4, 3);
        private int mTargetRotation;

        public Builder setLensFacing(@NonNull CameraX.LensFacing lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        public Builder setCaptureMode(@NonNull ImageCapture.CaptureMode captureMode) {
            mCaptureMode = captureMode;
            return this;
        }

        public Builder setFlashMode(@NonNull FlashMode flashMode) {
            mFlashMode = flashMode;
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
        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(this);
        }
    }
}
