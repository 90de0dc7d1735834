// Stand-in for the softphone SDK's transfer progress report: bytes moved of an attachment up- or download.
package cz.dorvezo.libsoftphone.event;

/**
 * Progress of one attachment transfer.
 */
public class AttachmentProgressInfo {
    /** Bytes moved so far. */
    public final long progress;
    /** Bytes in all; 0 when not known. */
    public final long total;

    public AttachmentProgressInfo(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }
}
