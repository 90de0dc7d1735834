package cz.dorvezo.injector;

import androidx.annotation.CallSuper;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.reflect.Inflater;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This "injector" class, if named in the manifest and present in this package,
 * has the opportunity to modify activities, fragments, themes and actions passed
 * to {@link #inject(Object)}, for example by replacing the factories or contexts
 * they use.
 * <p>
 * The <code>Injector</code> is created and obtained by {@link #instance()}.
 * </p>
 * <p>An example of a customization follows:</p>
 * <pre>{@code
 * public class CloudphoneInjector extends SoftphoneInjector {
 *      protected void injectWelcomeWizardActivity(WelcomeWizardActivity activity) {
 *          activity.mEulaFactory = new CloudEulaFragmentFactory();
 *      }
 * }
 * }</pre>
 *
 * The class must be declared in AndroidManifest.xml like this:
 * <pre>{@code
 * <meta-data android:name="cz.dorvezo.injector"
 *            android:value="CloudphoneInjector"/>
 * }</pre>
 * Without this meta-data the base <code>Injector</code> is used.
 */
public class Injector {

    /**
     * Key looked up in the application meta-data
     * to find the name of the injector class.
     */
    private static final String META_INJECTOR = "cz.dorvezo.injector";
    private static final Log LOG = new Log(Injector.class);
    private static final AtomicReference<Object> sInstance = new AtomicReference<>();

    /**
     * Get the singleton injector instance of Injector. This instance is valid until
     * the end of the application's execution.
     *
     * @return singleton instance of the injector
     */
    public static Injector instance() {
        // Double-checked lazy creation. sInstance itself is stored as a marker for "no injector",
        // so a null result from create is not retried on every call.
        Object ref = sInstance.get();
        if (ref == null) {
            synchronized (sInstance) {
                ref = sInstance.get();
                if (ref == null) {
                    ref = create();
                    if (ref == null)
                        ref = sInstance;
                    sInstance.set(ref);
                }
            }
        }
        // Callers get null only through the marker, which create's @NonNull contract means should
        // not occur.
        return (ref == sInstance) ? null : (Injector) ref;
    }

    @CheckResult
    @NonNull
    private static Injector create()
    {
        // The meta-data value is a simple class name resolved inside this package, so classes in
        // other packages cannot be named.
        String injectorClassName = Application.instance().getMetaData().getString(META_INJECTOR);
        if (injectorClassName == null) {
            LOG.fail("No “%s” meta-data in manifest, using base injector class “%s”",
                    META_INJECTOR, Injector.class.getSimpleName());
            return new Injector();
        }
        // If inflation fails, the base Injector is used, which leaves objects unmodified apart
        // from the welcome wizard hook.
        Injector injector = new Inflater<Injector>().inflate(Injector.class.getPackage().getName() + "." + injectorClassName);
        if (injector == null) {
            LOG.fail("Failed to inflate injector class “%s”, falling back to “%s”", injectorClassName, Injector.class.getSimpleName());
            return new Injector();
        }
        LOG.debug("Loaded injector: %s", injectorClassName);
        return injector;
    }

    /**
     * Dispatches on the first matching type only. Subclasses overriding this must call super so
     * the dispatch still happens.
     */
    @CallSuper
    public void inject(@NonNull Object object) {
        if (object instanceof Activity)
            injectActivity((Activity)object);
        else if (object instanceof Fragment)
            injectFragment((Fragment)object);
        else if (object instanceof Theme)
            injectTheme((Theme)object);
        else if (object instanceof Action)
            injectAction((Action) object);
    }

    @CallSuper
    protected void injectActivity(@NonNull Activity activity) {
        if (activity instanceof WelcomeWizardActivity)
            injectWelcomeWizardActivity((WelcomeWizardActivity)activity);
    }

    /**
     * The base injector does nothing here. Subclasses supply the EULA fragment factory.
     */
    protected void injectWelcomeWizardActivity(@NonNull WelcomeWizardActivity activity) {
    }

    @CallSuper
    protected void injectFragment(@NonNull Fragment fragment) {
    }

    @CallSuper
    protected void injectTheme(@NonNull Theme theme) {
    }

    public void injectAction(@NonNull Action action) {
    }
}
