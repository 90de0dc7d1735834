/*
 * Builds and posts the app's status-bar notifications for call states, missed calls, unread
 * messages, voicemail, push alerts and plain informational texts. Each public entry point gathers
 * the text, icons, actions and channel for one kind of event and passes them to the full
 * showNotification overload. That overload assembles a NotificationCompat builder and posts it
 * under a fixed integer id, so a later post with the same id replaces the earlier one and
 * cancelNotification removes it. On Android O and later the handler also owns the notification
 * channels. The message channel id and tone in mChannelMessageId and mSoundUri are shared state:
 * updateNotificationAttributes sets them, and they are read when channels are rebuilt and when
 * message notifications are posted. Call buttons and message actions are broadcast PendingIntents
 * aimed at NotificationBroadcastReceiver.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.crashlytics.android.Crashlytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the system NotificationManager and the current message channel settings. Constructing it
 * removes every notification the app has posted and, on O and later, rebuilds the channel set.
 */
public class NotificationHandler {
    private static final Log LOG = new Log(NotificationHandler.class);
    /**
     * Ids passed to NotificationManager.notify and cancel. showNotification also uses the id as
     * the request code of the tap PendingIntent, so each id keeps its own tap intent. Trying and
     * Established calls both post under ID_CALL_IN_PROGRESS, so at most one in-progress call
     * notification exists at a time.
     */
    public static final int ID_MESSAGE = 100;
    public static final int ID_MESSAGE_AUTOHIDE = 101;
    public static final int ID_MISSED_CALL = 200;
    public static final int ID_CALL_IN_PROGRESS = 300;
    public static final int ID_CALL_PUT_ON_HOLD = 301;
    public static final int ID_CALL_INCOMING = 302;
    public static final int ID_CALL_INCOMING_ANSWERED_ELSEWHERE = 303;
    public static final int ID_VOICEMAIL = 400;
    public static final int ID_PUSH = 500;
    public static final int ID_INFO = 600;

    /**
     * Channel ids for O and later. deleteNotificationChannels keeps only the ids in its own list.
     * Renaming one of these constants therefore drops the old channel, together with any settings
     * the user changed on it, and reviewNotificationChannels creates a new one.
     */
    private static final String CHANNEL_MESSAGE_SILENT = "message_silent";
    private static final String CHANNEL_PUSH = "000_push_20200111";
    private static final String CHANNEL_CALL_INCOMING = "001_call_incoming_20201202";
    private static final String CHANNEL_CALL_IN_PROGRESS = "002_call_in_progress_20200111";
    private static final String CHANNEL_MISSED_CALL = "003_call_missed_20200111";
    private static final String CHANNEL_MESSAGE = "004_message_20200111";
    private static final String CHANNEL_VOICEMAIL = "005_voicemail_20200111";
    private static final String CHANNEL_INFO = "006_info_20200111";
    /**
     * Group key shared by the per-conversation message notifications and their summary, so Android
     * N and later stacks them under one entry.
     */
    public static final String MESSAGE_GROUP_NAME = AndroidUtil.getApplicationId() + "_MESSAGE_GROUP";
    /**
     * Channel used for message notifications. It starts as CHANNEL_MESSAGE and
     * updateNotificationAttributes switches it to the silent channel or to a per-tone id.
     * deleteNotificationChannels keeps whichever id it holds at the moment of the call.
     */
    private String mChannelMessageId = CHANNEL_MESSAGE;

    /**
     * Sentinel for the badge argument of showNotification meaning no number is set on the
     * notification.
     */
    public static final int NO_COUNT = -1;

    /**
     * Upper bound on the missed events fetched for the missed-call list. Above this count the
     * missed-call notification shows neither a list nor body text.
     */
    public static final int MAX_NOTIFICATION_LINES = 5;

    /**
     * Sound resource URI built from the package name. Passing it as the custom sound makes
     * showNotification clear the DEFAULT_SOUND bit, which the on-hold notification relies on.
     */
    private static final Uri DUMMY_SOUND = Uri.parse(
        String.format(Locale.ROOT, "android.resource://%s/empty.wav", AndroidUtil.getContext().getPackageName()));
    /**
     * Custom message tone chosen by updateNotificationAttributes. Null means channels and
     * notifications keep the platform's default sound.
     */
    private Uri mSoundUri;

    @NonNull
    private final NotificationManager mManager;

    /**
     * cancelAll removes any notification of this app still showing when the handler is created.
     * Channel review runs only from O onward, because NotificationChannel does not exist earlier.
     */
    public NotificationHandler() {
        mManager = (NotificationManager)AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reviewNotificationChannels();
        }
    }

    /**
     * Reflects the latest updateNotificationAttributes call, and is CHANNEL_MESSAGE until that
     * method has run.
     */
    public String getChannelMessageId() {
        return mChannelMessageId;
    }

    /**
     * Creates the channel, or re-registers an existing id. Sound has three cases: enableSound
     * false mutes the channel by setting a null sound; enableSound true with mSoundUri set uses
     * that tone with notification-usage audio attributes; enableSound true with no mSoundUri
     * leaves the channel's default sound. Android keeps a channel's sound once the channel exists,
     * so a different tone needs a different channel id, which updateNotificationAttributes
     * derives.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance, boolean enableLight,
        boolean enableVibration, boolean showBadge, boolean enableSound) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableLights(enableLight);
        notificationChannel.enableVibration(enableVibration);
        if (!enableSound) {
            notificationChannel.setSound(null, null);
        } else if (mSoundUri != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
            notificationChannel.setSound(mSoundUri, audioAttributes);
        }
        notificationChannel.setShowBadge(showBadge);
        mManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Removes every channel except the platform default channel and the ids listed below. The list
     * reads mChannelMessageId at call time, so a message channel for an earlier tone, or the
     * silent channel when it is not current, is deleted. Any channel whose id is a stream key, as
     * isNotificationChannelExist looks for, is removed as well, since such ids are not listed.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void deleteNotificationChannels() {
        List<String> channels = Arrays.asList(
                Instance.Notifications.CHANNEL_ID,
                mChannelMessageId,
                CHANNEL_MISSED_CALL,
                CHANNEL_CALL_IN_PROGRESS,
                CHANNEL_CALL_INCOMING,
                CHANNEL_VOICEMAIL,
                CHANNEL_PUSH,
                CHANNEL_INFO
        );
        List<NotificationChannel> notificationChannelList = mManager.getNotificationChannels();
        for (NotificationChannel channel : notificationChannelList) {
            if (!NotificationChannel.DEFAULT_CHANNEL_ID.equals(channel.getId()) && !channels.contains(channel.getId())) {
                mManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * Deletion runs first, so stale channels are gone before the current set is created. The
     * incoming-call and in-progress channels get no light, vibration, badge or sound; the others
     * get all four. Only CHANNEL_MESSAGE is created here; a silent or per-tone message channel is
     * created only by updateNotificationChannel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void reviewNotificationChannels() {
        deleteNotificationChannels();
        createNotificationChannel(CHANNEL_MESSAGE, AndroidUtil.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT,
            true, true, true, true);
        createNotificationChannel(CHANNEL_CALL_INCOMING, AndroidUtil.getString(R.string.channel_calls_incoming), NotificationManager.IMPORTANCE_MAX,
            false, false, false, false);
        createNotificationChannel(CHANNEL_CALL_IN_PROGRESS, AndroidUtil.getString(R.string.channel_call_in_progress), NotificationManager.IMPORTANCE_DEFAULT,
            false, false, false, false);
        createNotificationChannel(CHANNEL_MISSED_CALL, AndroidUtil.getString(R.string.channel_missed_calls), NotificationManager.IMPORTANCE_DEFAULT,
            true, true, true, true);
        createNotificationChannel(CHANNEL_PUSH, AndroidUtil.getString(R.string.channel_push), NotificationManager.IMPORTANCE_HIGH,
            true, true, true, true);
        createNotificationChannel(CHANNEL_VOICEMAIL, AndroidUtil.getString(R.string.channel_voicemails), NotificationManager.IMPORTANCE_DEFAULT,
            true, true, true, true);
        createNotificationChannel(CHANNEL_INFO, AndroidUtil.getString(R.string.channel_info), NotificationManager.IMPORTANCE_DEFAULT,
            true, true, true, true);
    }

    /**
     * Shows a notification for the given call or message event.
     */
    public void doNotification(@NonNull Event event, @Nullable Call.State callState) {
        // Dispatches by runtime type, and any other Event subtype is ignored. callState matters
        // only for calls; the CallEvent overload switches on it, so a CallEvent needs a state
        // here.
        if (event instanceof CallEvent) {
            doNotification((CallEvent)event, callState);
        } else if (event instanceof MessageEvent) {
            doNotification((MessageEvent)event);
        }
    }

    /**
     * Shows a new message notification, unless the message's conversation is currently open.
     */
    public void doNotification(@NonNull MessageEvent event) {
        // not showing messages that were read elsewhere
        if (Types.toBool(event.transients.get("readElsewhere"), false)) {
            return;
        }
        // Skips the notification when the newest MessageDetailActivity is resumed and already
        // shows this event's stream, matched by stream key. A paused activity, or one showing
        // another conversation, still lets the notification through.
        MessageDetailActivity messageDetail = Activity.getLast(MessageDetailActivity.class);
        if (messageDetail != null && messageDetail.isActivityResumed()) {
            if (messageDetail.getEventStream() != null && messageDetail.getEventStream().key.equals(event.getStream().key)) {
                return;
            }
        }

        // Unread messages are counted for this event's stream key. The result drives the text,
        // grouping and badge in the private overload.
        UnreadMessagesInfo unreadMessagesInfo = MessageUtil.getUnreadMessagesCount(event.getStreamKey());
        doNotification(event, unreadMessagesInfo);
    }

    /**
     * Shows, updates or cancels the call notification according to the call state.
     */
    @SuppressWarnings("deprecation")
    public void doNotification(@NonNull CallEvent event, @NonNull Call.State state) {
        // Starts from defaults with notify false. Only IncomingRinging, Trying and Established set
        // notify and post a notification. The ending states only cancel the call notifications and
        // may surface another live call, and any state not listed in the switch changes nothing.
        Context context = AndroidUtil.getContext();
        String title = context.getString(R.string.app_name);
        int icon = R.drawable.ic_notification_call;
        AndroidUtil.getBitmap(R.drawable.icon_notification);
        String text = "";
        String ticker = "";
        String channelId = CHANNEL_CALL_IN_PROGRESS;
        int notificationId = 0;
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        // Stays null except in the full-screen ringing case, where it becomes the full-screen
        // intent, not the tap intent.
        PendingIntent pendingIntent = null;
        String category = null;
        boolean ongoing = false;
        boolean notify = false;
        ArrayList<NotificationCompat.Action> actions = null;
        // The remote party's transport URI is the fallback name for the avatar. It is replaced by
        // the display name when the party matched a contact.
        StreamParty party = event.getRemoteUser().toStreamParty();
        String contactName = party.getCurrentTransportUri();
        Uri customNotificationSound = null;
        Bundle extraData = new Bundle();
        // The diversion URI is appended to the text as a bullet. Trying shows it only when the
        // account enables the diversion header, while ringing and established calls show it
        // whenever it is present. Without it, the account name is appended when
        // Utils.showAccountTitle() allows.
        String diversionAttribute = event.getAttribute(CallUtil.DIVERSION_URI);
        switch (state) {
            // All three call ids are cleared, including an earlier answered-elsewhere entry.
            // showCallAnsweredElseWhereNotification then posts a fresh one if the account setting
            // allows.
            case IncomingAnsweredElsewhere:
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                showCallAnsweredElseWhereNotification(event);
                break;
            // The missed-call notification is refreshed before the call notifications are cleared.
            // tryNotifyOtherCall then re-posts a notification for any call still active.
            case IncomingMissed:
                showMissedCallNotification(context);
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                break;
            // Every ending state clears the three call ids so no stale ringing or in-progress
            // entry remains. tryNotifyOtherCall then re-posts for a call that is still alive.
            case IncomingRejected:
            case Terminated:
            case Error:
            case Busy:
            case Unauthorized:
            case IncomingForwarded:
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                break;
            case IncomingRinging:
                text = AndroidUtil.getString(Instance.Calls.offersIncomingVideo(event) ?
                    R.string.notification_call_incoming_video : R.string.notification_call_incoming);
                if (!TextUtils.isEmpty(diversionAttribute)) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, diversionAttribute);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, event.getAccountName());
                }
                title = getCallNotificationTitle(event);
                ticker = text;
                // The full-screen route applies only on Android Q and later (SDK above P), with
                // the app in the background and the incoming-call-as-notification setting on. The
                // ringing notification then goes to CHANNEL_CALL_INCOMING, created with
                // IMPORTANCE_MAX, and gets the full-screen intent built below. Otherwise it uses
                // the in-progress channel.
                boolean useCustomNotification = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                    && Utils.isAppInBackground()
                    && SoftphoneGuiContext.instance().incomingCallAsNotification.get();
                channelId = useCustomNotification ? CHANNEL_CALL_INCOMING : CHANNEL_CALL_IN_PROGRESS;
                // Ongoing and high priority keep the ringing entry pinned until a later state
                // cancels ID_CALL_INCOMING.
                priority = NotificationCompat.PRIORITY_HIGH;
                category = NotificationCompat.CATEGORY_CALL;
                ongoing = true;
                notify = true;
                notificationId = ID_CALL_INCOMING;
                actions = new ArrayList<>();
                long eventId = event.getEventId();
                // The event id goes into the tap intent's extras and into every action's
                // broadcast, so CallActivity and NotificationBroadcastReceiver both act on this
                // call.
                extraData.putLong(CallActivity.EXTRA_EVENT_ID, eventId);
                if (party.contactId != null) {
                    AvatarDrawable.getNotificationBitmap(party.contactId, party.displayName,
                            party.getCurrentTransportUri(), Units.dp(40));
                    contactName = party.displayName;
                }
                // With a video offer the buttons are answer with video, answer audio only and
                // dismiss; otherwise answer and dismiss. The audio-only and plain answer buttons
                // both send ACTION_ANSWER.
                if (Instance.Calls.offersIncomingVideo(event)) {
                    actions.add(createAnswerVideoAction(context, eventId));
                    actions.add(createAnswerNoVideoAction(context, eventId));
                } else {
                    actions.add(createAnswerAction(context, eventId));
                }
                actions.add(createDismissAction(context, eventId));
                if (useCustomNotification) {
                    // The full-screen intent opens CallActivity for this event.
                    // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with request code 0
                    // for the same activity, so the new event id is used.
                    Intent activityIntent = new Intent(context, CallActivity.class);
                    Bundle b = new Bundle();
                    b.putLong(CallActivity.EXTRA_EVENT_ID, eventId);
                    activityIntent.putExtras(b);
                    pendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                }

                break;
            case Trying:
                text = context.getString(R.string.notification_call_outgoing);
                // if acconut diversion id is disabled in settings, don't show its value
                if (!TextUtils.isEmpty(diversionAttribute) && AccountUtil.isAccountLevelDiversionHeaderEnabled(event.getAccountId())) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, diversionAttribute);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, event.getAccountName());
                }
                title = getCallNotificationTitle(event);
                ticker = text;
                channelId = CHANNEL_CALL_IN_PROGRESS;
                notificationId = ID_CALL_IN_PROGRESS;
                actions = new ArrayList<>();
                // An outgoing call gets only a hang-up button and is not ongoing, unlike an
                // established call, so it can be swiped away.
                actions.add(createHangupAction(context, event.getEventId()));
                notify = true;
                break;
            case Established:
                text = context.getString(R.string.notification_call_progress);
                if (!TextUtils.isEmpty(diversionAttribute)) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, diversionAttribute);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, event.getAccountName());
                }
                title = getCallNotificationTitle(event);
                ticker = text;
                channelId = CHANNEL_CALL_IN_PROGRESS;
                ongoing = true;
                notificationId = ID_CALL_IN_PROGRESS;
                actions = new ArrayList<>();
                actions.add(createHangupAction(context, event.getEventId()));
                notify = true;
                // Once the call is established the ringing entry is removed, and the in-progress
                // notification takes its place under ID_CALL_IN_PROGRESS.
                cancelNotification(ID_CALL_INCOMING);
                break;
        }

        if (notify) {
            Bitmap avatar = AvatarDrawable.getNotificationBitmap(party.contactId, contactName,
                        party.getCurrentTransportUri(), Units.dp(40));

            // Only address-book contacts get a lookup URI. It is passed as the notification's
            // person.
            String lookupUri = null;
            if (party.contactId != null && party.contactId.source == ContactSource.ADDRESS_BOOK) {
                lookupUri = ContactsUtil.getLookupUri(party.contactId.id);
            }

            // Tapping opens CallActivity as a new task. extraData carries the event id only for
            // ringing calls, and autoCancel is true for every call notification posted here.
            showNotification(new Intent(context, CallActivity.class)
                .setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extraData), title,
                text, ticker, null, actions, 0, customNotificationSound,
                notificationId, avatar, icon, true, ongoing, priority, pendingIntent, category,
                channelId, NO_COUNT, lookupUri);
        }
    }

    /**
     * Re-posts a call notification after one ends, looking only at the first call of each
     * conference. A ringing call is re-notified at once. For Trying and Established the last call
     * seen of each kind is kept, and Trying wins over Established because both post under
     * ID_CALL_IN_PROGRESS. Example: conferences [A Established, B Trying] post B as Trying. If any
     * first call is terminal the method returns, and the remembered Trying or Established call is
     * not posted.
     */
    private void tryNotifyOtherCall() {
        if (Instance.Calls.getNonTerminalCount() > 0) {
            // Notify next call if there is any.
            String[] conferenceIds = Instance.Calls.Conferences.list();
            CallEvent nextTryingCall = null;
            CallEvent nextEstablishedCall = null;

            for (String id : conferenceIds) {
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);
                // Conferences without calls are skipped.
                if (calls.length == 0) {
                    continue;
                }
                Call.State callState = Instance.Calls.getState(calls[0]);
                if (callState.isTerminal()) { //Notify only if there are none terminal calls.
                    return;
                }
                if (callState == Call.State.IncomingRinging) {
                    doNotification(calls[0], callState);
                } else if (callState == Call.State.Established) {
                    nextEstablishedCall = calls[0];
                } else if (callState == Call.State.Trying) {
                    nextTryingCall = calls[0];
                }
            }
            if (nextTryingCall != null) {
                doNotification(nextTryingCall, Call.State.Trying);
            } else if (nextEstablishedCall != null) {
                doNotification(nextEstablishedCall, Call.State.Established);
            }
        }
    }



    public void showMissedCallNotification(Context context) {
        String text = null;
        String title = null;
        String ticker = null;
        Bitmap avatar = null;
        // A count of zero or less cancels ID_MISSED_CALL instead of posting. The same count
        // becomes the badge number.
        int count = SoftphoneGuiContext.instance().missedCount.get();
        NotificationCompat.InboxStyle infoStyle = null;
        if (count > 0) {
            CallEventQuery query = new CallEventQuery();
            query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            query.resultMask = Event.RESULT_MISSED;
            EventPaging eventPaging = new EventPaging();
            // Fetches at most MAX_NOTIFICATION_LINES missed events from call history: a count of 3
            // fetches 3, a count of 12 fetches 5.
            eventPaging.limit = Math.min(count, MAX_NOTIFICATION_LINES);
            EventFetchResult fetchResult = Instance.Events.fetch(query, eventPaging);
            // If history holds no missed events despite a positive counter, the method returns and
            // leaves any missed-call notification already posted.
            if (fetchResult.events.length == 0) {
                return;
            }
            // Below Android N the app name is bulleted onto the title, since those notification
            // layouts have no header showing it.
            title = AndroidUtil.getString(R.plurals.lbl_missed_calls, count);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                title = AndroidUtil.getString(R.string.notification_bullet, title, AndroidUtil.getString(R.string.app_name));
            }
            // For a single missed call the text is the caller's address; for several it repeats
            // the plural count label.
            text = count > 1 ? AndroidUtil.getString(R.plurals.lbl_missed_calls, count) :
                MessageUtil.getEventAddress(fetchResult.events[0]);

            ticker = context.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(fetchResult.events[0]));
            // For a single call the caller's contact photo becomes the large icon when the caller
            // is a contact, and the diversion URI or account name is appended to the text.
            if (count == 1) {
                ContactId contactId = fetchResult.events[0].getRemoteUser(0).getContactId();
                if (contactId != null) {
                  avatar = DrawableUtil.getContactPhoto(AndroidUtil.getBitmap(R.drawable.icon_notification), contactId);
                }
                String diversionAttribute = fetchResult.events[0].getAttribute(CallUtil.DIVERSION_URI);
                // if acconut diversion id is disabled in settings, don't show its value
                if (!TextUtils.isEmpty(diversionAttribute) && AccountUtil.isAccountLevelDiversionHeaderEnabled(fetchResult.events[0].getAccountId())) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, diversionAttribute);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, fetchResult.events[0].getAccountName());
                }
            } else if (count <= MAX_NOTIFICATION_LINES) {
                infoStyle = new NotificationCompat.InboxStyle();
                for (Event event : fetchResult.events) {
                    String diversionAttribute = event.getAttribute(CallUtil.DIVERSION_URI);
                    // if acconut diversion id is disabled in settings, don't show its value
                    if (!TextUtils.isEmpty(diversionAttribute) && AccountUtil.isAccountLevelDiversionHeaderEnabled(event.getAccountId())) {
                        infoStyle.addLine(AndroidUtil.getString(R.string.notification_bullet, MessageUtil.getEventAddress(event), diversionAttribute));
                    } else if (Utils.showAccountTitle()) {
                        infoStyle.addLine(AndroidUtil.getString(R.string.notification_bullet, MessageUtil.getEventAddress(event), event.getAccountName()));
                    } else {
                        infoStyle.addLine(MessageUtil.getEventAddress(event));
                    }
                }
            } else {
                text = null;
            }
            // Tapping opens HomeActivity with ACTION_MISSED_CALL. DEFAULT_ALL requests default
            // sound, lights and vibration; the notification is not ongoing and is auto-cancelled.
            showNotification(new Intent(context, HomeActivity.class).setAction(HomeActivity.ACTION_MISSED_CALL)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), title, text, ticker, infoStyle, null,
                    Notification.DEFAULT_ALL, null, ID_MISSED_CALL, avatar,
                    R.drawable.ic_notification_call_missed, false, true,
                    NotificationCompat.PRIORITY_DEFAULT, null, null, CHANNEL_MISSED_CALL, count, null);
        } else {
            cancelNotification(ID_MISSED_CALL);
        }
    }

    /**
     * Builds a status notification and returns it without posting it. It uses the library channel
     * Instance.Notifications.CHANNEL_ID, which deleteNotificationChannels keeps. Tapping opens the
     * launcher alias. Below N the text is the body under an app-name title, and from N on it is
     * the title itself. With exit true, an Exit button broadcasts ACTION_EXIT_APP.
     */
    public static Notification createStatusNotification(Context appContext, @NonNull String text,
        @DrawableRes int icon, int priority, boolean exit) {
        Intent notificationIntent = new Intent().setComponent(
            new ComponentName(appContext, SoftphoneApplication.ALIAS_LAUNCHER)).setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, Instance.Notifications.CHANNEL_ID);
        builder.setContentIntent(PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(text);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentText(text);
            builder.setContentTitle(AndroidUtil.getString(R.string.app_name));
        } else {
            builder.setContentTitle(text);
        }
        builder.setSmallIcon(icon);
        builder.setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification));
        builder.setPriority(priority);
        if (exit) {
            Intent broadcastIntent = new Intent(NotificationBroadcastReceiver.ACTION_EXIT_APP, null, appContext, NotificationBroadcastReceiver.class);
            PendingIntent exitPendingIntent = PendingIntent.getBroadcast(appContext, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action exitAction = new NotificationCompat.Action(R.drawable.ic_exit, AndroidUtil.getString(R.string.exit), exitPendingIntent);
            builder.addAction(exitAction);
        }
        return builder.build();
    }

    /**
     * Shows a message notification for the unread messages, unless there are none or do not disturb is active for
     * the event's account.
     */
    private void doNotification(MessageEvent event, UnreadMessagesInfo unreadMessagesInfo) {

        // Requires at least one unread message and no active do-not-disturb for the event's
        // account. This path always passes ID_MESSAGE, so the notification gets actions and high
        // priority.
        if (unreadMessagesInfo.getUnreadMessageList().size() > 0 && !Instance.Registration.isDndActive(event.getAccountId())) {
            doNotification(event, unreadMessagesInfo, ID_MESSAGE);
        }
    }

    private void doNotification(MessageEvent event, UnreadMessagesInfo unreadMessagesInfo, int notificationId) {
        // The stream attribute "notify" lets a conversation opt out; a missing attribute counts as
        // true.
        if (!Types.toBool(event.getStream().getAttribute("notify"), true)) {
            return;
        }

        Context context = AndroidUtil.getContext();
        int icon = R.drawable.ic_notification_message;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        NotificationCompat.InboxStyle infoStyle = new NotificationCompat.InboxStyle();
        Uri customNotificationSound = null;
        String title;
        String text;
        StreamParty party = event.getRemoteUser(0).toStreamParty();
        String contactName = party.getCurrentTransportUri();
        // multiple means more than one conversation has unread messages: the title is then the app
        // name, the text counts messages and conversations, and each line names its sender. With
        // one conversation the title is the chat name and the text the plural message count. Up to
        // and including M, the title falls back to the app name and lines show senders.
        boolean multiple = unreadMessagesInfo.getConversationCount() > 1;
        boolean showSender = multiple;
        int unreadCount = unreadMessagesInfo.getUnreadMessageList().size();
        if (multiple) {
            title = AndroidUtil.getString(R.string.app_name);
            text = AndroidUtil.getString(R.string.lbl_msg_conversation, unreadCount, unreadMessagesInfo.getConversationCount());
        } else {
            title = MessageUtil.getChatName(event.getStream());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                showSender = true;
                title = AndroidUtil.getString(R.string.app_name);
            }
            text = AndroidUtil.getString(R.plurals.messages, unreadCount);
            if (party.contactId != null) {
                DrawableUtil.getContactPhoto(largeIcon, party.contactId);
                contactName = party.displayName;
            }
        }

        Bitmap avatar = AvatarDrawable.getNotificationBitmap(party.contactId, contactName,
                party.getCurrentTransportUri(), Units.dp(40));

        // The tap target is the conversation detail when only one conversation is unread,
        // otherwise HomeActivity; both use ACTION_MESSAGE.
        Intent messageIntent = getConversationIntent(context, unreadMessagesInfo.isOnlyOneConversationUnread());

        int priority = NotificationCompat.PRIORITY_DEFAULT;
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        // Only ids other than ID_MESSAGE_AUTOHIDE get high priority and actions. Mark-read covers
        // the stream key of every unread message, one entry per message with duplicates kept. The
        // second button is reply when a single conversation is unread, or view when there are
        // several.
        if (ID_MESSAGE_AUTOHIDE != notificationId) {
            priority = NotificationCompat.PRIORITY_HIGH;
            ArrayList<String> streamKeysList = new ArrayList<>();
            for (MessageEvent unreadMessage : unreadMessagesInfo.getUnreadMessageList()) {
                streamKeysList.add(unreadMessage.getStreamKey());
            }

            actions.add(createMarkReadAction(context, streamKeysList, notificationId));
            if (unreadMessagesInfo.isOnlyOneConversationUnread()) {
                messageIntent.putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, event.getStreamKey());
                actions.add(createReplyAction(context, messageIntent, event.getStreamKey(), notificationId));
            } else {
                actions.add(createMessageViewAction(messageIntent));
            }
        }

        Types.toBool(event.getStream().getAttribute("vibrate"), true);

        // N and above, add stacking notification for individual chat
        Map<String, NotificationGroup> notificationGroups = new LinkedHashMap<>();

        for (MessageEvent unreadMessage : unreadMessagesInfo.getUnreadMessageList()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String streamKey = unreadMessage.getStreamKey();
                String chatName = MessageUtil.getChatName(unreadMessage.getStream());

                // If group does not exist, create new group, else just increment count and add new line
                if (!notificationGroups.containsKey(streamKey)) {
                    StreamParty remoteStreamParty = unreadMessage.getRemoteUser(0).toStreamParty();
                    String message = MessageUtil.getMessage(unreadMessage, false);
                    NotificationCompat.InboxStyle ngInfoStyle = new NotificationCompat.InboxStyle();
                    ngInfoStyle.addLine(message);
                    // avatar is reassigned for each new group, so the summary posted later uses
                    // the avatar of the last conversation first seen in the list.
                    avatar = AvatarDrawable.getNotificationBitmap(remoteStreamParty.contactId,
                            remoteStreamParty.displayName, remoteStreamParty.getCurrentTransportUri(), Units.dp(40));
                    NotificationGroup notificationGroup = new NotificationGroup(ngInfoStyle, chatName, message, streamKey, avatar);
                    notificationGroups.put(streamKey, notificationGroup);
                } else {
                    NotificationGroup notificationGroup = notificationGroups.get(streamKey);
                    notificationGroup.incrementCount();
                    notificationGroup.getStyle().addLine(MessageUtil.getMessage(unreadMessage, false));
                }
            }
            infoStyle.addLine(MessageUtil.getMessage(unreadMessage, showSender));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Each child id comes from its stream key through Utils.getUniqueIdFromString, so
            // reposting a conversation replaces its own entry. Each child gets mark-read and reply
            // actions bound to that id, and is posted with mSoundUri, the message channel and
            // MESSAGE_GROUP_NAME as a non-summary.
            for (Map.Entry<String, NotificationGroup> entry : notificationGroups.entrySet()) {
                NotificationGroup notificationGroup = entry.getValue();
                int groupNotificationId = Utils.getUniqueIdFromString(notificationGroup.getStreamKey());
                ArrayList<NotificationCompat.Action> groupActions = new ArrayList<>();
                Intent groupMessageIntent = getConversationIntent(context, true);
                groupMessageIntent.putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, notificationGroup.getStreamKey());
                ArrayList<String> streamKeysList = new ArrayList<>();
                streamKeysList.add(notificationGroup.getStreamKey());
                groupActions.add(createMarkReadAction(context, streamKeysList, groupNotificationId));
                groupActions.add(createReplyAction(context, groupMessageIntent, notificationGroup.getStreamKey(), groupNotificationId));
                showNotification(groupMessageIntent, notificationGroup.getTitle(), notificationGroup.getText(),
                        notificationGroup.getText(), notificationGroup.getStyle(), groupActions, Notification.DEFAULT_ALL,
                        mSoundUri, groupNotificationId, notificationGroup.getAvatar(), icon,
                        false, true, priority, null, null, mChannelMessageId,
                        NO_COUNT, MESSAGE_GROUP_NAME, false, null);
            }
        }

        // N and above, add summary for stacking notification only if more than one conversation is unread
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && unreadMessagesInfo.isOnlyOneConversationUnread()) {
            // On this path no summary is posted, and any earlier entry under notificationId is
            // left as it is.
            return;
        }
        int defaults = Notification.DEFAULT_ALL;
        // The summary text becomes the inbox summary line under the listed messages.
        infoStyle.setSummaryText(text);

        String notificationAttr = Types.toString(event.getStream().getAttribute("notification"));
        // Below O, the stream's "notification" attribute, when present, is parsed as the tone;
        // otherwise mSoundUri is used. A non-null sound makes showNotification drop the default
        // sound bit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notificationAttr != null) {
            customNotificationSound = Uri.parse(notificationAttr);
        } else {
            customNotificationSound = mSoundUri;
        }

        // The summary goes to a channel whose id equals the stream key when one exists, else to
        // mChannelMessageId. Its badge is the unread message count and it is marked as the group
        // summary.
        showNotification(messageIntent, title, text, text, infoStyle, actions, defaults, customNotificationSound,
                notificationId, avatar, icon, false, true, priority,
                null, null, (isNotificationChannelExist(event.getStreamKey()) ? event.getStreamKey() : mChannelMessageId),
                unreadMessagesInfo.getUnreadMessageList().size(), MESSAGE_GROUP_NAME, true, null);
    }

    /**
     * Per-conversation channels use the stream key as id. Below O the result is always false, and
     * the SDK check runs first, so the O-only getNotificationChannel is never called there.
     */
    private boolean isNotificationChannelExist(String streamKey) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mManager.getNotificationChannel(streamKey) != null;
    }

    /**
     * Posts under ID_PUSH on the high-importance push channel; tapping opens HomeActivity with no
     * action.
     */
    public void showPushNotification(String msg) {
        showNotification(msg, ID_PUSH, CHANNEL_PUSH, null);
    }

    protected void processPushNotification(Map<String, String> data, String alertName) {
        // The signature comes from key "s" when present, otherwise from "s_elsewhere"; data
        // {"s_elsewhere": "x"} uses "x". A present signature must resolve to an account, or the
        // push is dropped. Without a signature no account settings are loaded.
        String pushUserSignature = data.get((data.get("s") == null) ? "s_elsewhere" : "s");
        String pushMessage;
        String targetAccountId = null;
        Xml accountSettings = null;
        if (pushUserSignature != null) {
            targetAccountId = Instance.Registration.getAccountIdForSelector(pushUserSignature);
            if (targetAccountId == null) {
                LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
                return;
            }
            accountSettings = Instance.Registration.getAccount(targetAccountId).getXml();
        }

        // The alert name is looked up as a string resource name. An unknown name (id 0) is shown
        // as the raw name, without placeholder substitution.
        int alertResourceId = AndroidUtil.getStringResIdByName(alertName);
        if (alertResourceId == 0) {
            LOG.debug("Unknown alert resource id.");
            pushMessage = alertName;
        } else {
            String origPushMessage;
            try {
                origPushMessage = AndroidUtil.getString(alertResourceId);
            } catch (Resources.NotFoundException e) {
                String message = String.format(Locale.ROOT,
                    "ResourceNotFoundException for string name: \"%s\", resource id: %d", alertName, alertResourceId);
                if (SoftphoneGuiContext.instance().isCrashlyticsSupported()) {
                    Crashlytics.log(android.util.Log.ERROR, LOG.tag, message);
                }
                return;
            }
            pushMessage = getPushMessageToDisplay(data, origPushMessage);
        }
        LOG.debug("Push message: %s", pushMessage);
        // Answered-elsewhere pushes show only for an account whose
        // saveAndNotifyCallsAnsweredElseWhere value is "1". Without a signature accountSettings
        // stays null and nothing shows. Every other alert goes to the push channel.
        if (alertName.equals("incoming_call_answered_elsewhere")) {
            if (accountSettings != null && "1".equals(accountSettings.getChildValue("saveAndNotifyCallsAnsweredElseWhere"))) {
                showNotification(pushMessage, ID_CALL_INCOMING_ANSWERED_ELSEWHERE, CHANNEL_CALL_INCOMING, HomeActivity.ACTION_MISSED_CALL);
            }
        } else {
            showPushNotification(pushMessage);
        }
    }
    /**
    * Shows notification when incoming call is answered from other device
     * @param event CallEvent object
     */
    public void showCallAnsweredElseWhereNotification(CallEvent event) {
        // Uses the same "1" setting check. "%name%" in the resource string becomes the contact
        // display name, or the transport URI when no contact matched. The notification posts under
        // ID_CALL_INCOMING_ANSWERED_ELSEWHERE and opens HomeActivity with ACTION_MISSED_CALL.
        Xml accountSettings = Instance.Registration.getAccount(event.getAccountId()).getXml();
        if (accountSettings != null && "1".equals(accountSettings.getChildValue("saveAndNotifyCallsAnsweredElseWhere"))) {
            StreamParty party = event.getRemoteUser().toStreamParty();
            String contactName = party.getCurrentTransportUri();
            if (party.contactId != null) {
                contactName = party.displayName;
            }
            String text = AndroidUtil.getString(R.string.incoming_call_answered_elsewhere);
            text = text.replace("%name%", contactName);
            showNotification(text, ID_CALL_INCOMING_ANSWERED_ELSEWHERE, CHANNEL_CALL_INCOMING, HomeActivity.ACTION_MISSED_CALL);
        }
    }

    public void showNotification(String text, int id, String channelId, String action) {
        Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty or null action leaves the intent without an action.
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        showNotification(intent, text, id, channelId);
    }

    /**
     * Posts a plain notification: app-name title, text as body and ticker, the app icon as both
     * small and large icon, and no style, actions, sound or badge. It is neither ongoing nor
     * auto-cancelled.
     */
    public void showNotification(Intent intent, String text, int id, String channelId) {
        int icon = R.drawable.icon_notification;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        String title = AndroidUtil.getString(R.string.app_name);
        String ticker = text;
        showNotification(intent, title, text, ticker, null, null, 0, null, id, largeIcon, icon, false, false,
            NotificationCompat.PRIORITY_DEFAULT, null, null, channelId, NO_COUNT, null);
    }

    /**
     * Interface to display incoming voicemail.
     *
     * @param account Account instance.
     * @param vmr     The record containing the new voicemail message count. If this is {@code null} the notification is
     * canceled.
     */
    public void showVoicemailNotification(@NonNull AccountXml account, @Nullable Voicemail.Record vmr) {
        // A null record cancels the notification. Zero new messages returns without posting, so an
        // existing voicemail notification stays as posted.
        if (vmr == null) {
            cancelNotification(ID_VOICEMAIL);
            return;
        }
        if (vmr.newMessages == 0) {
            return;
        }

        Intent notificationIntent = new Intent(AndroidUtil.getContext(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The format arguments are the account "title", the new count and the old count.
        // BigTextStyle shows the whole text when expanded.
        String text = AndroidUtil.getString(R.string.voice_mail_notification, account.getString("title"),
            vmr.newMessages, vmr.oldMessages);
        NotificationCompat.BigTextStyle infoStyle = new NotificationCompat.BigTextStyle().bigText(text);
        showNotification(notificationIntent, AndroidUtil.getString(R.string.app_name), text, text, infoStyle, null, 0,
            null, ID_VOICEMAIL, null, R.drawable.ic_voicemail_black_36dp, false, true, NotificationCompat.PRIORITY_DEFAULT,
            null, null, CHANNEL_VOICEMAIL, NO_COUNT, null);
    }

    /**
     * Posts under ID_CALL_PUT_ON_HOLD with high priority on the in-progress channel, using an
     * avatar drawn with no contact and an empty name. DUMMY_SOUND is passed as the custom sound,
     * so the builder uses that resource instead of a default sound below O; from O on the
     * channel's settings govern sound.
     */
    public void showCallOnHoldNotification() {
        Context context = AndroidUtil.getContext();
        String title = AndroidUtil.getString(R.string.app_name);
        String ticker = AndroidUtil.getString(R.string.on_hold_automatically);
        String text = AndroidUtil.getString(R.string.on_hold_automatically);

        int icon = R.drawable.ic_notification_call;
        Bitmap avatar = AvatarDrawable.getNotificationBitmap(null, "", null, Units.dp(40));

        Intent intent = new Intent(context, CallActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        showNotification(intent, title, text, ticker, null, null, 0, DUMMY_SOUND, ID_CALL_PUT_ON_HOLD, avatar, icon,
            false, false, NotificationCompat.PRIORITY_HIGH, null, null, CHANNEL_CALL_IN_PROGRESS, NO_COUNT, null);
    }

    /**
     * Convenience overload that leaves group and group summary unset on the builder.
     */
    protected void showNotification(Intent intent, String title, String text, String ticker,
                                    NotificationCompat.Style style, ArrayList<NotificationCompat.Action> actions, @Defaults int defaults, Uri customNotificationSound,
                                    int id, Bitmap largeIcon, int icon,
                                    boolean onGoing, boolean autoCancel, int priority, PendingIntent fullScreenIntent,
                                    String category, @NonNull @Channel String channelId, int badge, String personUri) {
        showNotification(intent, title, text, ticker, style, actions, defaults, customNotificationSound,
                id, largeIcon, icon, onGoing, autoCancel,
                priority, fullScreenIntent, category, channelId, badge, null, null, personUri);
    }



    /**
     * The tap PendingIntent uses id as its request code with FLAG_UPDATE_CURRENT: different ids
     * keep separate intents, and reposting an id updates that intent's extras. Optional parts are
     * applied only when given: category, badge unless NO_COUNT, full-screen intent, auto-cancel,
     * style, actions, group, summary flag, ongoing and person.
     */
    protected void showNotification(Intent intent, String title, String text, String ticker,
                                    NotificationCompat.Style style, ArrayList<NotificationCompat.Action> actions, @Defaults int defaults, Uri customNotificationSound,
                                    int id, Bitmap largeIcon, int icon,
                                    boolean onGoing, boolean autoCancel, int priority, PendingIntent fullScreenIntent,
                                    String category, @NonNull @Channel String channelId, int badge, String group, Boolean isGroupSummary, String personUri) {

        Context context = AndroidUtil.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setContentText(text)
            .setContentTitle(title)
            .setLargeIcon(largeIcon)
            .setSmallIcon(icon)
            .setTicker(ticker)
            .setPriority(priority);

        if (category != null) {
            builder.setCategory(category);
        }

        if (NO_COUNT != badge) {
            builder.setNumber(badge);
        }

        if (fullScreenIntent != null) {
            // highPriority true asks the system to launch the full-screen intent, for example on a
            // locked screen, instead of only showing a heads-up.
            builder.setFullScreenIntent(fullScreenIntent, true);
        }

        if (autoCancel) {
            builder.setAutoCancel(true);
        }

        if (style != null) {
            builder.setStyle(style);
        }

        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        if (group != null) {
            builder.setGroup(group);
        }

        if (isGroupSummary != null) {
            builder.setGroupSummary(isGroupSummary);
        }

        if (onGoing) {
            builder.setOngoing(true);
        }

        if (personUri != null) {
            builder.addPerson(personUri);
        }

        // With a custom sound, DEFAULT_SOUND is removed from defaults so the default sound does
        // not replace the builder's sound. Example: DEFAULT_ALL, all bits set, keeps every bit
        // except sound, so the lights and vibration defaults remain.
        if (customNotificationSound != null) {
            builder.setSound(customNotificationSound);
            defaults &= ~Notification.DEFAULT_SOUND; // Turn off default sound
            builder.setVibrate(null); // Turn off vibrate
        }
        builder.setDefaults(defaults);
        Notification notification = builder.build();

        // notify replaces any notification already posted under the same id.
        mManager.notify(id, notification);
    }

    public void cancelNotification(int id) {
        mManager.cancel(id);
    }

    /**
     * Clears only the in-progress call id; the ringing, on-hold and answered-elsewhere entries
     * stay.
     */
    public void cancelRunningNotifications() {
        cancelNotification(ID_CALL_IN_PROGRESS);
    }
    public void cancelAllNotifications() {
        mManager.cancelAll();
    }

    /**
     * Source-retention lint annotation listing the known channel ids. It has no runtime effect, so
     * other ids such as the library channel or a stream key still pass at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
        CHANNEL_PUSH,
        CHANNEL_CALL_INCOMING,
        CHANNEL_CALL_IN_PROGRESS,
        CHANNEL_MISSED_CALL,
        CHANNEL_MESSAGE,
        CHANNEL_MESSAGE_SILENT,
        CHANNEL_VOICEMAIL,
        CHANNEL_INFO
    })
    public @interface Channel {}

    /**
     * The flag IntDef allows OR-ed combinations of these bits, as DEFAULT_ALL already is.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
        Notification.DEFAULT_SOUND,
        Notification.DEFAULT_ALL,
        Notification.DEFAULT_LIGHTS,
        Notification.DEFAULT_VIBRATE,
    })
    public @interface Defaults {}

    /**
     * Utility method to create notification {@link PendingIntent} based on given paramaters.
     *
     * @param context The Context. Cannot be null.
     * @param action  The String action.
     * @param eventId The event Id.
     * @return broadcast {@link PendingIntent} carrying the event id.
     */
    private static PendingIntent createCallNotificationPendingIntent(Context context, String action, long eventId) {
        // The request code is 0 and the component is fixed, so these PendingIntents differ only by
        // action. With FLAG_UPDATE_CURRENT, every button using the same action carries the most
        // recently set event id.
        Intent broadcastIntent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        Bundle b = new Bundle();
        b.putLong(NotificationBroadcastReceiver.EXTRA_EVENT_ID, eventId);
        broadcastIntent.putExtras(b);
        return PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Action createDismissAction(Context context, long eventId) {
        // Dismiss sends ACTION_DECLINE for the ringing call's event id.
        String action = NotificationBroadcastReceiver.ACTION_DECLINE;
        PendingIntent dismissPendingIntent = createCallNotificationPendingIntent(context, action, eventId);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp,
            AndroidUtil.getString(R.string.dismiss), dismissPendingIntent);

    }

    private NotificationCompat.Action createAnswerAction(Context context, long eventId) {
            String action = NotificationBroadcastReceiver.ACTION_ANSWER;
        PendingIntent answerPendingIntent = createCallNotificationPendingIntent(context, action, eventId);
            return new NotificationCompat.Action(R.drawable.ic_call_black_24dp,
                AndroidUtil.getString(R.string.answer), answerPendingIntent);
    }

    private NotificationCompat.Action createAnswerVideoAction(Context context, long eventId) {
        String action = NotificationBroadcastReceiver.ACTION_ANSWER_VIDEO;
        PendingIntent answerPendingIntent = createCallNotificationPendingIntent(context, action, eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp,
            AndroidUtil.getString(R.string.lbl_answer_video_short), answerPendingIntent);
    }

    private NotificationCompat.Action createAnswerNoVideoAction(Context context, long eventId) {
        String action = NotificationBroadcastReceiver.ACTION_ANSWER;
        PendingIntent answerPendingIntent = createCallNotificationPendingIntent(context, action, eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_off_black,
            AndroidUtil.getString(R.string.lbl_answer_audio_short), answerPendingIntent);
    }

    private NotificationCompat.Action createHangupAction(Context context, long eventId) {
        String action = NotificationBroadcastReceiver.ACTION_HANG_UP;
        PendingIntent hangupPendingIntent = createCallNotificationPendingIntent(context, action, eventId);
        // The label reads "hang up all" when more than one conference exists at the time the
        // action is built; it is fixed once the notification is posted.
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp,
            AndroidUtil.getString(Instance.Calls.Conferences.count() > 1 ? R.string.lbl_hang_up_all : R.string.lbl_hang_up), hangupPendingIntent);
    }

    private NotificationCompat.Action createMarkReadAction(Context context, ArrayList<String> streamKey, int notificationId) {
        // Appending the notification id makes each notification's mark-read PendingIntent
        // distinct, since the request code is 0. Otherwise FLAG_UPDATE_CURRENT would overwrite
        // another notification's stream key list.
        String action = NotificationBroadcastReceiver.ACTION_MARK_AS_READ + notificationId;
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(NotificationBroadcastReceiver.EXTRA_STREAM_KEY, streamKey);
        bundle.putInt(NotificationBroadcastReceiver.EXTRA_REPLY, notificationId); //not used but as an identifier
        intent.putExtras(bundle);
        PendingIntent markReadPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_reply_white_24dp,
            AndroidUtil.getString(R.string.mark_as_read), markReadPendingIntent);
    }

    @SuppressWarnings("deprecation")
    private NotificationCompat.Action createReplyAction(Context context, Intent activityIntent, String streamKey, int notificationId) {
        // Do not show the keyboard if reply action clicked
        activityIntent = new Intent(activityIntent).putExtra("showKeyboard", 0);
        NotificationCompat.Action reply;
        // Before API 24 there is no inline reply; the action opens the conversation once, using
        // FLAG_ONE_SHOT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            reply = new NotificationCompat.Action(R.drawable.ic_reply_white_24dp,
                AndroidUtil.getString(R.string.reply),
                PendingIntent.getActivity(AndroidUtil.getContext(), 0, activityIntent, PendingIntent.FLAG_ONE_SHOT));
        } else {
            // From N on, the reply is typed inline. The RemoteInput result, keyed EXTRA_REPLY,
            // goes to NotificationBroadcastReceiver together with the stream key. The action is
            // ACTION_REPLY plus the notification id, which keeps each notification's reply intent
            // separate.
            RemoteInput remoteInput = new RemoteInput.Builder(NotificationBroadcastReceiver.EXTRA_REPLY)
                .setLabel(AndroidUtil.getString(R.string.reply))
                .build();
            String action = NotificationBroadcastReceiver.ACTION_REPLY + notificationId;
            Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString(NotificationBroadcastReceiver.EXTRA_STREAM_KEY, streamKey);
            bundle.putInt(NotificationBroadcastReceiver.EXTRA_REPLY, notificationId); //not used but as an identifier
            intent.putExtras(bundle);
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            reply = new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp,
                AndroidUtil.getString(R.string.reply),
                replyPendingIntent).addRemoteInput(remoteInput).build();
        }
        return reply;
    }

    /**
     * The view button opens activityIntent once, through FLAG_ONE_SHOT.
     */
    private NotificationCompat.Action createMessageViewAction(Intent activityIntent) {
        return new NotificationCompat.Action(R.drawable.ic_view_stream_white_24dp,
            AndroidUtil.getString(R.string.view),
            PendingIntent.getActivity(AndroidUtil.getContext(), 0, activityIntent, PendingIntent.FLAG_ONE_SHOT));
    }

    /**
     * Builds a "do not show again" button that sends the given broadcast. FLAG_UPDATE_CURRENT
     * refreshes an existing PendingIntent with request code 0 for the same intent.
     */
    private NotificationCompat.Action createDoNotShowDndNotificationAction(Intent broadcastIntent) {
        return new NotificationCompat.Action(R.drawable.ic_info_24dp,
            AndroidUtil.getString(R.string.do_not_show_again),
            PendingIntent.getBroadcast(AndroidUtil.getContext(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * detailed picks MessageDetailActivity, otherwise HomeActivity. Both use ACTION_MESSAGE and
     * start a new task.
     */
    private Intent getConversationIntent(Context context, boolean detailed) {
        return new Intent(context, detailed ? MessageDetailActivity.class : HomeActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setAction(HomeActivity.ACTION_MESSAGE);
    }

    /**
     * Prepares title text for call notification.
     *
     * @param event call event
     * @return party's address, followed by the app's name below Android N
     */
    private String getCallNotificationTitle(CallEvent event) {
        // The address comes from MessageUtil.getEventAddress, the same source the missed-call
        // lines use.
        String remoteUser = MessageUtil.getEventAddress(event);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? AndroidUtil.getString(R.string.notification_bullet, remoteUser, AndroidUtil.getString(R.string.app_name)) : remoteUser;
    }

    /**
     * Replaces all {@link String} placeholders between "%" characters with their counterparts from the map.
     *
     * @param data Map where keys are replaceable parts of the string and values are replacements.
     * @param text String which contains the placeholders.
     * @return Finalized text to be displayed as push notification body.
     */
    @NonNull
    private String getPushMessageToDisplay(@NonNull Map<String, String> data, @NonNull String text) {
        // Example: data {"c": "123@host"} and text "%name% (%c%)". First "%c%" becomes "123@host",
        // then the value is cut to "123" before the lookup, and "%name%" becomes the matched
        // display name, or "123" when the name is empty. %key% replacement is case-sensitive,
        // while the "c" check ignores case. Entries with null values are skipped.
        String displayName;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String entryValue = entry.getValue();
            if (entryValue == null) {
                continue;
            }
            String entryKey = entry.getKey();
            text = text.replace("%" + entryKey + "%", entryValue);
            if (entryKey.equalsIgnoreCase("c")) {
                int atIndex = entryValue.indexOf('@');
                if (atIndex != -1) {
                    entryValue = entryValue.substring(0, atIndex);
                }
                // look up party in data book based on URI (phone number)
                StreamParty party = new StreamParty();
                party.setCurrentTransportUri(entryValue);
                // The lookup is expected to fill displayName on a match; an empty name falls back
                // to the part before '@'.
                party.match(null);
                displayName = (TextUtils.isEmpty(party.displayName)) ? entryValue : party.displayName;
                text = text.replace("%name%", displayName);
            }
        }
        return text;
    }

    /**
     * Reads the default account's text tone. Null or "default" selects CHANNEL_MESSAGE with no
     * custom sound, and "silent" selects the silent channel id with no sound. Any other resource
     * becomes the tone URI; on O and later the channel id becomes CHANNEL_MESSAGE plus "_" plus
     * the URI's last path segment, so a tone URI ending in "/42" gives CHANNEL_MESSAGE + "_42".
     * Below O the id stays as it was and the sound travels with each notification. Call this
     * before updateNotificationChannel, which reads both fields.
     */
    public void updateNotificationAttributes() {
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        RingtoneItem currentTextTone = RingtoneHandler.getInstance().getCurrentTextTone(defaultAccountId);
        if (currentTextTone == null || currentTextTone.getResource().equals("default")) {
            mChannelMessageId = CHANNEL_MESSAGE;
            mSoundUri = null;
        } else if (currentTextTone.getResource().equals("silent")) {
            mChannelMessageId = CHANNEL_MESSAGE_SILENT;
            mSoundUri = null;
        } else {
            mSoundUri = Uri.parse(currentTextTone.getResource().toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannelMessageId = String.format(Locale.ROOT, "%1$s_%2$s", CHANNEL_MESSAGE, mSoundUri.getLastPathSegment());
            }
        }
    }

    /**
     * Deletes every channel outside the keep list, which now holds the new mChannelMessageId. The
     * previous message channel is removed, including CHANNEL_MESSAGE when a per-tone or silent id
     * is current, and then the current one is created. Sound is off only for an id ending in the
     * silent suffix; otherwise the channel uses mSoundUri or the default sound.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void updateNotificationChannel() {
        deleteNotificationChannels();
        // The silent channel is created without sound.
        createNotificationChannel(mChannelMessageId, AndroidUtil.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT,
            true, true, true, !mChannelMessageId.endsWith(CHANNEL_MESSAGE_SILENT));
    }
}
