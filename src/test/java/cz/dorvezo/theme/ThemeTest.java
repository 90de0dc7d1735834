/*
 * Checks how Theme resolves "@"-prefixed string and colour keys and theme files. Values in the
 * cloud theme folder win over the shipped theme, and keys missing from both give null or
 * transparent. A downloaded theme zip replaces the folder's contents on reload, until
 * CloudphoneContext.onReset brings back the shipped values. write creates any missing parent
 * folders before writing UTF-8 text.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.util.Conversions;

import org.junit.Test;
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
public class ThemeTest {
    private static void write(File file, String text) throws IOException {
        // Needed for nested paths such as error/page.html, whose folder may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void cloudThemeFolderOverridesTheShippedTheme() throws IOException {
        File folder = CloudphoneApplication.instance().getThemePath();
        write(new File(folder, "theme.json"), "{\"strings\":{\"invite_message\":\"Call me\"},\"colors\":{\"contact_smart\":\"#ff0000\"}}");
        write(new File(folder, "error/page.html"), "<p>offline</p>");
        // The files are written first and this call comes after, so the theme is expected to take
        // up the folder when reprovisioning reports success.
        CloudphoneApplication.instance().onReprovisioningResult(true);

        assertEquals("Call me", Theme.getString("@invite_message"));
        // contact_add is not in theme.json, so the shipped text must still come through.
        assertEquals("Add contact", Theme.getString("@contact_add"));
        assertEquals(Color.RED, Theme.getColorInt("@contact_smart"));
        // busy_lamp_available is also absent from the folder, so its shipped colour #4CAF50 is
        // expected.
        assertEquals(Color.parseColor("#4CAF50"), Theme.getColorInt("@busy_lamp_available"));
        // open searches the relative folder error for base name page with any of the listed
        // extensions; only page.html exists, so that is the file read.
        assertEquals("<p>offline</p>", Conversions.toString(Theme.instance().open(new File("error"), "page", new String[]{"htm", "html"})));
        assertNull(Theme.getString("@no_such_key"));
        // Unknown colour keys fall back to Color.TRANSPARENT, which is 0, and unknown strings fall
        // back to null.
        assertEquals(Color.TRANSPARENT, Theme.getColorInt("@no_such_key"));
    }

    @Test
    public void downloadedThemeReplacesTheOldOneUntilReset() throws IOException {
        File folder = CloudphoneApplication.instance().getThemePath();
        write(new File(folder, "old.txt"), "old");
        // The zip holds a single theme.json entry; old.txt, written just before, shows whether
        // reload empties the folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(CloudphoneContext.getDownloadedThemeZip()))) {
            zip.putNextEntry(new ZipEntry("theme.json"));
            zip.write("{\"strings\":{\"contact_add\":\"New friend\"}}".getBytes(StandardCharsets.UTF_8));
        }
        Theme.instance().reload();

        assertEquals("New friend", Theme.getString("@contact_add"));
        // After reload, the old folder contents are gone and the zip itself has been deleted.
        assertFalse(new File(folder, "old.txt").exists());
        assertFalse(CloudphoneContext.getDownloadedThemeZip().exists());
        // Reset discards the downloaded theme, so contact_add returns to the shipped text.
        CloudphoneContext.onReset();
        assertEquals("Add contact", Theme.getString("@contact_add"));
    }
}
