// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): settings all use cases share.
package androidx.camera.core;

import android.util.Rational;

import androidx.annotation.NonNull;

/** Settings every use case has: lens, target aspect ratio and rotation. */
abstract class UseCaseConfig {
    final Rational targetAspectRatio;

    UseCaseConfig(Builder<?> builder) {
        targetAspectRatio = builder.mTargetAspectRatio;
    }

    /** @param <B> the concrete builder, which the setters return */
    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        private Rational mTargetAspectRatio;

        /** @param aspectRatio the use case's default target aspect ratio, or null for none */
        Builder(Rational aspectRatio) {
            mTargetAspectRatio = aspectRatio;
        }

        public B setLensFacing(@NonNull CameraX.LensFacing lensFacing) {
            return (B) this;
        }

        public B setTargetAspectRatio(@NonNull Rational aspectRatio) {
            mTargetAspectRatio = aspectRatio;
            return (B) this;
        }

        /** @param rotation one of the Surface.ROTATION_* values */
        public B setTargetRotation(int rotation) {
            return (B) this;
        }
    }
}
