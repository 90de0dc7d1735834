// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): preview settings.
package androidx.camera.core;

import android.util.Size;

import androidx.annotation.NonNull;

/** Settings of a {@link Preview}. */
public final class PreviewConfig extends UseCaseConfig {
    private PreviewConfig(Builder builder) {
        super(builder);
    }

    public static final class Builder extends UseCaseConfig.Builder<Builder> {
        public Builder() {
            super(null);
        }

        public Builder setTargetResolution(@NonNull Size resolution) {
            return this;
        }

        @NonNull
        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}
