package cz.dorvezo.app;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.CampaignUtil;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides global information and status of the application. Every aspect of global state should be accessible through this class.
 */
public abstract class Application extends android.app.Application
        implements Listeners.OnNetworkChangeDetected, Listeners.OnCallThroughResult {
    private static final String PUSH_ALERT_CALL_MISSED = "incoming_call_missed";

    public static class Path {
        @NonNull public static native File cache();

        @NonNull public static native File data();

        @NonNull public static native File temp();
    }

    public enum FontFace {
        LIGHT,
        REGULAR,
        MEDIUM,
    }

    public static final Log LOG = new Log(Application.class);
  public boolean isTablet() {
    return mTablet;
  }

  public @NonNull PushHandler getPushHandler() {
    // This is double-checked lazy creation. The AtomicReference itself is stored as a sentinel
    // meaning the factory returned null, so the factory is not retried on every call.
    Object handler = mPushHandler.get();
    if (handler == null) {
      synchronized (mPushHandler) {
        handler = mPushHandler.get();
        if (handler == null) {
          handler = createPushHandler();
          if (handler == null) {
            handler = mPushHandler;
          }
          mPushHandler.set(handler);
        }
      }
    }
    // The sentinel maps back to null, even though the method is annotated @NonNull.
    return handler == mPushHandler ? null : (PushHandler) handler;
  }

  public @NonNull Bundle getMetaData() {
    // Same sentinel scheme as getPushHandler: a null result from loadMetaData is cached and later
    // returned as null.
    Object metaData = mMetaData.get();
    if (metaData == null) {
      synchronized (mMetaData) {
        metaData = mMetaData.get();
        if (metaData == null) {
          metaData = loadMetaData();
          if (metaData == null) {
            metaData = mMetaData;
          }
          mMetaData.set(metaData);
        }
      }
    }
    return metaData == mMetaData ? null : (Bundle) metaData;
  }

  public CallActionSheetConfig getCurrentActionSheetConfig() {
    return mCurrentActionSheetConfig;
  }

  public void setCurrentActionSheetConfig(CallActionSheetConfig config) {
    mCurrentActionSheetConfig = config;
  }

  /**
   * Returns the Application instance.
   * To be used after this class is set up as Application in Android Manifest.
   * @return Application instance
   */
  public static @NonNull Application instance() {
    // Fails when AndroidUtil has no context, which is the case before onCreate has called
    // setContext.
    if (! AndroidUtil.hasContext())
      throw new IllegalStateException("Invalid application specified in Android Manifest");
    return (Application) AndroidUtil.getApplicationContext();
  }

  @Override
  @MainThread
  public void onCreate() {
    super.onCreate();
    LOG.info("Creating...");
    // Must run before anything calls instance(), because instance() depends on AndroidUtil having
    // a context.
    AndroidUtil.setContext(this);

    mTablet = getResources().getBoolean(R.bool.tablet);

    // disable Firebase default analytics collection
    FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
  }

  /**
   * Starts the softphone library.
   */
  @SuppressWarnings("WeakerAccess")
  @MainThread
  public void onStart() {
    // onStart may run only once. Callers should go through start(), which checks isRunning first.
    if (isRunning())
      throw new IllegalStateException("The application has already started");

    // phase 0 - load provisioning and create the context
    Xml provisioning = null;
    // Provisioning lookup order is theme, then assets, then provisioning.xml in Path.data(). A
    // missing file at any step is silent, and with none found createContext receives null.
    InputStream provisioningStream = Theme.instance().open(null, "provisioning", new String[]{"xml"});
    if (provisioningStream == null) {
      try {
        provisioningStream = getAssets().open("provisioning.xml");
      } catch (FileNotFoundException ignore) {
      } catch (IOException e) {
        LOG.fail("Failed to read provisioning.xml from assets: %s", e);
      }
    }
    if (provisioningStream == null) {
      try {
        provisioningStream = new FileInputStream(new File(Path.data(), "provisioning.xml"));
      } catch (FileNotFoundException ignore) {
      }
    }
    if (provisioningStream != null) {
      provisioning = Xml.parse(provisioningStream);
      try {
        provisioningStream.close();
      } catch (IOException ignore) {
      }
      if (provisioning == null)
        LOG.fail("Failed to parse provisioning XML");
    }
    createContext(provisioning);

    // phase 1 - register listeners
    listeners.register(this);
    Instance.setObserver(listeners);
    mRunning = true;

    // phase 2 - configure library
    onContextCreated();

    GuiContext.instance().onInitialized();

    // register for push notifications
    getPushHandler().register();
    migrateQuickDial();
    Instance.Registration.updateAll();

    WebView.setWebContentsDebuggingEnabled(GuiContext.instance().remoteDebugWebview.get());
  }

  /*
  This function can be called externally. It makes sure the application is running.
  */
  @MainThread
  public static void start() {
    Application application = instance();
    // The library must be loaded before onStart. Queued pushes are drained on every call, whether
    // or not the application was already running.
    loadLibrary();
    if (!isRunning())
      application.onStart(); // calls createContext
    application.handlePushes();
  }

  /**
   * Called when a the OS' low memory callback is called.
   * @param level The severity of the memory cleanup needed, one of the {@link ComponentCallbacks2} constants.
   */
  @Override
  public void onTrimMemory(int level) {

    // Caches are flushed only at these levels. UI_HIDDEN and the background levels only reach the
    // superclass.
    switch (level) {
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
      case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
      case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
        trimMemory();
        Glide.get(this).onTrimMemory(level);
        break;
    }

    super.onTrimMemory(level);
  }

  public void trimMemory() {
    flushCaches();
  }

  private void flushCaches() {
    LOG.info("Flushing caches");
    for (OnFlushCache observer : onFlushCache)
      observer.onFlushCache();

  }

  public static boolean isRunning() {
    return instance().mRunning;
  }

  private static final List<Map<String, String>> sPushes = new LinkedList<Map<String, String>>();

  /**
   * Handles a push notification received by the application. The push notification is queued for later handling (once
   * the application is started). If the application is already started, the request is scheduled to execute on the UI
   * thread.
   *
   * @param notification Notification to be processed, in linear format.
   */
  public static void handlePush(@NonNull Map<String, String> notification) {
    // Pushes may arrive on any thread, so the queue is guarded. Handling is deferred to start()
    // through rendezvous.
    synchronized (sPushes) {
      LOG.info("Push notification %H queued for handling", notification);
      sPushes.add(notification);
    }
    AndroidUtil.rendezvous(Application::start);
  }

  @MainThread
  protected void handlePushes() {
    synchronized (sPushes) {
      // Each push is isolated: a failing one is logged and the rest are still handled. The whole
      // queue is cleared afterwards, and failed pushes are not retried.
      for (Map<String, String> push : sPushes) {
        try {
          String pushAlert = push.get("alert");
          LOG.info("Handling push notification %H", push);
          // Alerts other than the missed-call alert go to the application. A missing alert or a
          // missed-call alert goes to the library as XML.
          if (pushAlert != null && !PUSH_ALERT_CALL_MISSED.equals(pushAlert)) {
            // let the application handle the alert
            processPushAlert(push, pushAlert);
          } else {
            // no UI, pass to the library
            Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
          }
        } catch (Throwable e) {
          LOG.warning("Push handling failed: %s", e);
        }
      }
      sPushes.clear();
    }
  }

  @MainThread
  protected abstract @NonNull PushHandler createPushHandler();

  protected abstract void processPushAlert(@NonNull Map<String, String> data, @NonNull String pushAlert);

  /**
   * Loads the native library once and notifies the application.
   */
  @MainThread
  @SuppressWarnings("unused")
  public static void loadLibrary() {
    // A non-null Instance.library marks the library as already loaded, so onLibraryLoaded fires
    // once.
    if (Instance.library != null)
      return;

    Application application = instance();
    Instance.loadLibrary(application);
    application.onLibraryLoaded();
  }

  @MainThread
  protected void onLibraryLoaded() {
    CampaignUtil.fetchReferrerInfo();
  }

  /**
   * Returns metadata for the application. The returned object holds a {@link ApplicationInfo#metaData} if successful,
   * otherwise it's empty.
   */
  protected @NonNull Bundle loadMetaData() {
    try {
      PackageManager manager = getPackageManager();
      ApplicationInfo info = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      // Returns an empty Bundle, never null, when metadata is absent or the package lookup fails.
      if (info.metaData != null)
        return info.metaData;
    } catch (PackageManager.NameNotFoundException e) {
      LOG.fail(new Location().up(), e);
    }

    return new Bundle();
  }

  @MainThread
  protected abstract void onContextCreated();

  /**
   * Verifies the accounts stored in their respective account providers and if need be (account authorization expired),
   * asks the user to sign in again.
   */
  @MainThread
  public abstract void checkAccounts();

  /**
   * Creates an object that provides global access to applications resources. This object should provide descendant
   * class for an inner class that extends from {@link GuiContext}.
   */
  @MainThread
  public abstract void createContext(@Nullable Xml provisioning);

  /**
   * Called whenever a network change is detected. Triggers registration of push token if a valid connection has
   * been found.
   *
   * @param network New network status.
   */
  @Override
  @MainThread
  public void onNetworkChangeDetected(@NonNull Network network) {
    if (network != Network.None)
      getPushHandler().register();
  }

  /**
   * Called with the result of a call-through; places the call to the destination over GSM.
   *
   * @param event Call event which initiated the call.
   * @param destination Call through number.
   * @return false if the device can't call over GSM, true otherwise.
   */
  @Override
  public boolean onCallThroughResult(@NonNull CallEvent event, @NonNull PeerAddress destination) {
    // device can't call over GSM, unless running on an emulator
    if (!GsmCallUtil.checkSystemFeature() && !Util.isEmulator()) {
      LOG.warning("Device can't call over GSM, call-through failed");
      return false;
    }

    // The GSM dial always happens once, whether permission is granted or denied. On grant, the
    // finally block dials even on the early returns for a missing account or title.
    Permission.fromStrings(Manifest.permission.WRITE_CONTACTS).request((permission, status) -> {
      if (status == Permission.Status.Granted) {
        try {
          AccountXml account = Instance.Registration.getAccount(event.getAccountId());
          if (account == null) {
            LOG.error("Invalid account %s", event.getAccountId());
            return;
          }
          // populate/create the contacts entry
          String name = account.getString("cth_contact_title");
          // The account's own title is preferred, with the theme string as fallback. With no title
          // at all, no contact is created.
          if (TextUtils.isEmpty(name))
            name = Theme.getString("@call_through_contact");

          if (name == null) {
            LOG.error("No title for call-through");
            return;
          }

          // create a contact
          if ("1".equals(account.getString("createCallthroughContact")))
            Util.createCallThroughContact(name, destination.get());
        } finally {
          dialGsm(destination.get());
        }
        return;
      }
      dialGsm(destination.get());
    });
    return true;
  }

  /**
   * Places an outgoing call to the specified number using the GSM part of the handset.
   *
   * @param number The phone number to call to.
   */
  protected void dialGsm(String number) {
    GsmCallUtil.dialGsm(number);
  }

  public void onTaskRemoved() {
    Activity.finishAll();
    flushCaches();
    Glide.get(this).clearMemory();
  }

  /**
   * @return ringtone for contact that received call, or null
   */
  protected String getContactRingtone(CallEvent call) {
    return null;
  }

  private volatile CallActionSheetConfig mCurrentActionSheetConfig;

  /**
   * Listener for actions that relate to the activities life cycle.
   */
  public static final Listeners listeners = new Listeners() {
    @Nullable
    @Override
    public Object getRingtone(@NonNull CallEvent call) {
      String notification = call.getStream().getAttribute("notification");
      // using custom ringing
      // from call alert
      RingtoneItem currentCallTone = RingtoneHandler.getInstance().getCurrentCallTone(call.getAccountId());
      // Custom ringing applies only when notification is absent or "0"; otherwise null is
      // returned. A contact ringtone takes priority over the account tone.
      if (notification == null || notification.equals("0")) {
        Application application = Application.instance();
        String ringtone = application.getContactRingtone(call);
        Uri uriRingtone;
        if (!TextUtils.isEmpty(ringtone))
          uriRingtone = Uri.parse(ringtone);
        else if (currentCallTone.getResource() instanceof Uri)
          uriRingtone = (Uri) currentCallTone.getResource();
        else
          return RingtoneHandler.getInstance().getRingtone(String.valueOf(currentCallTone.getResource()));

        return RingtoneManager.getRingtone(AndroidUtil.getContext(), uriRingtone);
      }
      return null;
    }

    /**
     * Lets the library request the permission only if the last activity allows it.
     *
     * @param permission Name of the permission to be requested.
     * @param callback   Callback to be notified once permission reply arrives.
     */
    @Override
    public void onPermissionRequested(@NonNull String permission, @NonNull PermissionCallback callback) {
      // If the last activity declines, the callback is never invoked.
      if (!Activity.getLast().shouldAskPermissionFromSdk()) {
        return;
      }
      super.onPermissionRequested(permission, callback);
    }
  };

  @SuppressWarnings("unused")
  public static final TerminateTask terminator = new TerminateTask() {
    @Override
    public void execute() {
      Activity.finishAll();
      // When not running, the observers are notified immediately on the calling thread. Otherwise
      // the superclass runs termination and later calls onTerminated.
      if (Application.isRunning()) {
        super.execute();
      } else {
        onTerminated();
      }
    }

    /**
     * Called at the end of run. Every registered {@link OnTerminated} observer is notified.
     *
     * <br/><br/>
     * If the softphone wasn't running, this method is immediately called, otherwise it is executed by the running
     * softphone thread.
     */
    @Override
    protected void onTerminated() {

      // notify any special observer
      for (OnTerminated caller : Application.onTerminated)
        caller.onTerminated();

      super.onTerminated();
    }

    @Override
    public void cancel() {
      if (Application.isRunning()) {
        super.cancel();
      }
    }
  };

  public boolean isTestBuild() {
    return false;
  }

    public boolean isTestProvisioning() {
        return false;
    }

  public void updateNotificationChannel() {}

  /**
   * Returns the path to alternative theme folder.
   *
   * @return File pointing to folder for alternative theme, or null.
   */
  @Nullable public File getThemePath() {
    return null;
  }

    /**
     * Hook for migrating quick dial entries; does nothing by default.
     */
    public void migrateQuickDial() {
    }

  public boolean isProviderListAvailable() {
    return true;
  }

    public boolean isZrtpEnabled() {
        return false;
    }


    /**
   * Returns typeface for user visible fonts.
   *
   * @return The typeface for the regular face of the font.
   */
  public Typeface getDefaultFont() {
    return getFont(FontFace.REGULAR);
  }

  /**
   * Returns typeface for user visible fonts.
   *
   * @return The typeface for the light face of the font.
   */
  public Typeface getLightFont() {
    return getFont(FontFace.LIGHT);
  }

  /**
   * Returns typeface for user visible fonts.
   *
   * @return The typeface for the medium face of the font.
   */
  public Typeface getMediumFont() {
    return getFont(FontFace.MEDIUM);
  }

  /**
   * Getter to obtain one of three default fonts available.
   *
   * @param face Requested style of the font.
   * @return The font requested by given parameter.
   */
  public Typeface getFont(FontFace face) {
    switch (face) {
      case LIGHT:
        return Typeface.create("sans-serif-light", Typeface.NORMAL);

      case MEDIUM:
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
      default:
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
  }

  /**
   * Observer notified when caches should be flushed.
   */
  public interface OnFlushCache {
    /**
     * Called at that point when image caches should be emptied.
     */
    @MainThread void onFlushCache();
  }

  /**
   * Observer for the action at the point when the application has finished terminating.
   */
  public interface OnTerminated {
    /**
     * Called when the application has finished terminating.
     */
    @MainThread void onTerminated();
  }

  /**
   * The observers of Image caching callback, array is empty on first initialization. To add a listener to the array
   * refer to {@link cz.dorvezo.app.Application.OnFlushCache}.
   */
  public static final Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<OnFlushCache, Boolean>
          ());

  /**
   * The observers of termination callback, array is empty on first initialization. To add a listener to the array
   * refer to {@link cz.dorvezo.app.Application.OnTerminated}.
   */
  public static final Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<OnTerminated,
          Boolean>());

  /**
   * Determines if the library preferences are available and the library is not terminating.
   *
   * @return true if the preferences exist and the library is not terminating, false otherwise.
   */
  public boolean isProvisioned() {
    // Preferences exist only once the library has been loaded and the context created.
    return Instance.preferences != null && !Instance.State.isTerminating();
  }

    private boolean mRunning = false;
    private boolean mTablet;
    private @NonNull final AtomicReference<Object> mPushHandler = new AtomicReference<>();
    private @NonNull final AtomicReference<Object> mMetaData = new AtomicReference<>();
}
