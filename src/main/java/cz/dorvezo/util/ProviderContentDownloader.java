package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class to download the contents.
 */
public class ProviderContentDownloader {

    private static final Log LOG = new Log(ProviderContentDownloader.class);

    @NonNull
    private final String mUserAgent;

    @NonNull
    private String mUrl;

    /**
     * Default constructor.
     *
     * @param url       URL associated with the download utility.
     * @param userAgent User agent string for http requests
     */
    public ProviderContentDownloader(@NonNull String url, @NonNull String userAgent) {
        mUrl = url;
        mUserAgent = userAgent;
    }

    /**
     * This method's purpose is to consolidate error handling of the connection part of the download.
     *
     * @param url URL to open
     * @return An open input stream to retrieve the data from or null if error occurred.
     */
    private InputStream open(URL url) {
        if (null == url)
            return null;
        try {
            // Redirects are followed here by hand because HttpURLConnection does not follow those
            // that switch between http and https.
            for (; ; ) {
                // Each hop opens a fresh connection with the same user agent and timeouts.
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", mUserAgent);
                c.setReadTimeout(10000); // milliseconds
                c.setConnectTimeout(15000); // milliseconds
                c.connect();
                int status = c.getResponseCode();
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        return c.getInputStream();
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        // A missing Location header makes the URL constructor throw, which ends in
                        // the catch below and returns null.
                        String location = c.getHeaderField("Location");
                        url = new URL(location);
                        continue;
                    default:
                        LOG.warning("HTTP %d while downloading URL <%s>", status, url);
                        return null;
                }
            }
        } catch (Exception e) {
            // After redirects, the logged URL is the last one tried, not mUrl.
            LOG.warning("Failed to download URL <%s>: %s", url, e);
        }
        return null;
    }

    /**
     * Returns null for a malformed mUrl, which open() then turns into a null stream.
     */
    private URL getUrl() {
        try {
            return new URL(mUrl);
        } catch (MalformedURLException e) {
            LOG.warning("Malformed URL: %s", mUrl);
            return null;
        }
    }

    /**
     * Downloads a bitmap from the URL.
     *
     * @return the download bitmap or null, if failure.
     */
    public Bitmap downloadBitmap() {
        try {
            InputStream in = null;
            try {
                in = open(getUrl());
                if (in != null)
                    return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed only after decoding or parsing has read it completely.
                if (null != in)
                    in.close();
            }
        } catch (Exception e) {
            LOG.warning("Failed to download bitmap <%s>: %s", mUrl, e);
        }
        return null;
    }

    /**
     * Downloads an XML file from the URL.
     *
     * @return a Xml document or null, if failure.
     */
    public Xml downloadXml() {
        try {
            InputStream in = null;
            try {
                in = open(getUrl());
                if (in != null)
                    return Xml.parse(in);
            } finally {
                if (null != in)
                    in.close();
            }
        } catch (Exception e) {
            LOG.warning("Failed to download XML <%s>: %s", mUrl, e);
        }
        return null;
    }

}
