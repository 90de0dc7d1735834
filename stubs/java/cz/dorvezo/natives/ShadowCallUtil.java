// Stands in for CallUtil's native code: codec quality from the payload table, and holding calls for a GSM call.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.util.Locale;

/**
 * Payload numbers are looked up in the library's audio codec list; a codec is HD (wideband) when it
 * samples at 16 kHz or more.
 */
@Implements(CallUtil.class)
public class ShadowCallUtil {
    /**
     * @param pri payload number (or codec name) of one direction, empty when that direction is inactive
     * @param sec payload number (or codec name) of the other direction
     * @return true when some direction is in use and every direction in use has a wideband codec
     */
    @Implementation
    public static boolean isAudioCodecHdFromPayloads(@NonNull final String pri, @NonNull final String sec) {
        boolean any = false;
        for (String payload : new String[]{pri, sec}) {
            if (payload == null || payload.isEmpty())
                continue;
            if (!isWideband(codecName(payload)))
                return false;
            any = true;
        }
        return any;
    }

    /**
     * Holds every call that is still going on; the message is what the remote parties hear while
     * the user takes the GSM call.
     */
    @Implementation
    public static void putOnHoldWithGsmInterruptionMessage(InputStream stream) {
        for (CallEvent call : CallUtil.getNonTerminalCalls())
            Instance.Calls.setHeld(call, true);
    }

    /** The codec name for a payload number; a payload that is not a known number is taken as a name. */
    @NonNull
    private static String codecName(@NonNull String payload) {
        for (CodecInfo codec : Instance.System.getAudioCodecs()) {
            if (payload.equals(codec.payloadNumber))
                return codec.displayNameShort;
        }
        // the one static RTP payload type (RFC 3551) that is wideband
        return "9".equals(payload) ? "G722" : payload;
    }

    /**
     * Names as in SDP ("opus/48000/2", "SILK/16000", "G722/8000") or for display ("G.722", "AMR-WB",
     * "SILK WB"). G.722 and G.722.x are wideband whatever clock rate they announce.
     */
    private static boolean isWideband(@NonNull String codec) {
        String[] parts = codec.toUpperCase(Locale.ROOT).split("/");
        String name = parts[0].replaceAll("[^A-Z0-9]", "");
        if (name.startsWith("G722") || name.startsWith("OPUS") || name.endsWith("WB"))
            return true;
        // multi-rate codecs (SILK, Speex, L16) are wideband from a 16 kHz clock up
        try {
            return parts.length > 1 && Integer.parseInt(parts[1].trim()) >= 16000;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
