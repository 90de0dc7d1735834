/*
 * Dispatches the broadcast intents of notification actions by their action string, using exact
 * matches for exit and call actions and prefix matches for message actions, since those carry a
 * suffix. Call actions look the call up by the event id extra, and do nothing to a call that is no
 * longer found. Message actions load conversations by stream key, update when they were last seen,
 * and close the message notification whose id the intent carries. All work runs on the receiving
 * thread and nothing is stored between broadcasts.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;

import java.util.ArrayList;

/**
 * Carries out the actions of the notifications NotificationHandler shows: exit, answer, dismiss
 * and hang up calls, mark conversations read and reply to them.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

    static final String ACTION_EXIT_APP = "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST";
    static final String ACTION_DECLINE = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
    static final String ACTION_ANSWER = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL";
    /**
     * This string begins with ACTION_ANSWER, so the answer actions must be told apart by exact
     * match, as the switch does, and never by prefix.
     */
    static final String ACTION_ANSWER_VIDEO = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO";
    static final String ACTION_HANG_UP = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";
    // The message actions end with the notification id, so they are matched by prefix.
    static final String ACTION_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
    static final String ACTION_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";

    /**
     * Read as a long; an intent without it yields 0.
     */
    static final String EXTRA_EVENT_ID = "eventId";
    static final String EXTRA_STREAM_KEY = "streamKey";
    /**
     * RemoteInput results and the intent's own extras are separate bundles, so this key holds the
     * reply text in one and the notification id in the other.
     */
    static final String EXTRA_REPLY = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a null String would throw, so an intent without an action is ignored.
        if (action == null) {
            return;
        }
        LOG.info("Notification action %s", action);
        switch (action) {
            case ACTION_EXIT_APP:
                Application.terminator.execute();
                return;
            case ACTION_DECLINE:
                ignoreCall(intent);
                return;
            case ACTION_ANSWER:
            case ACTION_ANSWER_VIDEO:
                answerCall(context, intent, ACTION_ANSWER_VIDEO.equals(action));
                return;
            case ACTION_HANG_UP:
                hangUp(intent);
                return;
        }
        // Reached only when no exact action matched; any other action is logged and then ignored.
        if (action.startsWith(ACTION_MARK_AS_READ)) {
            markAsRead(intent);
        } else if (action.startsWith(ACTION_REPLY)) {
            reply(intent);
        }
    }

    private static void closeCall(Intent intent) {
        CallEvent call = CallUtil.getCallById(intent.getLongExtra(EXTRA_EVENT_ID, 0));
        // Closing a call that still rings rejects it.
        if (call != null) {
            Instance.Calls.close(call);
        }
    }

    private static void ignoreCall(Intent intent) {
        CallEvent call = CallUtil.getCallById(intent.getLongExtra(EXTRA_EVENT_ID, 0));
        // Dismissing silences the call here; the caller still hears it ring until giving up.
        if (call != null) {
            Instance.Calls.ignoreIncoming(call);
        }
        // Cancelled even when the call is already gone, so a stale incoming call notification
        // still disappears.
        SoftphoneApplication.instance().getNotificationHandler().cancelNotification(NotificationHandler.ID_CALL_INCOMING);
    }

    private static void answerCall(Context context, Intent intent, boolean video) {
        CallEvent call = CallUtil.getCallById(intent.getLongExtra(EXTRA_EVENT_ID, 0));
        // The call screen opens only for a call that was found and answered.
        if (call != null) {
            Instance.Calls.answerIncoming(call, new Call.DesiredMedia(video, video));
            CallActivity.startCallActivity(context, call);
        }
    }

    private static void hangUp(Intent intent) {
        // With several conferences the action reads "hang up all".
        if (Instance.Calls.Conferences.count() > 1) {
            for (CallEvent call : CallUtil.getNonTerminalCalls()) {
                Instance.Calls.close(call);
            }
        } else {
            closeCall(intent);
        }
    }

    private static void markAsRead(Intent intent) {
        // For this action the stream key extra is a list, while reply reads it as a single string.
        ArrayList<String> streamKeys = intent.getStringArrayListExtra(EXTRA_STREAM_KEY);
        if (streamKeys != null) {
            // One shared timestamp for all conversations of the notification.
            Timestamp now = Timestamp.now();
            for (String key : streamKeys) {
                EventStream stream = EventStream.load(key);
                if (stream != null) {
                    stream.setLastSeenTimestamp(now);
                }
            }
        }
        // The notification is closed even when no keys came or none loaded.
        cancelNotification(intent);
    }

    private static void reply(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        // No results when the intent came without remote input, e.g. when the action was sent some
        // other way.
        CharSequence text = results == null ? null : results.getCharSequence(EXTRA_REPLY);
        EventStream stream = EventStream.load(intent.getStringExtra(EXTRA_STREAM_KEY));
        // An empty reply sends nothing.
        if (stream == null || text == null || text.toString().trim().isEmpty()) {
            return;
        }
        // Sent as the conversation's Send does, from the default account.
        MessageEvent message = new MessageEvent(Event.DIRECTION_OUTGOING);
        message.setAccount(Instance.Registration.getDefaultAccountId(), null);
        message.setStream(stream);
        message.setContent(text.toString().trim());
        // The conversation counts as seen before the reply is sent.
        stream.setLastSeenTimestamp(Timestamp.now());
        Instance.Events.send(message);
        cancelNotification(intent);
    }

    private static void cancelNotification(Intent intent) {
        // The notification id travels under the reply key (see NotificationHandler).
        int notificationId = intent.getIntExtra(EXTRA_REPLY, -1);
        // -1 stands for a missing id, and then no notification is cancelled.
        if (notificationId != -1) {
            SoftphoneApplication.instance().cancelMessageNotification(notificationId);
        }
    }
}
