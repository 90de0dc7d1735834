package cz.dorvezo.ringtone;

import androidx.annotation.NonNull;

import java.io.InputStream;

/**
 * Static bridge to the native ringtone player; all methods are native.
 */
public class RingtonePlayer
{
    // parameter `srcStream` shall be an istream referencing the ringtone.
    // For example, ByteArrayInputStream(byte[] buf)
    // Returns true if starting with success.
    public static native boolean start(@NonNull InputStream srcStream);

    public static native void stop();

    public static native void pause();
}
