package cz.dorvezo.softphone.message;

import cz.dorvezo.util.Units;

/**
 * Sizes of the attachment thumbnails in a message, in pixels.
 */
public final class AttachmentConstant {
    /** Side of one square thumbnail. */
    public static final int THUMB_SIZE = Units.dp(100);
    /** Space around and between thumbnails. */
    public static final int ATTACHMENT_MARGIN = Units.dp(4);

    private AttachmentConstant() {
    }
}
