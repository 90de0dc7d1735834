/*
 * Tests that device positions reach the core only when the location policy allows it and the
 * permission is granted. passWizard walks the welcome wizard and grants each permission it asks
 * for. positionReached simulates a GPS fix and returns the last value the custom
 * ShadowLocationManager recorded, or null if none was recorded. A stream that stops must clear the
 * value after a timeout. With an optional policy and no permission, or with policy none, nothing
 * is recorded.
 */
package cz.dorvezo.libsoftphone.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.natives.ShadowLocationManager;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    @Before
    public void setUp() {
        Instance.library = null;
        // Clears the value the shadow recorded in an earlier test.
        ShadowLocationManager.reset();
        Application.start();
    }

    /** Passes the wizard, granting what each page asks in the system's dialog. */
    private static void passWizard() {
        ActivityController<WelcomeWizardActivity> controller =
                Robolectric.buildActivity(WelcomeWizardActivity.class).setup();
        WelcomeWizardActivity wizard = controller.get();
        ShadowActivity.PermissionsRequest answered = null;
        // Presses next until the wizard finishes; each new permission request is answered once,
        // and an unchanged request is not answered again.
        while (!wizard.isFinishing()) {
            wizard.findViewById(R.id.next).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
            if (request != answered) {
                answered = request;
                // The grant happens while the wizard is paused, and the result is delivered before
                // resume, as the system dialog would.
                controller.pause();
                shadowOf(wizard.getApplication()).grantPermissions(request.requestedPermissions);
                wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                controller.resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String positionReached() {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.087);
        fix.setLongitude(14.421);
        fix.setAccuracy(12);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The value the shadow recorded for the core, or null when nothing was fed.
        return ShadowLocationManager.getLast();
    }

    @Test
    public void grantedPolicyFeedsPositionsToTheCore() {
        // The policy is set before the wizard runs, so the wizard asks for location permission.
        GuiContext.instance().regLocationPolicy.set("required");

        passWizard();

        // Latitude and longitude are written with six decimals, followed by the accuracy of 12.
        assertEquals("50.087000,14.421000;accuracy=12", positionReached());
        // positions that stop coming leave the location unknown once the timeout runs out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // After 16 seconds with no new fix the recorded value is cleared.
        assertNull(ShadowLocationManager.getLast());
    }

    @Test
    public void deniedOrPolicyOffFeedsNothing() {
        GuiContext.instance().locationPolicy.set("optional");
        // updateAll reapplies the changed policy; with optional policy and no permission granted,
        // no position is fed.
        Instance.Registration.updateAll();
        assertNull(positionReached());

        GuiContext.instance().locationPolicy.set("none");
        // Even with the permission granted, policy none feeds nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Instance.Registration.updateAll();
        assertNull(positionReached());
    }
}
