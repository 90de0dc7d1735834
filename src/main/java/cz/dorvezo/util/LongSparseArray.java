package cz.dorvezo.util;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Map from long keys to values that iterates over its values in the order they were put.
 */
public class LongSparseArray<T> implements Iterable<T> {
    /**
     * Keys are boxed. Putting an existing key replaces its value but keeps its place; remove and
     * put moves it to the end.
     */
    private final LinkedHashMap<Long, T> mMap = new LinkedHashMap<>();

    public void put(long key, T value) {
        mMap.put(key, value);
    }

    public void remove(long key) {
        mMap.remove(key);
    }

    public boolean containsKey(long key) {
        return mMap.containsKey(key);
    }

    public int size() {
        return mMap.size();
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return mMap.values().iterator();
    }
}
