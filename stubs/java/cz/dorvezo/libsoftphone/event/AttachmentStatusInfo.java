// Stand-in for the softphone SDK's transfer status report: whether an attachment's content can be had.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

/**
 * Status of one attachment transfer.
 */
public class AttachmentStatusInfo {
    /** Id of the attachment. */
    @NonNull public final String attachmentId;
    /** The content is on the server and the transfer can go on. */
    public final boolean available;

    public AttachmentStatusInfo(@NonNull String attachmentId, boolean available) {
        this.attachmentId = attachmentId;
        this.available = available;
    }
}
