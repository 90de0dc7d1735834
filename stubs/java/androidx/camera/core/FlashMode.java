// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): flash modes.
package androidx.camera.core;

/** Flash use when taking a picture. */
public enum FlashMode {
    AUTO,
    ON,
    OFF
}
