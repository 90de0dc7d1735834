// Stands in for GoogleContactSourceAppInterface_Android's native code: logs reauthorization requests; no OAuth server.
package cz.dorvezo.natives;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.contact.GoogleContactSourceAppInterface_Android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Logs the user's requests to sign in to Google contacts again.
 */
@Implements(GoogleContactSourceAppInterface_Android.class)
public class ShadowGoogleContactSourceAppInterface {
    private static final Log LOG = new Log(ShadowGoogleContactSourceAppInterface.class);

    @Implementation
    public void requestReauthorizeAccessToken() {
        LOG.info("Google access token reauthorization requested");
    }
}
