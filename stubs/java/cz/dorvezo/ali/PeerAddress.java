// Stand-in for the softphone SDK's peer address value (a SIP URI or phone number).
package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * Address of a remote party as the library reports it.
 */
public class PeerAddress {
    private final String mAddress;

    public PeerAddress(@NonNull String address) {
        mAddress = address;
    }

    /** Returns the address as given (a SIP URI or a dialable number). */
    @NonNull
    public String get() {
        return mAddress;
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
