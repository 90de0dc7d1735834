// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): settings all use cases share.
package androidx.camera.core;

import android.util.Rational;

import androidx.annotation.NonNull;

/** Settings every use case has: lens, target aspect ratio and rotation. */
abstract class UseCaseConfig {
    final CameraX.LensFacing lensFacing;
    final Rational targetAspectRatio;
    final int targetRotation;

    UseCaseConfig(Builder<?> builder) {
        lensFacing = builder.mLensFacing;
        targetAspectRatio = builder.mTargetAspectRatio;
        targetRotation = builder.mTargetRotation;
    }

    /** @param <B> the concrete builder, which the setters return */
    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        private CameraX.LensFacing mLensFacing = CameraX.LensFacing.BACK;
        private Rational mTargetAspectRatio;
        private int mTargetRotation;

        /** @param aspectRatio the use case's default target aspect ratio, or null for none */
        Builder(Rational aspectRatio) {
            mTargetAspectRatio = aspectRatio;
        }

        public B setLensFacing(@NonNull CameraX.LensFacing lensFacing) {
            mLensFacing = lensFacing;
            return (B) this;
        }

        public B setTargetAspectRatio(@NonNull Rational aspectRatio) {
            mTargetAspectRatio = aspectRatio;
            return (B) this;
        }

        /** @param rotation one of the Surface.ROTATION_* values */
        public B setTargetRotation(int rotation) {
            mTargetRotation = rotation;
            return (B) this;
        }
    }
}
