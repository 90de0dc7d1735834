// Stands in for the native core's Office 365 and Google contact sources and for those services' sign-in and contacts servers: a local HTTP server on 127.0.0.1 serves the sign-in page and the contacts of stubs/contacts-service.xml.
package cz.dorvezo.libsoftphone;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.contact.GoogleContactSourceAppInterface_Android;
import cz.dorvezo.softphone.contact.Office365AppInterface_Android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A source is on when its setting ("office365Contacts", "googleContacts") is. When the user selects an on source that
 * is not authorized (setting "selectedContactSource"), its app interface is asked to open the service's sign-in page,
 * whose links lead to the redirect URL ("office365RedirectUrl", "googleRedirectUrl") with an authorization code or an
 * error. A code that reaches the source's setting ("office365AuthorizationCode", "googleAuthorizationCode") is
 * exchanged at the service for the source's contacts. The access token expires after an hour: the app interface is told,
 * and the user's request to authorize again opens the sign-in page again.
 */
public final class OAuthContacts {
    private static final Log LOG = new Log(OAuthContacts.class);

    /** The file of contacts the services hold (`<contact source= id=>` elements as in provisioning). */
    public static final String FILE_PROPERTY = "cloudphone.contacts.service";

    private static final Preferences.Key<String> SELECTED = new Preferences.Key<>("selectedContactSource", "");
    private static final Preferences.Key<String> OFFICE365_CODE = new Preferences.Key<>("office365AuthorizationCode", "");
    private static final Preferences.Key<String> GOOGLE_CODE = new Preferences.Key<>("googleAuthorizationCode", "");
    private static final Preferences.OnChanged CHANGED = OAuthContacts::onKeyChanged;
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;
    // the access token of each authorized source
    private static final Map<ContactSource, String> sTokens = new HashMap<>();
    // codes the sign-in page gave out, with their source
    private static final Map<String, ContactSource> sCodes = new HashMap<>();
    private static HttpServer sServer;

    private OAuthContacts() {
    }

    static void attach() {
        sTokens.clear();
        SELECTED.addObserver(CHANGED);
        OFFICE365_CODE.addObserver(CHANGED);
        GOOGLE_CODE.addObserver(CHANGED);
    }

    static boolean isEnabled(@NonNull ContactSource source) {
        return source == ContactSource.OFFICE365 ? new Preferences.Key<>("office365Contacts", false).get()
                : source == ContactSource.GOOGLE && new Preferences.Key<>("googleContacts", false).get();
    }

    private static void onKeyChanged(@NonNull Preferences.Key<?> key) {
        if (key == SELECTED) {
            ContactSource source = ContactSource.from(SELECTED.get());
            if (source != null && isEnabled(source) && !sTokens.containsKey(source))
                authorize(source);
        } else {
            String code = (String) key.get();
            if (!code.isEmpty())
                new Thread(() -> exchange(key == OFFICE365_CODE ? ContactSource.OFFICE365 : ContactSource.GOOGLE, code),
                        "OAuthContacts").start();
        }
    }

    /**
     * Asks the source's app interface to open the service's sign-in page (as the native core does when the source is
     * selected unauthorized, and when the user asks to authorize again).
     */
    public static void authorize(@NonNull ContactSource source) {
        boolean office365 = source == ContactSource.OFFICE365;
        String redirect = new Preferences.Key<>(office365 ? "office365RedirectUrl" : "googleRedirectUrl", "").get();
        String url = server() + "/" + source.name() + "/authorize?redirect_uri=" + Uri.encode(redirect);
        LOG.info("%s asks for authorization", source);
        if (office365)
            new Office365AppInterface_Android().openUrl(url);
        else
            new GoogleContactSourceAppInterface_Android().openUrl(url);
    }

    // The next refresh is refused: the user is asked to authorize again; the contacts stay until then.
    private static void expire(@NonNull ContactSource source, @NonNull String token) {
        if (!token.equals(sTokens.get(source)))
            return;
        sTokens.remove(source);
        LOG.info("%s access token expired", source);
        if (source == ContactSource.OFFICE365)
            new Office365AppInterface_Android().onOAuthAccessTokenExpired();
        else
            new GoogleContactSourceAppInterface_Android().onOAuthAccessTokenExpired();
    }

    private static void exchange(@NonNull ContactSource source, @NonNull String code) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server() + "/" + source.name()
                    + "/contacts?code=" + Uri.encode(code)).openConnection();
            if (connection.getResponseCode() != 200) {
                LOG.warning("%s refused the authorization code: HTTP %d", source, connection.getResponseCode());
                return;
            }
            JSONArray contacts;
            try (InputStream in = connection.getInputStream()) {
                contacts = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            AndroidUtil.handler.post(() -> {
                try {
                    for (int i = 0; i < contacts.length(); i++)
                        Instance.Contacts.put(source, contacts.getJSONObject(i));
                } catch (JSONException e) {
                    LOG.error("%s sent unreadable contacts: %s", source, e);
                }
                sTokens.put(source, code);
                LOG.info("%s authorized, %d contacts", source, contacts.length());
                AndroidUtil.handler.postDelayed(() -> expire(source, code), TOKEN_LIFETIME_MILLIS);
                Instance.report(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source));
            });
        } catch (IOException | JSONException e) {
            LOG.error("%s unreachable: %s", source, e);
        }
    }

    // The services: the sign-in page gives out codes, a given code is taken once for the source's contacts.
    @NonNull
    private static synchronized String server() {
        if (sServer == null) {
            try {
                sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sServer.createContext("/", OAuthContacts::serve);
            sServer.start();
        }
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    private static void serve(@NonNull HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        ContactSource source = path.length == 3 ? ContactSource.from(path[1]) : null;
        String body = null;
        String type = "text/html";
        // Any redirect_uri is taken here and no client_id is asked for; Google's and Microsoft's
        // sign-in endpoints refuse a request without a client_id or with a redirect URI not
        // registered for that client.
        if (source != null && "authorize".equals(path[2]) && uri.getQueryParameter("redirect_uri") != null) {
            String code = UUID.randomUUID().toString();
            synchronized (sCodes) {
                sCodes.put(code, source);
            }
            String redirect = uri.getQueryParameter("redirect_uri");
            body = "<html><head><title>Sign in to " + source.getLabel() + "</title></head><body>"
                    + "<a href=\"" + redirect + "?code=" + code + "\">Sign in</a> "
                    + "<a href=\"" + redirect + "?error=access_denied\">Cancel</a></body></html>";
        } else if (source != null && "contacts".equals(path[2])) {
            synchronized (sCodes) {
                // This stub takes the code by a plain GET and answers with the contacts
                // themselves. The real services take the code by a POST to a token endpoint, with
                // the client id, and give an access token, which is then used to fetch the
                // contacts.
                if (sCodes.remove(uri.getQueryParameter("code")) == source) {
                    body = contacts(source).toString();
                    type = "application/json";
                }
            }
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @NonNull
    private static JSONArray contacts(@NonNull ContactSource source) {
        JSONArray contacts = new JSONArray();
        try {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(System.getProperty(FILE_PROPERTY, "stubs/contacts-service.xml")))
                    .getElementsByTagName("contact");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (ContactSource.from(element.getAttribute("source")) == source)
                    contacts.put(Instance.Settings.contact(element));
            }
        } catch (Exception e) {
            LOG.error("The contacts of the services are unreadable: %s", e);
        }
        return contacts;
    }
}
