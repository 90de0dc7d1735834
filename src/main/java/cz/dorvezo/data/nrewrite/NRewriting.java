package cz.dorvezo.data.nrewrite;

import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Number-rewriting rules of a dial action, held as the rules XML: a root element whose child
 * elements are the rules.
 */
public class NRewriting {
    private static final Log LOG = new Log(NRewriting.class);

    private final String mRules;
    private final int mRuleCount;

    /**
     * @param rulesXml the rules XML; null, empty or malformed text gives no rules
     */
    public NRewriting(@Nullable String rulesXml) {
        int count = TextUtils.isEmpty(rulesXml) ? -1 : countRules(rulesXml);
        mRules = count < 0 ? "" : rulesXml;
        mRuleCount = Math.max(count, 0);
    }

    public int getRuleCount() {
        return mRuleCount;
    }

    /**
     * Returns the rules XML, or "" when there are no valid rules.
     */
    @NonNull
    public String getRules() {
        return mRules;
    }

    /**
     * Counts the root's child elements; -1 when the text is not well-formed XML.
     */
    private static int countRules(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int count = 0;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    count++;
                }
            }
            return count;
        } catch (XmlPullParserException | IOException e) {
            LOG.warning("Invalid number rewriting rules: %s", e);
            return -1;
        }
    }
}
