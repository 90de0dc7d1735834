package cz.dorvezo.cloudsoftphone;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.Pointer;

/**
 * Java side of a native downloader. construct() creates the native object, and native code calls
 * the private callbacks, which forward to the listeners if they are set.
 */
public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener
{

    public interface CompletionCallback
    {
        /**
         * Called when the downloader finishes.
         *
         * @param success true if download was successful
         */
        void onDownloadComplete(boolean success);
    }

    public interface ProgressCallback
    {
        /**
         * Called when the downloader makes some progress.
         *
         * @param percent percent of download progress
         */
        void onDownloadProgress(@IntRange(from = 0, to = 100) int percent);
    }

    protected CompletionCallback mCompletionCallback;
    protected ProgressCallback mProgressCallback;
    protected Certificate.VerificationFailedListener mCertificateListener;

    public void setCompletionCallback(CompletionCallback callback)
    {
        mCompletionCallback = callback;
    }

    public void setProgressCallback(ProgressCallback callback)
    {
        mProgressCallback = callback;
    }

    public void setCertificateListener(Certificate.VerificationFailedListener listener)
    {
        mCertificateListener = listener;
    }

    public ThemeDownloader()
    {
        construct();
    }

    /**
     * Called by native code. It does nothing when no completion callback is set.
     */
    private void onDownloadComplete(boolean success)
    {
        if (mCompletionCallback != null)
        {
            mCompletionCallback.onDownloadComplete(success);
        }
    }

    /**
     * Called by native code. Values are expected in the 0 to 100 range that ProgressCallback
     * declares.
     */
    private void onDownloadProgress(int percent)
    {
        if (mProgressCallback != null)
        {
            mProgressCallback.onDownloadProgress(percent);
        }
    }

    /**
     * Passes this downloader to the listener, so the listener can call addCertificateException on
     * it and then retry.
     */
    public void onCertificateVerificationFailed(@NonNull String certificate, @NonNull String reason)
    {
        if (mCertificateListener != null)
        {
            mCertificateListener.onCertificateVerificationFailed(this, certificate, reason);
        }
    }

    public native void cancel();

    /**
     * Downloads a theme from the specified URL.
     *
     * @param url  full URL of the theme package to be downloaded
     * @param retryIteration retry iteration ordinal num
     */
    public native void downloadTheme(@NonNull String url, int retryIteration);

    private native void construct();

    /**
     * Adds a SSL certificate exception.
     *
     * @param certificate certificate
     * @param fingerprint fingerprint of certificate
     */
    @Override
    public native void addCertificateException(@NonNull String certificate, @NonNull String fingerprint);
}
