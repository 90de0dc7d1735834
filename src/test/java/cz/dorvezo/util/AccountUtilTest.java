/*
 * Checks the AccountUtil getters that read per-account and global values from provisioning XML.
 * setUp clears and reloads the library before each test. provision wraps the given XML in a
 * provisioning element and hands it to Instance.Settings.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilTest {
    @Before
    public void setUp() {
        Instance.library = null;
        Application.loadLibrary();
    }

    private static void provision(String content) {
        Instance.Settings.provision(Xml.parse(new ByteArrayInputStream(
                ("<provisioning>" + content + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void accountFlagsComeFromProvisioning() {
        // a1 has a title and explicit flags, while a2 has only a username and enabled 0. Together
        // they cover the name fallback and the enabled and disabled split.
        provision("<account id=\"a1\"><title>Work</title><username>100</username><autoAnswerEnabled>1</autoAnswerEnabled>"
                + "<allowDiversionHeader>0</allowDiversionHeader></account>"
                + "<account id=\"a2\"><username>200</username><enabled>0</enabled></account>");

        assertEquals("Work", AccountUtil.getAccountName("a1"));
        // Without a title, the account name falls back to the username, 200.
        assertEquals("200", AccountUtil.getAccountName("a2"));
        assertTrue(AccountUtil.isAutoAnswerEnabled("a1"));
        // allowDiversionHeader 0 turns the account-level diversion header off for a1.
        assertFalse(AccountUtil.isAccountLevelDiversionHeaderEnabled("a1"));
        // a2's enabled 0 leaves a1 as the only enabled account, and a2 as the first disabled one.
        assertEquals(1, AccountUtil.getEnabledAccounts().size());
        assertEquals("a2", AccountUtil.getDisabledAccounts().get(0).getId());
    }

    @Test
    public void accountForwardingNeedsNumberAndFlagElseTheGlobalOneDecides() {
        // Global forwarding is on but has no number. a1 has both its own number and its own flag;
        // a2 has only the flag.
        provision("<settings><forwardingEnabled>1</forwardingEnabled></settings>"
                + "<account id=\"a1\"><forwardingNumber>123</forwardingNumber><forwardingEnabled>1</forwardingEnabled></account>"
                + "<account id=\"a2\"><forwardingEnabled>1</forwardingEnabled></account>");

        // a1 has a number and a flag, so its own forwarding applies.
        assertTrue(AccountUtil.isAccountForwardingEnabled("a1"));
        // a2's flag alone is not enough, and the global flag with no global number does not make
        // up for it.
        assertFalse(AccountUtil.isAccountForwardingEnabled("a2"));
        // Once a global forwarding number is provisioned, a2 is expected to count as forwarding
        // through the global setting.
        provision("<settings><forwardingNumber>456</forwardingNumber></settings>");
        assertTrue(AccountUtil.isAccountForwardingEnabled("a2"));
    }
}
