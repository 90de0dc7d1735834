// Stands in for QuickDialStorage's native code: an ordered list of quick dial items kept in memory and saved as JSON.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Items are kept in order and found by id. Every change calls QuickDialStorage.onStorageChanged.
 * save() writes {@link #FILE_NAME} in the data folder; a new storage reads it back.
 */
@Implements(QuickDialStorage.class)
public class ShadowQuickDialStorage {
    private static final Log LOG = new Log(ShadowQuickDialStorage.class);

    public static final String FILE_NAME = "quickDials.json";

    @RealObject
    private QuickDialStorage mReal;

    private final ArrayList<QuickDialItem> mItems = new ArrayList<>();
    /** Origin of each stored value by item id and key: MergeableXml keeps it but does not tell, and save needs it. */
    private final HashMap<String, HashMap<String, String>> mOrigins = new HashMap<>();

    @Implementation
    protected void construct() {
        load();
    }

    /**
     * Adds newItem's values to the stored item with its id (a new item is appended), under the
     * merge rules of MergeableXml with attrs as the origin.
     *
     * @return whether the item was added or a value changed
     */
    @Implementation
    public boolean mergeItem(@NonNull QuickDialItem newItem, @NonNull MergeableNodeAttributes attrs) {
        String id = newItem.getId();
        int index = getItemIndex(id);
        boolean changed = index < 0;
        QuickDialItem item;
        if (changed) {
            item = new QuickDialItem(attrs);
            item.setId(id);
            mItems.add(item);
            mOrigins.put(id, new HashMap<>());
        } else {
            item = mItems.get(index);
        }
        Map<String, String> origins = mOrigins.get(id);
        for (Map.Entry<String, String> value : newItem.toMap().entrySet()) {
            String old = item.getString(value.getKey());
            if (item.mergeValue(value.getKey(), value.getValue(), attrs)) {
                origins.put(value.getKey(), attrs.origin);
                changed |= !value.getValue().equals(old);
            }
        }
        if (changed)
            mReal.onStorageChanged();
        return changed;
    }

    /** @return the removed item, or null when no item has the id */
    @Implementation
    @Nullable
    public QuickDialItem deleteItem(@NonNull String id) {
        int index = getItemIndex(id);
        if (index < 0)
            return null;
        QuickDialItem removed = mItems.remove(index);
        mOrigins.remove(id);
        mReal.onStorageChanged();
        return removed;
    }

    @Implementation
    public void save() {
        try {
            JSONArray items = new JSONArray();
            for (QuickDialItem item : mItems) {
                items.put(new JSONObject()
                        .put("id", item.getId())
                        .put("values", new JSONObject(item.toMap()))
                        .put("origins", new JSONObject(mOrigins.get(item.getId()))));
            }
            Files.write(file().toPath(), items.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            LOG.error("Failed to save quick dials: %s", e);
        }
    }

    @Implementation
    public int getItemCount() {
        return mItems.size();
    }

    /** An index out of range leaves the order as it is. */
    @Implementation
    public void moveItem(int from, int to) {
        if (from < 0 || from >= mItems.size() || to < 0 || to >= mItems.size()) {
            LOG.warning("Cannot move quick dial %d to %d of %d", from, to, mItems.size());
            return;
        }
        if (from == to)
            return;
        mItems.add(to, mItems.remove(from));
        mReal.onStorageChanged();
    }

    /** @return the id at index, or null when out of range */
    @Implementation
    @Nullable
    public String getItemId(int index) {
        return index >= 0 && index < mItems.size() ? mItems.get(index).getId() : null;
    }

    /** @return a copy of the item at index (changing it changes nothing stored), or null when out of range */
    @Implementation
    @Nullable
    public QuickDialItem getItem(int index) {
        return index >= 0 && index < mItems.size() ? mItems.get(index).clone() : null;
    }

    @Implementation
    public int getItemIndex(@NonNull String id) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getId().equals(id))
                return i;
        }
        return -1;
    }

    private static File file() {
        return new File(Application.Path.data(), FILE_NAME);
    }

    private void load() {
        File file = file();
        if (!file.isFile())
            return;
        try {
            JSONArray items = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject stored = items.getJSONObject(i);
                JSONObject values = stored.getJSONObject("values");
                JSONObject origins = stored.getJSONObject("origins");
                QuickDialItem item = new QuickDialItem((MergeableNodeAttributes) null);
                item.setId(stored.getString("id"));
                HashMap<String, String> itemOrigins = new HashMap<>();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    String origin = origins.optString(key, MergeableNodeAttributes.ORIGIN_GUI);
                    item.mergeValue(key, values.getString(key), new MergeableNodeAttributes(origin));
                    itemOrigins.put(key, origin);
                }
                mItems.add(item);
                mOrigins.put(item.getId(), itemOrigins);
            }
        } catch (JSONException | IOException e) {
            LOG.error("Failed to read quick dials from %s: %s", file, e);
            mItems.clear();
            mOrigins.clear();
        }
    }
}
