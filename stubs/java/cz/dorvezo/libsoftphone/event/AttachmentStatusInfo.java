// Stand-in for the softphone SDK's transfer status report: whether an attachment's content can be had.
package cz.dorvezo.libsoftphone.event;

/**
 * Status of one attachment transfer.
 */
public class AttachmentStatusInfo {
    /** The content is on the server and the transfer can go on. */
    public final boolean available;

    public AttachmentStatusInfo(boolean available) {
        this.available = available;
    }
}
