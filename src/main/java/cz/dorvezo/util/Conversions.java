/*
 * Converts input streams into a Bitmap, Drawable or String, returning null rather than throwing on
 * null input, undecodable data, running out of memory or an I/O error; such errors are logged with
 * the caller's location.
 */
package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Conversions {
    private static final Log LOG = new Log(Conversions.class);

    /**
     * BitmapFactory returns null for data it cannot decode, and an image too large for memory is
     * caught and logged, also giving null. The stream is not closed here.
     */
    @Nullable
    public static Bitmap toBitmap(@Nullable InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(is);
        } catch (OutOfMemoryError e) {
            LOG.error(new Location().up(), e);
            return null;
        }
    }

    @Nullable
    public static Drawable toDrawable(@Nullable InputStream is) {
        return toDrawable(toBitmap(is));
    }

    /**
     * A bitmap carrying a nine-patch chunk becomes a NinePatchDrawable with empty padding, so it
     * stretches by its chunk; any other bitmap becomes a plain BitmapDrawable.
     */
    @Nullable
    public static Drawable toDrawable(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null) {
            return new NinePatchDrawable(AndroidUtil.getResources(), bitmap, chunk, new Rect(), null);
        }
        return new BitmapDrawable(AndroidUtil.getResources(), bitmap);
    }

    /**
     * Joins the lines with '\n', so line endings are normalised and the final one is dropped:
     * "a\r\nb\n" becomes "a\nb". An empty stream returns null rather than "". The reader closes
     * the stream and decodes with the platform default charset.
     */
    @Nullable
    public static String toString(@Nullable InputStream is) {
        if (is == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            sb.append(line);
            while ((line = reader.readLine()) != null) {
                sb.append('\n');
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            LOG.error(new Location().up(), e);
            return null;
        }
    }
}
