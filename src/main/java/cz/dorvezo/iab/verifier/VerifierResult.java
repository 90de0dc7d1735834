/*
 * Holds the outcome of one purchase verification: a status code, validity, expiry time and
 * auto-renew flag, all fixed at construction.
 */
package cz.dorvezo.iab.verifier;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerifierResult
{
    public static final int STATUS_OK = 0;
    public static final int STATUS_HTTP_ERROR = 1;
    public static final int STATUS_RESPONSE_ERROR = 2;

    private int mResponseStatus;
    private boolean mPurchaseValid;
    /**
     * SubscriptionVerifier reads this value as milliseconds since the epoch.
     */
    private long mExpireTime;
    private boolean mAutoRenew;

    public int getResponseStatus()
    {
        return mResponseStatus;
    }

    public boolean isPurchaseValid()
    {
        return mPurchaseValid;
    }

    public long getExpireTime()
    {
        return mExpireTime;
    }

    public boolean isAutoRenew()
    {
        return mAutoRenew;
    }

    public VerifierResult(int responseStatus, boolean purchaseValid, long expireTime, boolean isAutoRenew)
    {
        mResponseStatus = responseStatus;
        mPurchaseValid = purchaseValid;
        mExpireTime = expireTime;
        mAutoRenew = isAutoRenew;
    }

    /**
     * Restricts int parameters and returns annotated with it to the three status constants when
     * lint runs; the annotation is absent at run time.
     */
    @IntDef({STATUS_OK, STATUS_HTTP_ERROR, STATUS_RESPONSE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResponseStatus {
    }

}
