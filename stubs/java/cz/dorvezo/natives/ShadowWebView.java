// Stands in for the web engine behind android.webkit.WebView (Chromium), which Robolectric lacks: loads pages and reports to the view's clients.
package cz.dorvezo.natives;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Pages load on the main looper as a real engine reports them: onPageStarted, then onPageFinished,
 * onReceivedError (the host can't be reached) or onReceivedSslError; a PDF goes to the download
 * listener. Pages are http(s), file:///android_asset/ and data: text; scripts are not run but
 * kept, and each page shown and script run is printed, so a person can follow the page.
 * {@link #perform} does what a page's user or script would.
 */
@Implements(WebView.class)
public class ShadowWebView extends org.robolectric.shadows.ShadowWebView {
    private static final String ASSETS = "file:///android_asset/";
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ELEMENT = Pattern.compile("<a\\b([^>]*)>(.*?)</a>|<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
    /** Engines by the time they last showed a page, the newest last. */
    private static final List<ShadowWebView> sShown = new ArrayList<>();

    @RealObject
    private WebView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mScripts = new ArrayList<>();
    /** Counts loads, so a load that was stopped or replaced reports nothing. */
    private int mLoads;
    private String mHtml = "";
    /** What the page's file input got; null before it got an answer or when it was cancelled. */
    private Uri[] mChosenFiles;

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url == null)
            return;
        if (url.startsWith("javascript:")) {
            // The script is recorded and printed, not run, so a javascript: URL has no effect on
            // the page text.
            evaluateJavascript(url.substring("javascript:".length()), null);
            return;
        }
        super.loadUrl(url, headers);
        load(url, true);
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        boolean base64 = "base64".equals(encoding);
        String url = "data:" + mimeType + (base64 ? ";base64," : ",") + data;
        // as the engine reads a data: URL: base64, else URL-encoded text that ends at a '#'
        String html = base64 ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(data.split("#", 2)[0]);
        int load = ++mLoads;
        mHandler.post(() -> {
            if (load != mLoads)
                return;
            client().onPageStarted(mView, url, null);
            show(url, html, true);
        });
    }

    @Implementation
    protected void stopLoading() {
        // Only the counter is bumped. A pending fetch still runs to its end, and its result is
        // then dropped at the load != mLoads checks.
        mLoads++;
    }

    @Implementation
    protected void reload() {
        super.reload();
        if (getUrl() != null)
            load(getUrl(), false);
    }

    @Implementation
    protected void goBack() {
        boolean back = canGoBack();
        super.goBack();
        if (back)
            loadFromHistory();
    }

    @Implementation
    protected void goForward() {
        boolean forward = canGoForward();
        super.goForward();
        if (forward)
            loadFromHistory();
    }

    /** Loads the history's current page again, which is then the last loaded one. */
    private void loadFromHistory() {
        String url = getUrl();
        super.loadUrl(url, null);
        // Going back or forward fetches the page again and reports onPageStarted and
        // onPageFinished, with no cached copy.
        load(url, false);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        mScripts.add(script);
        System.out.printf("  (web) runs %s%n", script.length() <= 120 ? script.trim() : "a script of " + script.length() + " characters");
    }

    /** The scripts run in this view, oldest first. */
    @NonNull
    public List<String> getEvaluatedScripts() {
        return Collections.unmodifiableList(mScripts);
    }

    /** The text of the page shown last. */
    @NonNull
    public String getHtml() {
        return mHtml;
    }

    /** What the page's last file input got: null when nothing (yet). */
    @Nullable
    public Uri[] getChosenFiles() {
        return mChosenFiles;
    }

    /**
     * Does what the user or the script of the newest shown page would, on the main thread:
     * <ul>
     * <li>{@code NAME.METHOD(ARGS)}, NAME a JavaScript interface the app added: the page's script
     * calls it (ARGS: numbers, true/false or quoted strings, comma-separated);</li>
     * <li>{@code getUserMedia(audio)} or {@code getUserMedia(video)}: the page asks for the
     * microphone or the camera;</li>
     * <li>else the link or file input whose text, href, id or name it is: the user taps it.</li>
     * </ul>
     * @return false when no shown page has it
     */
    public static boolean perform(@NonNull String what) {
        for (int i = sShown.size() - 1; i >= 0; i--) {
            ShadowWebView engine = sShown.get(i);
            if (engine.mView.isShown())
                return engine.act(what);
        }
        System.out.printf("  (web) no page is shown%n");
        return false;
    }

    private boolean act(@NonNull String what) {
        Matcher call = CALL.matcher(what);
        if (call.matches() && getJavascriptInterface(call.group(1)) != null)
            return callInterface(getJavascriptInterface(call.group(1)), call.group(2), call.group(3));
        if (what.matches("getUserMedia\\((audio|video)\\)")) {
            askMedia(what.contains("video") ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            return true;
        }
        Matcher element = ELEMENT.matcher(mHtml);
        while (element.find()) {
            boolean link = element.group(1) != null;
            String attributes = link ? element.group(1) : element.group(3);
            String text = link ? element.group(2).replaceAll("<[^>]*>", "").trim() : "";
            if (!what.equals(text) && !what.equals(attribute(attributes, "href"))
                    && !what.equals(attribute(attributes, "id")) && !what.equals(attribute(attributes, "name")))
                continue;
            if (link)
                follow(attribute(attributes, "href"), "_blank".equals(attribute(attributes, "target")));
            else if ("file".equalsIgnoreCase(attribute(attributes, "type")))
                chooseFile(attribute(attributes, "accept"), attributes.contains("capture"));
            else
                continue;
            return true;
        }
        System.out.printf("  (web) the page has no %s%n", what);
        return false;
    }

    /** A tapped link: the client may take it, else it loads here, or in a new window for target _blank. */
    private void follow(@Nullable String href, boolean newWindow) {
        if (href == null)
            return;
        String url = resolve(href);
        WebChromeClient chrome = getWebChromeClient();
        if (newWindow && chrome != null && getSettings().supportMultipleWindows()) {
            WebView.WebViewTransport transport = mView.new WebViewTransport();
            Message created = Message.obtain(mHandler, () -> {
                if (transport.getWebView() != null)
                    transport.getWebView().loadUrl(url);
            });
            created.obj = transport;
            if (chrome.onCreateWindow(mView, false, true, created))
                return;
        }
        // With no WebViewClient set, client() gives a fresh default client whose
        // shouldOverrideUrlLoading returns false, so the link loads in this view. A real WebView
        // with no client hands the URL to another app chosen by the system.
        if (!client().shouldOverrideUrlLoading(mView, request(url)))
            mView.loadUrl(url);
    }

    private void chooseFile(@Nullable String accept, boolean capture) {
        WebChromeClient chrome = getWebChromeClient();
        ValueCallback<Uri[]> picked = uris -> {
            mChosenFiles = uris;
            System.out.printf("  (web) the file input gets %s%n", uris == null ? "nothing" : java.util.Arrays.toString(uris));
        };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept == null ? new String[0] : accept.split(","); }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // A real FileChooserParams.createIntent returns a content-picking intent. This one
            // returns null, so a chooser that starts that intent gets nothing to start.
            @Override public android.content.Intent createIntent() { return null; }
        };
        if (chrome == null || !chrome.onShowFileChooser(mView, picked, params))
            picked.onReceiveValue(null);
    }

    private void askMedia(@NonNull String resource) {
        WebChromeClient chrome = getWebChromeClient();
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(String.valueOf(getUrl())); }
            @Override public String[] getResources() { return new String[]{resource}; }
            @Override public void grant(String[] resources) { System.out.printf("  (web) %s granted%n", resource); }
            @Override public void deny() { System.out.printf("  (web) %s denied%n", resource); }
        };
        // as the engine does, no client denies
        if (chrome == null)
            request.deny();
        else
            chrome.onPermissionRequest(request);
    }

    private boolean callInterface(@NonNull Object target, @NonNull String name, @NonNull String args) {
        List<Object> values = new ArrayList<>();
        for (String arg : args.trim().isEmpty() ? new String[0] : args.split(",")) {
            arg = arg.trim();
            if (arg.startsWith("\"") || arg.startsWith("'"))
                values.add(arg.substring(1, arg.length() - 1));
            else if (arg.equals("true") || arg.equals("false"))
                values.add(Boolean.valueOf(arg));
            else
                values.add(Double.valueOf(arg));
        }
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)
                    || method.getParameterCount() != values.size())
                continue;
            Object[] converted = new Object[values.size()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < converted.length; i++) {
                Object value = values.get(i);
                converted[i] = value instanceof Double && (types[i] == int.class || types[i] == Integer.class)
                        ? (Object) ((Double) value).intValue() : value;
            }
            try {
                // The method runs on the calling thread. A real WebView calls JavaScript interface
                // methods on its own background thread. Only a Double argument bound for an int or
                // Integer parameter is narrowed; every other argument passes through as parsed.
                method.invoke(target, converted);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("JavaScript interface " + name + " failed", e.getCause() != null ? e.getCause() : e);
            }
            return true;
        }
        System.out.printf("  (web) %s has no method %s for %d arguments%n", target.getClass().getSimpleName(), name, values.size());
        return false;
    }

    private void load(@NonNull String url, boolean addToHistory) {
        int load = ++mLoads;
        mHandler.post(() -> {
            if (load != mLoads)
                return;
            client().onPageStarted(mView, url, null);
            fetch(url, load, addToHistory, false);
        });
    }

    private void fetch(@NonNull String url, int load, boolean addToHistory, boolean trustAll) {
        String mimeType = "text/html";
        String body;
        try {
            URLConnection connection;
            if (url.startsWith(ASSETS)) {
                String path = Uri.parse(url).getPath().substring("/android_asset/".length());
                body = read(mView.getContext().getAssets().open(path));
            } else if (url.startsWith("file:")) {
                body = read(new FileInputStream(Uri.parse(url).getPath()));
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                connection = new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (trustAll && connection instanceof HttpsURLConnection)
                    trustAll((HttpsURLConnection) connection);
                if (connection.getContentType() != null)
                    mimeType = connection.getContentType().split(";")[0].trim();
                // The error stream is read first, so a 4xx or 5xx response is shown as an ordinary
                // page. WebViewClient.onReceivedHttpError, which a real WebView calls for such
                // responses, is never called here.
                InputStream in = ((HttpURLConnection) connection).getErrorStream();
                body = read(in != null ? in : connection.getInputStream());
            } else {
                throw new IOException("net::ERR_UNKNOWN_URL_SCHEME");
            }
        } catch (SSLException e) {
            askSsl(url, load, addToHistory);
            return;
        } catch (IOException e) {
            fail(url, load, e);
            return;
        }
        if (load != mLoads)
            return;
        if (mimeType.isEmpty() || mimeType.startsWith("text/")) {
            show(url, body, addToHistory);
        } else if (getDownloadListener() != null) {
            // Any non-text type that is not downloaded ends after onPageStarted, with no
            // onPageFinished; a real WebView would display an image, for example. The content
            // disposition is always null. The length is the character count of the UTF-8-decoded
            // body, not the response's byte length.
            getDownloadListener().onDownloadStart(url, getSettings().getUserAgentString(), null, mimeType, body.length());
        }
    }

    /** The certificate is not trusted: the client decides whether the page still loads. */
    private void askSsl(@NonNull String url, int load, boolean addToHistory) {
        System.out.printf("  (web) %s: the certificate is not trusted%n", url);
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                if (load == mLoads)
                    fetch(url, load, addToHistory, true);
            }

            @Override
            public void cancel() {
            }
        };
        // Every SSLException is reported as SSL_UNTRUSTED, where a real WebView distinguishes
        // expired, mismatched and other errors. The certificate names only the host, not the
        // server's real chain. After cancel(), nothing further is reported for the load.
        client().onReceivedSslError(mView, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate(Uri.parse(url).getHost(), "", (java.util.Date) null, null), url));
    }

    private void fail(@NonNull String url, int load, @NonNull IOException e) {
        int code;
        String description;
        if (e instanceof UnknownHostException) {
            code = WebViewClient.ERROR_HOST_LOOKUP;
            description = "net::ERR_NAME_NOT_RESOLVED";
        } else if (e instanceof FileNotFoundException) {
            code = WebViewClient.ERROR_FILE_NOT_FOUND;
            description = "net::ERR_FILE_NOT_FOUND";
        } else if (e instanceof SocketTimeoutException) {
            code = WebViewClient.ERROR_TIMEOUT;
            description = "net::ERR_TIMED_OUT";
        } else if ("net::ERR_UNKNOWN_URL_SCHEME".equals(e.getMessage())) {
            code = WebViewClient.ERROR_UNSUPPORTED_SCHEME;
            description = e.getMessage();
        } else {
            code = WebViewClient.ERROR_CONNECT;
            description = "net::ERR_CONNECTION_REFUSED";
        }
        System.out.printf("  (web) %s fails: %s%n", url, description);
        client().onReceivedError(mView, request(url), new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        });
        // the engine's own error page, unless the client loaded another one
        if (load == mLoads)
            show(url, "", false);
    }

    private void show(@NonNull String url, @NonNull String html, boolean addToHistory) {
        mHtml = html;
        if (addToHistory)
            pushEntryToHistory(url);
        sShown.removeIf(engine -> engine == this || !engine.mView.isAttachedToWindow());
        sShown.add(this);
        Matcher title = TITLE.matcher(html);
        System.out.printf("  (web) shows %s%s%n", url.startsWith("data:") ? "data: " + html.length() + " characters" : url,
                title.find() ? " \"" + title.group(1).trim() + "\"" : "");
        client().onPageFinished(mView, url);
    }

    @NonNull
    private String resolve(@NonNull String href) {
        try {
            return getUrl() != null && getUrl().startsWith("http") ? new URL(new URL(getUrl()), href).toString() : href;
        } catch (IOException e) {
            return href;
        }
    }

    @NonNull
    private WebViewClient client() {
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    @NonNull
    private static WebResourceRequest request(@NonNull String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Nullable
    private static String attribute(@NonNull String attributes, @NonNull String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE).matcher(attributes);
        if (!matcher.find())
            return null;
        String value = matcher.group(1);
        return value.startsWith("\"") || value.startsWith("'") ? value.substring(1, value.length() - 1) : value;
    }

    @NonNull
    private static String read(@NonNull InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The user chose to go on despite the certificate, as SslErrorHandler.proceed means. */
    private static void trustAll(@NonNull HttpsURLConnection connection) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
