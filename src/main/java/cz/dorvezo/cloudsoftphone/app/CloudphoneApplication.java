/*
 * Application class for the cloud softphone. It lazily loads the initial screen description from a
 * bundled XML asset, decides provisioning and test status from a private provisioning file and
 * stored values, and picks themed fonts from resources. After the native library loads, it runs
 * any requested reset and registers the same reset for termination. One second later it may start
 * a device integrity attestation, decided by the GUI context while the app is running or by the
 * initial screen otherwise. Reprovisioning results reload the theme and are reported by snackbar
 * or toast.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.safetynet.SafetyNetVerificationHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cloudsoftphone application class
 */
public class CloudphoneApplication extends SoftphoneApplication
{
    public static final String EXTRA_RESET_AND_REPROVISION = "extra_reset_and_reprovision";
    public static final String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";
    /**
     * Delay before the device integrity check is run after the library is loaded.
     */
    public static final int DEVICE_INTEGRITY_CHECK_DELAY_MILLIS = 1000;

    /**
     * Holds one of three values: null before loading, the loaded InitialScreen, or this reference
     * object itself as a marker meaning the load returned null.
     */
    private final AtomicReference<Object> mInitialScreen = new AtomicReference<>();

    /**
     * Held here because Application.onTerminated keeps its observers only weakly.
     */
    private final Application.OnTerminated mResetOnTerminated = this::resetIfRequested;

    @Nullable
    public InitialScreen getInitialScreen()
    {
        // Double-checked loading: the lock is taken only while nothing is stored, and the second
        // get inside it stops two threads from both loading. Storing the marker caches a null
        // result so it is not retried. An exception from loadInitialScreen leaves the reference
        // null, so the next call tries again.
        Object result = mInitialScreen.get();
        if (result == null)
        {
            synchronized (mInitialScreen)
            {
                result = mInitialScreen.get();
                if (result == null)
                {
                    result = loadInitialScreen();
                    if (result == null)
                    {
                        result = mInitialScreen;
                    }
                    mInitialScreen.set(result);
                }
            }
        }
        // Turns the marker back into null for the caller.
        if (result == mInitialScreen)
        {
            result = null;
        }
        return (InitialScreen) result;
    }

    @NonNull
    public static CloudphoneApplication instance()
    {
        return (CloudphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    protected void onLibraryLoaded()
    {
        super.onLibraryLoaded();
        // A reset requested earlier is applied as soon as native code is available, and the same
        // check is registered to run again on termination.
        resetIfRequested();
        onTerminated.add(mResetOnTerminated);
        AndroidUtil.handler.postDelayed(this::maybeCheckDeviceIntegrity, DEVICE_INTEGRITY_CHECK_DELAY_MILLIS);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @NonNull
    public InitialScreen loadInitialScreen()
    {
        try
        {
            // An unreadable asset ends as IllegalStateException and an unparsable one as
            // RuntimeException, so this method never returns null.
            final Xml xml = Xml.parse(getAssets().open("initialScreen.xml"));
            if (xml == null)
            {
                throw new RuntimeException("Failed to parse initial screen XML");
            }
            return new InitialScreen(xml);
        }
        catch (IOException ex)
        {
            LOG.error("Failed to load initial screen XML: %s", ex);
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public File getThemePath()
    {
        return new File(Application.Path.data(), "cloudtheme");
    }

    public void onReprovisioningResult(boolean success)
    {
        LOG.debug("reprovisioning done");
        // The theme is reloaded whether reprovisioning succeeded or failed.
        Theme.instance().reload();
        final Context context = AndroidUtil.getContext();
        if (context instanceof Activity)
        {
            final View view = ((Activity) context).getContentView();

            // A snackbar is used only when the current activity's content view is a
            // CoordinatorLayout or sits directly inside one. Every other case, including a context
            // that is not an Activity, falls back to a toast.
            if (view != null && (view instanceof CoordinatorLayout || view.getParent() instanceof CoordinatorLayout))
            {
                Snackbar snackbar = Snackbar.make(
                        view,
                        success ? R.string.reprovisioning_success : R.string.reprovisioning_fail,
                        Snackbar.LENGTH_LONG
                );
                ViewUtil.applyFontToSnackbar(snackbar);
                snackbar.show();
            }
            else
            {
                AndroidUtil.toast(true, success ? R.string.reprovisioning_success : R.string.reprovisioning_fail);
            }
        }
        else
        {
            AndroidUtil.toast(true, success ? R.string.reprovisioning_success : R.string.reprovisioning_fail);
        }
    }

    @Override
    public boolean isProviderListAvailable()
    {
        return false;
    }

    /**
     * @return provisioning file of the application
     */
    public File getProvisioningFile()
    {
        // getDir creates the private directory if it is missing. isProvisioned is true exactly
        // when this file exists.
        return new File(getDir("data", MODE_PRIVATE), "provisioning.xml");
    }

    @Override
    public boolean isProvisioned()
    {
        return getProvisioningFile().exists();
    }

    @Override
    public boolean isTestProvisioning()
    {
        if (Instance.preferences == null)
        {
            return false;
        }
        // Reports false until preferences exist. After that, a provisioning code ending in "*",
        // such as "ABC123*", marks test provisioning.
        return CloudphoneContext.instance().provCode.get().endsWith("*");
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean isTestBuild()
    {
        // Any build whose release secret fails the match check counts as a test build.
        return !CloudphoneContext.releaseSecretMatches(CloudphoneContext.getReleaseSecret());
    }

    @Override
    public void onTerminated()
    {
        super.onTerminated();
    }

    @Override
    public Typeface getFont(FontFace type)
    {
        final String fontName;
        // LIGHT maps to font_light and MEDIUM to font_bold. Every other face uses font_regular.
        switch (type)
        {
            case LIGHT:
                fontName = "font_light";
                break;
            case MEDIUM:
                fontName = "font_bold";
                break;
            default:
                fontName = "font_regular";
        }
        // getIdentifier returns 0 when the font resource is absent, and the parent's font is then
        // used instead.
        final int fontId = getResources().getIdentifier(fontName, "font", getPackageName());
        if (fontId > 0)
        {
            return ResourcesCompat.getFont(this, fontId);
        }
        else
        {
            return super.getFont(type);
        }
    }

    protected void maybeCheckDeviceIntegrity()
    {
        if (shouldCheckDeviceIntegrity())
        {
            new SafetyNetVerificationHandler(this).checkDeviceSafetyNetAttestation();
        }
    }

    protected boolean shouldCheckDeviceIntegrity()
    {
        // While the app is running, the GUI context's detectJailbreak setting decides. Before
        // that, the flag comes from the initial screen XML.
        if (isRunning())
        {
            return GuiContext.instance().detectJailbreak.get();
        }
        else
        {
            return getInitialScreen().detectJailbreak;
        }
    }

    public native void reprovision();

    public native void requestReset();

    public native void resetIfRequested();

    @Override
    public native void createContext(@Nullable Xml initialData);

}
