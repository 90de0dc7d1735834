package cz.dorvezo.cloudsoftphone;

import androidx.annotation.NonNull;

/**
 * Listeners of server certificates that failed verification, so the user can trust one and the
 * download can be tried again.
 */
public final class Certificate
{
    /**
     * Private: the class only groups the two listener interfaces and is never instantiated.
     */
    private Certificate()
    {
    }

    /**
     * Something that downloads over TLS and can accept a certificate the user trusts.
     */
    public interface CertificateExceptionListener
    {
        /**
         * Trusts the certificate from now on.
         *
         * @param certificate the certificate
         * @param fingerprint its fingerprint
         */
        void addCertificateException(@NonNull String certificate, @NonNull String fingerprint);
    }

    /**
     * Told when a download met a certificate that failed verification.
     */
    public interface VerificationFailedListener
    {
        /**
         * @param downloader the download, to add an exception to and retry
         * @param certificate the certificate
         * @param reason why it failed
         */
        void onCertificateVerificationFailed(@NonNull ThemeDownloader downloader, @NonNull String certificate,
                                             @NonNull String reason);
    }
}
