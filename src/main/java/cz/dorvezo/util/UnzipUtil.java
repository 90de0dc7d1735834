/*
 * Extracts a zip archive entry by entry into a target directory, rejecting any entry whose
 * canonical path falls outside it and stopping once the file count or the total extracted bytes
 * passes fixed limits. The public method checks its arguments, passes absolute paths to the
 * private worker, and turns security, limit and I/O failures into log messages, so callers get
 * neither a result nor an exception. Files written before a failure stay on disk.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.NonNull;

/**
 * Provides convenience functionality for unzipping files.
 */
public class UnzipUtil {

    private static final Log LOG = new Log(UnzipUtil.class);

    /**
     * Serves both as the read chunk size and as the output buffer size; the size check below also
     * steps in units of it.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Ceiling in bytes on the sum of all extracted entries, not on any single entry.
     */
    private static final long TOO_BIG = 201326592L;

    /**
     * Limit on file entries; directory entries skip the counter because they continue before the
     * increment.
     */
    private static final int TOO_MANY = 4096;

    private static void unzip(String zipFilePath, String extractPath) throws IOException, IllegalStateException, SecurityException {
        FileInputStream fileIn = new FileInputStream(zipFilePath);
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fileIn));
        ZipEntry ze = null;
        int total = 0;
        long totalSize = 0;
        try {
            while ((ze = zipIn.getNextEntry()) != null) {

                byte[] buffer = new byte[BUFFER_SIZE];
                String fileName = ze.getName();
                File newFile = new File(extractPath, fileName);

                // Canonical resolution removes ".." segments and symlinks, so an entry named
                // "../x" resolves to the parent of the target and fails the check.
                String canon = newFile.getCanonicalPath();
                String dirCanon = new File(extractPath).getCanonicalPath();
                // the entry must stay inside the target directory itself, not in a sibling sharing its prefix
                boolean isWrong = !canon.equals(dirCanon) && !canon.startsWith(dirCanon + File.separator);
                if (isWrong) {
                    throw new SecurityException("File is outside extraction target directory.");
                }

                // Writing to the canonical path ensures the file lands exactly where the check
                // approved.
                newFile = new File(canon);
                if (ze.isDirectory()) {
                    newFile.mkdir();
                    continue;
                }
                newFile.getParentFile().mkdirs();
                FileOutputStream fileOut = new FileOutputStream(newFile);
                BufferedOutputStream bufferOut = new BufferedOutputStream(fileOut, BUFFER_SIZE);

                // stop before the next buffer could push the extracted size over the limit
                long nextSize;
                int len;
                // The size test runs before each read, so once totalSize is within one buffer of
                // the ceiling no more is read and nextSize stays above it; this throws even if the
                // entry had no bytes left.
                while ((nextSize = totalSize + BUFFER_SIZE) <= TOO_BIG && (len = zipIn.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    bufferOut.write(buffer, 0, len);
                    totalSize += len;
                }
                bufferOut.flush();
                bufferOut.close();
                zipIn.closeEntry();
                // The count grows only after a file is written, so file number 4097 is extracted
                // before the exception.
                final boolean tooManyFiles = ++total > TOO_MANY;
                if (tooManyFiles || nextSize > TOO_BIG) {
                    throw new IllegalStateException(
                            tooManyFiles ? "Too many files to unzip." : "File being unzipped is too big.");
                }

            }
        } finally {
            zipIn.close();
        }
    }

    /**
     * Unzip the 'zip' file into the 'target' directory.
     *
     * @param zip
     *         The zip file.
     * @param target
     *         The target directory.
     */
    public static void unzip(@NonNull File zip, @NonNull File target) {

        if (zip == null)
            throw new NullPointerException("zip");

        if (target == null)
            throw new NullPointerException("target");

        // Every failure ends here as a log line, so the caller cannot tell a partial extraction
        // from a complete one.
        try {
            unzip(zip.getAbsolutePath(), target.getAbsolutePath());
        } catch (SecurityException | IllegalStateException e) {
            LOG.error(e.getMessage());
        } catch (IOException e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        }

    }
}
