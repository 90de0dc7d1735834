package cz.dorvezo.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.app.Application;
import cz.dorvezo.iab.verifier.VerifierResult;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.natives.ShadowPurchaseVerifier;
import cz.dorvezo.softphone.addons.SoftphoneAddon;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionVerifierTest {
    private static final String ADDON = SoftphoneAddon.WIFI_MAP.getAddonId();
    private static final long DAY = 24 * 3600 * 1000L;

    private final List<Boolean> mResults = new ArrayList<>();

    @Before
    public void setUp() {
        Instance.library = null;
        Application.loadLibrary();
    }

    @After
    public void tearDown() {
        ShadowPurchaseVerifier.reset();
    }

    private void verify() throws JSONException {
        String sku = IabManager.getFullyQualifiedAddonId(ADDON);
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t1\"}", "signature");
        new SubscriptionVerifier(mResults::add).verify(Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addonIsEnabledOnlyWhenTheServerVerifiesIt() throws JSONException {
        verify();
        assertNull(Instance.Settings.getPrivateValue("addons", ADDON));

        long expiry = System.currentTimeMillis() + 30 * DAY;
        ShadowPurchaseVerifier.setAnswer(new VerifierResult(VerifierResult.STATUS_OK, true, expiry, true));
        verify();

        assertEquals(Arrays.asList(false, true), mResults);
        assertEquals("1", Instance.Settings.getPrivateValue("addons", ADDON));
        assertEquals(expiry, SubscriptionVerifier.getExpiryTime(ADDON).getTime());
    }

    private void verifyAnswering(long expiry) throws JSONException {
        ShadowPurchaseVerifier.setAnswer(new VerifierResult(VerifierResult.STATUS_OK, true, expiry, true));
        verify();
    }

    @Test
    public void onlyAddonsNearExpiryAreVerifiedAgain() throws JSONException {
        long now = System.currentTimeMillis();
        verifyAnswering(now + DAY);
        verifyAnswering(now - DAY);
        assertEquals("0", Instance.Settings.getPrivateValue("addons", ADDON));

        verifyAnswering(now + 30 * DAY);
        ShadowPurchaseVerifier.reset();
        verify();

        assertEquals(Arrays.asList(true, true, true, true), mResults);
        assertEquals("1", Instance.Settings.getPrivateValue("addons", ADDON));
    }
}
