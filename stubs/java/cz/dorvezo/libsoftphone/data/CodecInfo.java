// Stand-in for the softphone SDK's codec description: one audio or video codec the core offers.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

/**
 * A media codec with the RTP payload number it is negotiated under.
 */
public class CodecInfo {
    /** RTP payload number as text, as it appears in the call's codec transients. */
    @NonNull public final String payloadNumber;
    /** Short name for the call info screen, e.g. "G.722". */
    @NonNull public final String displayNameShort;

    public CodecInfo(@NonNull String payloadNumber, @NonNull String displayNameShort) {
        this.payloadNumber = payloadNumber;
        this.displayNameShort = displayNameShort;
    }
}
