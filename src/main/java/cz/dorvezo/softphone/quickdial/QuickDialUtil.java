package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.util.Units;

import java.io.File;

/**
 * Access to the quick dial storage and to the pictures of its items.
 */
public final class QuickDialUtil {
    private static final int ICON_SIZE_DP = 56;

    @Nullable private static QuickDialStorage sStorage;

    private QuickDialUtil() {
    }

    /**
     * @return the quick dial items of the app, created on first use
     */
    @NonNull
    public static synchronized QuickDialStorage getStorage() {
        if (sStorage == null) {
            sStorage = new QuickDialStorage();
        }
        return sStorage;
    }

    /**
     * @return side of a quick dial icon, in pixels
     */
    public static int getIconSize() {
        return Units.dp(ICON_SIZE_DP);
    }

    /**
     * Moves quick dials kept by older versions into the storage; steps already done are skipped.
     */
    public static void migrate() {
        Migration.migrate(AndroidUtil.getContext());
    }

    /**
     * @return the item's picture (its own file, else the downloaded portrait) scaled down to the
     *         screen width, or null when it has none
     */
    @Nullable
    public static Bitmap loadLargePhoto(@NonNull Context context, @NonNull QuickDialItem item) {
        File file = existingFile(item.getFileId());
        if (file == null) {
            File downloaded = GuiContext.instance().pathFromId(item.getDownloadedPortrait(), item.getDownloadedPortraitExt());
            file = downloaded != null && downloaded.isFile() ? downloaded : null;
        }
        if (file == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int maxSize = context.getResources().getDisplayMetrics().widthPixels;
        int sample = 1;
        // Powers of two, as the decoder rounds other sample sizes down to one.
        while (options.outWidth / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    @Nullable
    private static File existingFile(@Nullable String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
