/*
 * Central Android application object for the softphone: it receives the library's callbacks (call
 * state, new calls, messages, voicemail, registration, push tests, certificate failures, history
 * and contact changes) and turns them into notifications, dialogs, activity launches and system
 * call-log entries. Almost every path ends in the single NotificationHandler created in onCreate,
 * often posted through AndroidUtil.handler so the work runs off the calling thread. The status
 * notification is rebuilt from scratch by updateStatusNotification whenever registration, network
 * or related preferences change. Version-specific call UI and notification behaviour is chosen
 * once through the Api21, Api23 and Api29 chain, each level delegating to its parent. The exit
 * service is started at once before Android O; from O on it waits until an activity resumes while
 * the app is in the foreground.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.call.RateAppActivity;
import cz.dorvezo.softphone.contact.ContactInsertUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.DateTimeUtils;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Map;

public abstract class SoftphoneApplication
extends Application
implements Application.OnTerminated,
		   Listeners.OnCallStateChanged,
		   Listeners.OnCertificateVerification,
		   Listeners.OnNewCall,
		   Listeners.OnNewMessage,
		   Listeners.OnPushTestArrived,
		   Listeners.OnPushTestScheduled,
		   Listeners.OnRegistrationStateChanged,
		   Listeners.OnVoicemail,
		   Listeners.OnEventsChanged,
		   Listeners.OnContactsChanged,
		   GuiContext.OnKeyChanged,
		   NotificationListener {

	/**
	 * Name of a SharedPreferences file that maps each account id to the last new-voicemail count
	 * that produced a notification, so repeated reports of an unchanged count do not notify again.
	 */
	private static final String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";

	public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";
	public static final String ALIAS_DIAL = "cz.dorvezo.softphone.DialAlias";
	public static final String ALIAS_MEDIA = "cz.dorvezo.softphone.message.MediaAlias";

	/**
	 * Chosen once when the class loads: Q and above get Api29, M through P get Api23, and older
	 * versions get Api21. Because each subclass calls its parent, the checks add up: on Q an
	 * incoming call passes the background-notification check and then the system-dialer check.
	 */
	private static final Api21 API = 
	   Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() :
	   Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : new Api21();

	/**
	 * Assigned in onCreate before anything else uses it; the cancel, show and update methods below
	 * all dereference it without a null check.
	 */
	private NotificationHandler

	        mNotificationHandler;

	/**
	 * Keeps certificate dialogs from stacking. It is set when a dialog opens and cleared by each
	 * of the dialog's three exits: abort, trust and cancel.
	 */
	private boolean
            mCertificateAlertShown = false;
	// Starts the exit service once an activity is resumed while the app is in the foreground.
    private LifecycleListeners.OnActivityResumed mExitServiceStartCb;

	public NotificationHandler getNotificationHandler() {
	    return mNotificationHandler;
    }

	@SuppressWarnings("ConstantConditions")
	@NonNull
	public static SoftphoneApplication instance() {
		// Returns the process-wide application context cast to this type; the cast holds only
		// while the app's declared application class extends this one.
		return (SoftphoneApplication)AndroidUtil.getApplicationContext();
	}

	@Override
	protected void onLibraryLoaded() {
		super.onLibraryLoaded();
		// The status notification should be updated as soon as the library is loaded,
		// disregarding if we are in background or not.
		updateStatusNotification();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The handler must exist before cancelCallNotification below, which removes any
		// call-in-progress notification still showing at startup.
		mNotificationHandler = new NotificationHandler();

		CallUtil.init();

		// Registers for termination so onTerminated can cancel the running notifications.
		onTerminated.add(this);
		cancelCallNotification();
		// Before O the exit service is started right away. From O on, starting it is postponed to
		// the first activity resume that happens while the app is in the foreground.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			startService(new Intent(this, ExitService.class));
		} else {
			registerExitServiceStartCallback();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshes registration of all accounts before rebuilding the status notification, so the
		// notification reflects the updated state.
		Instance.Registration.updateAll();
		updateStatusNotification();
		InCallOverlayManager.initialize();
		migrateQuickDial();
	}

	@NonNull
	@Override
	public PushHandler createPushHandler() {
		// If push is enabled but no FirebaseApp is initialised, the preference itself is switched
		// off, so later calls go straight to the dummy handler without checking FCM again.
		if (GuiContext.instance().pushNotificationsEnabled.get()) {
			if (FirebaseApp.getApps(this).size() != 0) {
				LOG.info("Using FCM for push");
				return new FirebasePushHandler();
			}
			LOG.info("PN enabled but FCM not available, disabling PN");
			GuiContext.instance().pushNotificationsEnabled.set(false);
		}
		LOG.info("Push disabled");
		return new DummyPushHandler();
	}

	@Override
	public void onNewMessage(@NonNull MessageEvent event) {
		doNotification(event, null);
	}

	@Override
	public void doNotification(@NonNull Event event, @Nullable Call.State state) {
		// Posting to AndroidUtil.handler moves the notification work off the library's calling
		// thread and onto that handler's thread.
		AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, state));
	}

	@Override
	protected void processPushAlert(@NonNull Map<String, String> alertData, @NonNull String pushAlert) {
		mNotificationHandler.processPushNotification(alertData, pushAlert);
	}

	@Override
	public void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result) {
		// Any result other than Success is shown with the result value passed into the failure
		// message.
		if (result == PushTestScheduleResult.Success)
			AndroidUtil.toast(true, R.string.push_test_scheduled);
		else
			AndroidUtil.toast(true, R.string.push_test_failed, result);
	}

	@Override
	public void onPushTestArrived(@Nullable String accountId) {
		mNotificationHandler.showPushNotification(getString(R.string.push_test_arrived));
		AndroidUtil.toast(true, R.string.push_test_working);
	}

	@Override
	public void onVoicemail(@Nullable String accountId, @Nullable Voicemail.Record record) {
		// Example: the stored count is 2 and the record reports 3, so the counts differ, a
		// notification is shown and 3 is stored. A null record counts as 0 new messages. The count
		// is saved only after a notification is shown, so if the account lookup fails the next
		// report tries again.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, MODE_PRIVATE);
		int knownNewVoicemails = preferences.getInt(accountId, 0);
		int updatedNewVoicemails = record != null ? record.newMessages : 0;
		if (knownNewVoicemails == updatedNewVoicemails) {
			return;
		}
		if (accountId == null) {
			return;
		}
		AccountXml account = Instance.Registration.getAccount(accountId);
		if (account == null) {
			return;
		}
		mNotificationHandler.showVoicemailNotification(account, record);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(accountId, updatedNewVoicemails);
		editor.apply();
	}

	/**
	 * The conversation id is used directly as the notification id, so each conversation has its
	 * own notification.
	 */
	public void cancelMessageNotification(int conversationId) {
		mNotificationHandler.cancelNotification(conversationId);
	}

	public String getMessageChannel() {
		return mNotificationHandler.getChannelMessageId();
	}

	/**
	 * Clears both the persistent and the auto-hiding message notifications.
	 */
	public void cancelMessageNotification() {
		mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE);
		mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE_AUTOHIDE);
	}

	public void cancelCallNotification() {
		mNotificationHandler.cancelNotification(NotificationHandler.ID_CALL_IN_PROGRESS);
	}

	public void cancelMissedCallNotification() {
		mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL);
	}

	public void cancelRunningNotifications() {
		mNotificationHandler.cancelRunningNotifications();
	}

	@Override
	public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
		updateUnreadNotification();
	}

	/**
	 * Checks each event stream for incoming messages newer than that stream's last-seen time and
	 * returns at the first stream that has one. Message notifications are cancelled only when no
	 * stream has unread messages, which costs one event query per stream.
	 */
	private void updateUnreadNotification() {
		EventQuery query = new EventQuery();
		query.directionMask = Event.DIRECTION_INCOMING;
		query.eventType = MessageEvent.class;
		new EventPaging().limit = 1;
		for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
			query.streamKey = stream.key;
			// Adding one microsecond leaves out the last-seen event itself: a stream last seen at
			// 1000 µs is queried for events from 1001 µs on.
			query.newerThan = Timestamp.fromMicroseconds(stream.getLastSeenTimestamp().toMicroseconds() + 1);
			if (Instance.Events.fetch(query).events.length > 0) {
				return;
			}
		}
		instance().cancelMessageNotification();
	}

	public void cancelAllNotifications() {
		mNotificationHandler.cancelAllNotifications();
	}

	@Override
	public void onNewCall(@NonNull CallEvent event) {
		// A missing "notifyUser" transient counts as true, so only an explicit false suppresses
		// the call UI.
		boolean shouldNotifyUser = Types.toBool(event.transients.get("notifyUser"), true);
		if (shouldNotifyUser) {
			API.onNewCall(this, event);
		}
	}

	@Override
	public void onRegistrationStateChanged(@Nullable String account, @NonNull RegistrationState state) {
		updateStatusNotification();
	}

	@Override
	public void onNetworkChangeDetected(@NonNull Network network) {
		super.onNetworkChangeDetected(network);
		updateStatusNotification();
	}

	/**
	 * An unknown account id shows nothing. With state None the title is left blank, so the label
	 * alone is shown; otherwise status_format combines the account title with the state label.
	 */
	public void showAccountStatusNotification(String accountId, RegistrationState registrationState) {
		AccountXml account = Instance.Registration.getAccount(accountId);
		if (account == null) {
			return;
		}
		// Only the account title is blanked for None; the state label is still computed for it.
		final String title = registrationState != RegistrationState.None ? account.getString("title") : "";
		String stateLabel = Utils.getRegistrationStateLabel(account, registrationState);
		Notification notification = NotificationHandler.createStatusNotification(
			this,
		    !TextUtils.isEmpty(title) ?
		      AndroidUtil.getString(R.string.status_format, title, stateLabel) :
		      stateLabel,
		    Utils.getRegistrationStateIcon(registrationState),
			NotificationCompat.PRIORITY_LOW,
			AccountUtil.isAnyAccountIcmStandard());
		AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
		// The call notification goes through the version chain first, for every state, before any
		// end-of-call handling.
		API.doNotification(mNotificationHandler, event, state);

		// Only the four ending states fall through here: each ended call adds one to the total
		// call count, then may prompt for a rating and write a native call-log entry. All other
		// states only update the notification.
		switch (state) {
			case IncomingRejected:
			case IncomingMissed:
			case Busy:
			case Terminated:
				SoftphoneGuiContext.instance().totalCallCount.set(SoftphoneGuiContext.instance().totalCallCount.get() + 1);
				startRateAppFlow();
				if (SoftphoneGuiContext.instance().writeToNativeHistory.get()) {
					writeToNativeHistory(event);
				}
				break;
		}
	}

	/**
	 * lastRateAppQuery holds either the RATED or NEVER marker or the time in milliseconds of the
	 * last prompt. The prompt appears only if it is enabled, no marker is set, the call count has
	 * reached the threshold (threshold 10 with 9 calls returns early) and the last prompt was on a
	 * different day.
	 */
	public void startRateAppFlow() {
		if (!SoftphoneGuiContext.instance().rateAppEnabled.get()) {
			return;
		}

		if (SoftphoneGuiContext.instance().lastRateAppQuery.get() == RateAppActivity.RATED) {
			return;
		}
		if (SoftphoneGuiContext.instance().lastRateAppQuery.get() == RateAppActivity.NEVER) {
			return;
		}
		if (SoftphoneGuiContext.instance().totalCallCount.get() < SoftphoneGuiContext.instance().rateAfterCallCount.get()) {
			return;
		}
		final Calendar lastQuery = Calendar.getInstance();
		lastQuery.setTimeInMillis(SoftphoneGuiContext.instance().lastRateAppQuery.get());
		if (DateTimeUtils.isSameDay(lastQuery.getTime(), DateTimeUtils.getCurrentTime())) {
			return;
		}
		Intent intent = new Intent(this, RateAppActivity.class);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void showCallOnHoldNotification() {
		AndroidUtil.handler.post(() -> mNotificationHandler.showCallOnHoldNotification());
	}

	@Override
	public void checkAccounts() {
		updateStatusNotification();
	}

	@SuppressWarnings("unused")
	@CallSuper
	@Override
	public void onTerminated() {
		mNotificationHandler.cancelRunningNotifications();
	}

	@SuppressWarnings("unused")
	@Override
	public void onCertificateVerificationFailed(
		@NonNull final String host,
		@NonNull X509Certificate[] chain,
		@NonNull String authType) {
		// At most one dialog is open at a time; failures that arrive while it is open, for any
		// host, are dropped rather than queued.
		final Context context = AndroidUtil.getContext();
		// The dialog can only be shown from an activity context.
		if (mCertificateAlertShown || !(context instanceof Activity)) {
			return;
		}
		mCertificateAlertShown = true;
		final AlertDialog dialog =
				new AlertDialog.Builder(context)
						.setTitle(R.string.certificate_invalid_title)
						.setMessage(AndroidUtil.getString(R.string.certificate_invalid, host))
						.setNegativeButton(R.string.certificate_invalid_abort,
								(d, which) -> mCertificateAlertShown = false)
						.setPositiveButton(R.string.certificate_invalid_trust, (d, which) -> {
							// The exception is recorded by host and auth type only; the rejected
							// certificate chain itself is not passed on.
							Instance.Network.Certificates.addException(host, authType);
							mCertificateAlertShown = false;
						})
						.setOnCancelListener(d -> mCertificateAlertShown = false).create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Reapplies the app's chosen locale after a configuration change. Validators are reloaded
		// only when library preferences exist, the same check that isProvisioned and
		// updateStatusNotification use.
		LocaleUtil.apply(LocaleUtil.get());
		if (Instance.preferences != null) {
			Instance.Registration.loadValidatorsForAllAccounts();
		}
	}

	@NonNull
	public static Uri getContentUri(@NonNull File file) {
		Context context = AndroidUtil.getContext();
		// The authority is the application id plus ".files" and must match the FileProvider
		// authority declared for the app, or FileProvider cannot resolve the file.
		return FileProvider.getUriForFile(context, AndroidUtil.getApplicationId() + ".files", file);
	}

	@Override
	public void onKeyChanged(@NonNull Preferences.Key<?> key) {
		// Only the keys registered in onContextCreated arrive here, so a new branch also needs its
		// key added to that registration.
		SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();

		if (key.equals(ctx.usePersistentNotification) || key.equals(ctx.incomingCallsMode)) {
			// Changes to persistent notification or incoming call mode simply replay a
			// registration-state change for the default account, which rebuilds the status
			// notification.
			String account = Instance.Registration.getDefaultAccountId();
			if (account != null) {
				onRegistrationStateChanged(account, Instance.Registration.getRegistrationState(account));
			}
		} else if (key.equals(ctx.missedCount)) {
			AndroidUtil.handler.post(() -> mNotificationHandler.showMissedCallNotification(SoftphoneApplication.this));
		} else if (key.equals(ctx.catchNewNativeOutgoingCall) ||
		           key.equals(ctx.catchNewNativeOutgoingCallAction)) {
			SoftphoneGuiContext.instance().ensureOutgoingCallHandlingInValidState(true);
		} else if (key.equals(ctx.callIntegrationMode)) {
			SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
		} else if(key.equals(ctx.notificationTone)) {
			updateNotificationChannel();
		} else if (key.equals(ctx.rebootStart)) {
			// The reboot-start flag and the next flag are copied into their own private
			// SharedPreferences files, each under a fixed file name and entry name.
			savePreference("BOOT_RECEIVER_PREFERENCES", "rebootStart", ctx.rebootStart.get());
		}  else if (key.equals(ctx.enableTaskerSupport)) {
			savePreference("TASKER_SUPPORT_PREFERENCES", "enableTaskerSupport", ctx.enableTaskerSupport.get());
		}
	}

	@Override
	protected void onContextCreated() {
		SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
		// Registers this object for nine preference keys; each one has a matching branch in
		// onKeyChanged.
		ctx.register(this, 
				ctx.usePersistentNotification,
				ctx.incomingCallsMode,
				ctx.missedCount,
				ctx.notificationTone,
				ctx.catchNewNativeOutgoingCall,
			    ctx.callIntegrationMode,
				ctx.catchNewNativeOutgoingCallAction,
				ctx.rebootStart,
				ctx.enableTaskerSupport);

		// Notification attributes and the channel are set up once the context exists, before any
		// notification depends on the tone preference.
		updateNotificationChannel();
		if (SoftphoneGuiContext.instance().isCrashlyticsSupported()) {
			Fabric.with(this, new Crashlytics());
		}
	}

	@SuppressLint("MissingPermission")
	public void writeToNativeHistory(@NonNull CallEvent event) {
		// Nothing is written when call integration is enabled or the WRITE_CALL_LOG permission is
		// missing.
		if (AndroidUtil.isCallIntegrationEnabled()) {
			return;
		}
		if (!AndroidUtil.checkPermission(Manifest.permission.WRITE_CALL_LOG)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.CACHED_NAME, event.getRemoteUser().getDisplayName());
		values.put(CallLog.Calls.DATE, event.getTimestamp().toMilliseconds());
		values.put(CallLog.Calls.DURATION, event.getDuration());
		// NEW set to 0 adds the entry as already seen.
		values.put(CallLog.Calls.NEW, 0);
		values.put(CallLog.Calls.NUMBER, event.getRemoteUser().getTransportUri());

		// An incoming call with a missed result becomes MISSED_TYPE, any other incoming call
		// becomes INCOMING_TYPE, and an outgoing call becomes OUTGOING_TYPE. Any other direction
		// leaves TYPE unset.
		switch(event.getDirection()) {
			case Event.DIRECTION_INCOMING:
				if (event.getResult() == Event.RESULT_MISSED) {
					values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
				} else {
					values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
				}
				break;
			case Event.DIRECTION_OUTGOING:
				values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
				break;
			default:
		}
		AndroidUtil.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	@Override
	public boolean isProvisioned() {
		// Provisioned means the library preferences are loaded and the instance is not shutting
		// down.
		return Instance.preferences != null && !Instance.State.isTerminating();
	}

	@SuppressWarnings("RedundantIfStatement")
	public void updateStatusNotification() {
        final int icon;
        String text;
        if (Instance.preferences == null) {
            icon = R.drawable.account_status_none;
            text = AndroidUtil.getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            icon = R.drawable.account_status_none;
            text = AndroidUtil.getString(R.string.exiting);
        } else {
            final int
                    accountCount = Instance.Registration.getAccountCount(),
                    enabledAccountCount = Instance.Registration.getEnabledAccountIndexes().length;
            if (accountCount == 0) {
                text = AndroidUtil.getString(R.string.registration_state_no_account);
                icon = R.drawable.account_status_none;
            } else if (!Util.isIncomingCallsAllowed() && enabledAccountCount > 0) {
                icon = R.drawable.account_status_none;
                text = AndroidUtil.getString(R.string.app_ready);
            } else if (enabledAccountCount == 0) {
                icon = R.drawable.account_status_none;
                text = AndroidUtil.getString(R.string.app_ready);
            } else {
                final String
                        accountId = Instance.Registration.getDefaultAccountId();
                if (accountId == null) {
                    // A missing default account is logged, and the method returns without touching
                    // the current notification.
                    LOG.fail("No default account?");

                    return;
                }

                final int
                        accountIx = Instance.Registration.getAccountIndex(accountId);
                final RegistrationState
                        registrationState = Instance.Registration.getRegistrationState(accountIx);

                showAccountStatusNotification(accountId, registrationState);

                return;
            }
        }

        // Every fallback state uses the generic notification with false as the last flag, unlike
        // the per-account path.
        final Notification notification = NotificationHandler.createStatusNotification(
                this,
                text,
                icon,
                NotificationCompat.PRIORITY_LOW,
				false
        );
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
	}

	@Override
	public void migrateQuickDial() {
		QuickDialUtil.migrate();
	}

	@Override
	protected void dialGsm(String number) {
		// Before dialing, tells OutgoingCallReceiver to ignore the next native outgoing call.
		OutgoingCallReceiver.ignoreNextCall();
		super.dialGsm(number);
	}

	@Override
	protected String getContactRingtone(final CallEvent event) {
		// Returns null when there is no remote user or no contact id; otherwise it wraps the
		// library contact and returns that contact's ringtone.
		RemoteUser user = event.getRemoteUser();
		if (user == null) {
			return null;
		}
		ContactId contactId = user.getContactId();
		if (contactId == null || TextUtils.isEmpty(contactId.id)) {
			return null;
		}
		Contact contact = new Contact(Instance.Contacts.get(contactId));
		return contact.getRingtone();
	}

	private void registerExitServiceStartCallback() {
		// Removes any earlier callback first, so at most one is registered. The new one stays
		// registered until a resume finds the app in the foreground.
		unregisterExitServiceStartCallback();
		mExitServiceStartCb = new LifecycleListeners.OnActivityResumed() {
			@Override
			public void onActivityResumed(android.app.Activity activity) {
				boolean success = maybeStartExitService();
				if (success) {
					unregisterExitServiceStartCallback();
				}
			}
		};
		LifecycleTracker.getInstance().registerLifecycleListener(mExitServiceStartCb);
	}

	/**
	 *
	 * @return True if exit service was started, false otherwise
	 */
	final boolean maybeStartExitService() {
		// getMyMemoryState fills in the importance of this process, which decides whether the
		// service may be started now.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		// The service is only started while the app is in the foreground
		if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			startService(new Intent(this, ExitService.class));
			return true;
		}
		return false;
	}

	final void unregisterExitServiceStartCallback() {
		if (mExitServiceStartCb != null) LifecycleTracker.getInstance().unregisterLifecycleListener(mExitServiceStartCb);
	}

	@Override
	public void updateNotificationChannel() {
		// Attributes are refreshed on every version; the channel itself is updated only from O on,
		// since notification channels exist only from API 26.
		mNotificationHandler.updateNotificationAttributes();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationHandler.updateNotificationChannel();
		}
	}

	@Override
	public void onContactsChanged(@NonNull ContactSource contactSource) {
		// Only address-book changes trigger contact sync; other sources are ignored.
		if (ContactSource.ADDRESS_BOOK.equals(contactSource)) {
			ContactInsertUtil.maybeStartContactSync();
		}
	}

	/**
	 * key is the SharedPreferences file name and preference is the boolean entry within it; apply
	 * writes the change asynchronously.
	 */
	private void savePreference(String key, String preference, boolean value) {
		getSharedPreferences(key, Context.MODE_PRIVATE).edit().
				putBoolean(preference, value)
				.apply();
	}

	@Override
	public boolean isZrtpEnabled() {
		// Returns true on every call, whatever the account or preferences.
		return true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static class Api23 extends Api21 {
		/**
		 * System dialer integration counts as on only when the call integration mode is "managed"
		 * and system-managed integration is also enabled. In that case both the app's call screen
		 * and its call notification are suppressed.
		 */
		private boolean isSystemDialerIntegrationEnabled() {
			return "managed".equals(SoftphoneGuiContext.instance().callIntegrationMode.get()) &&
			       AndroidUtil.isSystemManagedCallIntegrationEnabled();
		}

		public void onNewCall(@NonNull final Context context, @NonNull final CallEvent event)
		{
			if (isSystemDialerIntegrationEnabled())
			{
				LOG.debug("Not showing app call UI, system call UI should appear automatically.");
				return;
			}
			super.onNewCall(context, event);
		}

		public void doNotification(@NonNull final NotificationHandler handler,
		                           @NonNull final CallEvent event,
		                           @NonNull final Call.State callState)
		{
			if (isSystemDialerIntegrationEnabled())
			{
				LOG.debug("Not showing call Notification, system call Notification should appear automatically.");
				return;
			}
			super.doNotification(handler, event, callState);
		}
	}

	@TargetApi(Build.VERSION_CODES.Q)
	private static class Api29 extends Api23 {
		public void onNewCall(@NonNull final Context context, @NonNull final CallEvent event) {
			// Suppresses the call screen only for an incoming call that is not yet established,
			// when incoming calls are set to appear as notifications and the app is in the
			// background. Any other case falls through to the Api23 check.
			if (SoftphoneGuiContext.instance().incomingCallAsNotification.get() &&
			    Utils.isAppInBackground() &&
			    event.getDirection() == Event.DIRECTION_INCOMING &&
			    Instance.Calls.getState(event) != Call.State.Established) {
				return; // the app shows no call UI in this case
			}
			super.onNewCall(context, event);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static class Api21 {
		public void doNotification(@NonNull final NotificationHandler handler,
		                           @NonNull final CallEvent event,
		                           @NonNull final Call.State callState)
		{
			// Forwards to the handler directly on the calling thread, unlike the application's own
			// doNotification, which posts to AndroidUtil.handler.
			handler.doNotification(event, callState);
		}

		public void onNewCall(@NonNull final Context context, @NonNull CallEvent event)
		{
			CallActivity.startCallActivity(context, event);
		}
	}
}
