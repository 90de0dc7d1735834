// Stands in for PurchaseVerifier's native code: no verification server, so a purchase is not verified unless a test sets the answer.
package cz.dorvezo.natives;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.iab.verifier.PurchaseVerifier;
import cz.dorvezo.iab.verifier.VerifierResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Answers every verification, later on the main thread, through PurchaseVerifier's
 * onVerificationComplete. By default no server answers (HTTP error), so nothing is verified and
 * no add-on gets enabled; only {@link #setAnswer} makes it answer OK.
 */
@Implements(PurchaseVerifier.class)
public class ShadowPurchaseVerifier {
    private static final Log LOG = new Log(ShadowPurchaseVerifier.class);

    private static VerifierResult sAnswer;

    @RealObject
    private PurchaseVerifier mReal;

    @Implementation
    protected void construct() {
    }

    @Implementation
    public void verifyPurchase(String skuName, boolean consume, String purchaseToken) {
        final VerifierResult result = sAnswer != null
                ? sAnswer
                : new VerifierResult(VerifierResult.STATUS_HTTP_ERROR, false, 0, false);
        LOG.info("Verifying purchase of %s: status=%d", skuName, result.getResponseStatus());
        AndroidUtil.handler.post(() -> JavaCallback.call(mReal, PurchaseVerifier.class, "onVerificationComplete",
                new Class<?>[]{VerifierResult.class}, result));
    }

    /** Sets the answer to every later verification; null restores "not verified". For tests. */
    public static void setAnswer(@Nullable VerifierResult answer) {
        sAnswer = answer;
    }

    @Resetter
    public static void reset() {
        sAnswer = null;
    }
}
