/*
 * Static helpers over the libsoftphone call repository walk every conference group and its calls
 * to find, count, filter, hold, split, join and transfer calls. A singleton made by init()
 * registers for repository, call-state and activity-stop callbacks. It owns the redirect state
 * (transfer, attended transfer or forward) and clears it, along with the static last controlled
 * call, when those calls end or no conference remains. beginRedirect stores the state and holds or
 * ignores the call. cancelRedirect undoes the hold, while finishRedirect only drops the state.
 * Calls in closing states are closed on the state change, or once the call screen stops.
 */
package cz.dorvezo.softphone.call;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Instance.Calls;
import cz.dorvezo.libsoftphone.Instance.Contacts;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;

public class CallUtil implements
        Listeners.OnCallRepositoryChanged,
        Listeners.OnCallStateChanged,
        LifecycleListeners.OnActivityStopped
{
    public static final String DIVERSION_URI = "Diversion";

    /**
     * Source-retention IntDef: lint checks int arguments against the four constants at compile
     * time, and at run time they are plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({REDIRECT_NONE, REDIRECT_TRANSFER, REDIRECT_ATT_TRANSFER, REDIRECT_FORWARD})
    public @interface RedirectMode {}
    public static final int REDIRECT_NONE = 0;
    public static final int REDIRECT_TRANSFER = 1;
    public static final int REDIRECT_ATT_TRANSFER = 2;
    public static final int REDIRECT_FORWARD = 3;

    private static final Log LOG = new Log(CallUtil.class);

    /**
     * Null until init() runs, so getInstance() and attendedTransfer depend on init() having been
     * called first.
     */
    private static CallUtil sInstance;
    /**
     * Static reference that is cleared when its call terminates or is closed, or when no
     * conference remains; getLastControlledCall also drops it lazily once the call has left the
     * repository.
     */
    private static CallEvent sLastControlledCall;

    /**
     * Null means no redirect in progress; getRedirectMode maps null to REDIRECT_NONE.
     */
    private RedirectStateHolder mRedirectState;

    public static CallUtil getInstance() {
        return sInstance;
    }

    public RedirectStateHolder getRedirectState() {
        return mRedirectState;
    }

    public static void setLastControlledCall(CallEvent event) {
        sLastControlledCall = event;
    }

    /**
     * Each call creates a new instance, which the constructor registers for callbacks.
     */
    public static void init() {
        sInstance = new CallUtil();
    }

    private CallUtil() {
        Application.listeners.register(this);
        LifecycleTracker.getInstance().registerLifecycleListener(this);
    }

    @Override
    public void onCallRepositoryChanged() {
        // With no conference group left, none of the referenced calls can still be in the
        // repository, so both redirect and last-controlled state are dropped.
        if (Calls.Conferences.list().length == 0) {
            mRedirectState = null;
            sLastControlledCall = null;
        }
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State newState) {
        // Final states close the call immediately; a failed call is closed here only when no
        // CallActivity exists or it is not resumed, otherwise onActivityStopped closes it later.
        if (shouldCloseCallInState(newState)) {
            Calls.close(event);

            // Only a terminal new state clears the reference here; otherwise getLastControlledCall
            // drops it once the call is gone from the repository.
            if (sLastControlledCall != null
                    && isSameCall(sLastControlledCall, event)
                    && newState.isTerminal()) {
                sLastControlledCall = null;
            }
        }

        // A redirect ends when the redirected call reaches a terminal state, whether or not it was
        // closed above.
        if (mRedirectState != null
                && isSameCall(mRedirectState.getRedirectEvent(), event)
                && newState.isTerminal()) {
            mRedirectState = null;
        }
    }

    /**
     * Example: a call turns failed while CallActivity is resumed, so this returns false and the
     * call stays until the call screen stops.
     */
    public static boolean shouldCloseCallInState(Call.State newState) {
        //Proper call end state cleanup is here
        return newState == Call.State.Terminated
                || newState == Call.State.IncomingMissed
                || newState == Call.State.IncomingAnsweredElsewhere
                || newState == Call.State.IncomingRejected
                || newState == Call.State.IncomingForwarded
                || (newState.isFailed() && (Activity.getLast(CallActivity.class) == null || !Activity.getLast(CallActivity.class).isActivityResumed()));
    }

    @Override
    public void onActivityStopped(@NonNull android.app.Activity activity) {
        // Close calls in terminal state once the call screen is stopped.
        if (activity instanceof CallActivity) {
            // getTerminalCalls builds a fresh list, so the loop does not iterate the repository
            // arrays while calls are being closed.
            for (CallEvent terminalCall : getTerminalCalls()) {
                Calls.close(terminalCall);

                if (sLastControlledCall != null
                        && isSameCall(sLastControlledCall, terminalCall)) {
                    sLastControlledCall = null;
                }
            }
        }
    }

    public void finishRedirect() {
        mRedirectState = null;
    }

    /**
     * The state is stored before acting on the call, so getRedirectMode reports the new mode at
     * once; for REDIRECT_NONE a holder is still stored after the failure log, and getRedirectMode
     * then returns REDIRECT_NONE.
     */
    public void beginRedirect(CallEvent callEvent, @RedirectMode int mode) {
        mRedirectState = new RedirectStateHolder(mode, callEvent);
        switch (mode) {
            case REDIRECT_NONE:
                LOG.fail("Beginning REDIRECT_NONE");
                break;
            case REDIRECT_TRANSFER:
            case REDIRECT_ATT_TRANSFER:
                // Both transfer modes hold the source call while a target is chosen; a forward
                // instead ignores the incoming call.
                Calls.setHeld(callEvent, true);
                break;
            case REDIRECT_FORWARD:
                Calls.ignoreIncoming(callEvent);
                break;
        }
    }

    @RedirectMode public int getRedirectMode() {
        if (mRedirectState == null) return REDIRECT_NONE;
        return mRedirectState.getRedirectMode();
    }

    public void cancelRedirect() {
        if (mRedirectState == null) return;
        // Only transfer modes are undone by unholding; a forwarded call stays ignored, and the
        // state is cleared in every case.
        switch (mRedirectState.getRedirectMode()) {
            case REDIRECT_TRANSFER:
            case REDIRECT_ATT_TRANSFER:
                Calls.setHeld(mRedirectState.getRedirectEvent(), false);
                break;
        }
        mRedirectState = null;
    }

    /**
     * Pairs the redirect mode with the call being redirected; both fields are set only in the
     * constructor.
     */
    public static class RedirectStateHolder {
        private @RedirectMode int mRedirectMode;
        private CallEvent mRedirectEvent;

        public @RedirectMode int getRedirectMode() {
            return mRedirectMode;
        }

        public CallEvent getRedirectEvent() {
            return mRedirectEvent;
        }

        public RedirectStateHolder(@RedirectMode int mode, CallEvent event) {
            mRedirectMode = mode;
            mRedirectEvent = event;
        }
    }

    // **********************************************************************************************
    // **** Useful methods
    // **********************************************************************************************

    public static ArrayList<CallEvent> getCallEvents(String group) {
        // Calls are appended in conference list order, then in each group's own order; an unknown
        // or empty group yields an empty list.
        ArrayList<CallEvent> callEvents = new ArrayList<>();
        String[] conferences = Calls.Conferences.list(group);
        for (String conference: conferences) {
            callEvents.addAll(Arrays.asList(Calls.Conferences.getCalls(conference)));
        }
        return callEvents;
    }

    /**
     * Returns just one call of the group, although a group may hold multiple calls.
     *
     * @return the first CallEvent of the group or null
     */
    public static CallEvent getCurrentCall(String group) {
        ArrayList<CallEvent> callEvents = getCallEvents(group);
        if (callEvents.isEmpty()) {
            return null; //No current call
        } else {
            //Return current call
            return callEvents.get(0);
        }
    }

    public static CallEvent getCallById(long eventId) {
        // Ids of zero or below are never searched and give null.
        if (eventId > 0) {
            for (String group : Calls.Conferences.list()) {
                for (CallEvent call : Calls.Conferences.getCalls(group)) {
                    if (call.getEventId() == eventId) {
                        return call;
                    }
                }
            }
        }
        //If we did not found the call by id just return null
        return null;
    }

    /**
     * Returns the first Established call in list order across all groups, or null;
     * getErrorCallEvent does the same for the Error state.
     */
    public static CallEvent getRunningCallEvent() {
        for (String group : Calls.Conferences.list()) {
            for (CallEvent call : Calls.Conferences.getCalls(group)) {
                if (Calls.getState(call) == Call.State.Established) {
                    return call;
                }
            }
        }
        return null;
    }

    public static CallEvent getErrorCallEvent() {
        for (String group : Calls.Conferences.list()) {
            for (CallEvent call : Calls.Conferences.getCalls(group)) {
                if (Calls.getState(call) == Call.State.Error) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Counts groups, not calls: the inner break stops at the first non-terminal call.
     */
    public static int getGroupsWithNonTerminalCallsCount() {
        // Example: group A with Terminated and Established calls and group B with only a
        // Terminated call give 1.
        int nonTerminalGroupCount = 0;
        for (String group : Calls.Conferences.list()) {
            for (CallEvent call : Calls.Conferences.getCalls(group)) {
                if (!Calls.getState(call).isTerminal()) {
                    nonTerminalGroupCount++;
                    break; //Move to next call group.
                }
            }
        }
        return nonTerminalGroupCount;
    }

    public static ArrayList<String> getAlternativeConferences(CallEvent event) {
        String currentConference = Calls.Conferences.get(event);
        ArrayList<String> alternativeConferences = new ArrayList<>();
        // With fewer than two conferences there is nothing else to offer, so an empty list returns
        // early; past this point currentConference must be non-null, since equals is called on it.
        if (Calls.Conferences.count() < 2) {
            return alternativeConferences;
        }
        for (String conference : Calls.Conferences.list()) {
            // Example: conferences X (current), Y (one ringing call) and Z (only terminated calls)
            // give [Y].
            if (!currentConference.equals(conference)) {
                if (groupContainsCallInNonTerminalState(conference)) {
                    alternativeConferences.add(conference);
                }
            }
        }
        return alternativeConferences;
    }

    public static void join(String groupA, String groupB) {
        // Null or identical group ids leave everything unchanged.
        if (groupA == null || groupB == null) {
            return;
        }
        if (groupA.equals(groupB)) {
            return;
        }

        // Both arrays are read before any move, so moving calls does not change which calls are
        // moved.
        CallEvent[] events = Calls.Conferences.getCalls(groupB);
        CallEvent[] eventsToMove = Calls.Conferences.getCalls(groupA);

        // Calls of B move first, then those of A, all into a freshly generated group that then
        // becomes active.
        String newGroupId = Calls.Conferences.generate("newConf");

        for (CallEvent event : events) {
            Calls.Conferences.move(event, newGroupId);
        }

        for (CallEvent event : eventsToMove) {
            Calls.Conferences.move(event, newGroupId);
        }

        Calls.Conferences.setActive(newGroupId);
    }

    public static boolean noCallExist() {
        // True only when the repository lists no conference groups at all.
        int numberOfGroups = Calls.Conferences.count();

        if (numberOfGroups == 0) {
            return true;
        }

        return false;
    }

    public static boolean callUsesHDAudio(@NonNull CallEvent active) {
        final Call.MediaStatus mediaStatus = Calls.getMediaStatus(active);
        // HD needs at least one active audio direction and a positive native check on the incoming
        // and outgoing payload numbers.
        boolean hasActiveAudioStream = mediaStatus.audio.incomingActive || mediaStatus.audio.outgoingActive;
        return hasActiveAudioStream && isAudioCodecHdFromPayloads(mediaStatus.audio.incomingPayloadNumber, mediaStatus.audio.outgoingPayloadNumber);
    }

    public static String getUserName(RemoteUser ru) {
        String displayName = ru.getDisplayName();
        // Falls back to the transport URI when the display name is null or empty.
        return TextUtils.isEmpty(displayName) ? ru.getTransportUri() : displayName;
    }

    public static boolean isFullCallControl() {
        // True only for isBusiness 1, while the method below checks 2; any other value makes both
        // false and isConference() false.
        return SoftphoneGuiContext.instance().isBusiness.get() == 1;
    }

    public static boolean isFullWithoutTransferCallControl() {
        return SoftphoneGuiContext.instance().isBusiness.get() == 2;
    }

    public static boolean isConference() {
        return isFullWithoutTransferCallControl() || isFullCallControl();
    }

    /**
     * Return true if the conference of the call holds more than one call
     */
    public static boolean isConference(@NonNull final CallEvent event) {
        // Example: a call alone in its conference gives size 1 and so false.
        return Calls.Conferences.getSize(event) > 1;
    }

    public static void switchToConference(String group) {
        // Calls outside the new active group are put on hold; calls inside it are not unheld here.
        Calls.Conferences.setActive(group);
        for (CallEvent callEvent : getNonTerminalCalls()) {
            String conferenceTag = Calls.Conferences.get(callEvent);
            if (!group.equals(conferenceTag)) {
                Calls.setHeld(callEvent, true);
            }
        }
    }

    public static void unholdFirst() {
        for (String group : Calls.Conferences.list()) {
            for (CallEvent callEvent : Calls.Conferences.getCalls(group)) {
                // Resumes only the first Established call that is locally held, in group order,
                // then stops.
                if (Calls.getState(callEvent) == Call.State.Established &&
                        Calls.isHeld(callEvent).local == Call.HoldState.Held) {
                    Calls.setHeld(callEvent, false);
                    return;
                }
            }
        }
    }

    public static int getMaxAllowedCalls() {
        boolean inConferenceMode = isFullCallControl() || isFullWithoutTransferCallControl();
        int allowed = Instance.preferences.maxNumberOfConcurrentCalls.get();
        // A stored limit of 0 means 1 outside conference mode; in conference mode 0 is returned
        // as is.
        return !inConferenceMode && allowed == 0 ? 1 : allowed;
    }

    /**
     * No account id or account gives false; an account with an empty or "1" option gives true and
     * any other value false, e.g. "0".
     */
    public static boolean isZrtpCallerIdFeatureOn(@NonNull final CallEvent event) {
        String sid = event.getAccountId();
        if (sid == null) {
            return false;
        }
        AccountXml accountXml = Instance.Registration.getAccount(sid);
        if (accountXml == null) {
            return  false;
        }
        final String optionValue = accountXml.getString("zrtpCallerIdFeature");
        return TextUtils.isEmpty(optionValue) || "1".equals(optionValue);
    }

    public static boolean isZrtpMitmInAccount(CallEvent event) {
        // A null event gives false, unlike the String overload, which gives true for an unknown
        // account.
        return event != null && isZrtpMitmInAccount(event.getAccountId());
    }

    public static boolean isZrtpMitmInAccount(String sid) {
        AccountXml accountXml = Instance.Registration.getAccount(sid);
        // Value 1 means account supports MitM
        // Therefore if account is not available or it does not have MitM option
        // we return true
        // Otherwise we return according option-value.
        return accountXml == null || "1".equals(accountXml.getString("zrtpMitm"));
    }

    public static void setHeld(CallEvent callEvent, boolean onHold) {
        final String conference = Calls.Conferences.get(callEvent);
        // The whole conference is held or resumed together: holding clears the active conference
        // and resuming makes this one active.
        Calls.Conferences.setActive(onHold ? null : conference);
        for (final CallEvent event : Calls.Conferences.getCalls(conference)) {
            Calls.setHeld(event, onHold);
        }
    }

    public static void split(CallEvent callEvent) {
        // Splits the call out of its conference and holds it; the group overload below does this
        // for every call in the group.
        Calls.Conferences.split(callEvent, false);
        Calls.setHeld(callEvent, true);
    }

    public static void split(String group) {
        CallEvent[] callEvents = Calls.Conferences.getCalls(group);
        for (CallEvent callEvent : callEvents) {
            Calls.Conferences.split(callEvent, false);
            Calls.setHeld(callEvent, true);
        }
    }

    public static int getSipConferencesCount() {
        int count = 0;
        for (String group : Calls.Conferences.list()) {
            // Groups with no calls are skipped, so only groups holding at least one call are
            // counted.
            if (Calls.Conferences.getCalls(group).length != 0) {
                count++;
            }
        }
        return count;
    }

    public static int getEstablishedSipCallCount() {
        int count = 0;
        for (String group : Calls.Conferences.list()) {
            for (CallEvent call : Calls.Conferences.getCalls(group)) {
                if (Calls.getState(call) ==
                        Call.State.Established) {
                    count++;
                }
            }
        }
        return count;
    }

    public static void attendedTransfer(CallEvent source) {
        for (String group : Calls.Conferences.list()) {
            for (CallEvent target : Calls.Conferences.getCalls(group)) {
                // The target is the first Established call in list order that differs from the
                // source by event id.
                if (source.getEventId() != target.getEventId() && Calls.getState(target) == Call.State.Established) {
                    Calls.Conferences.attendedTransfer(source, target);
                    return;
                }
            }
        }
        // No established call to transfer to
        getInstance().finishRedirect();
    }

    public static boolean shouldShowVideoControls(@NonNull final CallEvent event) {
        // An account not ready for video never shows video controls; without smart contacts, any
        // call on a ready account shows them.
        final boolean readyForVideo = Instance.Registration.readyForVideo(event.getAccountId());
        if (!readyForVideo) return false;

        if (Contacts.Smart.isEnabled()) {
            // An outgoing call shows video only for remote users found among smart contacts; an
            // incoming one shows it only while still ringing or trying and the call offers video.
            if (event.getDirection() != Event.DIRECTION_OUTGOING) {
                switch (Calls.getState(event)) {
                    case IncomingRinging:
                    case IncomingTrying:
                    case IncomingIgnored:
                        return Calls.offersIncomingVideo(event);
                    default:
                        return false;
                }
            } else {
                final String transportUri = event.getRemoteUser().getTransportUri();
                return transportUri != null && Contacts.Smart.find(transportUri) != null;
            }
        }
        return true;
    }

    /**
     * Uses the same rule as isAllowedToControlHold.
     */
    public static boolean isAllowedToControlAudioRouting() {
        // Android 8 and higher are always allowed to control audio
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                // otherwise only when the system managed call integration is disabled
                || !AndroidUtil.isSystemManagedCallIntegrationEnabled();
    }

    public static boolean isAllowedToControlHold() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                // otherwise only when the system managed call integration is disabled
                || !AndroidUtil.isSystemManagedCallIntegrationEnabled();
    }

    @NonNull
    public static ArrayList<CallEvent> getAllCalls()
    {
        ArrayList<CallEvent> calls = new ArrayList<>();

        for (String group : Calls.Conferences.list()) {
            calls.addAll(Arrays.asList(Calls.Conferences.getCalls(group)));
        }

        return calls;
    }

    /**
     * @return list of calls which are not in a terminal state.
     */
    @NonNull
    public static ArrayList<CallEvent> getNonTerminalCalls() {
        ArrayList<CallEvent> calls = new ArrayList<>();
        for (String group : Calls.Conferences.list()) {
            for (CallEvent call : Calls.Conferences.getCalls(group)) {
                if (!isTerminal(call)) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    @NonNull
    public static ArrayList<CallEvent> getTerminalCalls() {
        ArrayList<CallEvent> calls = new ArrayList<>();

        for (String group : Calls.Conferences.list()) {
            for (CallEvent call : Calls.Conferences.getCalls(group)) {
                if (isTerminal(call)) {
                    calls.add(call);
                }
            }
        }

        return calls;
    }

    @NonNull
    public static ArrayList<CallEvent> getCallsInState(Call.State state) {
        ArrayList<CallEvent> calls = new ArrayList<>();

        for (String group : Calls.Conferences.list()) {
            for (CallEvent call : Calls.Conferences.getCalls(group)) {
                if (Calls.getState(call) == state) {
                    calls.add(call);
                }
            }
        }

        return calls;
    }

    /**
     * @return Returns true if any call of the group is not in a terminal state
     */
    public static boolean groupContainsCallInNonTerminalState(String group) {
        for (CallEvent call : Calls.Conferences.getCalls(group)) {
            if (!isTerminal(call))
                return true;
        }
        return false;
    }

    public static boolean isTerminal(CallEvent call) {
        return Calls.getState(call).isTerminal();
    }

    public static CallEvent getLastControlledCall() {
        // Validates the stored call lazily against the repository on each read.
        if (sLastControlledCall == null) {
            // No last known call is known
            return null;
        }

        if (isCallInRepository(sLastControlledCall)) {
            // Last controlled call is present inside the Repository meaning the call is still "alive"
            return sLastControlledCall;
        }

        // Call is no longer referenced inside the Repository. Clear the reference.
        sLastControlledCall= null;
        return null;
    }

    /**
     * Checks (using eventId) whether the call is present in the Calls.List repository
     */
    public static boolean isCallInRepository(@NonNull CallEvent call) {
        for (CallEvent cr : getAllCalls()) {
            if (cr.getEventId() == call.getEventId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls are identified by event id, not by reference, so a stored event matches the
     * repository's instance of the same call.
     */
    public static boolean isSameCall(@NonNull CallEvent call, @NonNull CallEvent otherCall) {
        return call.getEventId() == otherCall.getEventId();
    }

    /**
     * Native check; the arguments are the incoming and outgoing audio payload numbers from
     * MediaStatus.
     */
    public static native boolean isAudioCodecHdFromPayloads(@NonNull final String pri, @NonNull final String sec);

    public static native void putOnHoldWithGsmInterruptionMessage(InputStream stream);
}
