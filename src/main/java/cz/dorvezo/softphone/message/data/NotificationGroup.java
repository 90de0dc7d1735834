package cz.dorvezo.softphone.message.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * The notification of one conversation's unread messages: one inbox line per message.
 */
public class NotificationGroup {
    @NonNull private final NotificationCompat.InboxStyle mStyle;
    private final String mTitle;
    private final String mText;
    private final String mStreamKey;
    @Nullable private final Bitmap mAvatar;
    private int mCount = 1;

    /**
     * @param text the first message, shown while it is the only one
     */
    public NotificationGroup(@NonNull NotificationCompat.InboxStyle style, String title, String text,
                             String streamKey, @Nullable Bitmap avatar) {
        mStyle = style;
        mTitle = title;
        mText = text;
        mStreamKey = streamKey;
        mAvatar = avatar;
    }

    /**
     * Counts one more message; its line is added to {@link #getStyle()} by the caller.
     */
    public void incrementCount() {
        mCount++;
    }

    @NonNull
    public NotificationCompat.InboxStyle getStyle() {
        return mStyle;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the message when there is one, else the number of messages
     */
    public String getText() {
        return mCount == 1 ? mText : AndroidUtil.getResources().getQuantityString(R.plurals.messages, mCount, mCount);
    }

    public String getStreamKey() {
        return mStreamKey;
    }

    @Nullable
    public Bitmap getAvatar() {
        return mAvatar;
    }
}
