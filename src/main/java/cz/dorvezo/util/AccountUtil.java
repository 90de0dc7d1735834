/*
 * Reads account settings from the Instance.Registration store and turns them into list rows or
 * yes/no answers for the settings and call screens. Methods fetch an AccountXml by index or id and
 * read string settings, where "1" means on. The per-id checks and the list builders close the
 * account in a finally block, so the handle is released even when a read throws, while getAccounts
 * keeps clones instead. Several checks fall back to global GuiContext preferences when the account
 * has no value of its own or uses "auto". getData is the shared mapping from one account to a
 * ListData row, used by both the enabled and the disabled lists.
 */
package cz.dorvezo.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.settings.ListData;

import java.util.ArrayList;
import java.util.List;

public class AccountUtil {
    /**
     * Wraps getEnabledAccounts in the key/value item form built by Util.convertToKeyValue; the
     * disabled variant below does the same for getDisabledAccounts.
     */
    public static List<ItemData<String>> getEnabledAccountsKeyValue() {
        return Util.convertToKeyValue(getEnabledAccounts());
    }

    public static List<ItemData<String>> getDisabledAccountsKeyValue() {
        return Util.convertToKeyValue(getDisabledAccounts());
    }

    /**
     * Builds one ListData per enabled index, in the order the registration store returns them, and
     * returns an empty list when no account is enabled.
     */
    public static List<ListData> getEnabledAccounts() {
        ArrayList<ListData> accounts = new ArrayList<>();
        int[] enabledAccounts = Instance.Registration.getEnabledAccountIndexes();
        for (int index : enabledAccounts) {
            AccountXml account = Instance.Registration.getAccount(index);

            try {
                // getData copies the values it needs into the ListData, so the account can be
                // closed straight after.
                accounts.add(getData(account));
            } finally {
                if (account != null) {
                    account.close();
                }
            }
        }

        return accounts;
    }

    /**
     * Returns clones so the caller owns them after the store's handles are closed. The array
     * length is the account count read once at the start, so with 3 accounts it holds clones of
     * indexes 0, 1 and 2.
     */
    public static AccountXml[] getAccounts() {
        AccountXml[] accounts = new AccountXml[Instance.Registration.getAccountCount()];
        for (int i = 0; i < accounts.length; i++) {
            AccountXml account = Instance.Registration.getAccount(i);
            accounts[i] = account.clone();
            account.close();
        }
        return accounts;
    }

    @Nullable
    public static String saveAccount(@NonNull AccountXml account) {
        // Delegates to the registration store and passes on its String result, which may be null.
        return Instance.Registration.saveAccount(account);
    }

    /**
     * Same shape as getEnabledAccounts, but over the indexes the store reports as disabled.
     */
    public static List<ListData> getDisabledAccounts() {
        ArrayList<ListData> accounts = new ArrayList<>();
        int[] disabledAccounts = Instance.Registration.getDisabledAccountIndexes();
        for (int index : disabledAccounts) {
            AccountXml account = Instance.Registration.getAccount(index);

            try {
                accounts.add(getData(account));
            } finally {
                if (account != null) {
                    account.close();
                }
            }
        }

        return accounts;
    }

    /**
     * Returns the title, or the username when the title is null or empty, and null when no account
     * has that id. The username fallback may itself be empty.
     */
    @Nullable
    public static String getAccountName(final String accountId) {
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return null;
        }
        try {
            String accountTitle = account.getString("title");
            if (TextUtils.isEmpty(accountTitle)) {
                accountTitle = account.getString("username");
            }

            return accountTitle;
        } finally {
            if (account != null) {
                account.close();
            }
        }
    }

    /**
     * Maps one account to a list row holding its id, incoming-call mode, title, default flag and
     * type name. The effective mode "push" maps to Push, "keepAwake" to Background, and anything
     * else, including null, to Off; for example "keepAwake" gives Background.
     */
    public static ListData getData(@NonNull AccountXml account) {
        final String title = account.getString("title");
        final String effectiveIncomingCallsMode = Util.getEffectiveIncomingCallsMode(account);

        final String accountId = account.getId();
        // The row is marked default when this account's id matches the store's default account id.
        final boolean isDefault = Util.equals(accountId, Instance.Registration.getDefaultAccountId());
        ListData.IncomingCallMode icm;
        if (TextUtils.equals(effectiveIncomingCallsMode, "push")) {
            icm = ListData.IncomingCallMode.Push;
        } else if (TextUtils.equals(effectiveIncomingCallsMode, "keepAwake")) {
            icm = ListData.IncomingCallMode.Background;
        } else {
            icm = ListData.IncomingCallMode.Off;
        }

        return new ListData(accountId, icm, title, isDefault, account.getType().toString());
    }

    /**
     * An account forwards on its own when it has a non-empty forwardingNumber and
     * forwardingEnabled equal to "1", ignoring case. Otherwise the answer comes from the global
     * GuiContext flag plus a non-empty global number. For example, a number with forwardingEnabled
     * "0" gets the global answer. An unknown id returns false without consulting the global
     * settings.
     */
    public static boolean isAccountForwardingEnabled(String accountId) {
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return false;
        }
        try {
            final String forwardingNumber = account.getString("forwardingNumber");
            final String forwardingEnabled = account.getString("forwardingEnabled");

            //check if the account has its own enabled forwarding number
            if (TextUtils.isEmpty(forwardingNumber) || TextUtils.isEmpty(forwardingEnabled)
                    || !forwardingEnabled.equalsIgnoreCase("1")) {
                //no enabled forwarding in the account - return value of using global setting
                return GuiContext.instance().forwardingEnabled.get() && !TextUtils.isEmpty(GuiContext.instance().forwardingNumber.get());
            }

            return true;
        } finally {
            if (account != null) {
                account.close();
            }
        }
    }

    /**
     * True only when allowDiversionHeader is "1", ignoring case; a missing account, an empty value
     * or any other value gives false. The null check sits inside the try, so the finally runs and
     * simply skips close.
     */
    public static boolean isAccountLevelDiversionHeaderEnabled(String accountId) {
        final AccountXml account = Instance.Registration.getAccount(accountId);
        try {
            if (account == null) {
                return false;
            }

            final String value = account.getString("allowDiversionHeader");

            if (TextUtils.isEmpty(value)) {
                return false;
            }

            return value.equalsIgnoreCase("1");
        } finally {
            if (account != null) {
                account.close();
            }
        }
    }

    /**
     * True only when autoAnswerEnabled is exactly "1"; a missing account or an empty value gives
     * false.
     */
    public static boolean isAutoAnswerEnabled(String accountId) {
        final AccountXml account = Instance.Registration.getAccount(accountId);
        try {
            if (account == null) {
                return false;
            }

            final String autoAnswerEnabled = account.getString("autoAnswerEnabled");

            if (TextUtils.isEmpty(autoAnswerEnabled)) {
                return false;
            }

            return autoAnswerEnabled.equals("1");
        } finally {
            if (account != null) {
                account.close();
            }
        }
    }

    /**
     * Scans every account by index and skips disabled ones. Since && binds tighter than ||, an
     * account matches when its icm is "keepAwake", or when it is "auto" and the global
     * incoming-call mode is "keepAwake".
     */
    public static boolean isAnyAccountKeepAwake() {
        boolean preferencesEnabled = "keepAwake".equals(GuiContext.instance().incomingCallsMode.get());

        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            AccountXml account = Instance.Registration.getAccount(i);
            String accountId = account.getId();
            if (!Instance.Registration.isAccountEnabled(accountId)) {
                continue;
            }
            // The raw "icm" setting is read here, not the effective mode used by isAnyAccountPush;
            // an account may have none.
            String accountIcm = account.getString("icm");

            if (preferencesEnabled && "auto".equals(accountIcm) ||
                    "keepAwake".equals(accountIcm)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false at once when push notifications are off globally. Otherwise an enabled account
     * matches when its effective mode is "push", or when it is "auto" and the global mode is
     * "push".
     */
    public static boolean isAnyAccountPush() {
        boolean pushNotificationsEnabled = GuiContext.instance().pushNotificationsEnabled.get();
        if (!pushNotificationsEnabled) {
            return false;
        }

        boolean preferencesEnabled = "push".equals(GuiContext.instance().incomingCallsMode.get());

        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            AccountXml account = Instance.Registration.getAccount(i);
            String accountId = account.getId();
            if (!Instance.Registration.isAccountEnabled(accountId)) {
                continue;
            }
            String accountIcm = Util.getEffectiveIncomingCallsMode(account);
            if (preferencesEnabled && "auto".equals(accountIcm) ||
                    "push".equals(accountIcm)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any account, enabled or disabled, has a non-empty videoCodecOrder or
     * videoCodecOrder3G list.
     */
    public static boolean isAnyAccountVideoEnabled() {
        if (Instance.Registration.getAccountCount() == 0) {
            return false;
        }

        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            AccountXml account = Instance.Registration.getAccount(i);
            String videoCodecOrder = account.getString("videoCodecOrder");
            String videoCodec3GOrder = account.getString("videoCodecOrder3G");
            if (!TextUtils.isEmpty(videoCodecOrder) || !TextUtils.isEmpty(videoCodec3GOrder)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any account's effective incoming-call mode is "keepAwake". Unlike
     * isAnyAccountKeepAwake, disabled accounts are included here.
     */
    public static boolean isAnyAccountIcmStandard() {
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            AccountXml account = Instance.Registration.getAccount(i);

            if(Util.getEffectiveIncomingCallsMode(account).equals("keepAwake")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the default account and returns false when there is none; the setting must be
     * exactly "1".
     */
    public static boolean isDeliveryStatusEnabled() {
        final AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
        return defaultAccount != null && "1".equals(defaultAccount.getString("enableDispositionNotifications"));
    }

    /**
     * Group chat counts as supported when the default account has a non-empty messaging URL
     * setting.
     */
    public static boolean isGroupChatSupported() {
        final AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
        return defaultAccount != null && !TextUtils.isEmpty(defaultAccount.getString("dorvezoMessagingUrl"));
    }
}
