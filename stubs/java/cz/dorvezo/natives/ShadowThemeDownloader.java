// Stands in for ThemeDownloader's native code: downloads the theme with URLConnection on a background thread.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.ThemeDownloader;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Downloads into CloudphoneContext.getDownloadedThemeZip(), replacing it only when the download is
 * complete. Progress and the result reach ThemeDownloader's callbacks on the main thread. A server
 * certificate that fails verification is reported through onCertificateVerificationFailed (the
 * certificate as Base64 DER); once addCertificateException trusts it or its SHA-256 fingerprint, a
 * new download accepts it.
 */
@Implements(ThemeDownloader.class)
public class ShadowThemeDownloader {
    private static final Log LOG = new Log(ShadowThemeDownloader.class);
    private static final int TIMEOUT_MILLIS = 15000;

    @RealObject
    private ThemeDownloader mReal;

    /** Certificates (Base64 DER) and fingerprints (lower-case hex) the user trusts. */
    private final Set<String> mTrusted = ConcurrentHashMap.newKeySet();
    /** The running download; a download that is no longer this one has been cancelled. */
    private volatile Thread mDownload;

    @Implementation
    protected void construct() {
    }

    /** Cancels a running download and starts a new one. */
    @Implementation
    public void downloadTheme(@NonNull String url, int retryIteration) {
        cancel();
        LOG.info("Downloading theme from %s, retry %d", url, retryIteration);
        Thread download = new Thread(() -> download(url), "ThemeDownloader");
        mDownload = download;
        download.start();
    }

    /** Stops the download; it reports nothing more. */
    @Implementation
    public void cancel() {
        Thread download = mDownload;
        mDownload = null;
        if (download != null)
            download.interrupt();
    }

    @Implementation
    public void addCertificateException(@NonNull String certificate, @NonNull String fingerprint) {
        mTrusted.add(certificate);
        mTrusted.add(hex(fingerprint));
    }

    private void download(@NonNull String url) {
        Thread self = Thread.currentThread();
        File zip = CloudphoneContext.getDownloadedThemeZip();
        File part = new File(zip.getPath() + ".part");
        CertificateCheck check = new CertificateCheck();
        boolean success = false;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(check.socketFactory());
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status / 100 != 2)
                    throw new IOException("HTTP status " + status);
            }
            long length = connection.getContentLengthLong();
            File folder = zip.getParentFile();
            if (folder != null)
                folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int reported = -1;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (mDownload != self)
                        return;
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) Math.min(100, done * 100 / length) : -1;
                    if (percent > reported) {
                        reported = percent;
                        post("onDownloadProgress", int.class, percent);
                    }
                }
            }
            zip.delete();
            success = part.renameTo(zip);
        } catch (IOException e) {
            LOG.warning("Theme download from %s failed: %s", url, e);
            if (check.mRejected != null && mDownload == self)
                AndroidUtil.handler.post(() -> mReal.onCertificateVerificationFailed(check.mRejected, check.mReason));
        } finally {
            part.delete();
        }
        if (mDownload == self) {
            mDownload = null;
            post("onDownloadComplete", boolean.class, success);
        }
    }

    private void post(@NonNull String callback, @NonNull Class<?> type, @NonNull Object value) {
        AndroidUtil.handler.post(() -> JavaCallback.call(mReal, ThemeDownloader.class, callback, new Class<?>[]{type}, value));
    }

    @NonNull
    private static String hex(@NonNull String fingerprint) {
        return fingerprint.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
    }

    /** The platform's verification, with the user's exceptions; remembers the certificate it rejected. */
    private class CertificateCheck implements X509TrustManager {
        private X509TrustManager mPlatform;
        volatile String mRejected;
        volatile String mReason;

        @NonNull
        SSLSocketFactory socketFactory() throws IOException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                mPlatform = (X509TrustManager) factory.getTrustManagers()[0];
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{this}, null);
                return context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                mPlatform.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                String certificate = Base64.getEncoder().encodeToString(chain[0].getEncoded());
                String fingerprint;
                try {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()))
                        hex.append(String.format("%02x", b & 0xff));
                    fingerprint = hex.toString();
                } catch (GeneralSecurityException impossible) {
                    throw new CertificateException(impossible);
                }
                if (mTrusted.contains(certificate) || mTrusted.contains(fingerprint))
                    return;
                mRejected = certificate;
                mReason = String.valueOf(e.getMessage());
                throw e;
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mPlatform.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mPlatform.getAcceptedIssuers();
        }
    }
}
