package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common operations for working with file system.
 */
public class FileUtil extends AndroidUtil {

    private static final Log LOG = new Log(FileUtil.class);

    /**
     * Returns file name without extension.
     *
     * @param fileName file name to extract name from
     * @return file name without extension
     */
    public static String getFileNameWithoutExtension(String fileName) {
        // Only the last dot counts, so "archive.tar.gz" gives "archive.tar" and ".hidden" gives an
        // empty name.
        int i = fileName.lastIndexOf('.');
        // A name without any dot is returned unchanged.
        if (i == -1)
            return fileName;
        return fileName.substring(0, i);
    }

    /**
     * Copies a file.
     *
     * @param from File to copy from
     * @param to   File to copy to
     * @return true if copy was successful
     */
    public static boolean copy(@NonNull File from, @NonNull File to) {
        // Failing to open the source or to close it after copying both end as false.
        try {
            InputStream in = null;
            try {
                in = new FileInputStream(from);
                return copy(in, to);
            } finally {
                // The input is opened here, so it is also closed here, even when the copy throws.
                if (null != in)
                    in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies a file.
     *
     * @param fromUri URI to copy from
     * @param to      File to copy to
     * @return true if copy was successful
     */
    public static boolean copy(@NonNull Uri fromUri, @NonNull File to) {
        try {
            InputStream in = null;
            try {
                in = AndroidUtil.getContext().getContentResolver().openInputStream(fromUri);
                return copy(in, to);
            } finally {
                if (null != in)
                    in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies a inputStream to a file.
     *
     * @param from InputStream to copy from
     * @param to   File to copy to
     * @return true if copy was successful
     */
    public static boolean copy(InputStream from, @NonNull File to) {
        // The stream is never closed by this method; its caller owns it.
        if (null == from)
            return false;
        try {
            if (!makeParentDirs(to))
                return false;
            FileOutputStream out = null;
            try {
                // An existing target file is truncated and overwritten.
                out = new FileOutputStream(to);
                return copy(from, out);
            } finally {
                // Closing the output can throw too, which is also reported as false.
                if (null != out)
                    out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies data from one stream to another.
     *
     * @param from Source stream
     * @param to   Destination stream
     * @return true on success, false on failure
     */
    public static boolean copy(@NonNull InputStream from, @NonNull OutputStream to) {
        try {
            // A read of zero or fewer bytes ends the copy and counts as success.
            byte[] data = new byte[4096];
            for (; ; ) {
                int n = from.read(data);
                if (n <= 0)
                    return true;
                to.write(data, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Saves photo from provided bitmap as JPEG
     *
     * @param imageToSave photo to save
     * @param file        file to save to
     * @return true if the photo was saved
     */
    public static boolean savePhoto(@NonNull Bitmap imageToSave, File file) {

        LOG.info("savePhoto: Saving photo to file: " + file.getAbsolutePath());
        try {

            // The photo is not written when its directory cannot be made.
            if (!makeParentDirs(file)) {
                LOG.warning("savePhoto: Creating parent directories failed!");
                return false;
            }

            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality setting.
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

        } catch (IOException e) {

            LOG.warning("savePhoto: Saving has thrown an exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Make parent directories for the file.
     *
     * @param file File to make dirs for
     * @return true is operation succeeded
     */
    public static boolean makeParentDirs(@NonNull File file) {
        // The absolute form gives a relative name such as "a.jpg" a parent directory to check.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir.exists())
            return true;
        if (dir.mkdirs())
            return true;
        LOG.error("makeParentDirs: Failed to make directory %s", dir);
        return false;
    }

    /**
     * Create File at given location.
     *
     * @param directories path to file
     * @return Location of a File
     */
    public static File getFileAt(String... directories) {
        // With no arguments there is no path, so null is returned; getFileAt("a", "b", "c") gives
        // a/b/c.
        if (directories.length == 0)
            return null;
        File home = new File(directories[0]);
        for (int i = 1; i < directories.length; i++)
            home = new File(home, directories[i]);
        return home;
    }
}
