// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): video capture settings.
package androidx.camera.core;

import android.util.Rational;

import androidx.annotation.NonNull;

/** Settings of a {@link VideoCapture}. */
public final class VideoCaptureConfig extends UseCaseConfig {
    private VideoCaptureConfig(Builder builder) {
        super(builder);
    }

    public static final class Builder extends UseCaseConfig.Builder<Builder> {
        public Builder() {
            super(new Rational(16, 9));
        }

        @NonNull
        public VideoCaptureConfig build() {
            return new VideoCaptureConfig(this);
        }
    }
}
