package cz.dorvezo.softphone.message.data;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Thumbnail of a gallery entry (an album or a picture) with the number of items it stands for.
 */
public class PreviewItem {
    @Nullable private final Bitmap mBitmap;
    private final int mCount;
    private final boolean mCorrupted;

    /**
     * @param corrupted true when the thumbnail is an error icon because the media could not be read
     */
    public PreviewItem(@Nullable Bitmap bitmap, int count, boolean corrupted) {
        mBitmap = bitmap;
        mCount = count;
        mCorrupted = corrupted;
    }

    @Nullable
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getCount() {
        return mCount;
    }

    public boolean isCorrupted() {
        return mCorrupted;
    }
}
