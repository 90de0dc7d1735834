// Stands in for PurchaseVerifier's native code: the licence server that verifies purchases, which always refuses.
package cz.dorvezo.natives;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.iab.verifier.PurchaseVerifier;
import cz.dorvezo.iab.verifier.VerifierResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Answers every verification, later on the main thread, through PurchaseVerifier's
 * onVerificationComplete: no server answers (HTTP error), so nothing is verified and no add-on
 * gets enabled.
 */
@Implements(PurchaseVerifier.class)
public class ShadowPurchaseVerifier {
    private static final Log LOG = new Log(ShadowPurchaseVerifier.class);

    @RealObject
    private PurchaseVerifier mReal;

    @Implementation
    protected void construct() {
    }

    @Implementation
    public void verifyPurchase(String skuName, boolean consume, String purchaseToken) {
        final VerifierResult result = new VerifierResult(VerifierResult.STATUS_HTTP_ERROR, false, 0, false);
        LOG.info("Verifying purchase of %s: status=%d", skuName, result.getResponseStatus());
        AndroidUtil.handler.post(() -> JavaCallback.call(mReal, PurchaseVerifier.class, "onVerificationComplete",
                new Class<?>[]{VerifierResult.class}, result));
    }
}
