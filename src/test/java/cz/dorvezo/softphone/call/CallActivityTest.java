/*
 * Robolectric tests of the call screen, where SipNetwork plays the remote side (incoming calls,
 * answers, hang-ups, ZRTP) and records the DTMF it receives, while Instance reports call, hold and
 * audio state. setUp clears Instance.library, provisions one account "a1" with one Dtmf action
 * button, starts the application and drains the main looper. ring makes a call arrive, checks that
 * the application asked to start CallActivity for that event, and returns the intent, which open
 * feeds to a freshly set-up activity. Later calls reach an open screen through
 * controller.newIntent. click taps a control's inner round button when it has one and then idles,
 * so each assertion sees the screen after its queued UI work.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    @Before
    public void setUp() {
        Instance.library = null;
        // Provisioning has to be set before Application.start: account "a1" at sip.example.test,
        // plus an action button "vm" titled Voicemail whose Dtmf action sends "*98#", which the
        // commands-page test expects to receive.
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><title>Office</title><username>100</username>"
                        + "<host>sip.example.test</host><videoCodecOrder>97</videoCodecOrder><zrtpMitm>1</zrtpMitm></account>"
                        + "<actionButton id=\"vm\"><displayName>Voicemail</displayName>"
                        + "<action>Dtmf</action><actionValue>*98#</actionValue></actionButton></provisioning>")
                        .getBytes(StandardCharsets.UTF_8))));
        Application.start();
        // Lets work posted during start finish before a test rings a call.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call rings in: the application asks for the call screen on it. */
    private static Intent ring(String from) {
        // The last argument is false for these audio calls; the video test passes true and answers
        // with the video button.
        CallEvent call = SipNetwork.incomingCall("a1", from, null, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes the check fail when the intent carries no eventId extra.
        assertEquals(call.getEventId(), intent.getLongExtra("eventId", 0));
        return intent;
    }

    private static ActivityController<CallActivity> open(Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist and are
        // shown.
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(CallActivity screen, int id) {
        // Controls may be compound views; when one contains a round action button, that inner
        // button is the one that gets clicked.
        View view = screen.findViewById(id);
        // the round button of a call control takes its clicks
        View round = view.findViewById(R.id._action_btn);
        (round != null ? round : view).performClick();
        // Idling after every click lets call state changes posted back to the UI reach the screen
        // before the next assertion.
        idle();
    }

    @Test
    public void incomingCallIsIgnoredAnsweredOrRejectedOnTheCallScreen() {
        ActivityController<CallActivity> controller = open(ring("sip:200@sip.example.test"));
        CallActivity screen = controller.get();
        View shown = screen.getWindow().getDecorView();
        CallEvent call = screen.getSelectedCall();
        assertEquals("sip:200@sip.example.test", text(shown, R.id.name_field));
        assertEquals(screen.getString(R.string.lbl_incoming_call), text(shown, R.id.call_state));
        // While ringing, the answer, ignore and reject buttons are offered; ignoring only silences
        // the call, so answering still works afterwards.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_btn).getVisibility());

        click(screen, R.id.ignore_btn);
        assertEquals(Call.State.IncomingIgnored, Instance.Calls.getState(call));
        assertEquals(View.GONE, screen.findViewById(R.id.ignore_btn).getVisibility());

        click(screen, R.id.answer_btn);
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        // Advancing the main looper clock by three seconds moves SystemClock.elapsedRealtime
        // forward, which the chronometer reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Chronometer elapsed = screen.findViewById(R.id.call_time);
        assertTrue(elapsed.isShown());
        // counted from the answer (the wall clock the call's times use runs on while the test runs)
        long seconds = (SystemClock.elapsedRealtime() - elapsed.getBase()) / 1000;
        assertTrue(seconds >= 3 && seconds < 10);
        assertTrue(screen.findViewById(R.id.bottom_sheet_controls).findViewById(R.id.hangup_btn).isShown());

        // a second call rings in during the first one and is rejected: the screen is back on the first
        controller.newIntent(ring("sip:300@sip.example.test"));
        // The new intent switches the selected call to the one ringing in.
        CallEvent waiting = screen.getSelectedCall();
        assertEquals("sip:300@sip.example.test", text(shown, R.id.name_field));
        click(screen, R.id.reject_btn);
        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(waiting));
        assertEquals("sip:200@sip.example.test", text(shown, R.id.name_field));
        // Rejecting the waiting call must leave the screen open, because the first call is still
        // established.
        assertFalse(screen.isFinishing());

        click(screen, R.id.hangup_btn);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        // Hanging up the only remaining call finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoAnswerShowsTheRemoteVideoThatGoesFullScreenAndBack() {
        SipNetwork.incomingCall("a1", "sip:200@sip.example.test", null, true);
        CallActivity screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        // Answering with video makes the remote video view visible.
        click(screen, R.id.answer_video_btn);
        View video = screen.findViewById(R.id.video_view);
        assertTrue(video.isShown());

        // Full screen hides the call info and the normal controls, and a separate control set
        // keeps its own hangup button.
        click(screen, R.id.full_screen_btn);
        assertFalse(screen.findViewById(R.id.callInfo).isShown());
        assertFalse(screen.findViewById(R.id.call_controls).isShown());
        View controls = screen.findViewById(R.id.full_screen_controls);
        assertTrue(controls.findViewById(R.id.hangup_btn).isShown());

        // Tapping the video leaves full screen, bringing the info and controls back and hiding the
        // full-screen set.
        video.performClick();
        idle();
        assertTrue(screen.findViewById(R.id.callInfo).isShown());
        assertTrue(screen.findViewById(R.id.call_controls).isShown());
        assertFalse(controls.isShown());
    }

    @Test
    public void zrtpSecuredCallIsVerifiedAndTakenBack() {
        CallActivity screen = open(ring("sip:200@sip.example.test")).get();
        CallEvent call = screen.getSelectedCall();
        click(screen, R.id.answer_btn);
        // Before ZRTP is negotiated, the secure indicator stays hidden.
        assertFalse(screen.findViewById(R.id.audio_secure_layout).isShown());

        SipNetwork.zrtp(call);
        idle();
        View lock = screen.findViewById(R.id.audio_secure_layout);
        assertTrue(lock.isShown());
        assertEquals("ZRTP", text(lock, R.id.call_item_secure_text));
        // The short authentication string shown to the user is the 4-character confirmInfoSas from
        // the call's security status, shown as the message title and compared with the other
        // party.
        String sas = Instance.Calls.getSecurityStatus(call).audio.zrtp.confirmInfoSas;
        assertEquals(4, sas.length());
        assertEquals(sas, text(screen.getWindow().getDecorView(), R.id.message_title));
        assertEquals(screen.getString(R.string.please_compare), text(lock.getRootView(), R.id.message_text));

        // Marking the code verified hides the verified button and changes the message from
        // please_compare to unknown_party.
        click(screen, R.id.verified_btn);
        assertFalse(screen.findViewById(R.id.verified_btn).isShown());
        assertEquals(screen.getString(R.string.unknown_party), text(lock.getRootView(), R.id.message_text));

        // the party's verified code can be taken back
        screen.findViewById(R.id.message_text).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.findViewById(R.id.verified_btn).isShown());
        assertEquals(screen.getString(R.string.please_compare), text(lock.getRootView(), R.id.message_text));

        // Dismissing hides the ZRTP message.
        click(screen, R.id.dismiss_btn);
        assertFalse(screen.findViewById(R.id.message_title).isShown());
    }

    @Test
    public void securityWithoutZrtpDataOrCacheEntryIsShown() {
        CallActivity screen = open(ring("sip:200@sip.example.test")).get();
        click(screen, R.id.answer_btn);
        CallInfoView info = screen.findViewById(R.id.callInfo);
        // The same cipher suite is used for both statuses, so only the key exchange and ZRTP data
        // differ between the two cases.
        SecurityStatus.CipherSuite suite = new SecurityStatus.CipherSuite("AES_CM_128_HMAC_SHA1_80");
        // keys agreed with SDES carry no ZRTP data
        info.handleSecurity(new SecurityStatus(new SecurityStatus.Stream(true, SecurityStatus.State.Encrypted,
                SecurityStatus.KeyExchange.SDES, null, suite), null), true);
        // With SDES and no ZRTP data, tapping the lock opens a dialog whose message is the cipher
        // suite name.
        screen.findViewById(R.id.audio_secure_layout).performClick();
        assertEquals("AES_CM_128_HMAC_SHA1_80", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                android.R.id.message));

        // ZRTP through the PBX, with no cache entry for the party
        SecurityStatus zrtp = new SecurityStatus(new SecurityStatus.Stream(true, SecurityStatus.State.Encrypted,
                SecurityStatus.KeyExchange.ZRTP, new SecurityStatus.Zrtp(true, false, true, "abcd", "", null), suite), null);
        // With ZRTP through the PBX and no cache entry, the lock's dialog must mention
        // pbx_untrusted, and the ZRTP controls still ask the user to compare the code.
        info.handleSecurity(zrtp, true);
        screen.findViewById(R.id.audio_secure_layout).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)
                .contains(screen.getString(R.string.pbx_untrusted)));
        ((BottomSheetControlsView) screen.findViewById(R.id.bottom_controls)).showZrtpGui(screen.getSelectedCall(), zrtp);
        assertEquals(screen.getString(R.string.please_compare), text(info.getRootView(), R.id.message_text));
    }

    @Test
    public void callRowOfARingingCallShowsTheTimeOnceAnswered() {
        CallActivity screen = open(ring("sip:200@sip.example.test")).get();
        CallAdapter calls = (CallAdapter) ((ListView) screen.findViewById(R.id.call_list)).getAdapter();
        // The adapter is told to refresh before each getView so the row reflects the call's
        // current state.
        calls.notifyDataSetChanged();
        View row = calls.getView(0, null, null);
        // A ringing call has no running time, so the time field is GONE.
        assertEquals(View.GONE, row.findViewById(R.id.calltime).getVisibility());
        click(screen, R.id.answer_btn);
        calls.notifyDataSetChanged();
        // Passing the old row back as convertView checks that a recycled row is updated to show
        // the time once the call is answered.
        row = calls.getView(0, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.calltime).getVisibility());
    }

    @Test
    public void controlsMuteHoldAndSendDigitsUntilTheRemotePartyHangsUp() {
        CallActivity screen = open(ring("sip:200@sip.example.test")).get();
        CallEvent call = screen.getSelectedCall();
        click(screen, R.id.answer_btn);

        click(screen, R.id.mute_btn);
        // Mute and speaker act on the shared audio state in Instance, not only on the buttons.
        assertTrue(Instance.Audio.isMuted());
        click(screen, R.id.speaker_btn);
        assertEquals(AudioRoute.Speaker, Instance.Audio.getCurrentHardwareAudioRoute());
        // with a headset there are three routes to choose from
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // With a wired headset there are three routes, so the speaker button opens the route
        // selection dialog instead of switching to the speaker directly.
        audio.setWiredHeadsetOn(true);
        click(screen, R.id.speaker_btn);
        assertTrue(((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(AudioRouteSelectionDialog.class.getSimpleName())).getShowsDialog());
        // The hold button toggles: the first click puts the local side on hold and shows on_hold,
        // the second takes it off again.
        click(screen, R.id.hold_btn);
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
        assertEquals(screen.getString(R.string.on_hold), text(screen.getWindow().getDecorView(), R.id.hold_view));
        click(screen, R.id.hold_btn);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(call).local);

        click(screen, R.id.keypad_btn);
        View keys = screen.findViewById(R.id.keys);
        // Keypad keys are found by tag; each pressed key is sent as DTMF and echoed on screen, so
        // "1" then "#" gives "1#" in both places.
        keys.findViewWithTag("1").performClick();
        keys.findViewWithTag("#").performClick();
        assertEquals("1#", SipNetwork.dtmfReceived(call));
        assertEquals("1#", text(screen.getWindow().getDecorView(), R.id.calldmtf));

        // A hang-up from the remote side terminates the call and finishes the screen without any
        // local click.
        SipNetwork.hangUp(call);
        idle();
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void provisionedCommandSendsItsDigitsFromTheCommandsPage() {
        CallActivity screen = open(ring("sip:200@sip.example.test")).get();
        CallEvent call = screen.getSelectedCall();
        click(screen, R.id.answer_btn);
        // the commands button shows once the controls are laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The button is clicked only after a second of looper time has let the controls finish
        // laying out.
        click(screen, R.id.dtmf_commands_btn);
        ArrayList<View> titles = new ArrayList<>();
        // The provisioned button is found by its title "Voicemail", and its parent holds the round
        // button that runs the action.
        screen.getWindow().getDecorView().findViewsWithText(titles, "Voicemail", View.FIND_VIEWS_WITH_TEXT);
        ((View) titles.get(0).getParent()).findViewById(R.id._action_btn).performClick();
        // Two seconds of looper time pass before the provisioned "*98#" is checked as received on
        // the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("*98#", SipNetwork.dtmfReceived(call));
    }

    @Test
    public void keypadNumberIsCalledThroughTheCallScreen() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        View keypad = home.get().findViewById(R.id.keypad);
        home.get().findViewById(R.id.call_btn).performClick();
        // The call button with an empty keypad starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Keys are pressed in order, so the dialled number is "210".
        for (String key : new String[]{"2", "1", "0"})
            keypad.findViewWithTag(key).performClick();
        home.get().findViewById(R.id.call_btn).performClick();
        // the request comes back through DialAlias to the home screen, which places the call
        home.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The home screen, given the DialAlias intent, places the call and asks for CallActivity
        // on it.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), shown.getComponent().getClassName());
        CallActivity screen = open(shown).get();
        CallEvent call = screen.getSelectedCall();
        assertEquals("210", call.getRemoteUser().getTransportUri());
        // An outgoing call shows call_state_calling until SipNetwork answers it, then
        // call_state_connected.
        assertEquals(screen.getString(R.string.call_state_calling), text(screen.getWindow().getDecorView(), R.id.call_state));

        SipNetwork.answer(call);
        idle();
        assertEquals(screen.getString(R.string.call_state_connected), text(screen.getWindow().getDecorView(), R.id.call_state));
        click(screen, R.id.hangup_btn);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondCallIsSwitchedToJoinedAndSplitFromTheConference() {
        // Business mode is turned on before the screen opens; the conference and transfer controls
        // used below depend on it.
        SoftphoneGuiContext.instance().isBusiness.set(1);
        ActivityController<CallActivity> controller = open(ring("sip:200@sip.example.test"));
        CallActivity screen = controller.get();
        CallEvent first = screen.getSelectedCall();
        click(screen, R.id.answer_btn);
        controller.newIntent(ring("sip:300@sip.example.test"));
        CallEvent second = screen.getSelectedCall();
        ListView picker = screen.findViewById(R.id.call_list);
        // The call list shows both calls while the second one rings.
        assertEquals(2, picker.getAdapter().getCount());

        click(screen, R.id.answer_btn);
        // Answering the second call puts the first one on local hold.
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(first).local);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(second).local);
        // the waiting call is picked from the list: the other goes on hold
        picker.performItemClick(null, 0, 0);
        assertEquals(first, screen.getSelectedCall());
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(second).local);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(first).local);

        click(screen, R.id.join_btn);
        // Join, then pick row 0: the two calls become one conference of size 2, the conference is
        // selected, nobody is held and the list grows to 3 entries.
        picker.performItemClick(null, 0, 0);
        assertEquals(2, Instance.Calls.Conferences.getSize(first));
        assertTrue(screen.isConferenceSelected());
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(second).local);
        assertEquals(3, picker.getAdapter().getCount());

        // Split takes a call back out, leaving a conference size of 1; hanging up the selected
        // call leaves one non-terminal call, so the screen stays open.
        click(screen, R.id.split_btn);
        assertEquals(1, Instance.Calls.Conferences.getSize(first));
        click(screen, R.id.hangup_btn);
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void callIsTransferredToTheOtherCallOrToADialledNumber() {
        SoftphoneGuiContext.instance().isBusiness.set(1);
        ActivityController<CallActivity> controller = open(ring("sip:200@sip.example.test"));
        CallActivity screen = controller.get();
        CallEvent first = screen.getSelectedCall();
        click(screen, R.id.answer_btn);
        controller.newIntent(ring("sip:300@sip.example.test"));
        CallEvent second = screen.getSelectedCall();
        click(screen, R.id.answer_btn);

        // Attended transfer first holds the current call; cancelling resumes it.
        click(screen, R.id.att_transfer_btn);
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(second).local);
        click(screen, R.id.cancel_transfer_btn);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(second).local);
        click(screen, R.id.att_transfer_btn);
        ((ListView) screen.findViewById(R.id.call_list)).performItemClick(null, 0, 0);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(first));
        assertEquals("sip:200@sip.example.test", second.getAttribute("transferredTo"));
        assertTrue(screen.isFinishing());

        screen = open(ring("sip:400@sip.example.test")).get();
        CallEvent third = screen.getSelectedCall();
        click(screen, R.id.answer_btn);
        click(screen, R.id.transfer_btn);
        // the number is dialled on the home screen's keypad
        Intent keypad = shadowOf(screen).getNextStartedActivity();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, keypad).setup();
        home.newIntent(new Intent(Utils.ACTION_CALL, Uri.parse("tel:500")));
        assertEquals(Call.State.Terminated, Instance.Calls.getState(third));
        assertEquals("500", third.getAttribute("transferredTo"));
        // the dialog telling so keeps its text when the screen is recreated
        home.recreate();
        idle();
        DialogFragment told = (DialogFragment) home.get().getSupportFragmentManager()
                .findFragmentByTag(CallTransferDialog.class.getSimpleName());
        assertEquals(screen.getString(R.string.call_transferred), text(told.getView(), R.id.content));
    }

    @Test
    public void busyCallIsRetriedOrClosedAndARingingCallForwarded() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.newIntent(new Intent(Utils.ACTION_CALL, Uri.parse("tel:600")));
        CallActivity screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        CallEvent call = screen.getSelectedCall();
        // A hang-up before the outgoing call is answered shows call_state_busy with retry and
        // close offered.
        SipNetwork.hangUp(call);
        idle();
        assertEquals(screen.getString(R.string.call_state_busy), text(screen.getWindow().getDecorView(), R.id.call_state));
        // Retry places a new call to the same number "600", in state Trying, on the same screen.
        click(screen, R.id.retry_btn);
        CallEvent retry = screen.getSelectedCall();
        assertEquals("600", retry.getRemoteUser().getTransportUri());
        assertEquals(Call.State.Trying, Instance.Calls.getState(retry));
        assertFalse(screen.isFinishing());
        SipNetwork.hangUp(retry);
        idle();
        // After the retried call is hung up too, close finishes the screen.
        click(screen, R.id.close_btn);
        assertTrue(screen.isFinishing());

        SoftphoneGuiContext.instance().isBusiness.set(1);
        screen = open(ring("sip:200@sip.example.test")).get();
        CallEvent ringing = screen.getSelectedCall();
        // Forward first silences the ringing call as IncomingIgnored; the number then dialled on
        // the home screen, "700", forwards it and is stored as forwardedTo.
        click(screen, R.id.forward_btn);
        assertEquals(Call.State.IncomingIgnored, Instance.Calls.getState(ringing));
        home.newIntent(new Intent(Utils.ACTION_CALL, Uri.parse("tel:700")));
        assertEquals(Call.State.IncomingForwarded, Instance.Calls.getState(ringing));
        assertEquals("700", ringing.getAttribute("forwardedTo"));
    }
}
