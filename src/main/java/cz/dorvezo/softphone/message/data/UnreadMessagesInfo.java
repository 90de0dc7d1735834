package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.Collections;
import java.util.List;

/**
 * The unread incoming messages and how many conversations they are in.
 */
public class UnreadMessagesInfo {
    @NonNull private final List<MessageEvent> mUnreadMessages;
    private final int mConversationCount;

    public UnreadMessagesInfo(@NonNull List<MessageEvent> unreadMessages, int conversationCount) {
        mUnreadMessages = Collections.unmodifiableList(unreadMessages);
        mConversationCount = conversationCount;
    }

    @NonNull
    public List<MessageEvent> getUnreadMessageList() {
        return mUnreadMessages;
    }

    public int getConversationCount() {
        return mConversationCount;
    }

    public boolean isOnlyOneConversationUnread() {
        return mConversationCount == 1;
    }
}
