/*
 * Checks that Contact.create reads a provisioned web-service contact back. It covers the name,
 * first phone with its label, email, address and avatar file. `setUp` clears the static library
 * reference and loads the library before each test.
 */
package cz.dorvezo.contact;

import static org.junit.Assert.assertEquals;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    @Before
    public void setUp() {
        Instance.library = null;
        Application.loadLibrary();
    }

    @Test
    public void provisionedContactGivesItsDetails() throws Exception {
        // The avatar file is written under avatars/WEB_SERVICE/ so that the provisioned avatar
        // name "jane.png" can resolve to it; only its existence matters, not its one byte.
        File avatar = new File(AndroidUtil.getContext().getFilesDir(), "avatars/WEB_SERVICE/jane.png");
        avatar.getParentFile().mkdirs();
        Files.write(avatar.toPath(), new byte[]{1});
        Instance.Settings.provision(Xml.parse(new ByteArrayInputStream(("<provisioning>"
                + "<contact source=\"WEB_SERVICE\" id=\"7\"><displayName>Jane Roe</displayName><fname>Jane</fname>"
                + "<lname>Roe</lname><city>Brno</city><country>CZ</country><avatar>jane.png</avatar>"
                + "<entry type=\"tel\" uri=\"+420123\" label=\"mobile\"/><entry type=\"email\" uri=\"jane@example.com\"/></contact>"
                + "</provisioning>").getBytes(StandardCharsets.UTF_8))));

        // The contact is looked up by the same source and id ("7") that the provisioning XML
        // declares.
        Contact contact = Contact.create(new ContactId(ContactSource.WEB_SERVICE, "7"), "x", null);

        assertEquals("Jane Roe", contact.getDisplayName());
        assertEquals("Roe", contact.getLastName());
        assertEquals("+420123", contact.getFirstPhone().uri);
        assertEquals("mobile", contact.getFirstPhone().label);
        assertEquals("jane@example.com", contact.getEmails().get(0).uri);
        // City and country are joined with a newline to form the address.
        assertEquals("Brno\nCZ", contact.getAddress());
        assertEquals(avatar, contact.getPhotoPath());
    }
}
