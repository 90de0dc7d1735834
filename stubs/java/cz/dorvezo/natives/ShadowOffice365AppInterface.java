// Stands in for Office365AppInterface_Android's native code: a reauthorization request opens the sign-in page of the service stand-in (OAuthContacts) again.
package cz.dorvezo.natives;

import cz.dorvezo.libsoftphone.OAuthContacts;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.contact.Office365AppInterface_Android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The user asked to sign in to Office 365 contacts again.
 */
@Implements(Office365AppInterface_Android.class)
public class ShadowOffice365AppInterface {
    @Implementation
    public void requestRauthorizeAccessToken() {
        OAuthContacts.authorize(ContactSource.OFFICE365);
    }
}
