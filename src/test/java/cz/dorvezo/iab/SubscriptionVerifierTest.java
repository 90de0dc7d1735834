/*
 * Tests SubscriptionVerifier with a single purchase of the WIFI_MAP addon. verify builds a
 * Purchase from JSON with that addon's fully qualified id. It runs the verifier, which reports
 * each outcome into mResults, and idles the main looper. The tests check that a fresh purchase is
 * refused and records no addon value. They also check that a stored expiry far in the future
 * yields true, while one a day away yields false.
 */
package cz.dorvezo.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.addons.SoftphoneAddon;

import org.json.JSONException;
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
    /**
     * One day in milliseconds: 24 times 3600 times 1000 is 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Outcomes reported through the verifier's callback, in the order verify was called.
     */
    private final List<Boolean> mResults = new ArrayList<>();

    @Before
    public void setUp() {
        Instance.library = null;
        Application.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void verify() throws JSONException {
        String sku = IabManager.getFullyQualifiedAddonId(ADDON);
        // The product id is the fully qualified addon id; the token t1 and the signature text are
        // fixed values.
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t1\"}", "signature");
        new SubscriptionVerifier(mResults::add).verify(Collections.singletonList(purchase));
        // Idles so that outcomes the verifier posts to the main looper have reached mResults.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHandedInPurchaseIsRefused() throws JSONException {
        verify();

        // With nothing stored, the purchase is refused and no addons value is saved for the addon.
        assertEquals(Collections.singletonList(false), mResults);
        assertNull(Instance.Settings.getPrivateValue("addons", ADDON));
    }

    @Test
    public void onlyAddonsNearExpiryAreVerifiedAgain() throws JSONException {
        String expiry = SubscriptionVerifier.HIVE_SUBSCRIPTION_EXPIRY_TIME;
        // The expiry time is stored under the trimmed addon id.
        String addon = SubscriptionVerifier.trimAddonId(ADDON);
        // An expiry 30 days ahead makes the first call yield true; moving it to one day ahead
        // makes the second call yield false.
        Instance.Settings.setPrivateValue(expiry, addon, String.valueOf(System.currentTimeMillis() + 30 * DAY));
        verify();
        Instance.Settings.setPrivateValue(expiry, addon, String.valueOf(System.currentTimeMillis() + DAY));
        verify();

        assertEquals(Arrays.asList(true, false), mResults);
    }
}
