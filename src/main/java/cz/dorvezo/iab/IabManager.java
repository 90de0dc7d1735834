package cz.dorvezo.iab;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.addons.SoftphoneAddon;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the in-app add-ons and maps their ids to store product ids. Whether an add-on is bought is
 * decided only by purchase verification (SubscriptionVerifier), never here.
 */
public class IabManager
{
    /**
     * Suffix of the ids of add-ons sold as auto-renewing subscriptions.
     */
    private static final String SUBSCRIPTION_SUFFIX = "autorenew";

    /**
     * An add-on the store sells.
     */
    public static class Addon
    {
        private final String mAddonId;

        public Addon(@NonNull String addonId)
        {
            mAddonId = addonId;
        }

        @NonNull
        public String getAddonId()
        {
            return mAddonId;
        }

        public boolean isSubscription()
        {
            // Depends only on the id: any id ending in "autorenew" counts as a subscription.
            return mAddonId.endsWith(SUBSCRIPTION_SUFFIX);
        }
    }

    @NonNull
    public static List<Addon> getAddonsAvailableForPurchase()
    {
        List<Addon> addons = new ArrayList<>();
        // Every SoftphoneAddon is offered; whether it was bought is not taken into account here.
        for (SoftphoneAddon addon : SoftphoneAddon.values())
            addons.add(new Addon(addon.getAddonId()));
        return addons;
    }

    /**
     * Returns the store product id, "applicationId.addonId"; SubscriptionVerifier.trimAddonId
     * takes the last part back out.
     */
    @NonNull
    public static String getFullyQualifiedAddonId(@NonNull String addonId)
    {
        // For example, application id "a.b" and add-on id "c" give "a.b.c".
        return AndroidUtil.getApplicationId() + "." + addonId;
    }
}
