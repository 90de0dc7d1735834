// Stand-in for the softphone SDK's preferences: typed keys kept in memory and persisted in SharedPreferences.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Library preferences. Every value is held by a {@link Key}; values set by the user or by provisioning are
 * persisted under the key's name, so keys declared by the application's contexts share the same store.
 * Creating a Preferences object makes it the library's {@link Instance#preferences}.
 */
public class Preferences {
    private static final String STORE = "libsoftphone.preferences";

    // Values as text by key name; keys parse them to their own type on read.
    private static final Map<String, String> sValues = new HashMap<>();
    // Live keys by name; several objects may declare the same name.
    private static final Map<String, Set<Key<?>>> sKeys = new HashMap<>();
    private static SharedPreferences sStore;

    /**
     * The most calls the library keeps at the same time; 0 outside conference mode means one.
     */
    public final Key<Integer> maxNumberOfConcurrentCalls = new Key<>("maxNumberOfConcurrentCalls", 2);

    public Preferences() {
        Instance.preferences = this;
    }

    /**
     * Observer of changes to a key's value.
     */
    public interface OnChanged {
        /**
         * Called on the main thread after the key's value changed.
         */
        void onKeyChanged(@NonNull Key<?> key);
    }

    /**
     * Backs the values with the application's shared preferences, reading what an earlier run saved; values set
     * before are dropped.
     */
    static synchronized void attach(@NonNull Context context) {
        sStore = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        sValues.clear();
        for (Map.Entry<String, ?> entry : sStore.getAll().entrySet())
            sValues.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    /**
     * Sets a value by key name, as provisioning does; null removes it so the key's default applies again.
     */
    static void setValue(@NonNull String name, @Nullable String value) {
        List<Key<?>> keys;
        synchronized (Preferences.class) {
            String old = value == null ? sValues.remove(name) : sValues.put(name, value);
            if (old == null ? value == null : old.equals(value))
                return;
            if (sStore != null) {
                if (value == null)
                    sStore.edit().remove(name).apply();
                else
                    sStore.edit().putString(name, value).apply();
            }
            Set<Key<?>> named = sKeys.get(name);
            keys = named == null ? Collections.emptyList() : new ArrayList<>(named);
        }
        for (Key<?> key : keys)
            key.notifyChanged();
    }

    /**
     * Adds one to the number stored by name (none stored counts as 0).
     */
    static void increment(@NonNull String name) {
        String value;
        synchronized (Preferences.class) {
            int count;
            try {
                count = Integer.parseInt(String.valueOf(sValues.get(name)).trim());
            } catch (NumberFormatException e) {
                count = 0;
            }
            value = String.valueOf(count + 1);
        }
        setValue(name, value);
    }

    @Nullable
    private static synchronized String getValue(@NonNull String name) {
        return sValues.get(name);
    }

    /**
     * A typed preference. The type follows the default value (Boolean, Integer, Long, Float, Double or String);
     * a null default makes it a String key.
     */
    public static class Key<T> {
        private static final Handler sMain = new Handler(Looper.getMainLooper());

        private final String mName;
        private final T mDefault;
        private final CopyOnWriteArrayList<OnChanged> mObservers = new CopyOnWriteArrayList<>();

        public Key(@NonNull String name, @Nullable T defaultValue) {
            mName = name;
            mDefault = defaultValue;
            synchronized (Preferences.class) {
                Set<Key<?>> named = sKeys.get(name);
                if (named == null)
                    sKeys.put(name, named = Collections.newSetFromMap(new WeakHashMap<>()));
                named.add(this);
            }
        }

        /**
         * @return the name the value is stored under
         */
        @NonNull
        public String getName() {
            return mName;
        }

        /**
         * @return the stored value, or the default when none is stored or the stored text doesn't parse
         */
        public T get() {
            String text = getValue(mName);
            if (text == null)
                return mDefault;
            try {
                return parse(text);
            } catch (NumberFormatException e) {
                return mDefault;
            }
        }

        /**
         * Stores the value; observers hear of it when it differs from the stored one.
         */
        public void set(@Nullable T value) {
            setValue(mName, value == null ? null : String.valueOf(value));
        }

        public void addObserver(@NonNull OnChanged observer) {
            mObservers.addIfAbsent(observer);
        }

        void notifyChanged() {
            Runnable notify = () -> {
                for (OnChanged observer : mObservers)
                    observer.onKeyChanged(this);
            };
            if (Looper.myLooper() == Looper.getMainLooper())
                notify.run();
            else
                sMain.post(notify);
        }

        @SuppressWarnings("unchecked")
        private T parse(@NonNull String text) {
            Object value;
            if (mDefault instanceof Boolean)
                value = "1".equals(text) || Boolean.parseBoolean(text);
            else if (mDefault instanceof Integer)
                value = Integer.valueOf(text.trim());
            else if (mDefault instanceof Long)
                value = Long.valueOf(text.trim());
            else if (mDefault instanceof Float)
                value = Float.valueOf(text.trim());
            else if (mDefault instanceof Double)
                value = Double.valueOf(text.trim());
            else
                value = text;
            return (T) value;
        }

        @NonNull
        @Override
        public String toString() {
            return mName;
        }
    }
}
