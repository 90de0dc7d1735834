// Stand-in for the softphone SDK's base of JNI peer objects; the native halves are Robolectric shadows.
package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * Base of Java objects that have a native counterpart. Subclasses create the counterpart in their
 * constructor (a native construct()), which the shadows in cz.dorvezo.natives implement.
 */
public class Pointer {
    private static final Log LOG = new Log(Pointer.class);

    public Pointer() {
    }

    /**
     * Accepts a server certificate that failed verification, for this object's own connections.
     * Objects that open connections override this; the base opens none, so there is nothing to
     * trust.
     */
    public void addCertificateException(@NonNull String certificate, @NonNull String fingerprint) {
        LOG.warning("%s opens no connections; certificate exception ignored", getClass().getSimpleName());
    }
}
