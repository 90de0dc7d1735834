// Stand-in for the softphone SDK's group chat avatar: the picture file set for a group chat.
package cz.dorvezo.libsoftphone.messaging;

import androidx.annotation.Nullable;

/**
 * A group chat picture, filled in by the caller.
 */
public class GroupChatAvatar {
    /** Absolute path of the image file. */
    @Nullable public String path;
    /** MIME type of the file, e.g. "image/jpeg". */
    @Nullable public String contentType;
    /** Checksum of the file content, so members can tell a changed picture. */
    @Nullable public String checksum;
}
