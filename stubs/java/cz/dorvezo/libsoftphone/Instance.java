// Stand-in for the softphone SDK's facade: accounts, calls, conferences, history, contacts and settings kept in
// memory (settings and accounts also in the app's SharedPreferences); every change is reported to the observer.
// There is no SIP network: what a server or remote party does comes through SipNetwork.
package cz.dorvezo.libsoftphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.ContentStatusCallback;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;
import cz.dorvezo.libsoftphone.event.AttachmentStatusInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.internal.LocationManager;
import cz.dorvezo.libsoftphone.internal.VoiceUnit;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.libsoftphone.messaging.GroupChatProperties;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.natives.ShadowLocationManager;
import cz.dorvezo.ringtone.RingtonePlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The softphone library. Its state lives in the nested classes; changes are reported to the observer set with
 * {@link #setObserver}, on the main thread, where the library's state is also meant to be touched.
 */
public class Instance {
    private static final Log LOG = new Log(Instance.class);
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /**
     * Non-null once {@link #loadLibrary} ran.
     */
    public static Object library;

    /**
     * The library's preferences; null until provisioning or the application's context created them.
     */
    public static Preferences preferences;

    private static Context sContext;
    private static Listeners sObserver;

    /**
     * Starts the library for the application: settings, accounts and dial actions saved by an earlier run are read
     * back and network changes are followed. Loading again after {@link #library} was cleared starts afresh from
     * what was saved, as a new process would.
     */
    @MainThread
    public static void loadLibrary(@NonNull android.app.Application application) {
        if (library != null)
            return;
        sContext = application.getApplicationContext();
        preferences = null;
        State.sTerminating = false;
        Calls.sCalls.clear();
        Calls.sRepository.clear();
        Calls.sActiveConference = null;
        Security.Zrtp.sSas.clear();
        Security.Zrtp.sSasDismissed.clear();
        Contacts.sContacts.clear();
        Contacts.Smart.sUsers.clear();
        Events.sHistory.clear();
        Events.sStreams.clear();
        Events.sServerContent.clear();
        Registration.sStates.clear();
        Storage.ActionButton.sItems.clear();
        SipLog.sText.setLength(0);
        Position.stop();
        Preferences.attach(sContext);
        Registration.load();
        Storage.DialAction.load();
        Contacts.load();
        OAuthContacts.attach();
        Network.follow(sContext);
        VoiceUnit.getInstance();
        LifecycleTracker.getInstance().registerLifecycleListener(Position.RESUMED);
        library = application.getPackageName();
        LOG.info("Library loaded");
    }

    /**
     * Sets the observer every change of the library is reported to.
     */
    public static void setObserver(@Nullable Listeners observer) {
        sObserver = observer;
    }

    /**
     * @return the observer set with {@link #setObserver}, or null
     */
    @Nullable
    public static Listeners getObserver() {
        return sObserver;
    }

    static <T> void report(@NonNull Class<T> type, @NonNull Listeners.Callback<T> callback) {
        Listeners observer = sObserver;
        if (observer != null)
            observer.dispatch(type, callback);
    }

    @NonNull
    static Context context() {
        return sContext != null ? sContext : AndroidUtil.getApplicationContext();
    }

    @NonNull
    static SharedPreferences store(@NonNull String name) {
        return context().getSharedPreferences("libsoftphone." + name, Context.MODE_PRIVATE);
    }

    static void post(@NonNull Runnable task) {
        sMain.post(task);
    }

    /**
     * Call audio: routes and microphone.
     */
    public static class Audio {
        /**
         * @return the routes call audio can take now
         */
        @NonNull
        public static AudioRoute[] getAvailableCallAudioRoutes() {
            return VoiceUnit.getInstance().getAvailableRoutes();
        }

        /**
         * @return the route the hardware plays call audio on
         */
        @NonNull
        public static AudioRoute getCurrentHardwareAudioRoute() {
            return VoiceUnit.getInstance().getRoute();
        }

        public static void setCallAudioRoute(@NonNull AudioRoute route) {
            VoiceUnit.getInstance().setRoute(route);
        }

        public static boolean isMuted() {
            return VoiceUnit.getInstance().isMuted();
        }

        /**
         * Mutes or unmutes the microphone for every call.
         */
        public static void setMuted(boolean muted) {
            VoiceUnit.getInstance().setMuted(muted);
        }
    }

    /**
     * The call repository: live calls, each in a conference (a group of calls mixed together).
     */
    public static class Calls {
        // Every call seen, by event id; the repository holds the live ones with their conference.
        private static final Map<Long, Call> sCalls = new HashMap<>();
        private static final LinkedHashMap<Long, String> sRepository = new LinkedHashMap<>();
        private static final String CONFERENCE_CALL = "call";
        private static final String MISSED_COUNT = "missedCount";
        private static String sActiveConference;
        private static int sConferenceCount;
        @Nullable private static Ringtone sRingtone;
        private static boolean sPlaying;
        private static long sRingingId;

        /**
         * @return whether the live calls reached the maxNumberOfConcurrentCalls preference (0: no limit)
         */
        static boolean isFull() {
            int max = preferences == null ? 0 : preferences.maxNumberOfConcurrentCalls.get();
            return max > 0 && getNonTerminalCount() >= max;
        }

        /**
         * Creates a call and adds it to the history; a live call also joins the repository in a conference of its
         * own, while one that is already over (known only from a push) stays out of it.
         */
        @NonNull
        static CallEvent newCall(int direction, @Nullable AccountXml account, @NonNull String uri,
                                 @Nullable String displayName, boolean video, boolean live) {
            CallEvent event = new CallEvent(direction);
            String accountId = account == null ? null : account.getId();
            event.setAccount(accountId, account == null ? null : account.getString("title"));
            RemoteUser user = new RemoteUser(uri, displayName);
            user.match(accountId);
            event.addRemoteUser(user);
            event.setStream(Events.sCallHistory);
            Call call = new Call(event, video);
            SipLog.add("INVITE %s %s: call %d", direction == Event.DIRECTION_INCOMING ? "from" : "to", uri,
                    event.getEventId());
            sCalls.put(event.getEventId(), call);
            Events.add(event);
            if (!live)
                return event;
            sRepository.put(event.getEventId(), Conferences.generate(CONFERENCE_CALL));
            report(Listeners.OnCallRepositoryChanged.class, Listeners.OnCallRepositoryChanged::onCallRepositoryChanged);
            report(Listeners.OnNewCall.class, l -> l.onNewCall(event));
            report(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(event, call.getState()));
            ConnectionService.handOver(event);
            return event;
        }

        @NonNull
        static Call get(@NonNull CallEvent event) {
            Call call = sCalls.get(event.getEventId());
            if (call == null)
                throw new IllegalArgumentException("Unknown call " + event.getEventId());
            return call;
        }

        /**
         * Moves the call to the state and reports it; a move the call cannot make is ignored. A missed call adds
         * to the "missedCount" preference, which the user interface clears once the user has seen them.
         */
        static void setState(@NonNull CallEvent event, @NonNull Call.State state) {
            Call call = get(event);
            if (!call.setState(state))
                return;
            LOG.info("Call %d: %s", event.getEventId(), state);
            SipLog.add("Call %d: %s", event.getEventId(), state);
            if (state == Call.State.IncomingMissed)
                Preferences.increment(MISSED_COUNT);
            if (state == Call.State.IncomingRinging)
                startRinging(event);
            else if (sRingingId == event.getEventId())
                stopRinging();
            if (state == Call.State.Established)
                startMedia(event, call);
            if (state.isTerminal() && sRepository.containsKey(event.getEventId()))
                report(Listeners.OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(event));
            report(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(event, state));
            ConnectionService.update(event);
            Events.changed(event);
        }

        private static void startRinging(@NonNull CallEvent event) {
            Listeners observer = sObserver;
            Object ringtone = null;
            try {
                ringtone = observer == null ? null : observer.getRingtone(event);
            } catch (RuntimeException e) {
                LOG.warning("No ringtone: %s", e);
            }
            stopRinging();
            if (!(ringtone instanceof Ringtone))
                return;
            sRingingId = event.getEventId();
            android.net.Uri uri = ((Ringtone) ringtone).getUri();
            if (uri != null && ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())
                    && context().getPackageName().equals(uri.getAuthority())) {
                // The application's own tone is played by the library's player.
                try (InputStream tone = context().getContentResolver().openInputStream(uri)) {
                    sPlaying = tone != null && RingtonePlayer.start(tone);
                } catch (IOException e) {
                    LOG.warning("Ringtone %s unreadable: %s", uri, e);
                }
                return;
            }
            sRingtone = (Ringtone) ringtone;
            sRingtone.play();
        }

        private static void stopRinging() {
            if (sRingtone != null)
                sRingtone.stop();
            if (sPlaying)
                RingtonePlayer.stop();
            sRingtone = null;
            sPlaying = false;
            sRingingId = 0;
        }

        // Negotiates the account's first audio codec the library knows, and makes a lone call's conference active.
        private static void startMedia(@NonNull CallEvent event, @NonNull Call call) {
            // Unlike SIP's SDP offer/answer, where the remote party's answer settles the codec,
            // this stub picks it from the account's own order alone and uses the same payload in
            // both directions.
            String payload = System.AUDIO_CODECS[0].payloadNumber;
            AccountXml account = event.getAccountId() == null ? null : Registration.getAccount(event.getAccountId());
            String order = account == null ? null : account.getString("audioCodecOrder");
            if (!TextUtils.isEmpty(order)) {
                search:
                for (String wanted : order.split("[,; ]+")) {
                    for (CodecInfo codec : System.AUDIO_CODECS) {
                        if (wanted.equals(codec.payloadNumber) || wanted.equalsIgnoreCase(codec.displayNameShort)) {
                            payload = codec.payloadNumber;
                            break search;
                        }
                    }
                }
            }
            call.setAudioPayload(payload);
            Map<String, Object> audio = new HashMap<>();
            audio.put("in", payload);
            audio.put("out", payload);
            event.putTransient("codecs", Collections.singletonMap("audio", audio));
            cz.dorvezo.libsoftphone.network.Network network = Network.get();
            event.putTransient("netInterfaceName",
                    network == cz.dorvezo.libsoftphone.network.Network.None ? null : network.name().toLowerCase(Locale.ROOT));
            if (sActiveConference == null)
                sActiveConference = sRepository.get(event.getEventId());
            report(Listeners.OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(event));
        }

        /**
         * Removes the call from the repository, hanging it up first when it still runs (an incoming call that was
         * not answered is rejected).
         */
        public static void close(@NonNull CallEvent event) {
            Call call = get(event);
            if (!call.getState().isTerminal()) {
                boolean unanswered = event.getDirection() == Event.DIRECTION_INCOMING
                        && call.getState() != Call.State.Established;
                setState(event, unanswered ? Call.State.IncomingRejected : Call.State.Terminated);
            }
            String conference = sRepository.remove(event.getEventId());
            if (conference == null)
                return;
            if (conference.equals(sActiveConference) && Conferences.getSize(conference) == 0)
                sActiveConference = null;
            report(Listeners.OnCallRepositoryChanged.class, Listeners.OnCallRepositoryChanged::onCallRepositoryChanged);
        }

        /**
         * @return the live calls being talked on: those of the active conference, or with no active conference
         * those not held here
         */
        @NonNull
        public static CallEvent[] getActive() {
            List<CallEvent> active = new ArrayList<>();
            for (Map.Entry<Long, String> entry : sRepository.entrySet()) {
                Call call = sCalls.get(entry.getKey());
                if (call.getState().isTerminal())
                    continue;
                if (sActiveConference != null ? sActiveConference.equals(entry.getValue())
                        : call.getHoldStates().local != Call.HoldState.Held)
                    active.add(call.event);
            }
            return active.toArray(new CallEvent[0]);
        }

        @NonNull
        public static Call.DesiredMedia getDesiredMedia(@NonNull CallEvent event) {
            return get(event).getDesiredMedia();
        }

        public static float getIncomingAudioEnergy(@NonNull CallEvent event) {
            return get(event).getIncomingAudioEnergy();
        }

        @NonNull
        public static Call.MediaStatus getMediaStatus(@NonNull CallEvent event) {
            return get(event).getMediaStatus();
        }

        /**
         * @return how many calls in the repository have not ended
         */
        public static int getNonTerminalCount() {
            int count = 0;
            for (Long id : sRepository.keySet()) {
                if (!sCalls.get(id).getState().isTerminal())
                    count++;
            }
            return count;
        }

        /**
         * @return the encryption of the call's media, null before it is established
         */
        @Nullable
        public static SecurityStatus getSecurityStatus(@NonNull CallEvent event) {
            return Security.Zrtp.getStatus(event);
        }

        @NonNull
        public static Call.State getState(@NonNull CallEvent event) {
            return get(event).getState();
        }

        @NonNull
        public static Call.Statistics getStatistics(@NonNull CallEvent event) {
            return get(event).getStatistics();
        }

        /**
         * Places a call from the account (the default one when null) to the number or SIP address; it starts
         * trying, and the remote party answers or refuses it (SipNetwork).
         *
         * @return the call, or null when the account is unknown or not registered
         */
        @Nullable
        public static CallEvent place(@Nullable String accountId, @NonNull String uri, boolean video) {
            AccountXml account = Registration.getAccount(accountId != null ? accountId : Registration.getDefaultAccountId());
            if (account == null || Registration.getRegistrationState(account.getId()) != RegistrationState.Registered) {
                LOG.warning("Cannot call %s: no registered account", uri);
                return null;
            }
            return newCall(Event.DIRECTION_OUTGOING, account, uri, null, video, true);
        }

        /**
         * Calls the number through the call-through service of the account (the default one when null): the call
         * goes in the history, and the service's access number, the account's "cth_number", is reported to
         * {@link Listeners.OnCallThroughResult} to be dialled over GSM. The call ends once the GSM call is placed,
         * and fails when it can't be.
         *
         * @return the call, or null when the account is unknown or has no call-through number
         */
        @Nullable
        public static CallEvent callThrough(@Nullable String accountId, @NonNull String uri) {
            AccountXml account = Registration.getAccount(accountId != null ? accountId : Registration.getDefaultAccountId());
            String number = account == null ? null : account.getString("cth_number");
            if (TextUtils.isEmpty(number)) {
                LOG.warning("Cannot call %s through: no call-through number", uri);
                return null;
            }
            CallEvent event = newCall(Event.DIRECTION_OUTGOING, account, uri, null, false, false);
            PeerAddress destination = new PeerAddress(number);
            report(Listeners.OnCallThroughResult.class, l -> setState(event,
                    l.onCallThroughResult(event, destination) ? Call.State.Terminated : Call.State.Error));
            return event;
        }

        /**
         * Answers a ringing incoming call with the media the user wants.
         */
        public static void answerIncoming(@NonNull CallEvent event, @NonNull Call.DesiredMedia desiredMedia) {
            Call call = get(event);
            if (call.getState().isTerminal() || event.getDirection() != Event.DIRECTION_INCOMING)
                return;
            call.setDesiredMedia(desiredMedia);
            // Sending video takes the camera, which the library asks the user for.
            if (desiredMedia.outgoingVideoEnabled)
                Permission.fromStrings(Manifest.permission.CAMERA).request((permission, status) -> { });
            setState(event, Call.State.Established);
        }

        /**
         * Forwards a ringing (or silenced) incoming call to the number or SIP address; the call ends here.
         */
        public static void forwardIncoming(@NonNull CallEvent event, @NonNull String uri) {
            Call.State state = getState(event);
            if (state != Call.State.IncomingTrying && state != Call.State.IncomingRinging
                    && state != Call.State.IncomingIgnored)
                return;
            event.setAttribute("forwardedTo", uri);
            setState(event, Call.State.IncomingForwarded);
        }

        /**
         * Silences a ringing incoming call; the caller still hears it ring.
         */
        public static void ignoreIncoming(@NonNull CallEvent event) {
            Call.State state = getState(event);
            if (state == Call.State.IncomingTrying || state == Call.State.IncomingRinging)
                setState(event, Call.State.IncomingIgnored);
        }

        @NonNull
        public static Call.HoldStates isHeld(@NonNull CallEvent event) {
            return get(event).getHoldStates();
        }

        @NonNull
        public static Call.RecordingStatus isRecording(@NonNull CallEvent event) {
            return get(event).getRecordingStatus();
        }

        /**
         * Starts or stops recording an established call.
         */
        public static void setRecording(@NonNull CallEvent event, boolean recording) {
            if (get(event).setRecording(recording))
                report(Listeners.OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(event));
        }

        /**
         * Sends one DTMF digit (0-9, *, #, A-D) to the remote party of an established call.
         */
        public static void sendDtmf(@NonNull CallEvent event, char digit) {
            if (get(event).sendDtmf(digit))
                LOG.info("Call %d: DTMF %s", event.getEventId(), digit);
        }

        /**
         * @return whether an incoming call's caller offers video
         */
        public static boolean offersIncomingVideo(@NonNull CallEvent event) {
            return event.getDirection() == Event.DIRECTION_INCOMING && get(event).offersVideo();
        }

        /**
         * Puts an established call on hold here, or resumes it.
         */
        public static void setHeld(@NonNull CallEvent event, boolean held) {
            if (get(event).setLocalHold(held)) {
                report(Listeners.OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(event));
                ConnectionService.update(event);
            }
        }

        /**
         * Hangs up every live call and empties the repository.
         */
        static void closeAll() {
            for (Long id : new ArrayList<>(sRepository.keySet()))
                close(sCalls.get(id).event);
        }

        /**
         * Conferences are named groups of calls; every call is in exactly one.
         */
        public static class Conferences {
            /**
             * Transfers the source call's party to the target call's party; both calls end here.
             */
            public static void attendedTransfer(@NonNull CallEvent source, @NonNull CallEvent target) {
                if (getState(source).isTerminal() || getState(target) != Call.State.Established) {
                    LOG.warning("Cannot transfer call %d to %d", source.getEventId(), target.getEventId());
                    return;
                }
                RemoteUser to = target.getRemoteUser();
                source.setAttribute("transferredTo", to == null ? null : to.getTransportUri());
                setState(source, Call.State.Terminated);
                setState(target, Call.State.Terminated);
            }

            /**
             * Transfers the call's party to the number or SIP address (blind transfer); the call ends here.
             */
            public static void transfer(@NonNull CallEvent call, @NonNull String uri) {
                if (getState(call) != Call.State.Established) {
                    LOG.warning("Cannot transfer call %d", call.getEventId());
                    return;
                }
                call.setAttribute("transferredTo", uri);
                setState(call, Call.State.Terminated);
            }

            /**
             * @return the number of conferences
             */
            public static int count() {
                return list().length;
            }

            /**
             * @return a conference name not used before, made of the prefix and a number
             */
            @NonNull
            public static String generate(@NonNull String prefix) {
                return prefix + "/" + ++sConferenceCount;
            }

            /**
             * @return the conference the call is in, or null when it left the repository
             */
            @Nullable
            public static String get(@NonNull CallEvent event) {
                return sRepository.get(event.getEventId());
            }

            /**
             * @return the conference being talked in, or null when all are held
             */
            @Nullable
            public static String getActive() {
                return sActiveConference;
            }

            @NonNull
            public static CallEvent[] getCalls(@Nullable String conference) {
                List<CallEvent> calls = new ArrayList<>();
                for (Map.Entry<Long, String> entry : sRepository.entrySet()) {
                    if (entry.getValue().equals(conference))
                        calls.add(sCalls.get(entry.getKey()).event);
                }
                return calls.toArray(new CallEvent[0]);
            }

            public static int getSize(@Nullable String conference) {
                return getCalls(conference).length;
            }

            public static int getSize(@NonNull CallEvent event) {
                return getSize(get(event));
            }

            /**
             * @return the conferences, in the order their first call came
             */
            @NonNull
            public static String[] list() {
                return new LinkedHashSet<>(sRepository.values()).toArray(new String[0]);
            }

            /**
             * @return the conferences of a group: named as it or generated from it as prefix
             */
            @NonNull
            public static String[] list(@NonNull String group) {
                List<String> conferences = new ArrayList<>();
                for (String conference : list()) {
                    if (conference.equals(group) || conference.startsWith(group + "/"))
                        conferences.add(conference);
                }
                return conferences.toArray(new String[0]);
            }

            /**
             * Moves a call from its conference into another, new or existing.
             */
            public static void move(@NonNull CallEvent event, @NonNull String conference) {
                String old = sRepository.get(event.getEventId());
                if (old == null || old.equals(conference))
                    return;
                sRepository.put(event.getEventId(), conference);
                if (old.equals(sActiveConference) && getSize(old) == 0)
                    sActiveConference = null;
                report(Listeners.OnCallRepositoryChanged.class,
                        Listeners.OnCallRepositoryChanged::onCallRepositoryChanged);
            }

            /**
             * Makes the conference the one being talked in; null holds them all. An unknown conference is ignored.
             */
            public static void setActive(@Nullable String conference) {
                if (conference != null && getSize(conference) == 0) {
                    LOG.warning("No conference %s", conference);
                    return;
                }
                sActiveConference = conference;
            }

            /**
             * Takes the call out of its conference into one of its own.
             *
             * @param activate make the call's new conference the active one
             */
            public static void split(@NonNull CallEvent event, boolean activate) {
                if (get(event) == null)
                    return;
                String conference = generate(CONFERENCE_CALL);
                move(event, conference);
                if (activate)
                    setActive(conference);
            }
        }
    }

    /**
     * Contacts of every source with their entries (numbers, addresses), as contact dictionaries ("id", "source",
     * "displayName", "contactEntries" of "entryId", "type", "uri", "label", ...).
     */
    public static class Contacts {
        private static final Map<ContactSource, LinkedHashMap<String, JSONObject>> sContacts = new HashMap<>();
        private static final String[] T9_KEYS = {"2abc", "3def", "4ghi", "5jkl", "6mno", "7pqrs", "8tuv", "9wxyz"};
        private static final Preferences.Key<Boolean> ADDRESS_BOOK_ENABLED = new Preferences.Key<>("addressBook", true);
        private static final Preferences.Key<Boolean> WEB_SERVICE_ENABLED = new Preferences.Key<>("wsContacts", true);
        private static final Preferences.Key<Boolean> DAV_ENABLED = new Preferences.Key<>("cardDavContacts", true);
        // the user's order of the sources: their values, "," between them
        private static final Preferences.Key<String> ORDER = new Preferences.Key<>("contactSources", "");
        // turning the address book on reads it, turning it off drops it
        private static final Preferences.OnChanged ADDRESS_BOOK_SWITCHED = key -> sync(ContactSource.ADDRESS_BOOK);

        /**
         * Stores a contact dictionary ("id", "displayName", "contactEntries", ...) in its source, replacing the
         * contact with the same id.
         */
        static void put(@NonNull ContactSource source, @NonNull JSONObject contact) throws JSONException {
            contact.put(ContactId.KEY_SOURCE, source.value);
            LinkedHashMap<String, JSONObject> contacts = sContacts.get(source);
            if (contacts == null)
                sContacts.put(source, contacts = new LinkedHashMap<>());
            contacts.put(contact.getString(ContactId.KEY_ID), contact);
        }

        @NonNull
        private static List<JSONObject> all(@Nullable ContactSource source) {
            List<JSONObject> contacts = new ArrayList<>();
            for (Map.Entry<ContactSource, LinkedHashMap<String, JSONObject>> entry : sContacts.entrySet()) {
                if (source == null || entry.getKey() == source)
                    contacts.addAll(entry.getValue().values());
            }
            return contacts;
        }

        @NonNull
        private static Json.Dict dict(@NonNull JSONObject contact) {
            return Json.parse(contact.toString()).asDict();
        }

        @NonNull
        private static List<Json.Dict> dicts(@Nullable ContactSource source) {
            List<Json.Dict> dicts = new ArrayList<>();
            for (JSONObject contact : all(source))
                dicts.add(dict(contact));
            return dicts;
        }

        /**
         * @return the contact's dictionary, or null when its source no longer has it
         */
        @Nullable
        public static Json.Dict get(@NonNull ContactId id) {
            LinkedHashMap<String, JSONObject> contacts = sContacts.get(id.source);
            JSONObject contact = contacts == null ? null : contacts.get(id.id);
            return contact == null ? null : dict(contact);
        }

        /**
         * @return the avatar file a contact's dictionary names, or null when there is no such file
         */
        @Nullable
        public static File getAvatarPath(@Nullable Object source, @NonNull String avatar) {
            File file = new File(avatar);
            if (!file.isAbsolute()) {
                ContactSource contactSource = ContactSource.from(source);
                file = new File(new File(context().getFilesDir(), "avatars"),
                        (contactSource == null ? "unknown" : contactSource.name()) + File.separator + avatar);
            }
            return file.isFile() ? file : null;
        }

        public static int getCount(@NonNull ContactSource source, @NonNull ContactQuery query) {
            int count = 0;
            for (Json.Dict contact : dicts(source)) {
                if (query.matches(contact))
                    count++;
            }
            return count;
        }

        /**
         * @return the sources turned on, in the order of the setting "contactSources" (the others after it): the
         * address book (setting "addressBook"), the Office 365 / Google sources their settings turn on, and every
         * other source holding contacts unless its setting ("wsContacts", "cardDavContacts") is off
         */
        @NonNull
        public static ContactSource[] getSources() {
            List<ContactSource> ordered = new ArrayList<>();
            for (String value : ORDER.get().split(",")) {
                ContactSource source = ContactSource.from(value);
                if (source != null && !ordered.contains(source))
                    ordered.add(source);
            }
            List<ContactSource> sources = new ArrayList<>();
            for (ContactSource source : ContactSource.values()) {
                if (!ordered.contains(source))
                    ordered.add(source);
            }
            for (ContactSource source : ordered) {
                LinkedHashMap<String, JSONObject> contacts = sContacts.get(source);
                boolean on;
                switch (source) {
                    case ADDRESS_BOOK:
                        on = ADDRESS_BOOK_ENABLED.get();
                        break;
                    case OFFICE365:
                    case GOOGLE:
                        on = OAuthContacts.isEnabled(source);
                        break;
                    default:
                        on = (source != ContactSource.WEB_SERVICE || WEB_SERVICE_ENABLED.get())
                                && (source != ContactSource.DAV || DAV_ENABLED.get()) && contacts != null && !contacts.isEmpty();
                }
                if (on)
                    sources.add(source);
            }
            return sources.toArray(new ContactSource[0]);
        }

        /**
         * @return count contacts (0: all) of the source matching the query, from offset in alphabetical order
         */
        @NonNull
        public static ContactIterator iterateAlphabetically(@NonNull ContactSource source, @NonNull ContactQuery query,
                                                            int offset, int count) {
            return new ContactIterator(query.select(dicts(source), offset, count));
        }

        /**
         * Searches the contacts of every source. Each contact is indexed under "id", "source", "displayName", "t9"
         * (the name on a phone keypad) and "contactEntries" (its addresses).
         *
         * @param maxResults    most hits returned, 0 for all
         * @param alphabetical  order the hits alphabetically rather than by source
         * @param highlight     text (or keypad digits) whose places in names and entries the hits report
         */
        @NonNull
        public static IndexMatch[] search(@NonNull IndexQuery query, int maxResults, boolean alphabetical,
                                          @Nullable String highlight) {
            List<Json.Dict> found = new ArrayList<>();
            for (Json.Dict contact : dicts(null)) {
                if (query.matches(document(contact)))
                    found.add(contact);
            }
            if (alphabetical)
                Collections.sort(found, ContactQuery.ALPHABETICAL);
            List<IndexMatch> matches = new ArrayList<>();
            for (Json.Dict contact : found) {
                ContactId id = ContactId.from(contact);
                if (id == null)
                    continue;
                if (maxResults > 0 && matches.size() == maxResults)
                    break;
                matches.add(new IndexMatch(id, nameMatches(text(contact, "displayName"), highlight),
                        entryMatches(contact, highlight)));
            }
            return matches.toArray(new IndexMatch[0]);
        }

        @NonNull
        private static Map<String, List<String>> document(@NonNull Json.Dict contact) {
            Map<String, List<String>> document = new HashMap<>();
            String name = text(contact, "displayName");
            document.put(ContactId.KEY_ID, Collections.singletonList(text(contact, ContactId.KEY_ID)));
            document.put(ContactId.KEY_SOURCE, Collections.singletonList(text(contact, ContactId.KEY_SOURCE)));
            document.put("displayName", Collections.singletonList(name));
            document.put("t9", Collections.singletonList(t9(name)));
            List<String> entries = new ArrayList<>();
            for (Json.Dict entry : entries(contact))
                entries.add(text(entry, "uri"));
            document.put("contactEntries", entries);
            return document;
        }

        // Where the highlight starts a word of the name, typed as letters or as keypad digits.
        @Nullable
        private static Integer[] nameMatches(@NonNull String name, @Nullable String highlight) {
            if (TextUtils.isEmpty(highlight))
                return null;
            String lower = name.toLowerCase(Locale.ROOT);
            String wanted = highlight.toLowerCase(Locale.ROOT);
            List<Integer> hits = new ArrayList<>();
            for (int i = 0; i < name.length(); i++) {
                boolean wordStart = i == 0 || !Character.isLetterOrDigit(name.charAt(i - 1));
                if (wordStart && (lower.startsWith(wanted, i) || t9(name.substring(i)).startsWith(wanted)))
                    hits.add(i);
            }
            return hits.isEmpty() ? null : hits.toArray(new Integer[0]);
        }

        @Nullable
        private static Map<String, Json> entryMatches(@NonNull Json.Dict contact, @Nullable String highlight) {
            if (TextUtils.isEmpty(highlight))
                return null;
            String wanted = highlight.toLowerCase(Locale.ROOT);
            Map<String, Json> matches = new HashMap<>();
            for (Json.Dict entry : entries(contact)) {
                String uri = text(entry, "uri").toLowerCase(Locale.ROOT);
                JSONArray hits = new JSONArray();
                for (int i = uri.indexOf(wanted); i >= 0; i = uri.indexOf(wanted, i + 1))
                    hits.put(i);
                String entryId = text(entry, "entryId");
                if (hits.length() > 0 && !entryId.isEmpty())
                    matches.put(entryId, Json.parse(hits.toString()));
            }
            return matches.isEmpty() ? null : matches;
        }

        @NonNull
        static List<Json.Dict> entries(@NonNull Json.Dict contact) {
            List<Json.Dict> entries = new ArrayList<>();
            Json value = contact.get("contactEntries");
            Json.Array array = value == null ? null : value.asArray();
            for (int i = 0; array != null && i < array.size(); i++) {
                Json.Dict entry = array.get(i).asDict();
                if (entry != null)
                    entries.add(entry);
            }
            return entries;
        }

        @NonNull
        static String text(@NonNull Json.Dict dict, @NonNull String key) {
            Json value = dict.get(key);
            String text = value == null ? null : value.asString();
            return text == null ? "" : text;
        }

        /**
         * @return the text as typed on a phone keypad: letters become their digit key, other characters stay
         */
        @NonNull
        static String t9(@NonNull String text) {
            StringBuilder digits = new StringBuilder(text.length());
            for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
                char digit = c;
                for (String key : T9_KEYS) {
                    if (key.indexOf(c, 1) > 0)
                        digit = key.charAt(0);
                }
                digits.append(digit);
            }
            return digits.toString();
        }

        static void load() {
            ADDRESS_BOOK_ENABLED.addObserver(ADDRESS_BOOK_SWITCHED);
            if (!ADDRESS_BOOK_ENABLED.get() || !AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS))
                return;
            try {
                readAddressBook();
            } catch (JSONException | RuntimeException e) {
                LOG.error("Failed to read the address book: %s", e);
            }
        }

        /**
         * Reads the source's contacts again. The address book is read from the device's contacts (with the
         * READ_CONTACTS permission) while it is on, and holds none while it is off; the other sources are kept as
         * their servers last sent them.
         */
        public static void sync(@NonNull ContactSource source) {
            if (source == ContactSource.ADDRESS_BOOK && !ADDRESS_BOOK_ENABLED.get()) {
                sContacts.remove(source);
            } else if (source == ContactSource.ADDRESS_BOOK) {
                if (!AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS)) {
                    LOG.warning("No permission to read the address book");
                    return;
                }
                try {
                    readAddressBook();
                } catch (JSONException | RuntimeException e) {
                    LOG.error("Failed to read the address book: %s", e);
                    return;
                }
            }
            report(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source));
        }

        private static void readAddressBook() throws JSONException {
            ContentResolver resolver = context().getContentResolver();
            String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.MIMETYPE, ContactsContract.Data._ID, ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2, ContactsContract.Data.DATA3};
            Map<String, JSONObject> contacts = new LinkedHashMap<>();
            try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    JSONObject contact = contacts.get(id);
                    if (contact == null) {
                        contact = new JSONObject().put(ContactId.KEY_ID, id)
                                .put("displayName", cursor.getString(1) == null ? "" : cursor.getString(1))
                                .put("contactEntries", new JSONArray());
                        contacts.put(id, contact);
                    }
                    String type = entryType(cursor.getString(2));
                    String value = cursor.getString(4);
                    if (type != null && !TextUtils.isEmpty(value)) {
                        contact.getJSONArray("contactEntries").put(new JSONObject().put("entryId", cursor.getString(3))
                                .put("type", type).put("uri", value).put("label", entryLabel(cursor)));
                    } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                        contact.put("fname", cursor.getString(5)).put("lname", cursor.getString(6));
                    }
                }
            }
            LinkedHashMap<String, JSONObject> book = new LinkedHashMap<>();
            sContacts.put(ContactSource.ADDRESS_BOOK, book);
            for (JSONObject contact : contacts.values())
                put(ContactSource.ADDRESS_BOOK, contact);
            LOG.info("Address book: %d contacts", contacts.size());
        }

        @Nullable
        private static String entryType(@Nullable String mimeType) {
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
                return "tel";
            if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mimeType))
                return "sip";
            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType))
                return "email";
            if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType))
                return "url";
            return null;
        }

        @NonNull
        private static String entryLabel(@NonNull Cursor cursor) {
            String label = cursor.getString(6);
            if (!TextUtils.isEmpty(label))
                return label;
            String type = cursor.getString(5);
            if (type == null || !ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2)))
                return "";
            try {
                return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context().getResources(),
                        Integer.parseInt(type), "").toString();
            } catch (NumberFormatException e) {
                return "";
            }
        }

        /**
         * Smart contacts: addresses the service knows as its own users (reported by its server), reachable
         * through the app.
         */
        public static class Smart {
            private static final Set<String> sUsers = new LinkedHashSet<>();

            static void setUsers(@NonNull String... uris) {
                sUsers.clear();
                sUsers.addAll(Arrays.asList(uris));
            }

            /**
             * @return the smart contact's address matching the given one, or null
             */
            @Nullable
            public static String find(@Nullable String uri) {
                if (TextUtils.isEmpty(uri))
                    return null;
                String wanted = new ResolvedPeerAddress(uri).get();
                for (String user : sUsers) {
                    if (wanted.equalsIgnoreCase(new ResolvedPeerAddress(user).get()))
                        return user;
                }
                return null;
            }

            /**
             * Asks the service to invite the numbers. The answer comes later on the main thread, one entry per
             * number ("invitee", "status"): the stand-in server sends no SMS itself, so it leaves them waiting
             * for the app to send.
             *
             * @return the pending request, or null when there is no registered account to send it through
             */
            @Nullable
            public static Handle invite(@NonNull String[] numbers, @NonNull String message, @NonNull OnInvited onInvited) {
                String accountId = Registration.getDefaultAccountId();
                if (accountId == null || Registration.getRegistrationState(accountId) != RegistrationState.Registered
                        || TextUtils.isEmpty(message))
                    return null;
                JSONArray response = new JSONArray();
                try {
                    for (String number : numbers) {
                        boolean valid = !TextUtils.isEmpty(new ResolvedPeerAddress(number).get());
                        response.put(new JSONObject().put("invitee", number)
                                .put("status", valid ? "WAITING_FOR_SENDING" : "INVALID_NUMBER"));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Json.Array answer = Json.parse(response.toString()).asArray();
                post(() -> onInvited.onInvited("OK", answer));
                return new Handle();
            }

            /**
             * @return whether the default account uses smart contacts
             */
            public static boolean isEnabled() {
                AccountXml account = Registration.getDefaultAccount();
                return account != null && "1".equals(account.getString("smartContacts"));
            }

            /**
             * @return the addresses of all smart contacts
             */
            @NonNull
            public static String[] list() {
                return sUsers.toArray(new String[0]);
            }

            /**
             * The service's answer to an invitation.
             */
            public interface OnInvited {
                void onInvited(@NonNull String status, @NonNull Json.Array response);
            }
        }
    }

    /**
     * The event history: calls and messages, grouped into streams (conversations).
     */
    public static class Events {
        static final EventStream sCallHistory = new EventStream(StreamQuery.legacyCallHistoryStreamKey());
        private static final List<Event> sHistory = new ArrayList<>();
        private static final LinkedHashMap<String, EventStream> sStreams = new LinkedHashMap<>();
        // Content of attachments still on the server, by attachment id.
        private static final Map<String, File> sServerContent = new HashMap<>();
        private static final Map<Handle, ContentProgressCallback> sDownloadCallbacks = new WeakHashMap<>();
        private static final Map<Handle, ContentProgressCallback> sUploadCallbacks = new WeakHashMap<>();
        private static final int UPLOAD_STEPS = 4;
        private static final long UPLOAD_STEP_MILLIS = 250;

        static void add(@NonNull Event event) {
            sHistory.add(event);
            EventStream stream = event.getStream();
            if (stream != null && stream != sCallHistory)
                sStreams.put(stream.key, stream);
            changed(event);
        }

        static void changed(@NonNull Event event) {
            ChangedEvents events = new ChangedEvents();
            ChangedStreams streams = new ChangedStreams();
            report(Listeners.OnEventsChanged.class, l -> l.onEventsChanged(events, streams));
        }

        static void changed(@NonNull EventStream stream) {
            ChangedEvents events = new ChangedEvents();
            ChangedStreams streams = new ChangedStreams();
            report(Listeners.OnEventsChanged.class, l -> l.onEventsChanged(events, streams));
        }

        @Nullable
        static EventStream stream(@NonNull String key) {
            return sStreams.get(key);
        }

        static void addStream(@NonNull EventStream stream) {
            sStreams.put(stream.key, stream);
            changed(stream);
        }

        static void putServerContent(@NonNull String attachmentId, @NonNull File content) {
            sServerContent.put(attachmentId, content);
        }

        /**
         * The one-to-one (or ad hoc several-party) conversation of the account with the users; a new one, not yet
         * stored, when there is none.
         */
        @NonNull
        static EventStream chat(@Nullable String accountId, @NonNull List<RemoteUser> users) {
            List<String> uris = new ArrayList<>();
            for (RemoteUser user : users)
                uris.add(user.toStreamParty().genericUri);
            Collections.sort(uris);
            String key = "chat:" + accountId + ":" + TextUtils.join(",", uris);
            EventStream stream = sStreams.get(key);
            if (stream == null) {
                stream = new EventStream(key);
                for (RemoteUser user : users)
                    stream.addStreamParty(user.toStreamParty());
            }
            return stream;
        }

        /**
         * Sends the message through its account (the default one when it names none). A message without a stream
         * goes to the conversation with its remote users; one without remote users goes to the other parties of
         * its stream. Its attachments are uploaded first, with progress to the upload progress callbacks. It is
         * delivered when the account is registered, else it fails.
         */
        public static void send(@NonNull MessageEvent message) {
            String accountId = message.getAccountId() != null ? message.getAccountId() : Registration.getDefaultAccountId();
            AccountXml account = accountId == null ? null : Registration.getAccount(accountId);
            message.setAccount(accountId, account == null ? null : account.getString("title"));
            EventStream stream = message.getStream();
            if (stream == null) {
                List<RemoteUser> users = new ArrayList<>();
                for (int i = 0; i < message.getRemoteUserCount(); i++) {
                    message.getRemoteUser(i).match(accountId);
                    users.add(message.getRemoteUser(i));
                }
                message.setStream(chat(accountId, users));
            } else if (message.getRemoteUserCount() == 0) {
                for (int i = 0; i < stream.getStreamPartyCount(); i++) {
                    StreamParty party = stream.getStreamParty(i);
                    if (party.getAttribute("isMe") == null && party.getCurrentTransportUri() != null)
                        message.addRemoteUser(new RemoteUser(party.getCurrentTransportUri(), party.displayName));
                }
            }
            for (int i = 0; i < message.getAttachmentCount(); i++)
                message.getAttachmentAt(i).setStatus(EventAttachment.STATUS_TRANSFERRING);
            boolean registered = account != null
                    && Registration.getRegistrationState(accountId) == RegistrationState.Registered;
            add(message);
            post(() -> upload(message, 0, 0, registered));
        }

        /**
         * Uploads the message's attachments from the one at the index on, from its step on, then delivers the
         * message. The link takes its time: each attachment goes up in UPLOAD_STEPS parts, one a UPLOAD_STEP_MILLIS.
         */
        private static void upload(@NonNull MessageEvent message, int index, int step, boolean registered) {
            if (!registered || index == message.getAttachmentCount()) {
                message.setResult(registered ? Event.RESULT_SUCCESS : Event.RESULT_FAILED);
                changed(message);
                return;
            }
            EventAttachment attachment = message.getAttachmentAt(index);
            File content = attachment.getContent();
            long total = content == null ? 0 : content.length();
            progress(sUploadCallbacks, total * step / UPLOAD_STEPS, total);
            if (step < UPLOAD_STEPS) {
                sMain.postDelayed(() -> upload(message, index, step + 1, registered), UPLOAD_STEP_MILLIS);
                return;
            }
            // The server keeps what it got; the receiving side downloads it from there.
            if (content != null)
                putServerContent(attachment.getId(), content);
            attachment.setStatus(EventAttachment.STATUS_TRANSFERRED);
            upload(message, index + 1, 0, registered);
        }

        /**
         * @return the message streams (conversations), in the order they started
         */
        @NonNull
        public static EventFetchResult fetch(@NonNull StreamQuery query) {
            return new EventFetchResult(new Event[0], sStreams.values().toArray(new EventStream[0]));
        }

        /**
         * @return the events matching the query, newest first
         */
        @NonNull
        public static EventFetchResult fetch(@NonNull EventQuery query) {
            return fetch(query, new EventPaging());
        }

        /**
         * @return the newest events matching the query, at most the paging's limit
         */
        @NonNull
        public static EventFetchResult fetch(@NonNull EventQuery query, @NonNull EventPaging paging) {
            List<Event> found = new ArrayList<>();
            for (Event event : sHistory) {
                if (query.matches(event))
                    found.add(event);
            }
            Collections.sort(found, (a, b) -> {
                int order = b.getTimestamp().compareTo(a.getTimestamp());
                return order != 0 ? order : Long.compare(b.getEventId(), a.getEventId());
            });
            if (paging.limit > 0 && found.size() > paging.limit)
                found = found.subList(0, paging.limit);
            return new EventFetchResult(found.toArray(new Event[0]), new EventStream[0]);
        }

        /**
         * @return the call events of the call history stream matching the query, newest first
         */
        @NonNull
        public static EventFetchResult fetch(@NonNull CallEventQuery query, @NonNull EventPaging paging) {
            return fetch((EventQuery) query, paging);
        }

        /**
         * Deletes the stream with all its events.
         */
        public static void remove(@NonNull EventStream stream) {
            if (sStreams.remove(stream.key) == null)
                return;
            for (Event event : new ArrayList<>(sHistory)) {
                if (stream.key.equals(event.getStreamKey()))
                    sHistory.remove(event);
            }
            ChangedEvents events = new ChangedEvents();
            ChangedStreams streams = new ChangedStreams();
            report(Listeners.OnEventsChanged.class, l -> l.onEventsChanged(events, streams));
        }

        /**
         * @param automatic the download would start without the user asking; it then waits for Wi-Fi
         * @return whether the attachment's content is on the server and not yet here
         */
        public static boolean canDownloadContent(@NonNull MessageEvent event, @NonNull Object attachmentId,
                                                 boolean automatic) {
            EventAttachment attachment = event.findAttachment(attachmentId.toString());
            return attachment != null && attachment.getContent() == null
                    && sServerContent.containsKey(attachment.getId())
                    && (!automatic || Network.get() == cz.dorvezo.libsoftphone.network.Network.Wifi);
        }

        /**
         * Registers for the progress of downloads, for as long as the returned handle is kept.
         */
        @NonNull
        public static Handle addContentDownloadProgressCallback(@NonNull ContentProgressCallback callback) {
            Handle handle = new Handle();
            sDownloadCallbacks.put(handle, callback);
            return handle;
        }

        /**
         * Registers for the progress of uploads, for as long as the returned handle is kept.
         */
        @NonNull
        public static Handle addContentUploadProgressCallback(@NonNull ContentProgressCallback callback) {
            Handle handle = new Handle();
            sUploadCallbacks.put(handle, callback);
            return handle;
        }

        /**
         * Downloads the attachment's content from the server into the app's files. The status callback hears at
         * once whether the content is there to download; progress goes to the download progress callbacks.
         */
        public static void downloadContent(@NonNull MessageEvent event, @NonNull Object attachmentId,
                                           @NonNull ContentStatusCallback statusCallback) {
            String id = attachmentId.toString();
            EventAttachment attachment = event.findAttachment(id);
            File source = attachment == null ? null : sServerContent.get(id);
            statusCallback.onContentStatus(new AttachmentStatusInfo(source != null && source.isFile()));
            if (source == null || !source.isFile())
                return;
            attachment.setStatus(EventAttachment.STATUS_TRANSFERRING);
            post(() -> {
                File target = new File(new File(context().getFilesDir(), "attachments"), id + "-" + source.getName());
                long total = source.length();
                try {
                    copy(source, target, moved -> progress(sDownloadCallbacks, moved, total));
                } catch (IOException e) {
                    LOG.error("Download of %s failed: %s", id, e);
                    attachment.setStatus(EventAttachment.STATUS_PENDING);
                    return;
                }
                attachment.setContent(target);
                attachment.setStatus(EventAttachment.STATUS_TRANSFERRED);
                changed(event);
            });
        }

        private static void progress(@NonNull Map<Handle, ContentProgressCallback> callbacks, long moved, long total) {
            AttachmentProgressInfo info = new AttachmentProgressInfo(moved, total);
            for (ContentProgressCallback callback : new ArrayList<>(callbacks.values()))
                callback.onContentProgress(info);
        }

        private interface OnProgress {
            void onProgress(long moved);
        }

        private static void copy(@NonNull File source, @NonNull File target, @NonNull OnProgress onProgress)
                throws IOException {
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            long moved = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    moved += n;
                    onProgress.onProgress(moved);
                }
            }
            if (moved == 0)
                onProgress.onProgress(0);
        }
    }

    /**
     * Group chats, as the messaging server keeps them. Its answers come later, on the main thread.
     */
    public static class GroupManagement {
        /**
         * Answer to a group chat creation.
         */
        public interface OnCreated {
            void onCreated(boolean success, @Nullable String streamKey);
        }

        /**
         * Answer to a change of a group chat.
         */
        public interface OnDone {
            void onDone(boolean success);
        }

        /**
         * Creates a group chat of the account's user (its admin) and the members.
         */
        public static void createGroupChat(@Nullable String accountId, @NonNull GroupChatMetadata metadata,
                                           @NonNull OnCreated onCreated) {
            AccountXml account = reachable(accountId);
            if (account == null || metadata.members.isEmpty()) {
                post(() -> onCreated.onCreated(false, null));
                return;
            }
            EventStream stream = new EventStream("group:" + UUID.randomUUID());
            StreamParty me = new StreamParty(Registration.address(account));
            me.setAttribute("isMe", "1");
            me.setAttribute("role", "admin");
            stream.addStreamParty(me);
            for (StreamParty member : metadata.members) {
                if (member == null)
                    continue;
                member.setAttribute("role", "member");
                stream.addStreamParty(member);
            }
            if (metadata.properties != null)
                apply(stream, metadata.properties);
            post(() -> {
                Events.addStream(stream);
                onCreated.onCreated(true, stream.key);
            });
        }

        public static void addMembers(@Nullable String accountId, @NonNull EventStream stream,
                                      @NonNull StreamParty[] members, @NonNull OnDone onDone) {
            boolean known = reachable(accountId) != null && Events.stream(stream.key) == stream;
            post(() -> {
                if (known) {
                    for (StreamParty member : members) {
                        if (member == null)
                            continue;
                        member.setAttribute("role", "member");
                        stream.addStreamParty(member);
                    }
                    Events.changed(stream);
                }
                onDone.onDone(known);
            });
        }

        /**
         * Removes the parties at the positions; removing one's own party leaves the group.
         */
        public static void removeMembers(@Nullable String accountId, @NonNull EventStream stream,
                                         @NonNull int[] positions, @NonNull OnDone onDone) {
            boolean valid = reachable(accountId) != null && Events.stream(stream.key) == stream;
            for (int position : positions)
                valid &= position >= 0 && position < stream.getStreamPartyCount();
            boolean done = valid;
            post(() -> {
                if (done) {
                    int[] sorted = positions.clone();
                    Arrays.sort(sorted);
                    for (int i = sorted.length - 1; i >= 0; i--) {
                        if (i == sorted.length - 1 || sorted[i] != sorted[i + 1])
                            stream.removeStreamParty(sorted[i]);
                    }
                    Events.changed(stream);
                }
                onDone.onDone(done);
            });
        }

        public static void updateGroupChat(@Nullable String accountId, @NonNull EventStream stream,
                                           @NonNull GroupChatProperties properties, @NonNull OnDone onDone) {
            boolean known = reachable(accountId) != null && Events.stream(stream.key) == stream;
            post(() -> {
                if (known) {
                    apply(stream, properties);
                    Events.changed(stream);
                }
                onDone.onDone(known);
            });
        }

        private static void apply(@NonNull EventStream stream, @NonNull GroupChatProperties properties) {
            if (properties.name != null)
                stream.setAttribute("name", properties.name);
            if (properties.description != null)
                stream.setAttribute("description", properties.description);
            if (properties.avatar != null && properties.avatar.path != null) {
                // The server keeps the uploaded picture; the app's file was only the upload.
                File source = new File(properties.avatar.path);
                File kept = new File(new File(context().getFilesDir(), "group_avatars"),
                        UUID.randomUUID() + "-" + source.getName());
                try {
                    Events.copy(source, kept, moved -> { });
                    stream.setAvatarPath(kept.getPath());
                } catch (IOException e) {
                    LOG.error("Avatar %s not uploaded: %s", source, e);
                }
            }
        }

        // The server is reached through a registered account.
        @Nullable
        private static AccountXml reachable(@Nullable String accountId) {
            AccountXml account = accountId == null ? null : Registration.getAccount(accountId);
            if (account == null || Registration.getRegistrationState(accountId) != RegistrationState.Registered) {
                LOG.warning("Messaging server not reachable through account %s", accountId);
                return null;
            }
            return account;
        }
    }

    /**
     * The network the device uses, followed through the platform's connectivity broadcasts.
     */
    public static class Network {
        private static cz.dorvezo.libsoftphone.network.Network sLast;

        /**
         * @return the kind of network the device is connected to now
         */
        @SuppressLint("MissingPermission")
        @NonNull
        public static cz.dorvezo.libsoftphone.network.Network get() {
            ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected())
                return cz.dorvezo.libsoftphone.network.Network.None;
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    return cz.dorvezo.libsoftphone.network.Network.Wifi;
                default:
                    return cz.dorvezo.libsoftphone.network.Network.Cellular;
            }
        }

        @SuppressWarnings("deprecation")
        static void follow(@NonNull Context context) {
            sLast = get();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    changed();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        private static void changed() {
            cz.dorvezo.libsoftphone.network.Network network = get();
            if (network == sLast)
                return;
            LOG.info("Network %s -> %s", sLast, network);
            sLast = network;
            report(Listeners.OnNetworkChangeDetected.class, l -> l.onNetworkChangeDetected(network));
            Registration.onNetworkChanged(network);
        }

        /**
         * Server certificates the user chose to trust.
         */
        public static class Certificates {
            private static final String HIVE = "certificateExceptions";

            /**
             * Trusts the host's certificate for the authentication type from now on.
             */
            public static void addException(@NonNull String host, @NonNull String authType) {
                Settings.setPrivateValue(HIVE, host, authType);
            }

            static boolean isException(@NonNull String host, @NonNull String authType) {
                return authType.equals(Settings.getPrivateValue(HIVE, host));
            }
        }
    }

    /**
     * The library's notifications.
     */
    public static class Notifications {
        /**
         * Channel of the status notification.
         */
        public static final String CHANNEL_ID = "libsoftphone_status";
        private static final int ID_STATUS = 1;

        /**
         * Shows the notification as the library's status notification, replacing the previous one.
         */
        public static void update(@NonNull Notification notification) {
            NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context().getApplicationInfo().loadLabel(context().getPackageManager()),
                        NotificationManager.IMPORTANCE_LOW));
            manager.notify(ID_STATUS, notification);
        }

        /**
         * Push notifications the app received for the library.
         */
        public static class Push {
            /**
             * Handles a push message (an element {@code <pushMessage>} of values by name, as the app received them):
             * "s" is the selector of the account it is for (the default account when missing); "type" pushTest
             * reports a test push; "alert" incoming_call_missed records a missed call from the caller "c";
             * anything else wakes the accounts up so the server can deliver what it pushed for. A push whose
             * selector names no account here (one since removed) is dropped.
             */
            public static void handle(@Nullable Object message) {
                if (!(message instanceof Xml)) {
                    LOG.warning("Not a push message: %s", message);
                    return;
                }
                Xml push = (Xml) message;
                String selector = push.getChildValue("s");
                String accountId = selector == null ? Registration.getDefaultAccountId()
                        : Registration.getAccountIdForSelector(selector);
                if (selector != null && accountId == null) {
                    LOG.warning("Push for no account here (selector %s) dropped", selector);
                    return;
                }
                if ("pushTest".equals(push.getChildValue("type"))) {
                    report(Listeners.OnPushTestArrived.class, l -> l.onPushTestArrived(accountId));
                } else if ("incoming_call_missed".equals(push.getChildValue("alert"))) {
                    String caller = push.getChildValue("c");
                    CallEvent event = Calls.newCall(Event.DIRECTION_INCOMING, Registration.getAccount(accountId),
                            caller == null ? "" : caller, null, false, false);
                    Calls.setState(event, Call.State.IncomingMissed);
                } else {
                    Registration.updateAll();
                }
            }
        }
    }

    /**
     * The device's location, which registrations carry while the location policy ("locationPolicy" or
     * "regLocationPolicy" set to "optional" or "required") asks for it and the user granted the permission.
     */
    static class Position {
        private static final Preferences.Key<String> POLICY = new Preferences.Key<>("locationPolicy", "none");
        private static final Preferences.Key<String> REG_POLICY = new Preferences.Key<>("regLocationPolicy", "none");
        @Nullable private static LocationManager sFeed;
        // A permission granted while the application was away (its wizard, the system settings) starts the feed
        // once an activity comes back.
        static final LifecycleListeners.OnActivityResumed RESUMED = activity -> follow();

        private static boolean asked(@Nullable String policy) {
            return "optional".equals(policy) || "required".equals(policy);
        }

        /**
         * Starts the location feed when the policy asks for it and it can run, stops it otherwise.
         */
        static void follow() {
            if (asked(POLICY.get()) || asked(REG_POLICY.get())) {
                if (sFeed == null)
                    sFeed = new LocationManager();
                if (sFeed.start())
                    return;
            }
            stop();
        }

        static void stop() {
            if (sFeed != null)
                sFeed.stop();
            sFeed = null;
        }

        /**
         * @return the last location the feed gave, or null when the feed is off or knows none
         */
        @Nullable
        static String get() {
            return sFeed == null ? null : ShadowLocationManager.getLast();
        }
    }

    /**
     * Accounts and their SIP registration. Accounts come from provisioning (see {@link Settings#provision}) or
     * {@link #saveAccount}, and are kept in the app's SharedPreferences.
     */
    public static class Registration {
        private static final List<AccountXml> sAccounts = new ArrayList<>();
        private static final Map<String, RegistrationState> sStates = new HashMap<>();

        static void load() {
            sAccounts.clear();
            try {
                JSONArray saved = new JSONArray(store("accounts").getString("accounts", "[]"));
                for (int i = 0; i < saved.length(); i++) {
                    JSONObject account = saved.getJSONObject(i);
                    Map<String, String> values = new LinkedHashMap<>();
                    JSONObject json = account.getJSONObject("values");
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, json.getString(key));
                    }
                    sAccounts.add(new AccountXml(account.getString("id"), account.getString("type"), values));
                }
            } catch (JSONException e) {
                LOG.error("Saved accounts unreadable: %s", e);
            }
        }

        private static void save() {
            JSONArray accounts = new JSONArray();
            try {
                for (AccountXml account : sAccounts) {
                    accounts.put(new JSONObject().put("id", account.getId()).put("type", account.getType())
                            .put("values", new JSONObject(account.getValues())));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            store("accounts").edit().putString("accounts", accounts.toString()).apply();
        }

        /**
         * Replaces all accounts, unregistering those that are gone.
         */
        static void replace(@NonNull List<AccountXml> accounts) {
            for (AccountXml old : new ArrayList<>(sAccounts)) {
                if (indexOf(old.getId(), accounts) < 0)
                    setState(old.getId(), RegistrationState.None);
            }
            sAccounts.clear();
            sAccounts.addAll(accounts);
            save();
        }

        private static int indexOf(@Nullable String id, @NonNull List<AccountXml> accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getId().equals(id))
                    return i;
            }
            return -1;
        }

        /**
         * @return the account's SIP address
         */
        @NonNull
        static String address(@NonNull AccountXml account) {
            String user = account.getString("username");
            String host = account.getString("host");
            return "sip:" + (user == null ? "" : user) + (TextUtils.isEmpty(host) ? "" : "@" + host);
        }

        /**
         * @return a copy of the account at the index, or null
         */
        @Nullable
        public static AccountXml getAccount(int index) {
            return index >= 0 && index < sAccounts.size() ? sAccounts.get(index).clone() : null;
        }

        /**
         * @return a copy of the account with the id, or null
         */
        @Nullable
        public static AccountXml getAccount(@Nullable String id) {
            return getAccount(indexOf(id, sAccounts));
        }

        public static int getAccountCount() {
            return sAccounts.size();
        }

        /**
         * @return the id of the account a push's selector names (its "selector" value, or its id), or null
         */
        @Nullable
        public static String getAccountIdForSelector(@NonNull String selector) {
            for (AccountXml account : sAccounts) {
                if (selector.equals(account.getString("selector")) || selector.equals(account.getId()))
                    return account.getId();
            }
            return null;
        }

        /**
         * @return the index of the account with the id, or -1
         */
        public static int getAccountIndex(@Nullable String id) {
            return indexOf(id, sAccounts);
        }

        @Nullable
        public static AccountXml getDefaultAccount() {
            return getAccount(getDefaultAccountId());
        }

        /**
         * @return the first enabled account's id, or null when no account is enabled
         */
        @Nullable
        public static String getDefaultAccountId() {
            for (AccountXml account : sAccounts) {
                if (isEnabled(account))
                    return account.getId();
            }
            return null;
        }

        @NonNull
        public static int[] getDisabledAccountIndexes() {
            return indexes(false);
        }

        @NonNull
        public static int[] getEnabledAccountIndexes() {
            return indexes(true);
        }

        @NonNull
        private static int[] indexes(boolean enabled) {
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < sAccounts.size(); i++) {
                if (isEnabled(sAccounts.get(i)) == enabled)
                    indexes.add(i);
            }
            int[] result = new int[indexes.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = indexes.get(i);
            return result;
        }

        private static boolean isEnabled(@NonNull AccountXml account) {
            return !"0".equals(account.getString("enabled"));
        }

        @NonNull
        public static RegistrationState getRegistrationState(@Nullable String accountId) {
            RegistrationState state = sStates.get(accountId);
            return state == null ? RegistrationState.None : state;
        }

        @NonNull
        public static RegistrationState getRegistrationState(int index) {
            AccountXml account = getAccount(index);
            return account == null ? RegistrationState.None : getRegistrationState(account.getId());
        }

        /**
         * @return whether the account exists and is enabled (its "enabled" value is not 0)
         */
        public static boolean isAccountEnabled(@Nullable String accountId) {
            AccountXml account = getAccount(accountId);
            return account != null && isEnabled(account);
        }

        /**
         * @return whether the account's do-not-disturb ("dnd") is on
         */
        public static boolean isDndActive(@Nullable String accountId) {
            AccountXml account = getAccount(accountId);
            return account != null && "1".equals(account.getString("dnd"));
        }

        /**
         * Reloads the validators of account settings. The stand-in validates no settings, so there is nothing to
         * reload.
         */
        public static void loadValidatorsForAllAccounts() {
            LOG.debug("Validators reloaded for %d accounts", sAccounts.size());
        }

        /**
         * @return whether the account is registered and has video codecs set
         */
        public static boolean readyForVideo(@Nullable String accountId) {
            AccountXml account = getAccount(accountId);
            return account != null && getRegistrationState(accountId) == RegistrationState.Registered
                    && (!TextUtils.isEmpty(account.getString("videoCodecOrder"))
                    || !TextUtils.isEmpty(account.getString("videoCodecOrder3G")));
        }

        /**
         * Stores the account (replacing the one with its id, or adding it under a new id) and registers it.
         *
         * @return the account's id
         */
        @NonNull
        public static String saveAccount(@NonNull AccountXml account) {
            String id = account.getId();
            if (id == null) {
                Set<String> ids = new HashSet<>();
                for (AccountXml other : sAccounts)
                    ids.add(other.getId());
                int n = sAccounts.size();
                while (ids.contains(id = "account" + n))
                    n++;
            }
            AccountXml saved = new AccountXml(id, account.getType(), account.getValues());
            int index = indexOf(id, sAccounts);
            if (index < 0)
                sAccounts.add(saved);
            else
                sAccounts.set(index, saved);
            save();
            update(saved);
            return id;
        }

        /**
         * Registers every enabled account and unregisters the disabled ones.
         */
        public static void updateAll() {
            Position.follow();
            for (AccountXml account : new ArrayList<>(sAccounts))
                update(account);
        }

        // The stand-in server accepts an account with a username and host while there is a network.
        private static void update(@NonNull AccountXml account) {
            String id = account.getId();
            if (!isEnabled(account) || State.isTerminating()) {
                setState(id, RegistrationState.None);
                return;
            }
            if (getRegistrationState(id) == RegistrationState.Registered)
                return;
            setState(id, RegistrationState.Registering);
            post(() -> {
                AccountXml current = getAccount(id);
                if (current == null || getRegistrationState(id) != RegistrationState.Registering)
                    return;
                boolean accepted = !TextUtils.isEmpty(current.getString("username"))
                        && !TextUtils.isEmpty(current.getString("host"))
                        && Network.get() != cz.dorvezo.libsoftphone.network.Network.None;
                String location = Position.get();
                if (accepted && location != null)
                    LOG.info("Account %s registers at %s", id, location);
                setState(id, accepted ? RegistrationState.Registered : RegistrationState.Error);
            });
        }

        static void onNetworkChanged(@NonNull cz.dorvezo.libsoftphone.network.Network network) {
            if (network != cz.dorvezo.libsoftphone.network.Network.None) {
                updateAll();
                return;
            }
            for (AccountXml account : sAccounts) {
                if (getRegistrationState(account.getId()) != RegistrationState.None)
                    setState(account.getId(), RegistrationState.Error);
            }
        }

        static void setState(@NonNull String accountId, @NonNull RegistrationState state) {
            if (getRegistrationState(accountId) == state)
                return;
            LOG.info("Account %s: %s", accountId, state);
            SipLog.add("REGISTER %s: %s", accountId, state);
            sStates.put(accountId, state);
            report(Listeners.OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(accountId, state));
        }

        static void unregisterAll() {
            for (AccountXml account : sAccounts)
                setState(account.getId(), RegistrationState.None);
        }
    }

    /**
     * Call security.
     */
    public static class Security {
        /**
         * ZRTP key agreement of calls.
         */
        public static final Zrtp ZRTP = new Zrtp();

        public static class Zrtp {
            // The 32 symbols a ZRTP short authentication string is spelled with.
            private static final String SAS_SYMBOLS = "ybndrfg8ejkmcpqxot1uwisza345h769";
            // Cache entry flag: the user confirmed the SAS with this party.
            private static final int SAS_VERIFIED = 0x20;
            // The SAS each ZRTP-secured call agreed, by event id, and the calls whose SAS prompt was dismissed.
            static final Map<Long, String> sSas = new HashMap<>();
            static final Set<Long> sSasDismissed = new HashSet<>();

            /**
             * The call's audio is now ZRTP-encrypted: the SAS is the first 20 bits of the agreed key material.
             */
            static void secure(@NonNull CallEvent call) {
                // Unlike ZRTP, where both ends derive the same SAS from the agreed key, this stub
                // draws 24 random bits for each call and keeps the top 20 as four 5-bit symbols,
                // so the string matches nothing on the remote side.
                byte[] key = new byte[3];
                new java.security.SecureRandom().nextBytes(key);
                int bits = ((key[0] & 0xff) << 12) | ((key[1] & 0xff) << 4) | ((key[2] & 0xff) >> 4);
                StringBuilder sas = new StringBuilder();
                for (int shift = 15; shift >= 0; shift -= 5)
                    sas.append(SAS_SYMBOLS.charAt((bits >> shift) & 31));
                sSas.put(call.getEventId(), sas.toString());
                SipLog.add("Call %d: ZRTP secured, SAS %s", call.getEventId(), sas);
                report(Listeners.OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(call));
            }

            /**
             * @return the security of the call's media: null until it is established, unencrypted unless ZRTP
             * secured it
             */
            @Nullable
            static SecurityStatus getStatus(@NonNull CallEvent call) {
                if (Calls.getState(call) != Call.State.Established)
                    return null;
                String sas = sSas.get(call.getEventId());
                SecurityStatus.Stream audio = sas == null
                        ? new SecurityStatus.Stream(true, SecurityStatus.State.Unencrypted, SecurityStatus.KeyExchange.None,
                                null, new SecurityStatus.CipherSuite(""))
                        : new SecurityStatus.Stream(true, SecurityStatus.State.Encrypted, SecurityStatus.KeyExchange.ZRTP,
                                new SecurityStatus.Zrtp(false, false, true, sas, "",
                                        new SecurityStatus.ZrtpCache(cache().getInt(peer(call), 0), false)),
                                new SecurityStatus.CipherSuite("AES_CM_128_HMAC_SHA1_80"));
                return new SecurityStatus(audio, null);
            }

            private static SharedPreferences cache() {
                return store("zrtp.cache");
            }

            // The cache keeps one entry per remote party.
            @NonNull
            private static String peer(@NonNull CallEvent call) {
                return call.getRemoteUser().getTransportUri();
            }

            /**
             * Records in the cache that the user compared the call's SAS with the party (or takes that back); later
             * calls with the party start verified.
             */
            public void setSasVerified(@NonNull CallEvent call, boolean verified) {
                if (!sSas.containsKey(call.getEventId()))
                    return;
                int flags = cache().getInt(peer(call), 0);
                cache().edit().putInt(peer(call), verified ? flags | SAS_VERIFIED : flags & ~SAS_VERIFIED).apply();
                report(Listeners.OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(call));
            }

            /**
             * The user closed the call's SAS prompt without verifying.
             */
            public void dismissSas(@NonNull CallEvent call) {
                if (sSasDismissed.add(call.getEventId()))
                    report(Listeners.OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(call));
            }

            /**
             * @return the name the peer's ZRTP cache entry holds: the remote party's name, or "" when unknown
             */
            @NonNull
            public String getCallerId(@NonNull CallEvent call) {
                RemoteUser user = call.getRemoteUser();
                String name = user == null ? null : user.getDisplayName();
                return name == null ? "" : name;
            }

            public boolean isSasDismissed(@NonNull CallEvent call) {
                return sSasDismissed.contains(call.getEventId());
            }

            /**
             * The stand-in negotiates no ZRTP, so no PBX enrollment was offered to dismiss.
             */
            public boolean isEnrollmentDismissed(@NonNull CallEvent call) {
                return false;
            }
        }
    }

    /**
     * Private settings ("hives" of values by key), add-ons and provisioning.
     */
    public static class Settings {
        private static final String HIVE_ADDONS = "addons";

        @Nullable
        public static String getPrivateValue(@NonNull String hive, @NonNull String key) {
            return store("hive." + hive).getString(key, null);
        }

        /**
         * Stores the value; null removes it.
         */
        public static void setPrivateValue(@NonNull String hive, @NonNull String key, @Nullable String value) {
            SharedPreferences.Editor editor = store("hive." + hive).edit();
            (value == null ? editor.remove(key) : editor.putString(key, value)).apply();
        }

        /**
         * Enables or disables a purchased add-on; kept as "1"/"0" under the add-on id in the "addons" hive.
         */
        public static void setAddonEnabled(@NonNull String addonId, boolean enabled) {
            setPrivateValue(HIVE_ADDONS, addonId, enabled ? "1" : "0");
        }

        /**
         * Applies provisioning: creates the library's {@link Preferences} when there are none, stores each child of
         * a {@code <settings>} element as the preference its name gives, replaces the accounts with the
         * {@code <account id="" type="">} elements (values as child elements: title, username, password, host,
         * enabled, ...) when there are any, and stores {@code <contact source="" id="">} elements (values as
         * child elements, {@code <entry type="" uri="" label=""/>} for addresses) in their sources and
         * {@code <dialAction id="">} elements (displayName, rewriting: the rules XML as text) as dial actions. The
         * {@code <actionButton id="">} elements (values as child elements) replace the in-call action buttons.
         * Accounts are then registered.
         *
         * @param provisioning the provisioning document's root, or null for none
         */
        @MainThread
        public static void provision(@Nullable Xml provisioning) {
            if (preferences == null)
                new Preferences();
            if (provisioning == null)
                return;
            Element root = toDom(provisioning);
            if (root == null)
                return;
            for (Element settings : elements(root, "settings")) {
                for (Node node = settings.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element)
                        Preferences.setValue(node.getNodeName(), node.getTextContent().trim());
                }
            }
            List<AccountXml> accounts = new ArrayList<>();
            for (Element account : elements(root, "account")) {
                String id = account.getAttribute("id");
                if (id.isEmpty())
                    id = "account" + accounts.size();
                String type = account.getAttribute("type");
                accounts.add(new AccountXml(id, type.isEmpty() ? "sip" : type, values(account)));
            }
            if (!accounts.isEmpty())
                Registration.replace(accounts);
            Set<ContactSource> changed = new LinkedHashSet<>();
            for (Element contact : elements(root, "contact")) {
                ContactSource source = ContactSource.from(contact.getAttribute("source"));
                if (source == null || contact.getAttribute("id").isEmpty()) {
                    LOG.warning("Contact without source or id skipped");
                    continue;
                }
                try {
                    Contacts.put(source, contact(contact));
                    changed.add(source);
                } catch (JSONException e) {
                    LOG.error("Contact skipped: %s", e);
                }
            }
            for (ContactSource source : changed)
                report(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source));
            for (Element action : elements(root, "dialAction")) {
                if (action.getAttribute("id").isEmpty())
                    LOG.warning("Dial action without id skipped");
                else
                    Storage.DialAction.provision(action.getAttribute("id"), values(action));
            }
            Storage.ActionButton.sItems.clear();
            for (Element button : elements(root, "actionButton")) {
                MergeableXml item = new MergeableXml();
                item.setId(button.getAttribute("id"));
                for (Map.Entry<String, String> value : values(button).entrySet())
                    item.mergeValue(value.getKey(), value.getValue(),
                            new MergeableNodeAttributes(MergeableNodeAttributes.ORIGIN_PROVISIONING));
                Storage.ActionButton.sItems.add(item);
            }
            if (library != null)
                Registration.updateAll();
        }

        @NonNull
        private static List<Element> elements(@NonNull Element root, @NonNull String name) {
            List<Element> elements = new ArrayList<>();
            if (root.getNodeName().equals(name))
                elements.add(root);
            NodeList nodes = root.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++)
                elements.add((Element) nodes.item(i));
            return elements;
        }

        @NonNull
        private static Map<String, String> values(@NonNull Element element) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && !"entry".equals(node.getNodeName()))
                    values.put(node.getNodeName(), node.getTextContent().trim());
            }
            return values;
        }

        @NonNull
        static JSONObject contact(@NonNull Element element) throws JSONException {
            JSONObject contact = new JSONObject(values(element)).put(ContactId.KEY_ID, element.getAttribute("id"));
            JSONArray entries = new JSONArray();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && "entry".equals(node.getNodeName())) {
                    Element entry = (Element) node;
                    entries.put(new JSONObject().put("entryId", element.getAttribute("id") + "." + entries.length())
                            .put("type", entry.getAttribute("type")).put("uri", entry.getAttribute("uri"))
                            .put("label", entry.getAttribute("label")));
                }
            }
            return contact.put("contactEntries", entries);
        }

        // The node type shows no element names, so its document is read back through the platform parser.
        @Nullable
        private static Element toDom(@NonNull Xml xml) {
            File file = null;
            try {
                file = File.createTempFile("provisioning", ".xml");
                xml.save(file);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try (InputStream in = new FileInputStream(file)) {
                    return factory.newDocumentBuilder().parse(in).getDocumentElement();
                }
            } catch (Exception e) {
                LOG.error("Provisioning unreadable: %s", e);
                return null;
            } finally {
                if (file != null && !file.delete())
                    file.deleteOnExit();
            }
        }
    }

    /**
     * The library's SIP log: a line for each thing it did on the SIP side (registration, calls, messages), oldest
     * first, as support asks for it.
     */
    public static class SipLog {
        private static final StringBuilder sText = new StringBuilder();

        static void add(@NonNull String format, Object... args) {
            sText.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date())).append(' ')
                    .append(String.format(Locale.ROOT, format, args)).append('\n');
        }

        /**
         * @return the whole log, a line for each entry
         */
        @NonNull
        public static String getText() {
            return sText.toString();
        }
    }

    /**
     * Whether the library is terminating.
     */
    public static class State {
        private static boolean sTerminating;

        public static boolean isTerminating() {
            return sTerminating;
        }

        /**
         * Marks the library as terminating, or back as running when a termination is cancelled.
         */
        public static void setTerminating(boolean terminating) {
            sTerminating = terminating;
        }

        /**
         * Ends every call and unregisters every account; the library stays terminating afterwards.
         */
        @MainThread
        public static void shutdown() {
            Calls.closeAll();
            Registration.unregisterAll();
            Position.stop();
        }
    }

    /**
     * Stored items.
     */
    public static class Storage {
        /**
         * The in-call action buttons provisioning gave, in its order.
         */
        public static class ActionButton {
            static final List<MergeableXml> sItems = new ArrayList<>();

            /**
             * @return the buttons, each with its element's id and its child elements as values
             */
            @NonNull
            public static List<MergeableXml> getItems() {
                return sItems;
            }
        }

        /**
         * The user's custom dial actions, kept in the app's SharedPreferences.
         */
        public static class DialAction {
            private static final List<DialActionItem> sItems = new ArrayList<>();

            static void load() {
                sItems.clear();
                try {
                    JSONArray saved = new JSONArray(store("dialActions").getString("items", "[]"));
                    for (int i = 0; i < saved.length(); i++) {
                        JSONObject item = saved.getJSONObject(i);
                        DialActionItem action = new DialActionItem(MergeableNodeAttributes.gui());
                        action.setId(item.getString("id"));
                        JSONObject values = item.getJSONObject("values");
                        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            action.mergeValue(key, values.getString(key), MergeableNodeAttributes.gui());
                        }
                        sItems.add(action);
                    }
                } catch (JSONException e) {
                    LOG.error("Saved dial actions unreadable: %s", e);
                }
            }

            /**
             * Merges provisioned values into the stored dial action with the id, a new one when there is none; values
             * the user changed in the app stay.
             */
            static void provision(@NonNull String id, @NonNull Map<String, String> values) {
                // provisioning may come before the library loads what was saved
                load();
                DialActionItem item = new DialActionItem(null);
                item.setId(id);
                for (DialActionItem stored : sItems) {
                    if (stored.getId().equals(id))
                        item = stored.clone();
                }
                MergeableNodeAttributes attrs = new MergeableNodeAttributes(MergeableNodeAttributes.ORIGIN_PROVISIONING);
                for (Map.Entry<String, String> value : values.entrySet())
                    item.mergeValue(value.getKey(), value.getValue(), attrs);
                saveActionItem(item);
            }

            /**
             * @return the stored item at the index, or null
             */
            @Nullable
            public static DialActionItem getActionItem(int index) {
                return index >= 0 && index < sItems.size() ? sItems.get(index) : null;
            }

            /**
             * Stores the item, replacing the stored one with its id or adding it.
             *
             * @return whether it was written to storage
             */
            public static boolean saveActionItem(@NonNull DialActionItem item) {
                List<DialActionItem> items = new ArrayList<>(sItems);
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId().equals(item.getId()))
                        index = i;
                }
                if (index < 0)
                    items.add(item.clone());
                else
                    items.set(index, item.clone());
                JSONArray saved = new JSONArray();
                try {
                    for (DialActionItem stored : items)
                        saved.put(new JSONObject().put("id", stored.getId()).put("values", new JSONObject(stored.toMap())));
                } catch (JSONException e) {
                    LOG.error("Dial action not saved: %s", e);
                    return false;
                }
                if (!store("dialActions").edit().putString("items", saved.toString()).commit())
                    return false;
                sItems.clear();
                sItems.addAll(items);
                return true;
            }
        }
    }

    /**
     * What the library's media engine offers.
     */
    public static class System {
        static final CodecInfo[] AUDIO_CODECS = {
                new CodecInfo("9", "G.722"), new CodecInfo("0", "G.711u"), new CodecInfo("8", "G.711a"),
                new CodecInfo("18", "G.729"), new CodecInfo("96", "Opus"),
        };
        static final CodecInfo[] VIDEO_CODECS = {
                new CodecInfo("97", "H.264"), new CodecInfo("98", "VP8"),
        };

        @NonNull
        public static CodecInfo[] getAudioCodecs() {
            return AUDIO_CODECS.clone();
        }

        @NonNull
        public static CodecInfo[] getVideoCodecs() {
            return VIDEO_CODECS.clone();
        }
    }
}
