// Stand-in for the softphone SDK's camera description: which way a video camera faces.
package cz.dorvezo.libsoftphone.data;

/**
 * One camera usable for video calls.
 */
public class CameraInfo {

    /**
     * The side of the device a camera looks out of.
     */
    public enum Position {
        Front,
        Back,
    }
}
