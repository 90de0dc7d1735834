package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.softphone.call.OutgoingCallDialog;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Catches calls dialled with the system dialer, when the user asked for it, and offers them to the
 * dialog choosing the application to call with. A call placed through the system on purpose (by
 * this application, or with another application chosen in that dialog) is let through once.
 * <p>
 * Enabled as a component only while catching is on (see
 * {@link SoftphoneGuiContext#ensureOutgoingCallHandlingInValidState(boolean)}).
 * </p>
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	private static final Log LOG = new Log(OutgoingCallReceiver.class);

	/** Broadcast telling the receiver to let the next outgoing call through. */
	public static final String ACTION_IGNORE_NEXT_CALL = "cz.dorvezo.softphone.action.IGNORE_NEXT_CALL";

	/**
	 * How long a call to let through is awaited; after that a stale request (the call was never
	 * placed) no longer lets a later call slip by.
	 */
	private static final long IGNORE_WINDOW_MILLIS = 10000;

	/**
	 * Deadline in elapsedRealtime milliseconds until which one outgoing call is let through; 0
	 * means no request is pending. It is read and written only under the class lock.
	 */
	private static long sIgnoreUntil = 0;

	/**
	 * Lets the next outgoing call (placed within a few seconds) through.
	 */
	public static synchronized void ignoreNextCall() {
		// elapsedRealtime keeps counting in deep sleep and is not moved by changes to the wall
		// clock, so the window is always ten real seconds.
		sIgnoreUntil = SystemClock.elapsedRealtime() + IGNORE_WINDOW_MILLIS;
	}

	/**
	 * Asks the receiver, by broadcast, to let the next outgoing call through.
	 */
	public static void sendIgnoreNextCallBroadcast() {
		Context context = AndroidUtil.getApplicationContext();
		context.sendBroadcast(new Intent(ACTION_IGNORE_NEXT_CALL).setClass(context, OutgoingCallReceiver.class));
	}

	private static synchronized boolean takeIgnoreNextCall() {
		boolean ignore = SystemClock.elapsedRealtime() < sIgnoreUntil;
		// Cleared whether or not it was still in time, so one request lets through at most one
		// call, and a late request is dropped.
		sIgnoreUntil = 0;
		return ignore;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_IGNORE_NEXT_CALL.equals(intent.getAction())) {
			ignoreNextCall();
			return;
		}
		if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
			return;
		// An earlier receiver may have rewritten the number.
		String number = getResultData();
		if (number == null)
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// The empty check comes first, so a broadcast without a number does not use up a pending
		// ignore request.
		if (TextUtils.isEmpty(number) || takeIgnoreNextCall())
			return;

		// The receiver may wake the process; the setting lives in the started application.
		Application.start();
		if (!SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.get())
			return;
		LOG.info("Catching outgoing call to %s", number);
		// A null result cancels the call the system was about to place, so only the dialog started
		// below places it.
		setResultData(null);
		context.startActivity(new Intent(context, OutgoingCallDialog.class)
				.setData(Uri.fromParts("tel", number, null))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
