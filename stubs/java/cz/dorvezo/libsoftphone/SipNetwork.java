// Stand-in for the SIP network and the service's servers, for runs and tests: each call here does what a remote
// party or server would, and its effect reaches the library's observer the same way a real change would.
package cz.dorvezo.libsoftphone;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * What the other side does. Stand-in only: a real library learns these from the network.
 */
@MainThread
public final class SipNetwork {
    private SipNetwork() {
    }

    /**
     * A remote party calls the account, which must be registered (the server cannot reach it otherwise). With as
     * many live calls as the maxNumberOfConcurrentCalls preference allows, the call is rejected and only recorded.
     *
     * @param video the caller offers video
     * @return the ringing (or rejected) call, or null when the account is not registered
     */
    @Nullable
    public static CallEvent incomingCall(@NonNull String accountId, @NonNull String fromUri,
                                         @Nullable String displayName, boolean video) {
        AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null || Instance.Registration.getRegistrationState(accountId) != RegistrationState.Registered)
            return null;
        boolean full = Instance.Calls.isFull();
        CallEvent event = Instance.Calls.newCall(Event.DIRECTION_INCOMING, account, fromUri, displayName, video, !full);
        Instance.Calls.setState(event, full ? Call.State.IncomingRejected : Call.State.IncomingRinging);
        return event;
    }

    /**
     * The called party answers an outgoing call that is still being set up.
     */
    public static void answer(@NonNull CallEvent call) {
        if (call.getDirection() == Event.DIRECTION_OUTGOING)
            Instance.Calls.setState(call, Call.State.Established);
    }

    /**
     * The remote party ends the call: a caller giving up leaves a missed call, a called party refusing leaves
     * it busy, an established call is terminated.
     */
    public static void hangUp(@NonNull CallEvent call) {
        Call.State state = Instance.Calls.getState(call);
        if (state.isTerminal())
            return;
        if (state == Call.State.Established)
            Instance.Calls.setState(call, Call.State.Terminated);
        else if (call.getDirection() == Event.DIRECTION_INCOMING)
            Instance.Calls.setState(call, Call.State.IncomingMissed);
        else
            Instance.Calls.setState(call, Call.State.Busy);
    }

    /**
     * The remote party's client agrees the established call's media keys with ZRTP: the audio is encrypted and
     * both ends show the same short authentication string (SAS) to compare.
     */
    public static void zrtp(@NonNull CallEvent call) {
        if (Instance.Calls.getState(call) == Call.State.Established)
            Instance.Security.Zrtp.secure(call);
    }

    /**
     * @return the DTMF digits the remote party of the call received, in order
     */
    @NonNull
    public static String dtmfReceived(@NonNull CallEvent call) {
        return Instance.Calls.get(call).getDtmf();
    }

    /**
     * Another device of the same user answers the ringing call.
     */
    public static void answeredElsewhere(@NonNull CallEvent call) {
        Instance.Calls.setState(call, Call.State.IncomingAnsweredElsewhere);
    }

    /**
     * A remote party sends the account a message, with files the server keeps until they are downloaded.
     *
     * @return the message, or null when the account is not registered
     */
    @Nullable
    public static MessageEvent message(@NonNull String accountId, @NonNull String fromUri, @Nullable String text,
                                       @NonNull File... attachments) {
        AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null || Instance.Registration.getRegistrationState(accountId) != RegistrationState.Registered)
            return null;
        RemoteUser user = new RemoteUser(fromUri, null);
        user.match(accountId);
        EventStream stream = Instance.Events.chat(accountId, Collections.singletonList(user));
        MessageEvent message = new MessageEvent(Event.DIRECTION_INCOMING);
        message.setAccount(accountId, account.getString("title"));
        message.addRemoteUser(user);
        message.setStream(stream);
        message.setContent(text);
        message.setResult(Event.RESULT_SUCCESS);
        for (File file : attachments) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            EventAttachment attachment = new EventAttachment(UUID.randomUUID().toString(),
                    type == null ? "application/octet-stream" : type);
            Instance.Events.putServerContent(attachment.getId(), file);
            message.addAttachment(attachment);
        }
        Instance.SipLog.add("MESSAGE from %s: %s", fromUri, text);
        Instance.Events.add(message);
        Instance.report(Listeners.OnNewMessage.class, l -> l.onNewMessage(message));
        return message;
    }

    /**
     * The account's voicemail box reports its message counts (a message-waiting notification); only an account
     * provisioned with a voicemail number has a box.
     */
    public static void voicemail(@NonNull String accountId, int newMessages, int oldMessages) {
        AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null || TextUtils.isEmpty(account.getString("voicemailNumber")))
            return;
        Voicemail.Record record = new Voicemail.Record(newMessages, oldMessages);
        Instance.report(Listeners.OnVoicemail.class, l -> l.onVoicemail(accountId, record));
    }

    /**
     * A server presents a certificate that fails verification (a self-signed one): the library asks the
     * application, unless the user trusted the host before.
     */
    public static void untrustedCertificate(@NonNull String host) {
        String authType = "RSA";
        if (!Instance.Network.Certificates.isException(host, authType))
            Instance.report(Listeners.OnCertificateVerification.class,
                    l -> l.onCertificateVerificationFailed(host, new X509Certificate[0], authType));
    }

    /**
     * The service's server reports which addresses are its own users (smart contacts).
     */
    public static void smartContacts(@NonNull String... uris) {
        Instance.Contacts.Smart.setUsers(uris);
    }
}
