package cz.dorvezo.data.nrewrite;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
        // -1 marks empty or malformed text. A well-formed root with no children gives 0 and still
        // keeps its text.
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
            // the platform's pull parser lets unclosed elements pass at the end of the text
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // errors are logged below, not printed
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            int count = 0;
            // Only element children count; text, whitespace and comments between rules are
            // skipped. For example "<r><a/> <b/></r>" gives 2.
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element)
                    count++;
            }
            return count;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOG.warning("Invalid number rewriting rules: %s", e);
            // The caller turns -1 into no rules and an empty rules text.
            return -1;
        }
    }
}
