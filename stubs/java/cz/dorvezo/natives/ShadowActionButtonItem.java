// Stands in for ActionButtonItem's native code: its values are the MergeableXml values it holds; its web service is called over HTTP.
package cz.dorvezo.natives;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.actionbutton.Condition;
import cz.dorvezo.actionbutton.Style;
import cz.dorvezo.actionbutton.WebServiceResponseCallback;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An action button. Each getter reads the value stored under its key (see the constants), null when
 * none is stored.
 */
@Implements(ActionButtonItem.class)
public class ShadowActionButtonItem {
    private static final Log LOG = new Log(ShadowActionButtonItem.class);

    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_URI = "uri";
    /** An Action.Type name, any case. */
    public static final String KEY_ACTION = "action";
    public static final String KEY_ACTION_VALUE = "actionValue";
    /** Colour of the Normal style; other styles add their name ("textColorPressed"). */
    public static final String KEY_TEXT_COLOR = "textColor";
    public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_DOWNLOADED_PORTRAIT = "downloadedPortrait";
    public static final String KEY_DOWNLOADED_PORTRAIT_EXT = "downloadedPortraitExt";
    /** Prefix of a condition's key; the Condition.Type name follows ("conditionNetworkType"). */
    public static final String KEY_CONDITION = "condition";

    @RealObject
    private ActionButtonItem mReal;

    /** Later plain mergeValue calls take attrs as their origin. */
    @Implementation
    protected void construct(@Nullable MergeableNodeAttributes attrs) {
        mReal.setAttributes(attrs);
    }

    /** A copy with the same id and values, independent of this item. */
    @Implementation
    @NonNull
    public ActionButtonItem clone() {
        return mReal.copyTo(new ActionButtonItem((MergeableNodeAttributes) null));
    }

    /** The id MergeableXml keeps (this override hides it, so it is read through a copy). */
    @Implementation
    public String getId() {
        return mReal.copyTo(new MergeableXml()).getId();
    }

    @Implementation
    public String getDisplayName() {
        return mReal.getString(KEY_DISPLAY_NAME);
    }

    @Implementation
    public String getUri() {
        return mReal.getString(KEY_URI);
    }

    /** A pressed colour that is not set is the normal one. */
    @Implementation
    public String getTextColor(Style style) {
        return color(KEY_TEXT_COLOR, style);
    }

    @Implementation
    public String getBackgroundColor(Style style) {
        return color(KEY_BACKGROUND_COLOR, style);
    }

    @Implementation
    public String getDownloadedPortrait() {
        return mReal.getString(KEY_DOWNLOADED_PORTRAIT);
    }

    @Implementation
    public String getDownloadedPortraitExt() {
        return mReal.getString(KEY_DOWNLOADED_PORTRAIT_EXT);
    }

    /** Never null; the type is null when the stored one is missing or unknown. */
    @Implementation
    @NonNull
    public Action getAction() {
        Action.Type type = null;
        String name = mReal.getString(KEY_ACTION);
        for (Action.Type candidate : Action.Type.values()) {
            if (candidate.name().equalsIgnoreCase(name))
                type = candidate;
        }
        return new Action(type, mReal.getString(KEY_ACTION_VALUE));
    }

    /** One condition for each Condition.Type that has a value stored. */
    @Implementation
    @NonNull
    public Condition[] getConditions() {
        ArrayList<Condition> conditions = new ArrayList<>();
        for (Condition.Type type : Condition.Type.values()) {
            String value = mReal.getString(KEY_CONDITION + type.name());
            if (value != null)
                conditions.add(new Condition(type, value));
        }
        return conditions.toArray(new Condition[0]);
    }

    /**
     * Calls the item's web service: a GET of its URI on a background thread. The response body
     * reaches callback on the main thread; a failed call is only logged and delivers nothing.
     *
     * @return false when the item has no URI to call
     */
    @Implementation
    public boolean startWebService(WebServiceResponseCallback callback) {
        final String uri = getUri();
        if (TextUtils.isEmpty(uri)) {
            LOG.warning("Action button %s has no web service URI", getId());
            return false;
        }
        new Thread(() -> {
            try {
                URLConnection connection = new URL(uri).openConnection();
                // Only a 2xx HTTP answer is a response; other schemes name no web service.
                if (!(connection instanceof HttpURLConnection)
                        || ((HttpURLConnection) connection).getResponseCode() / 100 != 2)
                    throw new IOException("no 2xx HTTP response");
                try (InputStream in = connection.getInputStream()) {
                    String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    AndroidUtil.handler.post(() -> callback.onHttpResponse(response));
                }
            } catch (IOException e) {
                LOG.warning("Web service %s failed: %s", uri, e);
            }
        }, "ActionButtonWebService").start();
        return true;
    }

    @Nullable
    private String color(@NonNull String key, @Nullable Style style) {
        String value = style == null || style == Style.Normal ? null : mReal.getString(key + style.name());
        return value != null ? value : mReal.getString(key);
    }
}
