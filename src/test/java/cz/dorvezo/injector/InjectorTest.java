/*
 * Tests how Injector picks its implementation from the application's manifest meta-data. With the
 * key present, instance() is a CloudphoneInjector that gives the welcome wizard a
 * CloudEulaFragmentFactory when the wizard is created. With the key removed, a fresh call to the
 * private static create returns the plain Injector. Injecting the wizard with it leaves
 * mEulaFactory null.
 */
package cz.dorvezo.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragmentFactory;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class InjectorTest {
    @Test
    public void manifestInjectorGivesTheWizardTheCloudEula() {
        // The manifest names CloudphoneInjector, so the injector made at start is of that type.
        assertTrue(Injector.instance() instanceof CloudphoneInjector);
        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).create().get();
        // Only create is run on the wizard, which is already enough for the injector to set its
        // EULA factory.
        assertTrue(wizard.mEulaFactory instanceof CloudEulaFragmentFactory);
    }

    @Test
    public void withoutMetaDataTheBaseInjectorIsUsed() throws Exception {
        Application application = Application.instance();
        // Removes the cz.dorvezo.injector key from the package's meta-data, so create finds no
        // injector named.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove("cz.dorvezo.injector");
        // instance() keeps the injector made at the first start, so the creation is run anew
        Method create = Injector.class.getDeclaredMethod("create");
        create.setAccessible(true);
        // create is static, so it is invoked with a null target.
        Injector injector = (Injector) create.invoke(null);

        assertEquals(Injector.class, injector.getClass());
        // Built without create so that inject below is the only step that could set the factory.
        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).get();
        injector.inject(wizard);
        assertNull(wizard.mEulaFactory);
    }
}
