/*
 * Checks the notifications the app posts for calls, missed calls, messages, voicemail and an alert
 * push, and that tapping their actions changes call and message state. SIP events come from the
 * SipNetwork test double; each helper drains the main looper before reading the shadow
 * notification manager, so posts and cancellations queued on it are visible. setUp provisions one
 * account, a1, with a title, a selector, a text tone and reporting of calls answered elsewhere,
 * then starts the application, so every test starts with that account.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The title "Office" prefixes the voicemail text, the selector sel1 is matched by the alert
     * push, and the text tone's ending "ping" names the message channel.
     */
    private static final String PROVISIONING = "<provisioning><account id=\"a1\"><title>Office</title>"
            + "<username>alice</username><host>sip.example.test</host><selector>sel1</selector>"
            + "<voicemailNumber>*97</voicemailNumber><textTone>content://media/ping</textTone>"
            + "<saveAndNotifyCallsAnsweredElseWhere>1</saveAndNotifyCallsAnsweredElseWhere>"
            + "</account></provisioning>";

    @Before
    public void setUp() {
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(
                Xml.parse(new ByteArrayInputStream(PROVISIONING.getBytes(StandardCharsets.UTF_8))));
        Application.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system notification manager of the Robolectric application.
     */
    private static NotificationManager notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Drains first so a notification posted or cancelled by queued work is already counted;
     * returns null when none with that id is shown.
     */
    private static Notification shown(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications()).getNotification(id);
    }

    /**
     * Fails with a NullPointerException if the extra is missing.
     */
    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /**
     * Fires the action's PendingIntent as a user tap would, then drains so its handling finishes
     * before the caller asserts.
     */
    private static void tap(Notification notification, int action) throws Exception {
        notification.actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next activity the application started, or null if none was started since the last
     * call.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void incomingCallIsAnsweredDismissedAndHungUpFromItsNotification() throws Exception {
        CallEvent call = SipNetwork.incomingCall("a1", "sip:bob@sip.example.test", "Bob", false);
        // An incoming call has its own notification id; the title is the caller's display name,
        // with Answer first and Dismiss second.
        Notification ringing = shown(NotificationHandler.ID_CALL_INCOMING);
        assertEquals("Bob", text(ringing, Notification.EXTRA_TITLE));
        assertEquals("Answer", ringing.actions[0].title.toString());
        assertEquals("Dismiss", ringing.actions[1].title.toString());

        // Answering from the notice both sets up the call and opens CallActivity, and the ringing
        // notice gives way to the in-progress one.
        tap(ringing, 0);
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertEquals(CallActivity.class.getName(), started().getComponent().getClassName());
        assertNull(shown(NotificationHandler.ID_CALL_INCOMING));
        Notification ongoing = shown(NotificationHandler.ID_CALL_IN_PROGRESS);
        assertEquals("Hang up", ongoing.actions[0].title.toString());

        // a second call rings and is dismissed; the first one's notice stays
        CallEvent other = SipNetwork.incomingCall("a1", "sip:carol@sip.example.test", null, true);
        // A video call with no display name is described as "Incoming video call" in the text.
        Notification second = shown(NotificationHandler.ID_CALL_INCOMING);
        assertEquals("Incoming video call", text(second, Notification.EXTRA_TEXT));
        // On this video call's notice the action at index 2 is the one that leaves the call
        // IncomingIgnored.
        tap(second, 2);
        assertEquals(Call.State.IncomingIgnored, Instance.Calls.getState(other));
        assertNull(shown(NotificationHandler.ID_CALL_INCOMING));

        // Hanging up from the ongoing notice terminates the first call and removes that notice.
        tap(ongoing, 0);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertNull(shown(NotificationHandler.ID_CALL_IN_PROGRESS));

        CallEvent third = SipNetwork.incomingCall("a1", "sip:dave@sip.example.test", "Dave", false);
        // Because the account saves and notifies calls answered elsewhere, the ringing notice is
        // replaced by a separate one whose text names the caller by its full SIP URI, not by its
        // display name Dave.
        SipNetwork.answeredElsewhere(third);
        assertNull(shown(NotificationHandler.ID_CALL_INCOMING));
        assertEquals("Call from sip:dave@sip.example.test answered elsewhere",
                text(shown(NotificationHandler.ID_CALL_INCOMING_ANSWERED_ELSEWHERE), Notification.EXTRA_TEXT));
    }

    @Test
    public void callRingingInTheBackgroundIsAFullScreenNoticeAndAnEndedCallBringsBackTheOther() {
        // Reporting this process as cached makes the app count as in the background while the call
        // rings.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = android.os.Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        CallEvent call = SipNetwork.incomingCall("a1", "sip:bob@sip.example.test", "Bob", false);
        Notification ringing = shown(NotificationHandler.ID_CALL_INCOMING);
        // In the background the ring uses the dated incoming-call channel and a full-screen intent
        // to CallActivity; started being null shows that the activity is not opened directly.
        assertEquals("001_call_incoming_20201202", ringing.getChannelId());
        assertEquals(CallActivity.class.getName(),
                shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertNull(started());

        // Bob's call is answered, then Carol's rings and is hung up unanswered; once hers ends,
        // the in-progress notice is about Bob again.
        Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
        SipNetwork.hangUp(SipNetwork.incomingCall("a1", "sip:carol@sip.example.test", null, false));
        assertEquals("Bob", text(shown(NotificationHandler.ID_CALL_IN_PROGRESS), Notification.EXTRA_TITLE));
    }

    @Test
    public void missedCallOpensTheHistoryWhichClearsIt() throws Exception {
        // A call hung up before it is answered counts as missed: the title counts calls and the
        // text names the caller.
        SipNetwork.hangUp(SipNetwork.incomingCall("a1", "sip:bob@sip.example.test", "Bob", false));
        Notification missed = shown(NotificationHandler.ID_MISSED_CALL);
        assertEquals("1 missed call", text(missed, Notification.EXTRA_TITLE));
        assertEquals("Bob", text(missed, Notification.EXTRA_TEXT));

        // The content intent is read from the PendingIntent, not sent, so only the activity launch
        // below can clear the notice.
        Intent opened = shadowOf(missed.contentIntent).getSavedIntent();
        // Starting HomeActivity with that intent removes the missed-call notice.
        Robolectric.buildActivity(HomeActivity.class, opened).setup();
        assertNull(shown(NotificationHandler.ID_MISSED_CALL));
    }

    @Test
    public void messageIsRepliedToAndMarkedReadFromItsNotification() throws Exception {
        MessageEvent message = SipNetwork.message("a1", "sip:bob@sip.example.test", "Lunch?");
        // A message notice's id is derived from the conversation's stream key, so each
        // conversation has one notice id that later messages reuse.
        int id = Utils.getUniqueIdFromString(message.getStreamKey());
        Notification shown = shown(id);
        assertEquals("Lunch?", text(shown, Notification.EXTRA_TEXT));
        assertEquals(MessageDetailActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second action takes typed input. The text "Sure" is packed into a fill-in intent the
        // way the system delivers remote-input results, and that intent is passed when the action
        // is sent.
        Notification.Action reply = shown.actions[1];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Sure");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        shadowOf(Looper.getMainLooper()).idle();
        // Replying from the notice opens no screen.
        assertNull(started());
        EventQuery query = new EventQuery();
        query.streamKey = message.getStreamKey();
        // events[0] is expected to be the reply, so the query returns the newest event of the
        // stream first.
        MessageEvent sent = (MessageEvent) Instance.Events.fetch(query).events[0];
        assertEquals(Event.DIRECTION_OUTGOING, sent.getDirection());
        assertEquals("Sure", sent.getContent());
        // Replying also marks the conversation read and removes its notice.
        assertEquals(0, MessageUtil.getUnreadMessagesCount(message.getStreamKey()).getUnreadMessageList().size());
        assertNull(shown(id));

        SipNetwork.message("a1", "sip:bob@sip.example.test", "Now?");
        // Action 0 on a new message's notice marks the conversation read, which removes the notice
        // and leaves no unread messages.
        tap(shown(id), 0);
        assertNull(shown(id));
        assertEquals(0, MessageUtil.getUnreadMessagesCount(message.getStreamKey()).getUnreadMessageList().size());

        // nothing is notified for the conversation on screen
        Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent().putExtra("streamKey", message.getStreamKey())).setup();
        // With MessageDetailActivity open on that stream key, the new message posts nothing.
        SipNetwork.message("a1", "sip:bob@sip.example.test", "Hello?");
        assertNull(shown(id));
    }

    @Test
    public void eachConversationsNotificationOpensItsConversation() {
        MessageEvent alice = SipNetwork.message("a1", "sip:alice@sip.example.test", "Hi");
        MessageEvent bob = SipNetwork.message("a1", "sip:bob@sip.example.test", "Yo");
        // Each conversation's notice carries its own stream key in the "streamKey" extra of its
        // content intent, so two senders do not share one notice.
        for (MessageEvent message : new MessageEvent[]{alice, bob})
            assertEquals(message.getStreamKey(), shadowOf(shown(Utils.getUniqueIdFromString(message.getStreamKey()))
                    .contentIntent).getSavedIntent().getStringExtra("streamKey"));
    }

    @Test
    public void voicemailBoxReportIsShown() {
        // Two new and one old voicemail for a1 give one notice whose text is prefixed with the
        // account title.
        SipNetwork.voicemail("a1", 2, 1);
        assertEquals("Office: 2 new, 1 old voicemails",
                text(shown(NotificationHandler.ID_VOICEMAIL), Notification.EXTRA_TEXT));
    }

    @Test
    public void alertPushShowsItsLocalisedTextInTheChannelsOfTheSettings() {
        // The push's "s" value equals the account's selector sel1, and its "alert" value names the
        // text shown. The text shows only "bob", the part of the "c" value before the host.
        Map<String, String> push = new HashMap<>();
        push.put("alert", "incoming_call_answered_elsewhere");
        push.put("s", "sel1");
        push.put("c", "bob@sip.example.test");
        Application.handlePush(push);
        Notification shown = shown(NotificationHandler.ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
        assertEquals("Call from bob answered elsewhere", text(shown, Notification.EXTRA_TEXT));

        // the account's text tone has a message channel of its own, which replaced the plain one
        assertNull(notifications().getNotificationChannel("004_message_20200111"));
        // The channel id ends in "_ping", matching the end of the account's text tone; its name
        // stays "Messages" and its audio usage is that of a notification.
        assertEquals("Messages", notifications().getNotificationChannel("004_message_20200111_ping").getName());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION,
                notifications().getNotificationChannel("004_message_20200111_ping").getAudioAttributes().getUsage());
    }
}
