// Stands in for RingtonePlayer's native code: reads the ringtone from the stream and keeps whether it plays; no sound.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ringtone.RingtonePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * One player for the whole process, as the native player is.
 */
@Implements(RingtonePlayer.class)
public class ShadowRingtonePlayer {
    private static final Log LOG = new Log(ShadowRingtonePlayer.class);

    private static boolean sPlaying;

    /** Reads the whole ringtone; an unreadable or empty stream does not start. */
    @Implementation
    public static boolean start(@NonNull InputStream srcStream) {
        byte[] data;
        try {
            data = srcStream.readAllBytes();
        } catch (IOException e) {
            LOG.warning("Failed to read ringtone: %s", e);
            return false;
        }
        if (data.length == 0) {
            LOG.warning("Empty ringtone, not playing");
            return false;
        }
        LOG.info("Ringtone of %d bytes playing", data.length);
        sPlaying = true;
        return true;
    }

    @Implementation
    public static void stop() {
        sPlaying = false;
    }

    @Implementation
    public static void pause() {
        sPlaying = false;
    }

    /**
     * @return whether a ringtone plays
     */
    public static boolean isPlaying() {
        return sPlaying;
    }
}
