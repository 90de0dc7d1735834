// Stands in for the device's video recorder (MediaRecorder, as VideoCameraFragment records): with no camera
// behind it, a recording is a plain file written when it stops, as the CameraX stand-in's is.
package cz.dorvezo.natives;

import android.media.MediaRecorder;

import cz.dorvezo.ali.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Robolectric's recorder, which keeps the recorder's state, plus the file a recording leaves.
 */
@Implements(MediaRecorder.class)
public class ShadowVideoRecorder extends ShadowMediaRecorder {
    private static final Log LOG = new Log(ShadowVideoRecorder.class);

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            // Empty file here; Android's stop leaves the encoded recording.
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            LOG.error("Recording not saved to %s: %s", getOutputPath(), e);
        }
    }
}
