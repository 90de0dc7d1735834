/*
 * Shows one call at a time and lets the user act on it. onCreate finds the views, wires their
 * listeners to this activity and registers it for library events. Every call-state, repository or
 * media event, each resume and each new intent ends in updateCallControls. That method resolves
 * the shown call through getSelectedCall, builds a CallStates of the buttons the state allows, and
 * pushes it to the top view, bottom controls, call controls, video view and call list; with no
 * call left it closes the screen. User actions go to Instance.Calls or CallUtil and often redraw
 * afterwards.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.List;

/**
 * The call screen. It shows one selected call: the one named by the "eventId" extra, else the call
 * last controlled, else the first live call.
 */
public class CallActivity extends Activity implements
        CallControlsView.CallControlListener,
        CallControlsView.OnKeypadButtonClickListener,
        CallControlsView.OnCommandsButtonClickListener,
        CallActionsView.CallActionsListener,
        BottomSheetControlsView.OnClickListener,
        DtmfView.OnCrossClickedListener,
        Listeners.OnCallStateChanged,
        Listeners.OnCallRepositoryChanged,
        Listeners.OnMediaStatusChanged,
        Listeners.OnAudioRouteChanged {
    private static final Log LOG = new Log(CallActivity.class);
    /**
     * Intent extra holding the event id of the call to show; it is read with 0 as the default, and
     * getSelectedCall falls back when CallUtil.getCallById finds nothing for the id.
     */
    public static final String EXTRA_EVENT_ID = "eventId";

    /**
     * The call the screen prefers to show. A stale id is kept as is; getSelectedCall then falls
     * back to the last controlled call or the first live one.
     */
    private long mSelectedEventId;

    private TopView mTopView;
    private CallControlsView mCallControlsView;
    private KeypadView mKeypadView;
    private DtmfView mDtmfView;
    private BottomSheetControlsView mBottomControls;
    private ListView mCallList;
    private CallAdapter mCallAdapter;
    private VideoView mVideoView;
    // The remote party's video fills the screen, with only the full screen controls over it.
    private boolean mFullScreen;
    // The state last shown, to tell an answer (the top view shrinks) from a first look.
    @Nullable private Call.State mShownState;
    /**
     * Event id of the call last passed to adjustTopView; together with mShownState it tells a
     * first look at a call from a state change of the same call.
     */
    private long mShownEventId;
    /**
     * DTMF digits sent while this screen lives, shown in the DTMF view; only the cross button
     * clears them, not a change of the selected call.
     */
    private final StringBuilder mDtmfDigits = new StringBuilder();

    /**
     * Opens the call screen on the call.
     */
    public static void startCallActivity(@NonNull Context context, @NonNull CallEvent event) {
        // The extra lets onCreate or onNewIntent pick this exact call rather than a fallback.
        Intent intent = new Intent(context, CallActivity.class).putExtra(EXTRA_EVENT_ID, event.getEventId());
        // Started from the application or a receiver, there is no task to join.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra this is 0, and the first redraw falls back to another call.
        mSelectedEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0);
        // The views must be found before the first updateCallControls; its null check on mTopView
        // returns early if a redraw comes before this point.
        setContentView(R.layout.call_screen);
        mTopView = findViewById(R.id.top_view);
        mCallControlsView = findViewById(R.id.call_controls);
        mKeypadView = findViewById(R.id.keypad);
        mDtmfView = findViewById(R.id.dtmf_view);
        mBottomControls = findViewById(R.id.bottom_controls);
        mCallList = findViewById(R.id.call_list);
        mVideoView = findViewById(R.id.video_view);
        // Tapping the full screen video brings the call's controls back.
        mVideoView.setOnClickListener(v -> {
            setFullScreen(false);
            updateCallControls();
        });
        mCallAdapter = new CallAdapter(this);
        mCallList.setAdapter(mCallAdapter);
        // The row's item decides what happens, according to the adapter's current pick type
        // (switch, join or attended transfer).
        mCallList.setOnItemClickListener((parent, view, position, id) -> onCallPicked(mCallAdapter.getItem(position)));

        mTopView.setFragmentManager(getSupportFragmentManager());
        mTopView.setCallActionsListener(this);
        mTopView.setOnCallInfoClickListener(v -> {
            // The sheet shows the last controlled call.
            CallUtil.setLastControlledCall(getSelectedCall());
            new CallInfoDialog().show(getSupportFragmentManager(), CallInfoDialog.class.getSimpleName());
        });
        mCallControlsView.setCallControlListener(this);
        mCallControlsView.setOnKeypadButtonClickListener(this);
        mCallControlsView.setOnCommandsButtonClickListener(this);
        mBottomControls.setOnClickListener(this);
        // Each keypad button's tag holds its digit as text; onDigitClicked drops any tag that is
        // not exactly one character.
        mKeypadView.setOnDigitsClickListener(v -> onDigitClicked(String.valueOf(v.getTag())));
        // Dismissing the keypad swaps the call controls back in.
        mKeypadView.setOnDismissClickedListener(v -> showKeypad(false));
        mDtmfView.setOnCrossClickedListener(this);

        // From here library callbacks reach this activity; onDestroy unregisters it before the
        // views go.
        Application.listeners.register(this);
        // First draw; with no live call at all the screen finishes at once.
        updateCallControls();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        // An intent without a call (e.g. from the overlay) keeps the call shown.
        if (intent.hasExtra(EXTRA_EVENT_ID)) {
            mSelectedEventId = intent.getLongExtra(EXTRA_EVENT_ID, 0);
        }
        updateCallControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the library's current state each time the screen comes back to the front.
        updateCallControls();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps library callbacks from reaching views being torn down; the
        // energy poll and the controls' pending refresh runnable are then removed so they no
        // longer run on the shared handler.
        Application.listeners.unregister(this);
        mTopView.getCallInfoView().stopEnergyRunnable();
        AndroidUtil.handler.removeCallbacks(mCallControlsView.mRefreshRunnable);
        super.onDestroy();
    }

    // **********************************************************************************************
    // **** Library events
    // **********************************************************************************************

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
        updateCallControls();
    }

    @Override
    public void onCallRepositoryChanged() {
        updateCallControls();
    }

    @Override
    public void onMediaStatusChanged(@NonNull CallEvent event) {
        updateCallControls();
    }

    @Override
    public void onAudioRouteChanged(@NonNull AudioRoute route) {
        // A route change only swaps the route icon; nothing else is redrawn.
        mTopView.setCallAudioRouteIcon(route);
    }

    // **********************************************************************************************
    // **** What the screen shows
    // **********************************************************************************************

    /**
     * Shows the selected call and the controls its state allows; with no call left the screen
     * closes.
     */
    @Override
    public void updateCallControls() {
        // After finishCallScreen, or before onCreate has found the views, there is nothing to
        // draw.
        if (isFinishing() || mTopView == null) {
            return;
        }
        CallEvent call = getSelectedCall();
        if (call == null) {
            finishCallScreen();
            return;
        }
        Call.State state = Instance.Calls.getState(call);
        CallStates states = getCallStates(call, state);
        RemoteUser user = call.getRemoteUser();

        mTopView.setCallUsername(CallUtil.getUserName(user));
        // With a contact label "Work" and transport URI U, the line reads "Work U"; without a
        // label it is just U.
        mTopView.setCallNumber(user.getContactLabel() == null ? user.getTransportUri()
                : user.getContactLabel() + " " + user.getTransportUri());
        // The receiving account's title is shown for incoming calls only; null clears it for
        // outgoing ones.
        mTopView.setIncomingAccountTitle(call.getDirection() == Event.DIRECTION_INCOMING ? call.getAccountName() : null);
        mTopView.setCurrentCallState(getString(getStateLabel(state)));
        mTopView.setUserImageDrawable(DrawableUtil.getAvatarDrawableForParty(user.toStreamParty()));
        mTopView.setConferenceMode(CallUtil.isConference(call));
        Timestamp established = call.getTimeEstablished();
        // One energy poll at a time: the one running stops before another starts.
        mTopView.getCallInfoView().stopEnergyRunnable();
        if (state == Call.State.Established && established != null) {
            // The chronometer counts on the elapsedRealtime clock.
            mTopView.startCallElapsedTime(SystemClock.elapsedRealtime() - System.currentTimeMillis()
                    + established.toMilliseconds());
            mTopView.getCallInfoView().startEnergyRunnable();
        } else {
            mTopView.stopCallElapsedTime();
        }
        mTopView.changeHoldState(Instance.Calls.isHeld(call));
        mTopView.changeMuteState(Instance.Audio.isMuted());
        mTopView.setCallAudioRouteIcon(Instance.Audio.getCurrentHardwareAudioRoute());
        mTopView.displayIfCallHd(CallUtil.callUsesHDAudio(call));
        mTopView.updateCallActions(states);
        // Runs after the other top view fields are set, and records the state it saw for the next
        // redraw.
        adjustTopView(call, state);

        mBottomControls.updateControls(states);
        // The header's locks and the prompt to compare the ZRTP security code follow the call's encryption.
        SecurityStatus security = Instance.Calls.getSecurityStatus(call);
        mTopView.getCallInfoView().handleSecurity(security, CallUtil.isZrtpMitmInAccount(call));
        // Hiding first keeps prompts from an earlier security status from staying up when the new
        // status shows none.
        mBottomControls.hideZrtpViews();
        mBottomControls.showZrtpGui(call, security);
        boolean talking = state == Call.State.Established;
        // Leaving Established closes the keypad; showKeypad makes the call controls visible, and
        // the next statement then sets their real visibility.
        if (!talking) {
            showKeypad(false);
        }
        mCallControlsView.setVisibility(talking && mKeypadView.getVisibility() != View.VISIBLE
                ? View.VISIBLE : View.GONE);
        mCallControlsView.updateControls(call, states, false);
        Call.MediaStatus.Stream video = Instance.Calls.getMediaStatus(call).video;
        // Video is shown only while the call is established and the library reports incoming video
        // as active.
        boolean videoFlowing = talking && video != null && video.incomingActive;
        mVideoView.setVisibility(videoFlowing ? View.VISIBLE : View.GONE);
        if (videoFlowing) {
            mVideoView.setIncomingCall(call);
        }
        mTopView.onIncomingVideoFlowChanged(videoFlowing);
        // Full screen survives a redraw only while video flows; when video stops, the top view and
        // bottom controls come back on their own.
        setFullScreen(mFullScreen && videoFlowing);

        // With several calls, the picker lists them to switch between (or a choice the user asked for).
        if (mCallAdapter.getPickType() == CallAdapter.PICK_TYPE_ANOTHER_CALL
                && CallUtil.getNonTerminalCalls().size() < 2) {
            mCallList.setVisibility(View.GONE);
        } else {
            mCallList.setVisibility(View.VISIBLE);
            mCallAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter's pick type changes what the list shows and what a tap on a row does in
     * onCallPicked.
     */
    private void pick(int type) {
        mCallAdapter.setPickType(type);
        updateCallControls();
    }

    // A call or conference picked from the list: switched to, joined or transferred to, as asked.
    private void onCallPicked(@NonNull CallAdapter.Item item) {
        CallEvent call = getSelectedCall();
        // A conference row stands for its first call.
        CallEvent picked = item.isConference() ? Instance.Calls.Conferences.getCalls(item.mConference)[0]
                : ((CallAdapter.CallItem) item).mEvent;
        int type = mCallAdapter.getPickType();
        // The pick type is reset before acting, so after any pick the list goes back to switching
        // mode.
        mCallAdapter.setPickType(CallAdapter.PICK_TYPE_ANOTHER_CALL);
        // Join merges the selected call's conference with the picked conference, then resumes the
        // selected call.
        if (call != null && type == CallAdapter.PICK_TYPE_CONFERENCE) {
            CallUtil.join(Instance.Calls.Conferences.get(call), item.mConference);
            CallUtil.setHeld(call, false);
        } else if (type == CallAdapter.PICK_TYPE_ATTENDED_TRANSFER && CallUtil.getInstance().getRedirectState() != null) {
            Instance.Calls.Conferences.attendedTransfer(CallUtil.getInstance().getRedirectState().getRedirectEvent(), picked);
        } else if (!Instance.Calls.getState(picked).isTerminal()) {
            switchTo(picked);
        }
        updateCallControls();
    }

    // Holds every other call and resumes the call's conference.
    private void switchTo(@NonNull CallEvent call) {
        // Later redraws show the picked call.
        mSelectedEventId = call.getEventId();
        CallUtil.setLastControlledCall(call);
        CallUtil.switchToConference(Instance.Calls.Conferences.get(call));
        CallUtil.setHeld(call, false);
    }

    // An incoming call fills the top with the caller; answering shrinks it to make room for the
    // controls.
    private void adjustTopView(@NonNull CallEvent call, @NonNull Call.State state) {
        // A new call, or the first redraw, is laid out without animation: tall if ringing, short
        // otherwise. For the same call, only going from ringing (for example IncomingRinging) to
        // any other state (for example Established) animates the shrink.
        boolean ringing = isIncomingRinging(state);
        if (call.getEventId() != mShownEventId || mShownState == null) {
            mTopView.adjustViewHeight(ringing ? TopView.TransitionType.IncomingNoTransition
                    : TopView.TransitionType.OutgoingNoTransition);
        } else if (isIncomingRinging(mShownState) && !ringing) {
            mTopView.adjustViewHeight(TopView.TransitionType.PerformTransition);
        }
        // Always recorded, so the next redraw compares against what is on screen now.
        mShownEventId = call.getEventId();
        mShownState = state;
    }

    /**
     * A silenced call counts as ringing, so it still gets answer and reject buttons.
     */
    private static boolean isIncomingRinging(@NonNull Call.State state) {
        return state == Call.State.IncomingTrying || state == Call.State.IncomingRinging
                || state == Call.State.IncomingIgnored;
    }

    /**
     * The controls a call in the state offers.
     */
    @NonNull
    private static CallStates getCallStates(@NonNull CallEvent call, @NonNull Call.State state) {
        // Only the flags for the state's branch are set; the rest keep CallStates' own values.
        // Three cases: ringing, live but not ringing, and ended.
        CallStates states = new CallStates();
        if (isIncomingRinging(state)) {
            states.answer = true;
            states.answer_video = Instance.Calls.offersIncomingVideo(call) && CallUtil.shouldShowVideoControls(call);
            states.reject = true;
            // Once a call is silenced the ignore button goes away.
            states.ignore = state != Call.State.IncomingIgnored;
            states.forward = CallUtil.isFullCallControl();
        } else if (!state.isTerminal()) {
            states.hangup = true;
            states.main = true;
            states.mute = true;
            states.speaker = CallUtil.isAllowedToControlAudioRouting();
            // Switch is offered only when more than one group has live calls.
            states.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1;
            if (state == Call.State.Established) {
                // Hold, record, commands, conference, transfer and video are offered only once the
                // call is established, not while it is still trying.
                states.hold = CallUtil.isAllowedToControlHold();
                states.record = true;
                states.commands = true;
                states.conference = CallUtil.isConference();
                states.transfer = CallUtil.isFullCallControl();
                states.attTransfer = CallUtil.getInstance().getRedirectMode() == CallUtil.REDIRECT_ATT_TRANSFER;
                states.video = CallUtil.shouldShowVideoControls(call);
            }
        } else {
            // A failed call waits on the screen until the user retries or closes it.
            states.retry = state.isFailed();
            states.close = true;
        }
        return states;
    }

    @StringRes
    private static int getStateLabel(@NonNull Call.State state) {
        // IncomingTrying and IncomingRinging share one label; any state not listed, such as a
        // normal hang-up, reads as ended.
        switch (state) {
            case IncomingTrying:
            case IncomingRinging:
                return R.string.lbl_incoming_call;
            case IncomingIgnored:
                return R.string.call_state_silenced;
            case Trying:
                return R.string.call_state_calling;
            case Established:
                return R.string.call_state_connected;
            case IncomingAnsweredElsewhere:
                return R.string.incoming_call_answered_elsewhere;
            case IncomingMissed:
                return R.string.call_state_missed;
            case IncomingRejected:
                return R.string.call_state_rejected;
            case IncomingForwarded:
                return R.string.call_state_forwarded;
            case Busy:
                return R.string.call_state_busy;
            case Unauthorized:
                return R.string.call_state_unauthorized;
            case Error:
                return R.string.call_state_failed;
            default:
                return R.string.call_state_ended;
        }
    }

    // The top view keeps its place while hidden, so the screen does not jump when it comes back.
    private void setFullScreen(boolean fullScreen) {
        // Top view and bottom controls change only when the mode changes, so repeated redraws do
        // not toggle them.
        if (fullScreen != mFullScreen) {
            mFullScreen = fullScreen;
            mTopView.setViewVisibility(fullScreen);
            mBottomControls.setFullScreenMode(fullScreen);
        }
        // updateCallControls shows the call controls before calling this, so full screen must hide
        // them again on every call.
        if (fullScreen) {
            mCallControlsView.setVisibility(View.GONE);
        }
    }

    /**
     * Keypad and call controls take the same place; exactly one of the two is shown.
     */
    private void showKeypad(boolean show) {
        mKeypadView.setVisibility(show ? View.VISIBLE : View.GONE);
        mCallControlsView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // **********************************************************************************************
    // **** The user's actions
    // **********************************************************************************************

    @Override
    public void onAnswerClicked() {
        answer(false);
    }

    @Override
    public void onAnswerVideoClicked() {
        answer(true);
    }

    /**
     * The same flag asks for video in both directions: a plain answer gets audio only, a video
     * answer sends and receives video.
     */
    private void answer(boolean video) {
        CallEvent call = getSelectedCall();
        if (call == null) {
            return;
        }
        // Remembered so getSelectedCall's fallback and the call info sheet show this call.
        CallUtil.setLastControlledCall(call);
        // Other calls go on hold, so only the answered one is heard.
        CallUtil.switchToConference(Instance.Calls.Conferences.get(call));
        Instance.Calls.answerIncoming(call, new Call.DesiredMedia(video, video));
    }

    @Override
    public void onIgnoreClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            Instance.Calls.ignoreIncoming(call);
        }
    }

    @Override
    public void onRejectClicked() {
        CallEvent call = getSelectedCall();
        // Closing a call that still rings rejects it.
        if (call != null) {
            Instance.Calls.close(call);
        }
    }

    @Override
    public void onHangupClicked() {
        CallEvent call = getSelectedCall();
        if (call == null) {
            return;
        }
        Instance.Calls.close(call);
        CallUtil.unholdFirst();
    }

    @Override
    public void onCloseClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            Instance.Calls.close(call);
        }
    }

    @Override
    public void onMuteClicked() {
        // The icon follows the state read back from the library after the toggle.
        Instance.Audio.setMuted(!Instance.Audio.isMuted());
        mTopView.changeMuteState(Instance.Audio.isMuted());
    }

    @Override
    public void onHoldClicked() {
        CallEvent call = getSelectedCall();
        if (call == null) {
            return;
        }
        CallUtil.setLastControlledCall(call);
        // Toggles the local hold only: a call the user has not held is held, a locally held one is
        // resumed, whatever the remote side does.
        CallUtil.setHeld(call, Instance.Calls.isHeld(call).local != Call.HoldState.Held);
        updateCallControls();
    }

    @Override
    public void onRecordClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            // Starts recording unless the call is already recording, in which case it stops.
            Instance.Calls.setRecording(call, Instance.Calls.isRecording(call) != Call.RecordingStatus.Recording);
        }
    }

    @Override
    public void onKeypadButtonClick() {
        showKeypad(true);
    }

    private void onDigitClicked(@NonNull String digit) {
        CallEvent call = getSelectedCall();
        // Nothing is sent or kept without a call or for a tag that is not a single character.
        if (call == null || digit.length() != 1) {
            return;
        }
        Instance.Calls.sendDtmf(call, digit.charAt(0));
        mDtmfDigits.append(digit);
        mDtmfView.setText(mDtmfDigits.toString());
    }

    @Override
    public void onCrossClicked() {
        // Only the kept digits are reset; the next digit starts a fresh string.
        mDtmfDigits.setLength(0);
    }

    @Override
    public void onCommandsButtonClick() {
        // Opens the controls' page of DTMF commands.
        mCallControlsView.setCurrentItem(CallControlsView.DTMF_COMMANDS_PAGE);
    }

    @Override
    public void onTransferClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            // The call waits on hold while the number to transfer it to is dialled on the keypad.
            CallUtil.getInstance().beginRedirect(call, CallUtil.REDIRECT_TRANSFER);
            showKeypadTab();
        }
    }

    @Override
    public void onAttTransferClicked() {
        CallEvent call = getSelectedCall();
        if (call == null) {
            return;
        }
        // The call waits on hold for the party to transfer it to: another live call, else a new one.
        CallUtil.getInstance().beginRedirect(call, CallUtil.REDIRECT_ATT_TRANSFER);
        // With another live call, the list lets the user pick the transfer target; with only this
        // call, the home keypad dials a new one.
        if (CallUtil.getNonTerminalCalls().size() > 1) {
            pick(CallAdapter.PICK_TYPE_ATTENDED_TRANSFER);
        } else {
            showKeypadTab();
        }
    }

    private void showKeypadTab() {
        // Opens the home screen on its keypad tab, where the number is dialled.
        startActivity(new Intent(this, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, "keypad"));
    }

    @Override
    public void onJoinClicked() {
        pick(CallAdapter.PICK_TYPE_CONFERENCE);
    }

    @Override
    public void onAddCallClicked() {
        // The other call is dialled from the home screen's keypad; this call waits on hold.
        CallEvent call = getSelectedCall();
        if (call != null) {
            // Held before leaving, so the new call does not mix with this one.
            CallUtil.setHeld(call, true);
        }
        showKeypadTab();
    }

    @Override
    public void onSplitClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            // The selected call leaves its conference; the redraw updates the conference mode and
            // list.
            CallUtil.split(call);
            updateCallControls();
        }
    }

    @Override
    public void onSwitchClicked() {
        pick(CallAdapter.PICK_TYPE_SWITCH);
    }

    @Override
    public void onAttendedTransferClicked() {
        CallUtil.RedirectStateHolder redirect = CallUtil.getInstance().getRedirectState();
        if (redirect != null) {
            // Completes the transfer of the call saved when the attended transfer began.
            CallUtil.attendedTransfer(redirect.getRedirectEvent());
        }
    }

    @Override
    public void onCancelTransferClicked() {
        // Resetting the pick type lets the next redraw hide the list again when only one call is
        // live.
        mCallAdapter.setPickType(CallAdapter.PICK_TYPE_ANOTHER_CALL);
        CallUtil.getInstance().cancelRedirect();
        updateCallControls();
    }

    @Override
    public void onRetryClicked() {
        CallEvent call = getSelectedCall();
        if (call == null) {
            return;
        }
        // The failed call makes way for a new one to the same party, shown here in its place.
        CallEvent retry = Instance.Calls.place(call.getAccountId(), call.getRemoteUser().getTransportUri(),
                Instance.Calls.getDesiredMedia(call).outgoingVideoEnabled);
        if (retry != null) {
            mSelectedEventId = retry.getEventId();
        }
        Instance.Calls.close(call);
        updateCallControls();
    }

    @Override
    public void onForwardClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            // The call stops ringing here while the number to forward it to is dialled on the keypad.
            CallUtil.getInstance().beginRedirect(call, CallUtil.REDIRECT_FORWARD);
            showKeypadTab();
        }
    }

    @Override
    public void onFullScreenClicked() {
        // Full screen is set before the redraw, which keeps it only while incoming video flows.
        setFullScreen(true);
        updateCallControls();
    }

    @Override
    public void onCameraClicked() {
    }

    @Override
    public void onCrmInfoClicked() {
    }

    @Override
    public void onToggleEnrollmentClicked() {
    }

    @Override
    public void onZrtpCliClicked() {
        CallEvent call = getSelectedCall();
        if (call == null) {
            return;
        }
        // The party's security code was verified before; the user may take that back.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.zrtp_verified)
                .setMessage(Instance.Security.ZRTP.getCallerId(call))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.zrtp_not_verified,
                        (d, which) -> Instance.Security.ZRTP.setSasVerified(call, false))
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    public void onVerifiedClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            Instance.Security.ZRTP.setSasVerified(call, true);
        }
    }

    @Override
    public void onDismissClicked() {
        CallEvent call = getSelectedCall();
        if (call != null) {
            Instance.Security.ZRTP.dismissSas(call);
        }
    }

    @Override
    public void finishCallScreen() {
        // updateCallControls can ask to finish on each redraw; the check keeps finish from being
        // called again.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * @return the call the screen shows, or null when there is no live call
     */
    @Nullable
    public CallEvent getSelectedCall() {
        // Three tries in order: the selected id, then the last controlled call, then the first
        // call from CallUtil's list of live calls.
        CallEvent call = CallUtil.getCallById(mSelectedEventId);
        if (call == null) {
            call = CallUtil.getLastControlledCall();
        }
        if (call == null) {
            List<CallEvent> calls = CallUtil.getNonTerminalCalls();
            call = calls.isEmpty() ? null : calls.get(0);
        }
        return call;
    }

    /**
     * @return true when the selected call is part of a conference of several calls
     */
    public boolean isConferenceSelected() {
        CallEvent call = getSelectedCall();
        // Calls getSelectedCall, so the answer follows the same fallbacks.
        return call != null && CallUtil.isConference(call);
    }

    /**
     * Colours the status bar like the conference row at the top of the screen.
     */
    public void setConferenceStatusBarColor() {
        // Sets the window's status bar to the call screen's background colour.
        getWindow().setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
    }

    /**
     * Puts the on-screen bounds of the shown end call button into the rectangle; empty when none is
     * shown.
     */
    public void calculateEndCallButtonLocation(@NonNull Rect rect) {
        // The search starts at the window's root, so it covers the whole screen.
        View button = findShown(getWindow().getDecorView(), R.id.hangup_btn);
        // getGlobalVisibleRect returns false when no part of the button is on screen; the
        // rectangle is then emptied rather than left with stale bounds.
        if (button == null || !button.getGlobalVisibleRect(rect)) {
            rect.setEmpty();
        }
    }

    // The full screen and the bottom sheet controls both hold a hang-up button; only one is shown.
    @Nullable
    private static View findShown(@NonNull View view, int id) {
        // A hidden view prunes its whole subtree, so a button inside a hidden container is skipped
        // even if it is marked visible itself; the first visible match in depth-first order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
