// Stand-in for the softphone SDK's transfer progress report: bytes moved of an attachment up- or download.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

/**
 * Progress of one attachment transfer.
 */
public class AttachmentProgressInfo {
    /** Id of the attachment being moved. */
    @NonNull public final String attachmentId;
    /** Bytes moved so far. */
    public final long progress;
    /** Bytes in all; 0 when not known. */
    public final long total;

    public AttachmentProgressInfo(@NonNull String attachmentId, long progress, long total) {
        this.attachmentId = attachmentId;
        this.progress = progress;
        this.total = total;
    }
}
