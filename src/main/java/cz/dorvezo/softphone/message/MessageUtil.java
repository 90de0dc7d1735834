package cz.dorvezo.softphone.message;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Names and texts of conversations and messages as the screens and notifications show them, and
 * the unread messages.
 */
public final class MessageUtil {
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_ROLE = "role";
    private static final String ATTRIBUTE_IS_ME = "isMe";
    private static final String ROLE_ADMIN = "admin";
    private static final String SEPARATOR = ", ";

    private MessageUtil() {
    }

    /**
     * @return the group's name, else the names of the other parties; "" for no conversation
     */
    @NonNull
    public static String getChatName(@Nullable EventStream stream) {
        if (stream == null) {
            return "";
        }
        String name = stream.getAttribute(ATTRIBUTE_NAME);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            StreamParty party = stream.getStreamParty(i);
            if (TextUtils.isEmpty(party.getAttribute(ATTRIBUTE_IS_ME))) {
                names.add(getPartyName(party));
            }
        }
        return names.isEmpty() ? AndroidUtil.getString(R.string.unknown_party) : TextUtils.join(SEPARATOR, names);
    }

    /**
     * @return the name of the event's (first) remote party, else its address
     */
    @NonNull
    public static String getEventAddress(@NonNull Event event) {
        if (event.getRemoteUserCount() == 0) {
            return AndroidUtil.getString(R.string.unknown_party);
        }
        RemoteUser user = event.getRemoteUser(0);
        String name = user.getDisplayName();
        return !TextUtils.isEmpty(name) ? name : user.getTransportUri();
    }

    /**
     * @param showSender whether the text follows the sender's name, for lists mixing conversations
     */
    @NonNull
    public static String getMessage(@NonNull MessageEvent event, boolean showSender) {
        String text = getMessageText(event).toString();
        return showSender ? AndroidUtil.getString(R.string.notification_bullet, getEventAddress(event), text) : text;
    }

    /**
     * @return the message's text, or the names of its attachments when it has no text
     */
    @NonNull
    public static CharSequence getMessageText(@NonNull MessageEvent event) {
        String content = event.getContent();
        if (!TextUtils.isEmpty(content)) {
            return content;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < event.getAttachmentCount(); i++) {
            EventAttachment attachment = event.getAttachmentAt(i);
            // Not yet downloaded attachments have no file, only their type.
            names.add(attachment.getContent() != null ? attachment.getContent().getName() : attachment.getContentType());
        }
        return TextUtils.join(SEPARATOR, names);
    }

    /**
     * Collects the incoming messages newer than what the user has seen, of every conversation.
     *
     * @param streamKey the conversation of the message that just arrived; its messages come first
     */
    @NonNull
    public static UnreadMessagesInfo getUnreadMessagesCount(@Nullable String streamKey) {
        List<EventStream> streams = new ArrayList<>();
        for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
            if (stream.key.equals(streamKey)) {
                streams.add(0, stream);
            } else {
                streams.add(stream);
            }
        }
        List<MessageEvent> unread = new ArrayList<>();
        int conversations = 0;
        for (EventStream stream : streams) {
            EventQuery query = new EventQuery();
            query.directionMask = Event.DIRECTION_INCOMING;
            query.eventType = MessageEvent.class;
            query.streamKey = stream.key;
            // The last seen message itself is read, only strictly newer ones are not.
            query.newerThan = Timestamp.fromMicroseconds(stream.getLastSeenTimestamp().toMicroseconds() + 1);
            Event[] events = Instance.Events.fetch(query).events;
            if (events.length == 0) {
                continue;
            }
            conversations++;
            // Fetched newest first; listed oldest first, as they were received.
            for (int i = events.length - 1; i >= 0; i--) {
                unread.add((MessageEvent) events[i]);
            }
        }
        return new UnreadMessagesInfo(unread, conversations);
    }

    /**
     * @return true when the party is an admin of its group chat
     */
    public static boolean isAdminOfGroup(@NonNull StreamParty party) {
        return ROLE_ADMIN.equalsIgnoreCase(party.getAttribute(ATTRIBUTE_ROLE));
    }

    /**
     * @return true for a group chat: it has a name or its parties have roles, which only group
     *         chats give
     */
    public static boolean isGroup(@Nullable EventStream stream) {
        if (stream == null) {
            return false;
        }
        if (!TextUtils.isEmpty(stream.getAttribute(ATTRIBUTE_NAME))) {
            return true;
        }
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            if (!TextUtils.isEmpty(stream.getStreamParty(i).getAttribute(ATTRIBUTE_ROLE))) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static String getPartyName(@NonNull StreamParty party) {
        if (!TextUtils.isEmpty(party.displayName)) {
            return party.displayName;
        }
        String uri = party.getCurrentTransportUri();
        return TextUtils.isEmpty(uri) ? AndroidUtil.getString(R.string.unknown_party) : uri;
    }
}
