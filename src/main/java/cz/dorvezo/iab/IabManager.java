package cz.dorvezo.iab;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.addons.SoftphoneAddon;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the in-app add-ons and maps their ids to store product ids. Whether an add-on is bought is
 * decided only by purchase verification (SubscriptionVerifier), never here.
 */
public class IabManager
{
    private static final Log LOG = new Log(IabManager.class);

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
            return mAddonId.endsWith(SUBSCRIPTION_SUFFIX);
        }
    }

    @NonNull
    public static List<Addon> getAddonsAvailableForPurchase()
    {
        List<Addon> addons = new ArrayList<>();
        for (SoftphoneAddon addon : SoftphoneAddon.values())
            addons.add(new Addon(addon.getAddonId()));
        return addons;
    }

    /**
     * Asks the store for the add-on subscriptions bought and hands them to SubscriptionVerifier.
     * Without the store, the billing client answers that billing is unavailable and there is
     * nothing to verify.
     */
    public static void verifyPurchases()
    {
        final BillingClient client = BillingClient.newBuilder(AndroidUtil.getApplicationContext())
                .setListener((result, purchases) -> {})
                .enablePendingPurchases()
                .build();
        client.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result)
            {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LOG.info("Store billing unavailable (%d), no purchases to verify", result.getResponseCode());
                    client.endConnection();
                    return;
                }
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (queryResult, purchases) -> {
                    client.endConnection();
                    if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        AndroidUtil.handler.post(() -> new SubscriptionVerifier(verified ->
                                LOG.info("Purchases verified: %b", verified)).verify(purchases));
                });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    /**
     * Returns the store product id, "applicationId.addonId"; SubscriptionVerifier.trimAddonId
     * takes the last part back out.
     */
    @NonNull
    public static String getFullyQualifiedAddonId(@NonNull String addonId)
    {
        return AndroidUtil.getApplicationId() + "." + addonId;
    }
}
