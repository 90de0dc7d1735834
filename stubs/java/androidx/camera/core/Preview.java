// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): preview use case; no device, so no frames.
package androidx.camera.core;

import androidx.annotation.NonNull;

/** Shows what the camera sees. */
public class Preview extends UseCase {
    public Preview(@NonNull PreviewConfig config) {
    }
}
