// Stand-in for the softphone SDK's telecom connection service: reports its lifecycle and, while the app's
// system-managed phone account is on, hands the library's calls to the system as connections.
package cz.dorvezo.libsoftphone.telecom;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's connection service for call integration with the system dialer. Subclasses choose where its
 * lifecycle is reported.
 */
public class ConnectionService extends android.telecom.ConnectionService {
    private static final Log LOG = new Log(ConnectionService.class);
    private static final String EXTRA_CALL_ID = "cz.dorvezo.libsoftphone.telecom.CALL_ID";

    // Calls handed to the system, by event id, until it asks for their connections; then those connections.
    private static final Map<Long, CallEvent> sCalls = new HashMap<>();
    private static final Map<Long, CallConnection> sConnections = new HashMap<>();

    private ServiceLifecycleDispatcher mDispatcher;

    /**
     * Hands a new live call to the system when the app's system-managed phone account is on: an incoming call is
     * announced, an outgoing one placed; the system then asks the service for the call's connection.
     */
    public static void handOver(@NonNull CallEvent event) {
        PhoneAccountHandle account = TelecomUtil.findSystemManagedPhoneAccountHandle();
        if (account == null || !AndroidUtil.isSystemManagedCallIntegrationEnabled())
            return;
        sCalls.put(event.getEventId(), event);
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_CALL_ID, event.getEventId());
        String uri = event.getRemoteUser().getTransportUri();
        Uri address = uri.startsWith("sip:") ? Uri.fromParts(PhoneAccount.SCHEME_SIP, uri.substring(4), null)
                : Uri.fromParts(PhoneAccount.SCHEME_TEL, uri, null);
        TelecomManager telecom = AndroidUtil.getTelecomManager();
        LOG.info("Call %d handed to the system", event.getEventId());
        if (event.getDirection() == Event.DIRECTION_INCOMING) {
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address);
            telecom.addNewIncomingCall(account, extras);
        } else {
            Bundle call = new Bundle();
            call.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
            call.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
            telecom.placeCall(address, call);
        }
    }

    /**
     * Tells the call's connection, when the system holds one, the call's state and hold.
     */
    public static void update(@NonNull CallEvent event) {
        CallConnection connection = sConnections.get(event.getEventId());
        if (connection != null)
            connection.update();
    }

    /**
     * @return the dispatcher told about this service's creation and destruction
     */
    @NonNull
    public ServiceLifecycleDispatcher createServiceStateDispatcher() {
        return new ServiceLifecycleDispatcher();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDispatcher = createServiceStateDispatcher();
        mDispatcher.onServiceCreated(this);
    }

    @Override
    public void onDestroy() {
        if (mDispatcher != null)
            mDispatcher.onServiceDestroyed(this);
        super.onDestroy();
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return connect(request);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return connect(request);
    }

    @NonNull
    private static Connection connect(@NonNull ConnectionRequest request) {
        CallEvent event = sCalls.remove(request.getExtras().getLong(EXTRA_CALL_ID));
        if (event == null)
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR, "No such call"));
        CallConnection connection = new CallConnection(event);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        sConnections.put(event.getEventId(), connection);
        connection.update();
        return connection;
    }

    /**
     * A call as the system sees it: what the user does on the system's call screen goes to the library's call.
     */
    private static class CallConnection extends Connection {
        private final CallEvent mEvent;

        CallConnection(@NonNull CallEvent event) {
            mEvent = event;
            setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        }

        @Override
        public void onAnswer() {
            Instance.Calls.answerIncoming(mEvent, new Call.DesiredMedia(false, false));
        }

        @Override
        public void onReject() {
            Instance.Calls.close(mEvent);
        }

        @Override
        public void onDisconnect() {
            Instance.Calls.close(mEvent);
        }

        @Override
        public void onHold() {
            Instance.Calls.setHeld(mEvent, true);
        }

        @Override
        public void onUnhold() {
            Instance.Calls.setHeld(mEvent, false);
        }

        void update() {
            Call.State state = Instance.Calls.getState(mEvent);
            if (state.isTerminal()) {
                setDisconnected(new DisconnectCause(state == Call.State.IncomingMissed ? DisconnectCause.MISSED
                        : state == Call.State.IncomingRejected ? DisconnectCause.REJECTED
                        : state == Call.State.Busy ? DisconnectCause.BUSY : DisconnectCause.OTHER, state.name()));
                sConnections.remove(mEvent.getEventId());
                destroy();
            } else if (state == Call.State.Established) {
                if (Instance.Calls.isHeld(mEvent).local == Call.HoldState.Held)
                    setOnHold();
                else
                    setActive();
            } else if (mEvent.getDirection() == Event.DIRECTION_INCOMING) {
                setRinging();
            } else {
                setDialing();
            }
        }
    }
}
