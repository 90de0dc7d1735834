// Stands in for GoogleContactSourceAppInterface_Android's native code: a reauthorization request opens the sign-in page of the service stand-in (OAuthContacts) again.
package cz.dorvezo.natives;

import cz.dorvezo.libsoftphone.OAuthContacts;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.contact.GoogleContactSourceAppInterface_Android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The user asked to sign in to Google contacts again.
 */
@Implements(GoogleContactSourceAppInterface_Android.class)
public class ShadowGoogleContactSourceAppInterface {
    @Implementation
    public void requestReauthorizeAccessToken() {
        OAuthContacts.authorize(ContactSource.GOOGLE);
    }
}
