/*
 * Registers and removes Telecom PhoneAccounts that route calls to this app's ConnectionService,
 * keeping them in line with the callIntegrationMode setting. The static methods delegate to one
 * implementation chosen by SDK level. Api21 does nothing. Api23 keeps only a system-managed
 * account and removes any self-managed one. Api28 adds a self-managed account for "bestEffort"
 * mode. ensureCallIntegrationInValidState can be called repeatedly, because it registers only when
 * the matching account is not found and otherwise unregisters.
 */
package cz.dorvezo.softphone.telecom;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.telecom.PhoneAccountHandle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

/**
 * Utility class for PhoneAccount related functionality.
 */
public class PhoneAccountUtil {
	private static final Log LOG = new Log(PhoneAccountUtil.class);

	/**
	 * The implementation is chosen once, at class load: P or newer gets Api28, M or newer gets
	 * Api23, and anything older gets Api21.
	 */
	private static Api21 API =
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28() :
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() :
		new Api21();

	public static void registerPhoneAccount(boolean selfManaged) {
		API.registerPhoneAccount(selfManaged);
	}

	/** Ensures that the call integration works as configured. */
	public static void ensureCallIntegrationInValidState() {
		API.ensureCallIntegrationInValidState();
	}

	public static void unregisterAllPhoneAccounts() {
		API.unregisterAllPhoneAccounts();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) public static class Api21 {
		/**
		 * Every Api21 method is empty, so on Lollipop all calls are no-ops.
		 */
		protected void registerPhoneAccount(boolean selfManaged) {

		}

		public void unregisterAllPhoneAccounts() {

		}

		public void unregisterSelfManagedPhoneAccounts() {

		}

		public void unregisterSystemManagedPhoneAccounts() {

		}

		public void ensureCallIntegrationInValidState() {

		}
	}

	@TargetApi(Build.VERSION_CODES.M) public static class Api23 extends Api21 {
		@Override public void unregisterSelfManagedPhoneAccounts() {
			PhoneAccountHandle handle;
			// The lookup repeats until it returns null, so every matching handle is removed, not
			// just the first.
			while ((handle = TelecomUtil.findSelfManagedPhoneAccountHandle()) != null)
				AndroidUtil.getTelecomManager().unregisterPhoneAccount(handle);
		}

		@Override public void unregisterSystemManagedPhoneAccounts() {
			PhoneAccountHandle handle;
			while ((handle = TelecomUtil.findSystemManagedPhoneAccountHandle()) != null)
				AndroidUtil.getTelecomManager().unregisterPhoneAccount(handle);
		}

		@Override protected void registerPhoneAccount(boolean selfManaged) {
			Context context = AndroidUtil.getApplicationContext();
			Icon icon;
			try {
				// On O and newer an adaptive bitmap icon is used, and older versions use the
				// mipmap resource. If loading the bitmap throws NameNotFoundException, the same
				// mipmap resource is used instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					icon = Icon.createWithAdaptiveBitmap(
						DrawableUtil.getAppActionIconBitmap(context));
				}
				else {
					icon = Icon.createWithResource(context, R.mipmap.icon);
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				icon = Icon.createWithResource(context, R.mipmap.icon);
				LOG.error("Failed to load adaptive icon bitmap.", e);
			}

			final String name = AndroidUtil.getString(R.string.app_name);
			// The app name fills both name arguments. The ComponentName points Telecom at this
			// package's ConnectionService.
			TelecomUtil.registerCallingAccount(
				name,
				name,
				icon,
				new ComponentName(context, ConnectionService.class),
				selfManaged);
		}

		@Override public void ensureCallIntegrationInValidState() {
			// At this level only "managed" keeps an account, the system-managed one, and any
			// self-managed account is always removed afterwards.
			if ("managed".equals(GuiContext.instance().callIntegrationMode.get())) {
				if (TelecomUtil.findSystemManagedPhoneAccountHandle() == null)
					registerPhoneAccount(false);
			}
			else {
				unregisterSystemManagedPhoneAccounts();
			}
			unregisterSelfManagedPhoneAccounts();
		}

		@Override public void unregisterAllPhoneAccounts() {
			unregisterSystemManagedPhoneAccounts();
		}
	}

	@TargetApi(Build.VERSION_CODES.P) public static class Api28 extends Api23 {
		@Override public void ensureCallIntegrationInValidState() {
			// "managed" keeps only the system-managed account and "bestEffort" keeps only the
			// self-managed one. Any other mode removes both.
			if ("managed".equals(GuiContext.instance().callIntegrationMode.get())) {
				if (TelecomUtil.findSystemManagedPhoneAccountHandle() == null)
					registerPhoneAccount(false);
			}
			else {
				unregisterSystemManagedPhoneAccounts();
			}
			if ("bestEffort".equals(GuiContext.instance().callIntegrationMode.get())) {
				if (TelecomUtil.findSelfManagedPhoneAccountHandle() == null)
					registerPhoneAccount(true);
			}
			else {
				unregisterSelfManagedPhoneAccounts();
			}
		}

		@Override public void unregisterAllPhoneAccounts() {
			// Unlike Api23, which removes only system-managed accounts, this removes both kinds.
			unregisterSystemManagedPhoneAccounts();
			unregisterSelfManagedPhoneAccounts();
		}
	}
}
