package cz.dorvezo.contact;

import android.text.TextUtils;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.util.Util;

/**
 * <p class="note"><strong>NOTE:</strong>
 * {@code ContactFilterHandler} is not an activity, just an accessory classes
 * related to Softphone contact filters.
 * </p>
 */
public class ContactFilterHandler {
    /**
     * Menu item ids are these ordinals, so reordering the constants changes the ids and breaks
     * selectSourceFromId.
     */
    public enum SoftphoneContactFilter {
        ADDRESS_BOOK, DAV, WEB_SERVICE, OFFICE365, GOOGLE, MOCKUP, SMART_CONTACT
    }

    /**
     * Populate a menu with the available contact filters.
     *
     * @param menu The menu to populate.
     */
    public static void populateMenu(Menu menu) {
        for (ContactSource source : Instance.Contacts.getSources()) {
            switch (source) {
                case ADDRESS_BOOK:
                    menu.add(Menu.NONE, SoftphoneContactFilter.ADDRESS_BOOK.ordinal(), Menu.NONE, ContactSource.ADDRESS_BOOK.getLabel());
                    break;
                case DAV:
                    menu.add(Menu.NONE, SoftphoneContactFilter.DAV.ordinal(), Menu.NONE, ContactSource.DAV.getLabel());
                    break;
                case WEB_SERVICE:
                    menu.add(Menu.NONE, SoftphoneContactFilter.WEB_SERVICE.ordinal(), Menu.NONE, ContactSource.WEB_SERVICE.getLabel());
                    break;
                case OFFICE365:
                    menu.add(Menu.NONE, SoftphoneContactFilter.OFFICE365.ordinal(), Menu.NONE, ContactSource.OFFICE365.getLabel());
                    break;
                case GOOGLE:
                    menu.add(Menu.NONE, SoftphoneContactFilter.GOOGLE.ordinal(), Menu.NONE, ContactSource.GOOGLE.getLabel());
                    break;
                case MOCKUP:
                    menu.add(Menu.NONE, SoftphoneContactFilter.MOCKUP.ordinal(), Menu.NONE, ContactSource.MOCKUP.getLabel());
                    break;
            }
        }
        if (Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0) {
            menu.add(Menu.NONE, SoftphoneContactFilter.SMART_CONTACT.ordinal(), Menu.NONE, getSmartContactsLabel());
        }
    }

    @NonNull
    private static String getSmartContactsLabel() {
        String label = AndroidUtil.getString(R.string.contact_source_smart);
        AccountXml account = Instance.Registration.getDefaultAccount();
        if (account != null) {
            String smartContactsTitle = account.getString("smartContactsTitle");
            if (!TextUtils.isEmpty(smartContactsTitle)) {
                label = smartContactsTitle;
            }
        }
        return label;
    }

    /**
     * Select a contact source from a menu identifier.
     *
     * @param listener     The {@link OnContactSourceSelectionListener} to invoke.
     * @param menuId The menu identifier belonging to one of the {@code SoftphoneContactFilter} values.
     */
    public static void selectSourceFromId(OnContactSourceSelectionListener listener, int menuId) {
        if (null == listener) {
            return;
        }
        // menuId must be a SoftphoneContactFilter ordinal; any other id throws
        // ArrayIndexOutOfBoundsException.
        listener.onContactSourceSelection(SoftphoneContactFilter.values()[menuId]);
    }

    /**
     * Get the {@link ContactSource} corresponding to the {@code filter} argument.
     *
     * @param filter A contact filter
     * @return The corresponding {@link ContactSource}, or the result of {@link #getSelectedSource()}
     *         when {@code filter} has no matching source.
     */
    public static ContactSource getContactSource(SoftphoneContactFilter filter) {
        switch (filter) {
            case ADDRESS_BOOK:
                return ContactSource.ADDRESS_BOOK;
            case DAV:
                return ContactSource.DAV;
            case WEB_SERVICE:
                return ContactSource.WEB_SERVICE;
            case OFFICE365:
                return ContactSource.OFFICE365;
            case GOOGLE:
                return ContactSource.GOOGLE;
            case MOCKUP:
                return ContactSource.MOCKUP;
            // SMART_CONTACT has no ContactSource, so it falls back to the stored selection, which
            // may be null.
            default:
                return getSelectedSource();
        }
    }

    /**
     * Get {@link SoftphoneContactFilter} corresponding to the {@link ContactSource} of the current
     * {@link GuiContext}.
     *
     * @return The corresponding {@link SoftphoneContactFilter}, or {@code ADDRESS_BOOK} when
     *         {@link #getSelectedSource()} returned {@code null}
     */
    public static SoftphoneContactFilter getSoftphoneContactFilter() {
        final ContactSource selectedSource = getSelectedSource();
        if (selectedSource == null) {
            return SoftphoneContactFilter.ADDRESS_BOOK;
        }
        switch (selectedSource) {
            case ADDRESS_BOOK:
                return SoftphoneContactFilter.ADDRESS_BOOK;
            case DAV:
                return SoftphoneContactFilter.DAV;
            case WEB_SERVICE:
                return SoftphoneContactFilter.WEB_SERVICE;
            case OFFICE365:
                return SoftphoneContactFilter.OFFICE365;
            case GOOGLE:
                return SoftphoneContactFilter.GOOGLE;
            case MOCKUP:
                return SoftphoneContactFilter.MOCKUP;
            default:
                return SoftphoneContactFilter.ADDRESS_BOOK;
        }
    }

    /**
     * Get the currently configured, valid {@link ContactSource}.
     *
     * @return A valid {@link ContactSource}, or the first source available, or {@code null}
     *         when no contact source is enabled.
     * @see Instance.Contacts#getSources()
     */
    @Nullable
    public static ContactSource getSelectedSource() {
        ContactSource src = ContactSource.from(GuiContext.instance().selectedContactSource.get());
        if (isValidContactSource(src)) {
            return src;
        }
        final ContactSource[] sources = Instance.Contacts.getSources();
        if (sources.length == 0) {
            return null;
        }
        return sources[0];
    }

    /**
     * Tell whether a {@link ContactSource} is valid, i.e. enabled and accessible.
     *
     * @param src The {@link ContactSource} to check
     * @return {@code true} when {@code src} is valid.
     */
    public static boolean isValidContactSource(@Nullable ContactSource src) {
        return Util.contains(Instance.Contacts.getSources(), src);
    }

    /**
     * Tell whether {@link ContactSource#ADDRESS_BOOK} is enabled.
     *
     * @return {@code true} when {@link ContactSource#ADDRESS_BOOK} is available and enabled,
     * {@code false} otherwise.
     */
    public static boolean isAddressBookEnabled() {
        return Util.contains(Instance.Contacts.getSources(), ContactSource.ADDRESS_BOOK);
    }

    /**
     * Tells if multiple contact sources are enabled in the application.
     *
     * @return true if more than one contact source is enabled, false otherwise.
     */
    public static boolean isMultipleContactSources() {
        return Instance.Contacts.getSources().length > 1 || (
            Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0
        );
    }
}
