// Stands in for CampaignUtil's native code: the library sends no requests here, so the campaign URL goes nowhere.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;

import cz.dorvezo.util.CampaignUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Takes the install campaign URL the library would send along with its requests.
 */
@Implements(CampaignUtil.class)
public class ShadowCampaignUtil {
    @Implementation
    public static void native_setCampaignTrackingUrl(@NonNull String campaignTrackingUrl) {
    }
}
