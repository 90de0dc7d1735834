package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * A row of the recent conversations list: a conversation (its last message), a contact to start
 * one with, or a section header.
 */
public class RCItem {
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_HEADER = 3;

    private final int mType;
    @Nullable private final MessageEvent mMessageEvent;
    @Nullable private final Contact mContact;
    @Nullable private final CharSequence mHeaderText;

    private RCItem(int type, @Nullable MessageEvent messageEvent, @Nullable Contact contact, @Nullable CharSequence headerText) {
        mType = type;
        mMessageEvent = messageEvent;
        mContact = contact;
        mHeaderText = headerText;
    }

    /**
     * A conversation, shown by its newest message.
     */
    public RCItem(@NonNull MessageEvent lastMessage) {
        this(TYPE_MESSAGE, lastMessage, null, null);
    }

    public RCItem(@NonNull Contact contact) {
        this(TYPE_CONTACT, null, contact, null);
    }

    /** One of TYPE_MESSAGE, TYPE_CONTACT, TYPE_HEADER. */
    public int getRCItemType() {
        return mType;
    }

    @Nullable
    public MessageEvent getMessageEvent() {
        return mMessageEvent;
    }

    @Nullable
    public Contact getContact() {
        return mContact;
    }

    @Nullable
    public CharSequence getHeaderText() {
        return mHeaderText;
    }
}
