// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): image capture settings.
package androidx.camera.core;

import android.util.Rational;

import androidx.annotation.NonNull;

/** Settings of an {@link ImageCapture}. */
public final class ImageCaptureConfig extends UseCaseConfig {
    final FlashMode flashMode;

    private ImageCaptureConfig(Builder builder) {
        super(builder);
        flashMode = builder.mFlashMode;
    }

    public static final class Builder extends UseCaseConfig.Builder<Builder> {
        private FlashMode mFlashMode = FlashMode.OFF;

        public Builder() {
            super(new Rational(4, 3));
        }

        public Builder setCaptureMode(@NonNull ImageCapture.CaptureMode captureMode) {
            return this;
        }

        public Builder setFlashMode(@NonNull FlashMode flashMode) {
            mFlashMode = flashMode;
            return this;
        }

        @NonNull
        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(this);
        }
    }
}
