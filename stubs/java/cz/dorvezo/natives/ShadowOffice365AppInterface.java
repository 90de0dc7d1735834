// Stands in for Office365AppInterface_Android's native code: logs reauthorization requests; no OAuth server.
package cz.dorvezo.natives;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.contact.Office365AppInterface_Android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Logs the user's requests to sign in to Office 365 contacts again.
 */
@Implements(Office365AppInterface_Android.class)
public class ShadowOffice365AppInterface {
    private static final Log LOG = new Log(ShadowOffice365AppInterface.class);

    @Implementation
    public void requestRauthorizeAccessToken() {
        LOG.info("Office 365 access token reauthorization requested");
    }
}
