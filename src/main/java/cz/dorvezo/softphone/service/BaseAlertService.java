package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Service showing a view over other apps. Subclasses add their view to {@link #mWindowManager}
 * with {@link #mWindowParams}: a small, not focusable overlay window.
 */
public abstract class BaseAlertService extends Service {
	private static final Log LOG = new Log(BaseAlertService.class);

	/** What the running platform needs for overlays. */
	public static final OverlayApi API = new OverlayApi();

	// Asked once per process, so the settings screen does not pop up with every call.
	private static boolean sPermissionAsked;

	protected WindowManager mWindowManager;
	protected WindowManager.LayoutParams mWindowParams;

	@Override
	public void onCreate() {
		super.onCreate();
		// The window uses WRAP_CONTENT until a subclass sets its own size. FLAG_NOT_FOCUSABLE
		// leaves key input with the app underneath.
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mWindowParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				API.getOverlayWindowType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Opens the system screen where the user lets the app draw over other apps.
	 */
	public void showOverlayPermissionDialog(@NonNull Context context) {
		// Below Android 6 the permission is granted at install, and there is no settings screen to
		// show.
		if (sPermissionAsked || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// This is set before the start, so a failed start also counts as asked for the rest of the
		// process.
		sPermissionAsked = true;
		// The "package:" URI opens the screen for this app only. NEW_TASK is needed because the
		// context need not be an activity.
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LOG.warning("No screen to grant the overlay permission: %s", e);
		}
	}

	/** Overlay permission and window type of the running platform. */
	public static class OverlayApi {
		/**
		 * @return true when the app may draw over other apps (always below Android 6)
		 */
		public boolean hasOverlayPermission() {
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(AndroidUtil.getContext());
		}

		@SuppressWarnings("deprecation")
		int getOverlayWindowType() {
			// Android 8 and later allow overlays only with TYPE_APPLICATION_OVERLAY. Older
			// versions use the deprecated TYPE_PHONE.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_PHONE;
		}
	}
}
