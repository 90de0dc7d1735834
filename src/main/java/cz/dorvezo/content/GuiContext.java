package cz.dorvezo.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Global settings of the user interface. Each setting is a {@link Preferences.Key} whose value is
 * kept in the library's preferences (set by the user, or by provisioning under the key's name), so
 * a key read here is the same value the library sees.
 * <p>
 * There is one context, created by the application (see {@link Application#createContext}) and
 * returned by {@link #instance()}.
 * </p>
 */
public class GuiContext {
    private static final Log LOG = new Log(GuiContext.class);
    /** Folder in the data path holding files downloaded for provisioned items, named by id. */
    private static final String DOWNLOADS = "downloads";

    /**
     * Volatile so a thread on the lock-free path of instance() sees a context only after it is
     * fully built.
     */
    private static volatile GuiContext sInstance;

    /** This context's keys by name; filled by the key field initialisers, so it is declared first. */
    private final Map<String, Preferences.Key<?>> mKeys = new HashMap<>();

    /**
     * Observer of setting changes; registered with {@link #register(OnKeyChanged, Preferences.Key[])}.
     * Called on the main thread, once for every change of a registered key's value.
     */
    public interface OnKeyChanged extends Preferences.OnChanged {
    }

    // Names are those provisioning uses; defaults apply until a value is stored.
    /** Whether the address book is a contact source. */
    public final Preferences.Key<Boolean> addressBook = key("addressBook", true);
    public final Preferences.Key<Boolean> allowWebviewPermissions = key("allowWebviewPermissions", false);
    /** "managed" (system call UI), "bestEffort" (self-managed) or "none". */
    public final Preferences.Key<String> callIntegrationMode = key("callIntegrationMode", "none");
    /** Whether the CardDAV contacts are a contact source. */
    public final Preferences.Key<Boolean> cardDavContacts = key("cardDavContacts", true);
    public final Preferences.Key<String> cardDavPrincipalUrl = key("cardDavPrincipalUrl", "");
    public final Preferences.Key<String> cardDavUsername = key("cardDavUsername", "");
    /** The user's order of the contact sources: their values, "," between them. */
    public final Preferences.Key<String> contactSources = key("contactSources", "");
    public final Preferences.Key<Boolean> detectJailbreak = key("detectJailbreak", false);
    public final Preferences.Key<Boolean> eulaAgreed = key("eulaAgreed", false);
    public final Preferences.Key<String> eulaUrl = key("eulaUrl", "");
    public final Preferences.Key<Boolean> forwardingEnabled = key("forwardingEnabled", false);
    public final Preferences.Key<String> forwardingNumber = key("forwardingNumber", "");
    public final Preferences.Key<Boolean> googleContacts = key("googleContacts", false);
    public final Preferences.Key<String> googleRedirectUrl = key("googleRedirectUrl", "");
    /** "push" or "keepAwake". */
    public final Preferences.Key<String> incomingCallsMode = key("incomingCallsMode", "push");
    /** "none", "optional" or "required". */
    public final Preferences.Key<String> locationPolicy = key("locationPolicy", "none");
    public final Preferences.Key<Boolean> office365Contacts = key("office365Contacts", false);
    public final Preferences.Key<String> office365RedirectUrl = key("office365RedirectUrl", "");
    public final Preferences.Key<Boolean> pushNotificationsEnabled = key("pushNotificationsEnabled", true);
    public final Preferences.Key<String> regLocationPolicy = key("regLocationPolicy", "none");
    public final Preferences.Key<Boolean> remoteDebugWebview = key("remoteDebugWebview", false);
    public final Preferences.Key<String> selectedContactSource = key("selectedContactSource", "");
    public final Preferences.Key<String> supportEmail = key("supportEmail", "");
    /** Gain steps added to the microphone, -7 to 7. */
    public final Preferences.Key<Integer> volumeBoostMicrophone = key("volumeBoostMicrophone", 0);
    /** Gain steps added to the playback, -7 to 7. */
    public final Preferences.Key<Integer> volumeBoostPlayback = key("volumeBoostPlayback", 0);
    public final Preferences.Key<String> webServiceContactsTitle = key("webServiceContactsTitle", "");
    public final Preferences.Key<String> webUserAgent = key("webUserAgent", "");
    /** Version stamp of the last completed welcome wizard, 0 before the first. */
    public final Preferences.Key<Integer> wizardDone = key("wizardDone", 0);
    /** Whether the web service contacts are a contact source. */
    public final Preferences.Key<Boolean> wsContacts = key("wsContacts", true);
    public final Preferences.Key<String> wsContactsUrl = key("wsContactsUrl", "");

    /**
     * @return the context of the application, asking the application to create it (without
     * provisioning) when it has not done so yet
     */
    @NonNull
    public static GuiContext instance() {
        // Read once into a local, so the null check and the returned value agree even if
        // setInstance(null) runs in between.
        GuiContext context = sInstance;
        if (context == null) {
            synchronized (GuiContext.class) {
                // Checked again under the lock, so two threads that both saw null ask for only one
                // context.
                if (sInstance == null)
                    Application.instance().createContext((Xml) null);
                // Taken from sInstance after createContext returns, so createContext has to call
                // setInstance; otherwise the exception below is thrown.
                context = sInstance;
            }
            if (context == null)
                throw new IllegalStateException("The application created no context");
        }
        return context;
    }

    /**
     * Makes a fully built context the one {@link #instance()} returns; null forgets it, so the next
     * {@link #instance()} has a new one created.
     */
    protected static void setInstance(@Nullable GuiContext context) {
        // A plain volatile write; a context set here is already complete, so instance() can hand
        // it out without the lock.
        sInstance = context;
    }

    /**
     * Declares a key of this context.
     */
    @NonNull
    protected final <T> Preferences.Key<T> key(@NonNull String name, @NonNull T defaultValue) {
        Preferences.Key<T> key = new Preferences.Key<>(name, defaultValue);
        // A later key with the same name replaces the earlier one in mKeys, so findKey returns the
        // later key.
        mKeys.put(name, key);
        return key;
    }

    /**
     * @return the key of this context with the name, or null
     */
    @Nullable
    protected Preferences.Key<?> findKey(@NonNull String name) {
        return mKeys.get(name);
    }

    /**
     * Tells the listener of every change of the given keys' values.
     */
    public void register(@NonNull OnKeyChanged listener, @NonNull Preferences.Key<?>... keys) {
        // Each key gets its own observer entry; passing no keys registers nothing.
        for (Preferences.Key<?> key : keys)
            key.addObserver(listener);
    }

    /**
     * Called once the application has started with this context and registered its listeners.
     */
    @MainThread
    @CallSuper
    public void onInitialized() {
        LOG.info("Context initialised");
    }

    /**
     * Called when the user has gone through the EULA (agreed, or there was none to agree to).
     */
    @MainThread
    public void eulaProcessed() {
        // Accounts may have been held back until then; let them register with the agreement in place.
        if (Instance.preferences != null)
            Instance.Registration.updateAll();
    }

    /**
     * @return where the file downloaded for a provisioned item (an action button image, ...) is
     * kept, or null when the item has no id
     */
    @Nullable
    public File pathFromId(@Nullable String id, @Nullable String extension) {
        // A null or empty id gives null, not a path.
        if (TextUtils.isEmpty(id))
            return null;
        // For example, id "btn1" with "png" gives "btn1.png"; a null or empty extension gives
        // plain "btn1" with no dot.
        String name = TextUtils.isEmpty(extension) ? id : id + "." + extension;
        return new File(new File(Application.Path.data(), DOWNLOADS), name);
    }

    /**
     * @return the user agent this application identifies with: application id, version, platform
     * and device
     */
    @NonNull
    public String getUserAgent() {
        // Example result: "app.id/2.1 (Android 14; maker model)"; a missing or null version name
        // shows as "unknown".
        Context context = AndroidUtil.getApplicationContext();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        // Locale.ROOT keeps the format the same whatever language the user has chosen.
        return String.format(Locale.ROOT, "%s/%s (Android %s; %s %s)", context.getPackageName(),
                version != null ? version : "unknown", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
    }
}
