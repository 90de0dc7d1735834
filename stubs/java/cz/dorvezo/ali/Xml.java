// Stand-in for the softphone SDK's XML node type, handed on to the platform DOM parser (javax.xml).
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * An element of an XML document, with its attributes and child elements.
 */
public class Xml {
    private static final Log LOG = new Log(Xml.class);

    private final Element mElement;

    Xml(@NonNull Element element) {
        mElement = element;
    }

    /** Parses a document; returns its root element, or null when the stream is not XML. */
    @Nullable
    public static Xml parse(@NonNull InputStream in) {
        try {
            return new Xml(newBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            LOG.warning("Failed to parse XML: %s", e);
            return null;
        }
    }

    /** Reads a document from a file; null when the file is missing or not XML. */
    @Nullable
    public static Xml load(@NonNull File file) {
        if (!file.isFile())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        } catch (IOException e) {
            LOG.warning("Failed to read %s: %s", file, e);
            return null;
        }
    }

    static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Documents come from servers too: no DTDs, so no external entities.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignore) {
            // a parser without the feature does not load external entities either
        }
        return factory.newDocumentBuilder();
    }

    /** Writes the document this element belongs to into a file. */
    public void save(@NonNull File file) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(mElement.getOwnerDocument()), new StreamResult(file));
        } catch (TransformerException e) {
            throw new IOException("Failed to write " + file, e);
        }
    }

    /** The attribute's value, or null when the element has no such attribute. */
    @Nullable
    public String getAttribute(@NonNull String name) {
        return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
    }

    /** The text of the first child element called name, or null when there is none. */
    @Nullable
    public String getChildValue(@NonNull String name) {
        Element child = findChild(name);
        return child == null ? null : child.getTextContent();
    }

    /** The child elements, in document order. */
    @NonNull
    public Xml[] getChildren() {
        ArrayList<Xml> children = new ArrayList<>();
        for (Node node = mElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element)
                children.add(new Xml((Element) node));
        }
        return children.toArray(new Xml[0]);
    }

    /**
     * Sets the text of the child element called name, adding the child when missing; a null value
     * removes the child.
     */
    public void replaceChild(@NonNull String name, @Nullable String value) {
        Element child = findChild(name);
        if (value == null) {
            if (child != null)
                mElement.removeChild(child);
            return;
        }
        if (child == null)
            child = (Element) mElement.appendChild(mElement.getOwnerDocument().createElement(name));
        child.setTextContent(value);
    }

    /** Releases the node. The DOM is garbage-collected, so there is nothing left to free. */
    public void close() {
    }

    @Nullable
    private Element findChild(@NonNull String name) {
        for (Node node = mElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName()))
                return (Element) node;
        }
        return null;
    }
}
