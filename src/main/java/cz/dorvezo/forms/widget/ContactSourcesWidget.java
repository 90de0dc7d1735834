package cz.dorvezo.forms.widget;

import androidx.annotation.NonNull;

/**
 * Settings widget ordering the contact sources.
 */
public class ContactSourcesWidget {
    /**
     * One contact source in the list.
     */
    public static class Item {
        private final String mValue;

        /**
         * @param value identifier of the contact source ("ws", "dav", ...)
         */
        public Item(@NonNull String value) {
            mValue = value;
        }

        /**
         * @return identifier of the contact source
         */
        @NonNull
        public String getValue() {
            return mValue;
        }
    }
}
