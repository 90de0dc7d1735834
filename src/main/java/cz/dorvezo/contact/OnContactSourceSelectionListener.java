package cz.dorvezo.contact;

/**
 * Listen to contact filter changes.
 */
public interface OnContactSourceSelectionListener {
    /**
     * Receives the filter chosen from the menu built by populateMenu, including SMART_CONTACT.
     */
    void onContactSourceSelection(ContactFilterHandler.SoftphoneContactFilter filter);
}
