// Stands in for CampaignUtil's native code: keeps the campaign URL the library would send along with its requests.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.util.CampaignUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Takes the install campaign URL the library would send along with its requests.
 */
@Implements(CampaignUtil.class)
public class ShadowCampaignUtil {
    private static String sCampaignTrackingUrl;

    @Implementation
    public static void native_setCampaignTrackingUrl(@NonNull String campaignTrackingUrl) {
        sCampaignTrackingUrl = campaignTrackingUrl;
    }

    /**
     * @return the campaign URL the library was last given, or null
     */
    @Nullable
    public static String getCampaignTrackingUrl() {
        return sCampaignTrackingUrl;
    }
}
