package cz.dorvezo.softphone.contact;

import android.Manifest;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Starts copying the address book into the softphone account's contacts when the app may.
 */
public final class ContactInsertUtil {
    private static final Log LOG = new Log(ContactInsertUtil.class);

    private ContactInsertUtil() {
    }

    /**
     * Starts a contact sync unless the contacts permissions are missing or a sync ran just now.
     */
    public static void maybeStartContactSync() {
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)
                || !AndroidUtil.checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            LOG.debug("No contacts permission, contacts are not synced");
            return;
        }
        ContactInsertTask.tryStartInsertTask();
    }
}
