/*
 * Checks two things that happen when the library loads. CampaignUtil must try the referrer lookup
 * only once across restarts, and a campaign URL saved in its shared preferences must be passed to
 * the native core on the next load. startAgain clears and reloads the library to act as a restart.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.natives.ShadowCampaignUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CampaignUtilTest {
    private static void startAgain() {
        Instance.library = null;
        Application.loadLibrary();
    }

    @Test
    public void absentReferrerServiceIsAskedOnceAndASavedReferrerReachesTheCore() {
        startAgain();
        // The second load in a row must log that the referrer was already attempted instead of
        // asking again.
        startAgain();
        // With no referrer saved, neither the Java side nor the core holds a tracking URL.
        assertNull(CampaignUtil.getCampaignTrackingUrl());
        assertNull(ShadowCampaignUtil.getCampaignTrackingUrl());
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("already attempted to fetch referrer info")));

        // commit writes synchronously, so the value is stored before the next load reads the
        // preferences.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(CampaignUtil.CAMPAIGN_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CampaignUtil.CAMPAIGN_URL, "utm_source=partner&utm_campaign=spring").commit();
        startAgain();

        // The saved query string must reach the core exactly as it was stored.
        assertEquals("utm_source=partner&utm_campaign=spring", ShadowCampaignUtil.getCampaignTrackingUrl());
    }
}
