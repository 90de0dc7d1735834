package cz.dorvezo.softphone.content;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.telecom.PhoneAccountUtil;

import java.util.Locale;

/**
 * Settings and services of the softphone's user interface, on top of the common ones.
 */
public class SoftphoneGuiContext extends GuiContext {
	private static final Log LOG = new Log(SoftphoneGuiContext.class);
	/** Manifest meta-data holding the crash reporting key; without it there is no crash reporting. */
	private static final String META_CRASHLYTICS_KEY = "io.fabric.ApiKey";
	/**
	 * Characters sent as DTMF. They are compared after upper-casing, so a to d count too.
	 */
	private static final String DTMF_DIGITS = "0123456789*#ABCD";
	/** A digit's tone and the gap after it. */
	private static final long DTMF_DIGIT_MILLIS = 200;
	/**
	 * Each comma adds this much, so ",," waits four seconds.
	 */
	private static final long DTMF_PAUSE_MILLIS = 2000;

	public final Preferences.Key<Boolean> catchNewNativeOutgoingCall = key("catchNewNativeOutgoingCall", false);
	/** What to do with a caught call; "ask" offers the applications to call with. */
	public final Preferences.Key<String> catchNewNativeOutgoingCallAction = key("catchNewNativeOutgoingCallAction", "ask");
	/** Dial actions offered on a contact's numbers, as their definition text. */
	public final Preferences.Key<String> contactDetailDialActions = key("contactDetailDialActions", "");
	/** Dial actions offered on a smart contact's numbers, as their definition text. */
	public final Preferences.Key<String> contactDetailDialActionsSmart = key("contactDetailDialActionsSmart", "");
	public final Preferences.Key<Boolean> enableTaskerSupport = key("enableTaskerSupport", false);
	public final Preferences.Key<String> googleAuthorizationCode = key("googleAuthorizationCode", "");
	public final Preferences.Key<Boolean> incomingCallAsNotification = key("incomingCallAsNotification", true);
	/** "none", "sms" or another way to invite friends. */
	public final Preferences.Key<String> invitationMode = key("invitationMode", "none");
	/** Call control level: 0 basic, 1 full, 2 full without transfer. */
	public final Preferences.Key<Integer> isBusiness = key("isBusiness", 0);
	/** Time (epoch milliseconds) the rating was last asked for; -1 and -2 mean never ask again. */
	public final Preferences.Key<Long> lastRateAppQuery = key("lastRateAppQuery", 0L);
	public final Preferences.Key<Boolean> migrateLegacyQuickdial = key("migrateLegacyQuickdial", true);
	/** Missed calls not yet seen by the user. */
	public final Preferences.Key<Integer> missedCount = key("missedCount", 0);
	public final Preferences.Key<String> notificationTone = key("notificationTone", "");
	public final Preferences.Key<String> office365AuthorizationCode = key("office365AuthorizationCode", "");
	public final Preferences.Key<Integer> rateAfterCallCount = key("rateAfterCallCount", 10);
	public final Preferences.Key<Boolean> rateAppEnabled = key("rateAppEnabled", false);
	public final Preferences.Key<Boolean> rebootStart = key("rebootStart", false);
	public final Preferences.Key<Boolean> t9ContactsSearch = key("t9ContactsSearch", true);
	/** Calls made and received so far. */
	public final Preferences.Key<Integer> totalCallCount = key("totalCallCount", 0);
	public final Preferences.Key<Boolean> usePersistentNotification = key("usePersistentNotification", false);
	public final Preferences.Key<Boolean> writeToNativeHistory = key("writeToNativeHistory", false);

	private final ActionButtonStorage mActionButtonStorage = new ActionButtonStorage();

	/**
	 * @return the context of the application
	 * @throws IllegalStateException before the application has created its context
	 */
	@NonNull
	public static SoftphoneGuiContext instance() {
		// Holds only when the application creates a SoftphoneGuiContext. Another GuiContext makes
		// this cast throw ClassCastException.
		return (SoftphoneGuiContext) GuiContext.instance();
	}

	/**
	 * Brings the components that depend on settings in line with them, in case they changed while
	 * the application was not running.
	 */
	@Override
	public void onInitialized() {
		super.onInitialized();
		// No permission dialog at start-up: a missing permission only disables the receiver.
		ensureOutgoingCallHandlingInValidState(false);
		ensureTelephonyComponentsInValidState();
	}

	/**
	 * Enables catching calls of the system dialer exactly when the setting asks for it and the
	 * permission to see them is granted.
	 *
	 * @param askPermission ask the user for the permission when it is missing
	 */
	@MainThread
	public void ensureOutgoingCallHandlingInValidState(boolean askPermission) {
		boolean enable = catchNewNativeOutgoingCall.get();
		if (enable && !AndroidUtil.checkPermission(Manifest.permission.PROCESS_OUTGOING_CALLS)) {
			if (askPermission) {
				Permission.fromStrings(Manifest.permission.PROCESS_OUTGOING_CALLS)
						.request((permission, status) -> ensureOutgoingCallHandlingInValidState(false));
			}
			// The receiver stays disabled until the permission is granted.
			enable = false;
		}
		Context context = AndroidUtil.getApplicationContext();
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, OutgoingCallReceiver.class),
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Registers or removes the phone accounts so the call integration works as configured.
	 */
	@MainThread
	public void ensureTelephonyComponentsInValidState() {
		PhoneAccountUtil.ensureCallIntegrationInValidState();
	}

	/**
	 * @return the action buttons offered during a call
	 */
	@NonNull
	public ActionButtonStorage getActionButtonStorage() {
		return mActionButtonStorage;
	}

	/**
	 * Sends the command's DTMF digits (0-9, *, #, A-D) into the call, one after another; a comma
	 * waits two seconds, as in a dial string. Other characters are skipped. Nothing is sent unless
	 * the call is established.
	 */
	@MainThread
	public void executeDtmfCommand(@Nullable CallEvent call, @NonNull String command) {
		if (call == null || Instance.Calls.getState(call) != Call.State.Established) {
			LOG.warning("DTMF command not sent: no established call");
			return;
		}
		// Delays count from now and accumulate. For "12,3", 1 is sent at 0 ms, 2 at 200 ms and 3
		// at 2400 ms.
		long delay = 0;
		// Locale.ROOT keeps the upper-casing free of device locale rules.
		for (char c : command.toUpperCase(Locale.ROOT).toCharArray()) {
			if (c == ',') {
				delay += DTMF_PAUSE_MILLIS;
			} else if (DTMF_DIGITS.indexOf(c) >= 0) {
				// Each digit is posted on its own. sendDtmf checks the call state again when the
				// digit is due.
				AndroidUtil.handler.postDelayed(() -> sendDtmf(call, c), delay);
				delay += DTMF_DIGIT_MILLIS;
			}
		}
	}

	private static void sendDtmf(@NonNull CallEvent call, char digit) {
		// The call may have ended during a pause.
		if (Instance.Calls.getState(call) != Call.State.Established)
			return;
		Instance.Calls.sendDtmf(call, digit);
	}

	/**
	 * @return whether crashes may be reported: the application is built with a crash reporting key
	 */
	public boolean isCrashlyticsSupported() {
		// Only the presence of the key counts, not its value.
		return Application.instance().getMetaData().getString(META_CRASHLYTICS_KEY) != null;
	}
}
