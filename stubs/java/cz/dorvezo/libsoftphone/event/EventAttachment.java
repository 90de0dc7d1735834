// Stand-in for the softphone SDK's message attachment: a file sent with a message, kept in memory.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * A file attached to a message. Its content is null until the file is on this device.
 */
public class EventAttachment {
    /** Not transferred yet. */
    public static final int STATUS_PENDING = 0;
    /** Being up- or downloaded. */
    public static final int STATUS_TRANSFERRING = 1;
    /** Transferred: uploaded (outgoing) or downloaded (incoming). */
    public static final int STATUS_TRANSFERRED = 2;

    @NonNull private final String mId;
    @NonNull private final String mContentType;
    @Nullable private File mContent;
    private int mStatus = STATUS_PENDING;

    public EventAttachment(@NonNull String id, @NonNull String contentType) {
        mId = id;
        mContentType = contentType;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    /** MIME type, e.g. "image/jpeg". */
    @NonNull
    public String getContentType() {
        return mContentType;
    }

    /** The local file, or null while it is only on the server. */
    @Nullable
    public File getContent() {
        return mContent;
    }

    public void setContent(@Nullable File content) {
        mContent = content;
    }

    /** URL of a preview image on the server, or null: the stand-in's server makes none. */
    @Nullable
    public String getNetworkThumbnail() {
        return null;
    }

    /** One of the STATUS_ values. */
    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /** A transfer attribute, e.g. "x-uploader-response-code"; null when unset, as the stand-in sets none. */
    @Nullable
    public String getAttribute(@NonNull String name) {
        return null;
    }
}
