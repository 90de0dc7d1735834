/*
 * Wraps a native purchase verifier. The constructor creates the native side, verifyPurchase starts
 * a check for one sku and token, and the result goes to the callback set by setCallback.
 */
package cz.dorvezo.iab.verifier;

import cz.dorvezo.ali.Pointer;

public class PurchaseVerifier extends Pointer
{
    private VerifierCallback mCallback;

    public void setCallback(VerifierCallback callback)
    {
        mCallback = callback;
    }

    public PurchaseVerifier()
    {
        construct();
    }

    private native void construct(); 
    
    public native void verifyPurchase(String skuName, boolean consume, String purchaseToken);

    private void onVerificationComplete(VerifierResult result)
    {
        // With no callback set, the result is dropped.
        if (mCallback != null) mCallback.onVerifierResult(result);
    }

    public interface VerifierCallback
    {
        void onVerifierResult(VerifierResult result);
    }


}
