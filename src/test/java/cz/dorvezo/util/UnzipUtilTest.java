/*
 * Checks that UnzipUtil.unzip extracts an archive into a target folder, keeping subfolders, and
 * does not write entries whose paths lead outside it. zip builds a temporary archive from
 * alternating entry names and texts.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipUtilTest {
    /**
     * Each test gets a fresh root folder, and JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Arguments must come in name and text pairs; with an odd count, the loop reads one element
     * past the end of the array and throws ArrayIndexOutOfBoundsException.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File zip = mTmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void themeArchiveLandsUnderTheTarget() throws IOException {
        File target = new File(mTmp.getRoot(), "theme");
        // img/logo.txt also checks that the img subfolder, absent from the target, gets created.
        UnzipUtil.unzip(zip("theme.xml", "<theme/>", "img/logo.txt", "logo"), target);
        assertEquals("<theme/>", new String(Files.readAllBytes(new File(target, "theme.xml").toPath())));
        // Both files are read back with the platform charset; their texts are plain ASCII, so this
        // matches the UTF-8 that was written.
        assertEquals("logo", new String(Files.readAllBytes(new File(target, "img/logo.txt").toPath())));
    }

    @Test
    public void entryClimbingOutOfTheTargetIsRefused() throws IOException {
        File target = new File(mTmp.getRoot(), "theme");
        // ../x climbs into the temp root. ../themeX/y leads to a sibling folder whose path starts
        // with the same text as theme, so a bare string-prefix test on the path would not tell it
        // apart.
        UnzipUtil.unzip(zip("../x", "evil", "../themeX/y", "evil"), target);
        // Neither entry may appear anywhere outside the target.
        assertFalse(new File(mTmp.getRoot(), "x").exists());
        assertFalse(new File(mTmp.getRoot(), "themeX/y").exists());
    }
}
