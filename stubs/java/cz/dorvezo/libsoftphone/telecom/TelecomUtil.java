// Stand-in for the softphone SDK's telecom helper: registers and finds the app's phone accounts with the platform's
// TelecomManager.
package cz.dorvezo.libsoftphone.telecom;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The app keeps at most one system-managed and one self-managed phone account, both bound to its connection service.
 */
public class TelecomUtil {
    private static final String ID_SELF_MANAGED = "selfManaged";
    private static final String ID_SYSTEM_MANAGED = "systemManaged";

    /**
     * @return the handle of the app's registered self-managed account, or null
     */
    @Nullable
    public static PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
        return find(ID_SELF_MANAGED);
    }

    /**
     * @return the handle of the app's registered system-managed account, or null
     */
    @Nullable
    public static PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
        return find(ID_SYSTEM_MANAGED);
    }

    /**
     * Registers (or replaces) the app's phone account of the given kind, bound to the connection service.
     */
    public static void registerCallingAccount(@NonNull String label, @NonNull String shortDescription,
                                              @NonNull Icon icon, @NonNull ComponentName connectionService,
                                              boolean selfManaged) {
        PhoneAccountHandle handle = new PhoneAccountHandle(connectionService,
                selfManaged ? ID_SELF_MANAGED : ID_SYSTEM_MANAGED);
        PhoneAccount account = PhoneAccount.builder(handle, label)
                .setShortDescription(shortDescription)
                .setIcon(icon)
                .setCapabilities(selfManaged ? PhoneAccount.CAPABILITY_SELF_MANAGED : PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .build();
        telecom().registerPhoneAccount(account);
        store().edit().putString(handle.getId(), connectionService.flattenToString()).apply();
    }

    // The handle's service is the one the account was last registered with, remembered across runs.
    @Nullable
    private static PhoneAccountHandle find(@NonNull String id) {
        ComponentName service = ComponentName.unflattenFromString(store().getString(id, ""));
        if (service == null)
            return null;
        PhoneAccountHandle handle = new PhoneAccountHandle(service, id);
        return telecom().getPhoneAccount(handle) != null ? handle : null;
    }

    @NonNull
    private static SharedPreferences store() {
        return AndroidUtil.getApplicationContext().getSharedPreferences("libsoftphone.telecom", Context.MODE_PRIVATE);
    }

    @NonNull
    private static TelecomManager telecom() {
        return (TelecomManager) AndroidUtil.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
    }
}
