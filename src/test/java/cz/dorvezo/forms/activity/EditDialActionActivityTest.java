/*
 * Tests the dial action editor against a provisioned account that has one dial action, d1, whose
 * rewriting rules are RULES. A test opens the editor for an index passed in the intent extra.
 * editRules then hands off to the rules screen, checks that it opens with the stored XML, and
 * feeds its result back to the editor. save then presses done. The assertions read
 * Instance.Storage.DialAction to check whether an edit reached storage or was refused.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EditDialActionActivityTest {
    /**
     * These are the rules provisioned into action 0; the refusal test compares storage with this
     * exact string to show that a rejected edit left it untouched.
     */
    private static final String RULES = "<rules><rule match=\"^00\" replace=\"+\"/></rules>";

    @Before
    public void setUp() {
        // Cleared before every start so each test begins without the library instance that an
        // earlier test left in this static field.
        Instance.library = null;
        // Set before Application.start so the started application has account a1 and dial action
        // d1; the CDATA section keeps the rules markup as text inside the rewriting element.
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><username>100</username><host>sip.example.test</host></account>"
                        + "<dialAction id=\"d1\"><displayName>International</displayName><rewriting><![CDATA["
                        + RULES + "]]></rewriting></dialAction></provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        // Runs the work the start posted to the main looper, so the provisioned data is in place
        // before any activity is built.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index 0 is the provisioned action; the refusal test uses -1 to open the editor for a new
     * action.
     */
    private static EditDialActionActivity open(int index) {
        return Robolectric.buildActivity(EditDialActionActivity.class,
                new Intent().putExtra(EditDialActionActivity.EXTRA_DIAL_ACTION_INDEX, index)).setup().get();
    }

    /** Opens the rules from the editor's row, replaces them with the text and saves them back. */
    private static void editRules(EditDialActionActivity editor, String text) {
        // Tapping the rewriting row must start the rules screen for a result; the recorded
        // request's intent both builds that screen and later routes its answer back.
        editor.findViewById(R.id.number_rewriting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The request must carry rewriting type 3; a missing extra reads as the default 0 and
        // fails here.
        assertEquals(3, request.intent.getIntExtra("INTENT_EXTRA_REWRITING_TYPE", 0));
        NumberRewritingActivity rules = Robolectric.buildActivity(NumberRewritingActivity.class, request.intent)
                .setup().get();
        TextView field = rules.findViewById(R.id.rules);
        // The rules screen must open with the XML currently stored for action 0.
        assertEquals(Instance.Storage.DialAction.getActionItem(0).getRewritingXml(), field.getText().toString());
        field.setText(text);
        shadowOf(rules).clickMenuItem(R.id.action_done);
        // Robolectric does not pass results between separately built activities, so the rules
        // screen's result code and intent are delivered to the editor by hand as the answer to the
        // original request.
        shadowOf(editor).receiveResult(request.intent, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
    }

    private static void save(EditDialActionActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // Idling after done lets work that saving posted, such as a toast or the finish, run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsTheProvisionedDialActionAndItsRules() {
        EditDialActionActivity editor = open(0);
        assertEquals("International", ((TextView) editor.findViewById(R.id.title)).getText().toString());
        String rules = "<rules><rule match=\"^0\" replace=\"+420\"/></rules>";

        // The rules are changed before the title, so the single save below must store both.
        editRules(editor, rules);
        ((TextView) editor.findViewById(R.id.title)).setText("Czech");
        save(editor);

        // A valid save finishes the editor and stores both fields; reopening index 0 with a fresh
        // editor shows the new name came from storage.
        assertTrue(editor.isFinishing());
        assertEquals("Czech", Instance.Storage.DialAction.getActionItem(0).getDisplayName());
        assertEquals(rules, Instance.Storage.DialAction.getActionItem(0).getRewritingXml());
        assertEquals("Czech", ((TextView) open(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void refusesRulesItCannotReadAndANewActionWithoutRules() {
        EditDialActionActivity editor = open(0);
        // Unclosed markup that the editor cannot read as rules.
        editRules(editor, "<rules><rule>");
        save(editor);
        // Saving unreadable rules toasts the add rule message, keeps the editor open and leaves
        // the provisioned RULES in storage.
        assertEquals(editor.getString(R.string.add_rewriting_rule), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(RULES, Instance.Storage.DialAction.getActionItem(0).getRewritingXml());

        // A new action starts without rules, so saving one that has only a title is refused with
        // the same message and a RESULT_CANCELED result.
        editor = open(-1);
        ((TextView) editor.findViewById(R.id.title)).setText("New");
        save(editor);
        assertEquals(editor.getString(R.string.add_rewriting_rule), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
