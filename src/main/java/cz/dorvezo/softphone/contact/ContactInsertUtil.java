package cz.dorvezo.softphone.contact;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * Starts copying the address book into the softphone account's contacts when the app may.
 */
public final class ContactInsertUtil {
    private static final Log LOG = new Log(ContactInsertUtil.class);

    private ContactInsertUtil() {
    }

    /**
     * Starts a contact sync unless the contacts permissions are missing or a sync ran just now.
     * Writing is asked for here: the wizard's contacts page asks only to read them.
     */
    public static void maybeStartContactSync() {
        // READ_CONTACTS is only checked here, never requested. Without it nothing is asked and
        // nothing is synced.
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
            LOG.debug("No contacts permission, contacts are not synced");
            return;
        }
        // The callback may run later, after the user answers. The account and the task start only
        // once writing is granted.
        Permission.fromStrings(Manifest.permission.WRITE_CONTACTS).request((permission, status) -> {
            if (!status.isGranted()) {
                LOG.debug("No permission to write contacts, contacts are not synced");
                return;
            }
            addSoftphoneAccount();
            ContactInsertTask.tryStartInsertTask();
        });
    }

    // The task writes into the app's own account, which exists once the app has made it.
    private static void addSoftphoneAccount() {
        AccountManager manager = AccountManager.get(AndroidUtil.getApplicationContext());
        String type = AndroidUtil.getString(R.string.softphone_account_type);
        // An account is made only when none of this type exists, so repeated syncs add no
        // duplicates.
        if (manager.getAccountsByType(type).length == 0) {
            // No password or extras: the account holds no credentials.
            manager.addAccountExplicitly(new Account(AndroidUtil.getString(R.string.app_name), type), null, null);
        }
    }
}
