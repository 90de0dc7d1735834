// Stands in for QuickDialItem's native code: the item's values are the MergeableXml values it holds.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.quickdial.QuickDialItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

/**
 * A quick dial entry. Each getter reads the value stored under its key (see the constants), null
 * when none is stored.
 */
@Implements(QuickDialItem.class)
public class ShadowQuickDialItem {
    public static final String KEY_URI = "uri";
    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_LABEL = "label";
    /** Name of the portrait file in the application's files folder (Context.getFileStreamPath). */
    public static final String KEY_PORTRAIT = "portrait";
    public static final String KEY_PORTRAIT_EXT = "portraitExt";
    /** Id of a portrait downloaded for a provisioned item (GuiContext.pathFromId). */
    public static final String KEY_DOWNLOADED_PORTRAIT = "downloadedPortrait";
    public static final String KEY_DOWNLOADED_PORTRAIT_EXT = "downloadedPortraitExt";
    public static final String KEY_BUSY_LAMP_ACCOUNT = "busyLampAccount";

    @RealObject
    private QuickDialItem mReal;

    /** Later plain mergeValue calls take attrs as their origin. */
    @Implementation
    protected void construct(@Nullable MergeableNodeAttributes attrs) {
        mReal.setAttributes(attrs);
    }

    /** A copy with the same id and values, independent of this item. */
    @Implementation
    @NonNull
    public QuickDialItem clone() {
        return mReal.copyTo(new QuickDialItem((MergeableNodeAttributes) null));
    }

    @Implementation
    public String getUri() {
        return mReal.getString(KEY_URI);
    }

    @Implementation
    public String getDisplayName() {
        return mReal.getString(KEY_DISPLAY_NAME);
    }

    @Implementation
    public String getLabel() {
        return mReal.getString(KEY_LABEL);
    }

    /** The portrait file's path (callers open it as a File), or null when the item has none. */
    @Implementation
    @Nullable
    public String getFileId() {
        String portrait = mReal.getString(KEY_PORTRAIT);
        if (portrait == null || new File(portrait).isAbsolute())
            return portrait;
        return AndroidUtil.getContext().getFileStreamPath(portrait).getPath();
    }

    @Implementation
    public String getFileExt() {
        return mReal.getString(KEY_PORTRAIT_EXT);
    }

    @Implementation
    public String getDownloadedPortrait() {
        return mReal.getString(KEY_DOWNLOADED_PORTRAIT);
    }

    @Implementation
    public String getDownloadedPortraitExt() {
        return mReal.getString(KEY_DOWNLOADED_PORTRAIT_EXT);
    }

    @Implementation
    public String getBusyLampFieldAccount() {
        return mReal.getString(KEY_BUSY_LAMP_ACCOUNT);
    }
}
