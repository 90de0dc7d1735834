package cz.dorvezo.softphone.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Helpers of the softphone screens: dialling, registration status, contacts and text.
 */
public class Utils {
	private static final Log LOG = new Log(Utils.class);

	/**
	 * Action of the intent that asks this application to dial; its data is the address and its
	 * extras say how.
	 */
	public static final String ACTION_CALL = "cz.dorvezo.softphone.ACTION_CALL";
	public static final String EXTRA_DIAL_ACTIONS = "dialActions";
	public static final String EXTRA_SOURCE = "source";
	public static final String EXTRA_ACCOUNT_ID = "accountId";

	/**
	 * Fills the row with one icon per dial action, in the colour, each dialling the URI that way.
	 * Children left from an earlier binding are reused, extra ones hidden.
	 *
	 * @param smart whether the URI is a smart contact's; the caller has already chosen its actions
	 *              and colour for that
	 */
	public static void addActionViews(@NonNull LinearLayout actionsView, @NonNull String uri, boolean smart,
	                                  @NonNull ArrayList<DialAction> actions, @NonNull LayoutInflater inflater,
	                                  int layoutRes, int color, @NonNull String source) {
		// A row with no actions is hidden whole.
		actionsView.setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
		for (int i = 0; i < actions.size(); i++) {
			// inflate with a root attaches the new child to the row, so it is child i. The
			// layout's root must be an ImageView for the cast below.
			if (actionsView.getChildCount() <= i) {
				inflater.inflate(layoutRes, actionsView);
			}
			ImageView iconView = (ImageView) actionsView.getChildAt(i);
			DialAction action = actions.get(i);
			// mutate keeps the tint off the drawable shared with other rows.
			Drawable icon = AndroidUtil.getDrawable(getDialActionIcon(action)).mutate();
			DrawableUtil.setDrawableColor(icon, color);
			iconView.setImageDrawable(icon);
			iconView.setContentDescription(action.toString());
			iconView.setVisibility(View.VISIBLE);
			// Each icon dials only its own action, from the default account.
			iconView.setOnClickListener(v -> performCallAction(uri, DialActionSet.dialActionSetForDialAction(action), source, null));
		}
		// Spare children are hidden, not removed, so a later binding with more actions reuses
		// them.
		for (int i = actions.size(); i < actionsView.getChildCount(); i++) {
			actionsView.getChildAt(i).setVisibility(View.GONE);
		}
	}

	private static int getDialActionIcon(@NonNull DialAction action) {
		switch (action.type) {
			case VideoCall:
				return R.drawable.ic_videocam_black_24dp;
			case Message:
				return R.drawable.ic_notification_message;
			default:
				return R.drawable.ic_call_black_24dp;
		}
	}

	/**
	 * Whether the device has an application that sends SMS.
	 */
	public static boolean canSendSms() {
		// "smsto:" with no number only asks whether any SMS app exists.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		return intent.resolveActivity(AndroidUtil.getContext().getPackageManager()) != null;
	}

	/**
	 * Returns the SHA-1 of the file as hex, or null when it cannot be read.
	 */
	@Nullable
	public static String getAvatarChecksum(@NonNull String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the file.
			for (int n; (n = in.read(buffer)) > 0; ) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Two lowercase hex digits per byte give 40 characters. Locale.ROOT keeps them
				// ASCII.
				hex.append(String.format(Locale.ROOT, "%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			LOG.error("Cannot checksum %s: %s", path, e);
			return null;
		}
	}

	/**
	 * Returns the intent that opens the address book's new contact form with the name filled in.
	 */
	@NonNull
	public static Intent getIntentToInsertContact(@Nullable String name) {
		return new Intent(ContactsContract.Intents.Insert.ACTION)
				.setType(ContactsContract.RawContacts.CONTENT_TYPE)
				.putExtra(ContactsContract.Intents.Insert.NAME, name);
	}

	public static int getRegistrationStateIcon(@NonNull RegistrationState state) {
		switch (state) {
			case Registered:
				return android.R.drawable.presence_online;
			case Registering:
			case Unregistering:
				return android.R.drawable.presence_away;
			case Error:
				return android.R.drawable.presence_busy;
			// Any other state, including ones added later, gets the neutral icon.
			default:
				return R.drawable.account_status_none;
		}
	}

	/**
	 * Returns the status line for the account's registration. An account that takes calls by push
	 * is ready without registering.
	 */
	@NonNull
	public static String getRegistrationStateLabel(@NonNull AccountXml account, @NonNull RegistrationState state) {
		switch (state) {
			case Registered:
				return AndroidUtil.getString(R.string.registration_state_registered);
			case Registering:
				return AndroidUtil.getString(R.string.registration_state_registering);
			case Unregistering:
				return AndroidUtil.getString(R.string.registration_state_unregistering);
			case Error:
				return AndroidUtil.getString(R.string.registration_state_error);
			default:
				// Push accounts show as ready instead of "not registered".
				return "push".equals(Util.getEffectiveIncomingCallsMode(account))
						? AndroidUtil.getString(R.string.app_ready) : AndroidUtil.getString(R.string.registration_state_none);
		}
	}

	/**
	 * Returns the theme's flag for the IOC country code, or null when it has none.
	 */
	@Nullable
	public static Drawable getSmartContactDrawable(@Nullable String countryCode) {
		// The theme key uses the code in lower case: "CZE" gives "@flag_cze".
		return TextUtils.isEmpty(countryCode) ? null : Theme.getDrawable("@flag_" + countryCode.toLowerCase(Locale.ROOT));
	}

	public static int getStatusBarHeight(@NonNull Resources resources) {
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		// The id is 0 when the platform has no such resource, and the height is then 0.
		return id == 0 ? 0 : resources.getDimensionPixelSize(id);
	}

	/**
	 * Returns the browser tab's start page the theme sets, or null.
	 */
	@Nullable
	public static String getTabUrl() {
		return Theme.getString("@browser_tab_url");
	}

	/**
	 * Returns a stable number for the text, e.g. a notification id for a conversation.
	 */
	public static int getUniqueIdFromString(@Nullable String text) {
		// String.hashCode is the same on every run. Different texts may share a number, and null
		// gives 0.
		return text == null ? 0 : text.hashCode();
	}

	/**
	 * Returns the text with the first occurrence of the search string, in any case, in bold.
	 */
	@NonNull
	public static CharSequence highlightSearchString(@Nullable String search, @NonNull String text) {
		if (TextUtils.isEmpty(search)) {
			return text;
		}
		int start = text.toLowerCase(Locale.getDefault()).indexOf(search.toLowerCase(Locale.getDefault()));
		if (start < 0) {
			return text;
		}
		SpannableString highlighted = new SpannableString(text);
		// Math.min keeps the end inside the text when lower-casing changed its length.
		highlighted.setSpan(new StyleSpan(Typeface.BOLD), start, Math.min(text.length(), start + search.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return highlighted;
	}

	/**
	 * Whether no screen of the application is in the foreground.
	 */
	public static boolean isAppInBackground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		// Fills in the importance of this process only.
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Reads the dial actions stored in the setting as a comma-separated list; unknown entries are
	 * left out.
	 */
	@NonNull
	public static ArrayList<DialAction> loadDialActions(@NonNull Preferences.Key<String> setting) {
		ArrayList<DialAction> actions = new ArrayList<>();
		String value = setting.get();
		if (TextUtils.isEmpty(value)) {
			return actions;
		}
		// split drops trailing empty entries, and entries are not trimmed before lookup.
		for (String item : value.split(",")) {
			DialAction action = DialAction.fromString(item);
			if (action != null) {
				actions.add(action);
			}
		}
		return actions;
	}

	/**
	 * Asks this application to dial the URI with the actions of the set.
	 *
	 * @param source    where the request comes from, for statistics
	 * @param accountId the account to call from; null for the default one
	 */
	public static void performCallAction(@NonNull String uri, @NonNull DialActionSet set, @NonNull String source, @Nullable String accountId) {
		Context context = AndroidUtil.getContext();
		DialAction[] actions = set.getActions();
		String[] actionNames = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			actionNames[i] = actions[i].toString();
		}
		// "sip:100@host" becomes scheme "sip" with "100@host", and any other text becomes a "tel"
		// URI. setPackage keeps the request inside this app.
		Intent intent = new Intent(ACTION_CALL, Uri.fromParts(uri.startsWith("sip:") ? "sip" : "tel",
				uri.startsWith("sip:") ? uri.substring(4) : uri, null))
				.setPackage(context.getPackageName())
				.putExtra(EXTRA_DIAL_ACTIONS, actionNames)
				.putExtra(EXTRA_SOURCE, source)
				.putExtra(EXTRA_ACCOUNT_ID, accountId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// NEW_TASK allows starting from the application context.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LOG.error("Nothing handles the call request for %s", uri);
		}
	}

	/**
	 * Adds the long-press tooltip to the toolbar's navigation (close) button.
	 */
	public static void setupTooltipForCloseIcon(@NonNull Toolbar toolbar) {
		CharSequence description = toolbar.getNavigationContentDescription();
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			// The navigation button is found by its content description. Without a description, no
			// tooltip is set.
			if (child instanceof ImageView && description != null && description.equals(child.getContentDescription())) {
				CheatSheet.setup(child);
			}
		}
	}

	/**
	 * Whether notifications name the account, which matters only with more than one enabled.
	 */
	public static boolean showAccountTitle() {
		// True only with two or more enabled accounts.
		return Instance.Registration.getEnabledAccountIndexes().length > 1;
	}

	/**
	 * Stops the pool's tasks without waiting for them.
	 */
	public static void shutdownThreadPool(@NonNull ExecutorService pool) {
		// shutdownNow interrupts running tasks and drops queued ones.
		pool.shutdownNow();
	}

	/**
	 * Returns a phone number without its separators (spaces, dashes, dots, slashes, brackets);
	 * text that is not a phone number gives the fallback.
	 */
	@Nullable
	public static String stripNumber(@NonNull String number, @Nullable String fallback) {
		// Only an optional leading "+", digits and separators, including the no-break space, pass.
		// "+420 (123) 456-789" gives "+420123456789", an empty string gives "", and letters, "*"
		// or "#" give the fallback.
		if (!number.matches("\\+?[0-9 ()./\\-\\u00A0]*")) {
			return fallback;
		}
		return number.replaceAll("[ ()./\\-\\u00A0]", "");
	}

	/**
	 * Returns the value's text in upper case; "" for null.
	 */
	@NonNull
	public static String toUpperCase(@Nullable Object value) {
		// Upper-casing follows the device language, so results can differ between locales.
		return value == null ? "" : value.toString().toUpperCase(Locale.getDefault());
	}
}
