package cz.dorvezo.util;

import android.Manifest;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * The runtime permission groups the application asks for, and how a refusal is shown.
 */
public class Permissions {
    private static final Log LOG = new Log(Permissions.class);

    public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);
    public static final Permission CONTACT = Permission.fromStrings(Manifest.permission.READ_CONTACTS);
    /**
     * One group holds both fine and coarse location, so they are asked for together.
     */
    public static final Permission LOCATION = Permission.fromStrings(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);
    public static final Permission PHONE = Permission.fromStrings(Manifest.permission.READ_PHONE_STATE);

    /**
     * Tells the user that a permission was refused, in a snackbar on the view, or a toast when
     * there is no view.
     *
     * @param action       run by the snackbar's action; null with openSettings opens the
     *                     application's system settings, where the permission can be granted
     * @param openSettings whether the snackbar offers an action at all
     * @param actionText   label of the action
     */
    public static void showPermissionDeniedSnack(@NonNull String permission, @StringRes int message,
                                                 @Nullable View.OnClickListener action, @Nullable View view,
                                                 boolean openSettings, @Nullable String actionText) {
        LOG.info("Permission %s denied", permission);
        // The toast shows only the message; action, openSettings and actionText are ignored.
        if (view == null) {
            AndroidUtil.toast(true, message);
            return;
        }
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // Without openSettings any given action is ignored, too.
        if (openSettings) {
            // The default action opens the application's system settings.
            snackbar.setAction(actionText, action != null ? action : v -> Util.showAppSettings());
        }
        ViewUtil.applyFontToSnackbar(snackbar);
        snackbar.show();
    }
}
