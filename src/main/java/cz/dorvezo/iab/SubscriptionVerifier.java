/*
 * Refreshes the stored expiry times of subscription add-ons by checking their purchases through a
 * native verifier, then enables or disables each add-on by the returned expiry. verify picks the
 * add-ons that need a check, starts one PurchaseVerifier for each and records their ids in
 * mAddonsToCheck. onVerifierResult removes each id as its result arrives and reports to the
 * listener once that list is empty. The two fields are shared across callbacks, so a second verify
 * call before a round ends resets both.
 */
package cz.dorvezo.iab;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.Log;
import cz.dorvezo.iab.verifier.PurchaseVerifier;
import cz.dorvezo.iab.verifier.VerifierResult;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.NonNull;

public class SubscriptionVerifier
{
    // Configuration (opaque to Java)
    // Holds expiry timestamp for each enabled add-on. Stored as milliseconds since the UNIX epoch (in UTC).
    public static final String HIVE_SUBSCRIPTION_EXPIRY_TIME = "addon_expiry_time";


    private static final Log LOG = new Log(SubscriptionVerifier.class);


    /**
     * Ids of add-ons whose verification is still pending; an empty list marks the end of a round.
     */
    private ArrayList<String> mAddonsToCheck = new ArrayList<>();

    /**
     * Set by any non-OK result in the current round and cleared only by verify.
     */
    private boolean mSomeCheckFailed;

    private SubscriptionVerificationListener mListener;


    public SubscriptionVerifier(SubscriptionVerificationListener listener)
    {
        mListener = listener;
    }


    /* 
     * Verify purchases of subscription addons that have no stored expiry time
     * or expire within the next two days.
     */
    public void verify(List<Purchase> subscriptions)
    {
        mAddonsToCheck.clear();
        mSomeCheckFailed = false;

        for (Purchase purchase : subscriptions) {
            for (IabManager.Addon addon : IabManager.getAddonsAvailableForPurchase()) {
                if (!addon.isSubscription()) continue;
                String sku = IabManager.getFullyQualifiedAddonId(addon.getAddonId());
                if (!purchase.getSkus().contains(sku)) continue;

                Date expiryTime = getExpiryTime(sku);
                // An add-on is skipped only when a stored expiry exists and lies at least two days
                // ahead; an expiry 30 hours from now falls before now plus 48 hours, so it is
                // checked again.
                if (expiryTime != null && !isInTwoDaysOrEarlier(expiryTime)) {
                    continue;
                }
                // The id is recorded before the verifier starts, so the pending list already holds
                // it when its result is handled.
                mAddonsToCheck.add(addon.getAddonId());
                final PurchaseVerifier verifier = new PurchaseVerifier();

                verifier.setCallback((result) -> onVerifierResult(addon.getAddonId(), result));
                verifier.verifyPurchase(sku, true, purchase.getPurchaseToken());
            }
        }

        // otherwise the listener is called from onVerifierResult once all verifiers complete
        if (mAddonsToCheck.isEmpty()) {
            // With nothing to check, the round ends at once and counts as successful.
            mListener.onSubscriptionVerificationCompleted(true);
        }
    }

    public static Date getExpiryTime(String sku)
    {
        String time = Instance.Settings.getPrivateValue(
                HIVE_SUBSCRIPTION_EXPIRY_TIME, trimAddonId(sku));
        if (time == null) return null;
        // Long.parseLong throws NumberFormatException if the stored value is not a decimal number.
        return new Date(Long.parseLong(time));
    }

    protected void saveExpiryTime(@NonNull String addonID, long expiryTime)
    {
        // Both this and getExpiryTime key the value through trimAddonId, so a fully qualified sku
        // and a plain add-on id map to the same setting.
        Instance.Settings.setPrivateValue(HIVE_SUBSCRIPTION_EXPIRY_TIME, trimAddonId(addonID), String.valueOf(expiryTime));
    }

    protected boolean isInTwoDaysOrEarlier(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        // Dates already in the past also return true, because they lie before now plus two days.
        return date.before(calendar.getTime());
    }

    public void onVerifierResult(String addonID, VerifierResult result)
    {
        mAddonsToCheck.remove(addonID);
        if (result.getResponseStatus() == VerifierResult.STATUS_OK) {
            long expiryDate = result.getExpireTime();
            Date exp = new Date(expiryDate);
            // The expiry is saved even when it has already passed; the add-on stays enabled only
            // while the expiry lies in the future.
            saveExpiryTime(addonID, expiryDate);
            Instance.Settings.setAddonEnabled(addonID, exp.after(new Date()));
        } else {
            mSomeCheckFailed = true;
        }

        if (mAddonsToCheck.isEmpty() && mListener != null) {
            mListener.onSubscriptionVerificationCompleted(!mSomeCheckFailed);
        }
    }
    
   /*
    * Format of addon id is: "domain.subdomain.package.addon-id"
    * We need only the "addon-id" part.
    */
    public static String trimAddonId(@NonNull String addonId)
    {
        if (addonId == null) {
            throw new NullPointerException("addonId" );
        }
        // "a.b.c.pro" gives "pro"; with no dot, lastIndexOf returns -1 and the whole string is
        // returned.
        return addonId.substring(addonId.lastIndexOf(".") + 1);
    }

    public interface SubscriptionVerificationListener
    {
        /**
         * Receives true only when every verification in the round returned STATUS_OK.
         */
        void onSubscriptionVerificationCompleted(boolean callbackCompleted);
    }
}
