// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): preview settings.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

/** Settings of a {@link Preview}. */
public final class PreviewConfig {
    final CameraX.LensFacing lensFacing;
    final Size targetResolution;
    final Rational targetAspectRatio;
    final int targetRotation;

    private PreviewConfig(Builder builder) {
        lensFacing = builder.mLensFacing;
        targetResolution = builder.mTargetResolution;
        targetAspectRatio = builder.mTargetAspectRatio;
        targetRotation = builder.mTargetRotation;
    }

    public static final class Builder {
        private CameraX.LensFacing mLensFacing = CameraX.LensFacing.BACK;
        private Size mTargetResolution;
        private Rational mTargetAspectRatio;
        private int mTargetRotation;

        public Builder setLensFacing(@NonNull CameraX.LensFacing lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        public Builder setTargetResolution(@NonNull Size resolution) {
            mTargetResolution = resolution;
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
        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}
