package cz.dorvezo.forms.widget;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings widget ordering the contact sources and turning them on or off. It keeps the settings
 * the library's list of sources follows: their order ("contactSources") and each source's switch.
 */
public class ContactSourcesWidget {
    /** The sources the user orders, in their own order. */
    private static final List<ContactSource> SOURCES = Arrays.asList(ContactSource.ADDRESS_BOOK,
            ContactSource.DAV, ContactSource.WEB_SERVICE, ContactSource.OFFICE365, ContactSource.GOOGLE);
    /** Values of their items, by the same index. */
    private static final String[] VALUES = {"addressBook", "dav", "ws", "office365", "google"};

    /**
     * One contact source in the list.
     */
    public static class Item {
        private final String mValue;
        private final ContactSource mSource;

        /**
         * @param value identifier of the contact source ("ws", "dav", ...)
         */
        public Item(@NonNull String value, @NonNull ContactSource source) {
            mValue = value;
            mSource = source;
        }

        /**
         * @return identifier of the contact source
         */
        @NonNull
        public String getValue() {
            return mValue;
        }
    }

    /**
     * @return a row for each source in the kept order, checked when the source is on
     */
    @NonNull
    public static List<ItemData<Item>> getItems() {
        List<ContactSource> ordered = new ArrayList<>();
        // Values that name no listed source, and repeats of a source, are skipped, so every source
        // appears once.
        for (String value : GuiContext.instance().contactSources.get().split(",")) {
            ContactSource source = ContactSource.from(value);
            if (SOURCES.contains(source) && !ordered.contains(source)) {
                ordered.add(source);
            }
        }
        // Sources missing from the stored order follow in SOURCES order. For example, a stored
        // order of WEB_SERVICE then DAV gives WEB_SERVICE, DAV, ADDRESS_BOOK, OFFICE365, GOOGLE.
        for (ContactSource source : SOURCES) {
            if (!ordered.contains(source)) {
                ordered.add(source);
            }
        }
        List<ItemData<Item>> items = new ArrayList<>();
        for (ContactSource source : ordered) {
            ItemData<Item> item = new ItemData<>(source.getLabel().toString(),
                    new Item(VALUES[SOURCES.indexOf(source)], source));
            item.checked = getSwitch(source).get();
            items.add(item);
        }
        return items;
    }

    /**
     * Keeps the rows' order and which of their sources are on.
     */
    public static void save(@NonNull List<ItemData<?>> items) {
        List<String> order = new ArrayList<>();
        for (ItemData<?> item : items) {
            // Each row's data must be an Item, as made by getItems; any other data throws
            // ClassCastException.
            ContactSource source = ((Item) item.data).mSource;
            order.add(String.valueOf(source.value));
            getSwitch(source).set(item.checked);
        }
        // Written after the switches, as one ","-joined string in the rows' order.
        GuiContext.instance().contactSources.set(TextUtils.join(",", order));
    }

    @NonNull
    private static Preferences.Key<Boolean> getSwitch(@NonNull ContactSource source) {
        GuiContext context = GuiContext.instance();
        switch (source) {
            case DAV:
                return context.cardDavContacts;
            case WEB_SERVICE:
                return context.wsContacts;
            case OFFICE365:
                return context.office365Contacts;
            case GOOGLE:
                return context.googleContacts;
            // ADDRESS_BOOK, and any source not listed above, uses the address book switch.
            default:
                return context.addressBook;
        }
    }
}
