// Stand-in for the softphone SDK's media security status: encryption of a call's audio and video streams.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Encryption state of a call, one {@link Stream} per media type.
 */
public class SecurityStatus {

    /**
     * How the media keys were agreed.
     */
    public enum KeyExchange {
        None,
        ZRTP,
        SDES,
        DTLS,
    }

    /**
     * Where the encryption of a stream stands.
     */
    public enum State {
        Unencrypted,
        /** Keys are being agreed; the stream is not yet protected. */
        KeyExchange,
        Encrypted,
    }

    /**
     * The ZRTP cache entry kept for the remote party. {@link #flags} bits: 0x08 enrolled with a
     * PBX, 0x10 the PBX is trusted, 0x20 the SAS was confirmed earlier.
     */
    public static class ZrtpCache {
        public final int flags;
        /** The cached secret did not match the one the remote party used. */
        public final boolean mismatch;

        public ZrtpCache(int flags, boolean mismatch) {
            this.flags = flags;
            this.mismatch = mismatch;
        }
    }

    /**
     * ZRTP details of a stream.
     */
    public static class Zrtp {
        /** Keys were agreed with a trusted intermediary (a PBX), not the far end itself. */
        public final boolean mitm;
        /** The PBX offers enrollment. */
        public final boolean pbxEnrollment;
        /** {@link #confirmInfoSas} holds the SAS to read out; otherwise only the MitM SAS is known. */
        public final boolean confirmInfoValid;
        @NonNull public final String confirmInfoSas;
        @NonNull public final String confirmInfoFromMitmSas;
        @Nullable public final ZrtpCache cache;

        public Zrtp(boolean mitm, boolean pbxEnrollment, boolean confirmInfoValid,
                    @NonNull String confirmInfoSas, @NonNull String confirmInfoFromMitmSas,
                    @Nullable ZrtpCache cache) {
            this.mitm = mitm;
            this.pbxEnrollment = pbxEnrollment;
            this.confirmInfoValid = confirmInfoValid;
            this.confirmInfoSas = confirmInfoSas;
            this.confirmInfoFromMitmSas = confirmInfoFromMitmSas;
            this.cache = cache;
        }
    }

    /**
     * The SRTP cipher suite in use.
     */
    public static class CipherSuite {
        /** Human-readable name, e.g. "AES_CM_128_HMAC_SHA1_80". */
        @NonNull public final String description;

        public CipherSuite(@NonNull String description) {
            this.description = description;
        }
    }

    /**
     * Security of one media stream.
     */
    public static class Stream {
        /** The stream is flowing. */
        public final boolean active;
        @NonNull public final State state;
        @Nullable public final KeyExchange keyExchange;
        /** Set only when {@link #keyExchange} is ZRTP. */
        @Nullable public final Zrtp zrtp;
        @NonNull public final CipherSuite cipherSuite;

        public Stream(boolean active, @NonNull State state, @Nullable KeyExchange keyExchange,
                      @Nullable Zrtp zrtp, @NonNull CipherSuite cipherSuite) {
            this.active = active;
            this.state = state;
            this.keyExchange = keyExchange;
            this.zrtp = zrtp;
            this.cipherSuite = cipherSuite;
        }
    }

    @Nullable public final Stream audio;
    @Nullable public final Stream video;

    public SecurityStatus(@Nullable Stream audio, @Nullable Stream video) {
        this.audio = audio;
        this.video = video;
    }
}
