/*
 * Checks under Robolectric how calls reach the user, depending on the provisioned call integration
 * mode. With "managed", the app registers a phone account, and its incoming and outgoing SIP calls
 * appear as telecom Connections whose states follow answer, hold and hang-up. With "none", no
 * account is registered and an incoming call opens CallActivity instead. Both tests go through
 * start, which provisions the single account a1, runs the application and returns the shadow
 * telecom manager.
 */
package cz.dorvezo.softphone.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CallIntegrationTest {
    /** Starts the application provisioned with the call integration mode; returns the system's telecom. */
    private static ShadowTelecomManager start(String mode) {
        // Cleared before provisioning so that Application.start sets the library up again for this
        // test's settings.
        Instance.library = null;
        // The callIntegrationMode value is the only thing that differs between the tests; a1 is
        // the account id that both tests pass to SipNetwork.incomingCall.
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><settings><callIntegrationMode>" + mode + "</callIntegrationMode></settings>"
                        + "<account id=\"a1\"><title>Office</title><username>100</username>"
                        + "<host>sip.example.test</host></account></provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        // Runs whatever start posted to the main looper, so that work has finished before the test
        // inspects telecom.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class));
    }

    @Test
    public void managedIntegrationHandsCallsToTheSystemsConnections() {
        ShadowTelecomManager telecom = start("managed");
        // the user turns the registered calling account on in the phone's settings
        PhoneAccountHandle account = telecom.getAllPhoneAccountHandles().get(0);
        // The account must name the app's ConnectionService as its component, since that is where
        // telecom sends the account's calls.
        assertEquals(ConnectionService.class.getName(), account.getComponentName().getClassName());
        // A registered account has to be enabled before telecom routes calls through it.
        telecom.enablePhoneAccount(account, true);

        CallEvent call = SipNetwork.incomingCall("a1", "300", null, false);
        // In managed mode the app must not open its own call screen for the incoming call.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Approving the pending incoming call makes telecom ask for a Connection, and the rest of
        // the test drives that object.
        Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // Each system action on the Connection must reach the SIP call and come back as the
        // matching state: answer gives Established and ACTIVE, hold gives local Held and HOLDING,
        // and disconnect gives Terminated and DISCONNECTED.
        connection.onAnswer();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        connection.onHold();
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
        assertEquals(Connection.STATE_HOLDING, connection.getState());
        connection.onDisconnect();
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());

        // A call placed from the app, with no account chosen, also has to go through telecom as an
        // outgoing call.
        CallEvent outgoing = Instance.Calls.place(null, "sip:200@sip.example.test", false);
        Connection dialing = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        // The Connection's address is expected to carry the dialled SIP URI, whose scheme-specific
        // part is the user and host.
        assertEquals("200@sip.example.test", dialing.getAddress().getSchemeSpecificPart());
        assertEquals(Connection.STATE_DIALING, dialing.getState());
        // The remote side answering moves the outgoing Connection from DIALING to ACTIVE.
        SipNetwork.answer(outgoing);
        assertEquals(Connection.STATE_ACTIVE, dialing.getState());
    }

    @Test
    public void withoutIntegrationCallsGoTheAppsOwnWay() {
        ShadowTelecomManager telecom = start("none");
        // With mode none, no phone account is registered at all.
        assertTrue(telecom.getAllPhoneAccountHandles().isEmpty());

        SipNetwork.incomingCall("a1", "300", null, false);
        // The incoming call opens CallActivity directly, and telecom sees no incoming call.
        assertEquals(CallActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(telecom.getAllIncomingCalls().isEmpty());
    }
}
