package cz.dorvezo.ringtone;

import android.content.ContentResolver;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * Picks the call and message tones of an account. The account settings "ringtone" and "textTone"
 * hold either a tone URI or the name of a tone bundled in res/raw; empty means the system default.
 */
public class RingtoneHandler
{
    private static final String TONE_DEFAULT = "default";

    private static RingtoneHandler sInstance;

    @NonNull
    public static synchronized RingtoneHandler getInstance()
    {
        // Synchronized, so two threads asking at once still share one instance.
        if (sInstance == null)
            sInstance = new RingtoneHandler();
        return sInstance;
    }

    /**
     * Returns the ringtone for incoming calls on the account; the system ringtone when none is set.
     */
    @NonNull
    public RingtoneItem getCurrentCallTone(@Nullable String accountId)
    {
        String tone = getAccountTone(accountId, "ringtone");
        // A call tone left empty maps to the system ringtone URI, while an empty text tone maps to
        // the bundled name "default".
        if (TextUtils.isEmpty(tone))
            return new RingtoneItem(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        return toItem(tone);
    }

    /**
     * Returns the tone for new messages on the account; "default" when none is set.
     */
    @NonNull
    public RingtoneItem getCurrentTextTone(@Nullable String accountId)
    {
        String tone = getAccountTone(accountId, "textTone");
        return toItem(TextUtils.isEmpty(tone) ? TONE_DEFAULT : tone);
    }

    /**
     * Returns the bundled tone of that name, or the system ringtone when there is no such tone.
     */
    @Nullable
    public Ringtone getRingtone(@NonNull String name)
    {
        Context context = AndroidUtil.getContext();
        // getIdentifier returns 0 when res/raw has no such name, and the system ringtone is used
        // instead.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        Uri uri = id == 0
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                : new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(context.getPackageName()).appendPath(String.valueOf(id)).build();
        return RingtoneManager.getRingtone(context, uri);
    }

    @NonNull
    private static RingtoneItem toItem(@NonNull String tone)
    {
        // Anything with a scheme is a tone location; a bare word names a bundled or special tone.
        return tone.contains(":") ? new RingtoneItem(Uri.parse(tone)) : new RingtoneItem(tone);
    }

    @Nullable
    private static String getAccountTone(@Nullable String accountId, @NonNull String key)
    {
        // A missing account id or an unknown account gives null, which callers treat as empty.
        if (accountId == null)
            return null;
        AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null)
            return null;
        // The account is closed even when reading the setting throws.
        try
        {
            return account.getString(key);
        }
        finally
        {
            account.close();
        }
    }
}
