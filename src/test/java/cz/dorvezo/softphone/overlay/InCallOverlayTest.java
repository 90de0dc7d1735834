/*
 * Robolectric tests of what shows over other apps when the user leaves a call that was answered on
 * the call screen. A video call leaves a video window that a tap turns back into the call screen
 * and that goes away when the call ends. Without the overlay permission, no window appears and the
 * system settings screen for that permission opens. An audio call, with a phone account registered
 * for the app's ConnectionService, leaves a floating call button. leaveCall drives the incoming
 * call through answering and leaving, checks which overlay service was started, and returns that
 * service's intent for the test to create the service.
 */
package cz.dorvezo.softphone.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.VideoView;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.telecom.ConnectionService;
import cz.dorvezo.softphone.widget.FloatActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InCallOverlayTest {
    /**
     * The application is used to read started activities and services and to register the phone
     * account.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><title>Office</title><username>100</username>"
                        + "<host>sip.example.test</host><videoCodecOrder>97</videoCodecOrder></account></provisioning>")
                        .getBytes(StandardCharsets.UTF_8))));
        cz.dorvezo.app.Application.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera permission is granted so a call can be answered with video.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A call is answered on the call screen, with video or not, and the user leaves it; returns the overlay started. */
    private Intent leaveCall(boolean video, Class<?> overlay) {
        // The call screen is built from the activity intent the incoming call started.
        SipNetwork.incomingCall("a1", "sip:200@sip.example.test", null, video);
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        // The answer button is chosen by the video flag.
        screen.get().findViewById(video ? R.id.answer_video_btn : R.id.answer_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while answering are cleared, so the next one taken is the service
        // started by leaving.
        shadowOf(mApp).clearStartedServices();
        // Pausing and stopping the screen stands for the user leaving it. The 200 ms of looper
        // time lets that start go through.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(overlay.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void leavingAVideoCallShowsItsVideoOverOtherAppsUntilTappedOrEnded() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class, leaveCall(true, VideoService.class)).create();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window view is last in the list and must be the video view.
        View bubble = windows.get(windows.size() - 1);
        assertTrue(bubble instanceof VideoView);

        // a tap brings the call screen back
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(CallActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // The tap both reopens the call screen and stops the overlay service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // the call ends: the overlay is stopped
        SipNetwork.hangUp(Instance.Calls.getActive()[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service removes its window.
        assertFalse(bubble.isAttachedToWindow());
    }

    @Test
    public void withoutTheOverlayPermissionNothingIsShownAndThePermissionIsAsked() {
        ShadowSettings.setCanDrawOverlays(false);
        Intent started = leaveCall(true, VideoService.class);
        // The window count taken before creation must not change.
        int windows = WindowManagerGlobal.getInstance().getWindowViews().size();
        Robolectric.buildService(VideoService.class, started).create();
        assertEquals(windows, WindowManagerGlobal.getInstance().getWindowViews().size());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    public void anAudioCallShowsACallButtonWithTheSystemManagedCallIntegration() {
        ShadowSettings.setCanDrawOverlays(true);
        // The phone account is registered for ConnectionService with id a1, the provisioned
        // account, enabled as a call provider.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(mApp, ConnectionService.class), "a1");
        mApp.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(handle, "Office")
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        Robolectric.buildService(CallActivityButtonService.class, leaveCall(false, CallActivityButtonService.class)).create();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window must be the floating call button.
        assertTrue(windows.get(windows.size() - 1) instanceof FloatActionButton);
    }
}
