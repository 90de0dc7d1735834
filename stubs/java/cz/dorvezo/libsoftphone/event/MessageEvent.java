// Stand-in for the softphone SDK's message event: one chat message with its attachments, kept in memory.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat message: text and attachments, in a stream (conversation).
 */
public class MessageEvent extends Event {
    @Nullable private String mContent;
    private final List<EventAttachment> mAttachments = new ArrayList<>();

    public MessageEvent(int direction) {
        super(direction);
    }

    /** The message text, or null for a message of attachments only. */
    @Nullable
    public String getContent() {
        return mContent;
    }

    public void setContent(@Nullable String content) {
        mContent = content;
    }

    public int getAttachmentCount() {
        return mAttachments.size();
    }

    /** The attachment at index; throws IndexOutOfBoundsException outside 0..count-1. */
    @NonNull
    public EventAttachment getAttachmentAt(int index) {
        return mAttachments.get(index);
    }

    public void addAttachment(@NonNull EventAttachment attachment) {
        mAttachments.add(attachment);
    }

    /** The attachment with this id, or null. */
    @Nullable
    public EventAttachment findAttachment(@NonNull String id) {
        for (EventAttachment attachment : mAttachments) {
            if (attachment.getId().equals(id)) return attachment;
        }
        return null;
    }
}
