package cz.dorvezo.util;

import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache that holds its most recently used values firmly and the ones pushed out softly, so the
 * latter stay available until memory runs low.
 */
public class SoftLruCache<K, V> {
    private final HashMap<K, SoftReference<V>> mSoft = new HashMap<>();
    private final LinkedHashMap<K, V> mRecent;

    /**
     * @param maxSize how many values are held firmly
     */
    public SoftLruCache(final int maxSize) {
        // Access order makes get() move an entry to the end, so the eldest entry is the least
        // recently used one.
        mRecent = new LinkedHashMap<K, V>(maxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                // An evicted value moves to the soft map instead of being dropped.
                mSoft.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                return true;
            }
        };
    }

    @Nullable
    public V get(K key) {
        V value = mRecent.get(key);
        if (value != null) {
            return value;
        }
        // The soft entry is removed even when already cleared; a revived value goes back to the
        // firm map and may push out another.
        SoftReference<V> ref = mSoft.remove(key);
        value = ref == null ? null : ref.get();
        if (value != null) {
            mRecent.put(key, value);
        }
        return value;
    }

    public void put(K key, V value) {
        // Keeps each key in at most one of the two maps.
        mSoft.remove(key);
        mRecent.put(key, value);
    }

    public void remove(K key) {
        mRecent.remove(key);
        mSoft.remove(key);
    }

    /**
     * Empties the cache. With keepSoft, the values are only let go softly, so they come back
     * from get while the memory lasts.
     */
    public void clear(boolean keepSoft) {
        if (keepSoft) {
            for (Map.Entry<K, V> entry : mRecent.entrySet()) {
                mSoft.put(entry.getKey(), new SoftReference<>(entry.getValue()));
            }
        } else {
            mSoft.clear();
        }
        mRecent.clear();
    }
}
