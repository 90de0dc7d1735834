// Stands in for CampaignUtil's native code: keeps the campaign tracking URL handed to the library.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.util.CampaignUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The library's copy of the install campaign URL, which it sends along with its requests.
 */
@Implements(CampaignUtil.class)
public class ShadowCampaignUtil {
    private static String sCampaignTrackingUrl;

    @Implementation
    public static void native_setCampaignTrackingUrl(@NonNull String campaignTrackingUrl) {
        sCampaignTrackingUrl = campaignTrackingUrl;
    }

    /** @return the URL last handed to the library, or null before any */
    @Nullable
    public static String getCampaignTrackingUrl() {
        return sCampaignTrackingUrl;
    }

    @Resetter
    public static void reset() {
        sCampaignTrackingUrl = null;
    }
}
