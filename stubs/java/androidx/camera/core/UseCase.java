// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): base of use cases.
package androidx.camera.core;

/** A camera use case (preview, image capture, video capture) that can be bound to a lifecycle. */
public abstract class UseCase {
}
