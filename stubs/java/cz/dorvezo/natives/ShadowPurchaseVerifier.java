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
 * onVerificationComplete. The default answer is the server's "purchase not valid": status OK, not
 * valid, expired at the epoch, so the add-on gets disabled.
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
                : new VerifierResult(VerifierResult.STATUS_OK, false, 0, false);
        LOG.info("Verifying purchase of %s: valid=%s", skuName, result.isPurchaseValid());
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
