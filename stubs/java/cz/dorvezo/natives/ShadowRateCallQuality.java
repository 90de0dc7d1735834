// Stands in for RateCallQuality's native code: no call rating service is provisioned here, so no survey is sent.
package cz.dorvezo.natives;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.call.RateCallQuality;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/**
 * The call rating service is never available.
 */
@Implements(RateCallQuality.class)
public class ShadowRateCallQuality {
    private static final Log LOG = new Log(ShadowRateCallQuality.class);

    /** @return false: no service is available */
    @Implementation
    public boolean postRateSurvey(HashMap<String, String> fieldValues) {
        LOG.warning("No call rating service");
        return false;
    }

    @Implementation
    public static boolean isCallRateServiceAvailable() {
        return false;
    }
}
