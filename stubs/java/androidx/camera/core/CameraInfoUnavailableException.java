// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): camera info lookup failure.
package androidx.camera.core;

/** Thrown when no camera matches a request or the camera service cannot be read. */
public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message) {
        super(message);
    }

    public CameraInfoUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
