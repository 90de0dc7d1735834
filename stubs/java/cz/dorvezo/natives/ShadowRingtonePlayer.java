// Stands in for RingtonePlayer's native code: holds the ringtone read from the stream and the player state; no sound.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ringtone.RingtonePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;

/**
 * One player for the whole process, as the native player is: starting again replaces the ringtone.
 */
@Implements(RingtonePlayer.class)
public class ShadowRingtonePlayer {
    private static final Log LOG = new Log(ShadowRingtonePlayer.class);

    public enum State { Stopped, Playing, Paused }

    private static State sState = State.Stopped;
    private static byte[] sRingtone;

    /** Reads the whole ringtone; an unreadable or empty stream does not start and keeps the old state. */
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
        sRingtone = data;
        sState = State.Playing;
        return true;
    }

    @Implementation
    public static void stop() {
        sState = State.Stopped;
        sRingtone = null;
    }

    /** Only a playing ringtone pauses. */
    @Implementation
    public static void pause() {
        if (sState == State.Playing)
            sState = State.Paused;
    }

    @NonNull
    public static State getState() {
        return sState;
    }

    /** @return the ringtone being played or paused, or null when stopped */
    @Nullable
    public static byte[] getRingtone() {
        return sRingtone;
    }

    @Resetter
    public static void reset() {
        sState = State.Stopped;
        sRingtone = null;
    }
}
