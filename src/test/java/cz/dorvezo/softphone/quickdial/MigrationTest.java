/*
 * A Robolectric test that a legacy quick-dial XML file in the app's files directory is moved into
 * QuickDialStorage when the app starts, and only once. Of the three entries written, the one with
 * no number is not imported. A second legacy file written after the start and migrated directly
 * adds nothing. The test checks that the legacy file is deleted and that the imported items keep
 * their data, with Alice, placed on row 0, coming just before Bob on row 1. It also checks that
 * the migration records its marker value in private settings.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private static File writeLegacy(String quickDials) throws IOException {
        File legacy = new File(AndroidUtil.getContext().getFilesDir(), Migration.LEGACY_XML_FILE);
        Files.write(legacy.toPath(), ("<quickDials>" + quickDials + "</quickDials>").getBytes(StandardCharsets.UTF_8));
        return legacy;
    }

    @Test
    public void legacyQuickDialsMoveIntoTheStorageOnce() throws IOException {
        File legacy = writeLegacy("<quickDial id=\"b\" page=\"0\" row=\"1\" col=\"0\"><name>Bob</name><number>200</number></quickDial>"
                + "<quickDial id=\"a\" page=\"0\" row=\"0\" col=\"0\"><name>Alice</name><number>100</number></quickDial>"
                + "<quickDial id=\"x\"><name>No number</name></quickDial>");
        Instance.library = null;
        QuickDialStorage storage = QuickDialUtil.getStorage();
        // The count is taken before the start so that only the imported items are counted.
        int before = storage.getItemCount();

        Application.start();
        assertFalse(legacy.exists());
        writeLegacy("<quickDial id=\"c\"><name>Carol</name><number>300</number></quickDial>");
        Migration.migrate(AndroidUtil.getContext());

        // The two added items are Alice and Bob. The entry without a number and Carol's later file
        // add none.
        assertEquals(before + 2, storage.getItemCount());
        assertEquals("Alice", storage.getItem("a").getDisplayName());
        assertEquals("200", storage.getItem("b").getUri());
        assertEquals(storage.getItemIndex("a") + 1, storage.getItemIndex("b"));
        assertEquals(AndroidUtil.getContext().getFileStreamPath("QuickDial.a").getPath(), storage.getItem("a").getFileId());
        assertEquals("1", Instance.Settings.getPrivateValue("migrations_quickDials", "m20180820"));
    }
}
