package cz.dorvezo.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.settings.ListData;
import cz.dorvezo.theme.Theme;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Assorted helpers shared by the screens: fonts, accounts, contacts, security checks.
 */
public class Util {
    private static final Log LOG = new Log(Util.class);

    /**
     * An account set to this value takes the global incoming calls mode instead of its own.
     */
    private static final String ICM_AUTO = "auto";
    /**
     * Also the result when neither the account nor the global setting names a mode.
     */
    private static final String ICM_OFF = "off";

    /**
     * Draws text in a given typeface, also on platforms without TypefaceSpan(Typeface).
     */
    static class FontSpan extends MetricAffectingSpan {
        /**
         * A metric-affecting span is applied both when text is measured and when it is drawn, so
         * line widths match the drawn face.
         */
        private final Typeface mTypeface;

        FontSpan(Typeface typeface) {
            mTypeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            // Without this, line breaking would measure with the old face and the drawn text could
            // overflow or leave gaps.
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(mTypeface);
        }
    }

    /**
     * Compares the raw nonce with its standard Base64 text. A null on either side, or text that
     * does not decode, counts as unequal rather than throwing.
     */
    public static boolean areNoncesEqual(@Nullable byte[] nonce, @Nullable String base64Nonce) {
        if (nonce == null || base64Nonce == null) {
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad padding or characters, which
            // the catch below turns into false.
            return Arrays.equals(nonce, Base64.decode(base64Nonce, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static <T> boolean contains(@Nullable T[] array, @Nullable T value) {
        // List.contains compares with equals, so a null value matches a null element; a null array
        // never matches.
        return array != null && Arrays.asList(array).contains(value);
    }

    /**
     * Turns account rows into title/id pairs.
     */
    @NonNull
    public static List<ItemData<String>> convertToKeyValue(@NonNull List<ListData> accounts) {
        List<ItemData<String>> items = new ArrayList<>();
        for (ListData account : accounts) {
            items.add(new ItemData<>(account.getTitle(), account.getId()));
        }
        return items;
    }

    /**
     * Adds a contact with the call-through number to the address book, so the GSM call shows the
     * given name; nothing is added when a contact already has that number.
     */
    public static void createCallThroughContact(@NonNull String name, @NonNull String number) {
        Context context = AndroidUtil.getContext();
        // Uri.encode keeps a leading "+" or other characters in the number from breaking the
        // lookup path.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // Any contact the phone lookup finds for the number stops here, so calling this again
            // adds no duplicate.
            if (cursor != null && cursor.moveToFirst()) {
                return;
            }
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name make a device-local raw contact that belongs to no synced
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Back reference 0 is the raw contact id the first operation inserts, so the raw contact
        // insert must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                .build());
        // The whole batch is applied as one call. On failure the error is only logged, the caller
        // is not told, and no sync runs.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // the library reads the address book again, so the app's contact lists show the new contact
            Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
        } catch (Exception e) {
            LOG.error("Creating call-through contact failed: %s", e);
        }
    }

    /**
     * Returns the payload (the middle part) of a JWS as text, or null when it is not a JWS.
     */
    @Nullable
    public static String decodeJws(@Nullable String jws) {
        if (jws == null) {
            return null;
        }
        // split drops trailing empty strings, so an unsigned "a.b." yields 2 parts and returns
        // null, as does "a.b".
        String[] parts = jws.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            // URL_SAFE reads the "-" and "_" alphabet used by JWS parts; a part that does not
            // decode returns null.
            return new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean equals(@Nullable String a, @Nullable String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * Returns 24 random bytes for a SafetyNet attestation request.
     */
    @NonNull
    public static byte[] generateNonce() {
        // A new SecureRandom is made on each call; the caller keeps the bytes to compare with
        // areNoncesEqual later.
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    @NonNull
    public static String getAudioRouteName(@NonNull AudioRoute route) {
        switch (route) {
            case Speaker:
                return AndroidUtil.getString(R.string.audio_route_speaker);
            case Headset:
                return AndroidUtil.getString(R.string.audio_route_headset);
            case Bluetooth:
                return AndroidUtil.getString(R.string.audio_route_bluetooth);
            // Every other route, the receiver among them, is shown with the receiver's name.
            default:
                return AndroidUtil.getString(R.string.audio_route_receiver);
        }
    }

    /**
     * Returns the host of a URL, or the text itself when it has none.
     */
    @Nullable
    public static String getDomainFromUri(@Nullable CharSequence uri) {
        if (uri == null) {
            return null;
        }
        String host = Uri.parse(uri.toString()).getHost();
        return TextUtils.isEmpty(host) ? uri.toString() : host;
    }

    /**
     * Returns the account's incoming calls mode ("push", "keepAwake", "off"); an account left on
     * "auto" or unset follows the global setting.
     */
    @NonNull
    public static String getEffectiveIncomingCallsMode(@NonNull AccountXml account) {
        // The per-account setting is stored under the key "icm".
        String mode = account.getString("icm");
        if (TextUtils.isEmpty(mode) || ICM_AUTO.equals(mode)) {
            mode = GuiContext.instance().incomingCallsMode.get();
        }
        // When the global setting is empty as well, the account counts as off.
        return TextUtils.isEmpty(mode) ? ICM_OFF : mode;
    }

    /**
     * Returns the EULA HTML the theme holds, or "" when it has none.
     */
    @NonNull
    public static String getEulaFromTheme() {
        String eula = Conversions.toString(Theme.instance().open(null, "eula", new String[]{"html", "htm"}));
        // Without an eula.html or eula.htm in the theme the conversion gives null, returned as "".
        return eula == null ? "" : eula;
    }

    /**
     * Returns the text set in the application's font, for dialogs and menus that do not take the
     * theme's typeface.
     */
    @NonNull
    public static SpannableString getFontSpannableString(@Nullable CharSequence text) {
        // Null text gives an empty string, still carrying a zero-length span.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        // With EXCLUSIVE_EXCLUSIVE, text later inserted at either end does not take the font.
        spannable.setSpan(new FontSpan(Application.instance().getDefaultFont()), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Guesses from build strings; a match on any one of them counts.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static boolean isGooglePlayServicesAvailable(int minApkVersion) {
        // Only SUCCESS counts. Services that are missing, disabled, or older than minApkVersion
        // all give false.
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(AndroidUtil.getContext(), minApkVersion) == ConnectionResult.SUCCESS;
    }

    /**
     * Whether any enabled account takes incoming calls, by push or by staying awake.
     */
    public static boolean isIncomingCallsAllowed() {
        // Returns at the first enabled account whose effective mode is not "off".
        for (int index : Instance.Registration.getEnabledAccountIndexes()) {
            AccountXml account = Instance.Registration.getAccount(index);
            if (account == null) {
                continue;
            }
            try {
                if (!ICM_OFF.equals(getEffectiveIncomingCallsMode(account))) {
                    return true;
                }
            } finally {
                // In finally, so the account is closed on the early return and on an exception as
                // well.
                account.close();
            }
        }
        return false;
    }

    public static boolean isTalkBackEnabled() {
        AccessibilityManager manager = (AccessibilityManager) AndroidUtil.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration is what TalkBack turns on; accessibility enabled by some other service
        // alone does not count.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Colours the text cursor of an edit field. Below Android 10 the cursor drawable cannot be
     * set, so it keeps the theme's colour.
     */
    public static void setEditTextCursorColor(@NonNull EditText editText, int color) {
        // getTextCursorDrawable and setTextCursorDrawable exist only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.graphics.drawable.Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                // mutate gives this field its own drawable state, so the tint does not reach other
                // fields sharing the drawable.
                cursor = cursor.mutate();
                cursor.setTint(color);
                // Set back so the field draws the tinted copy.
                editText.setTextCursorDrawable(cursor);
            }
        }
    }

    /**
     * Opens the system settings page of this application.
     */
    public static void showAppSettings() {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
