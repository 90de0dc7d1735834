// Stands in for the cloud provisioning server: it knows a code when a folder holds a profile "<code>.xml" for it.
package cz.dorvezo.cloudsoftphone;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The folder is named by the system property {@link #DIR_PROPERTY}; unset, it is stubs/provisioning in the
 * working directory. A profile is what Instance.Settings.provision reads. The answer carries the code in its
 * settings (provCode), so the application knows the code it reprovisions with.
 */
public class ProvisioningServer {
    private static final Log LOG = new Log(ProvisioningServer.class);

    public static final String DIR_PROPERTY = "cloudphone.provisioning.dir";
    private static final String DEFAULT_DIR = "stubs/provisioning";

    /**
     * @return the profile of the code, or null when the server does not know the code
     */
    @Nullable
    public static Xml fetch(@NonNull String code) {
        // a code names a file of the folder, never one elsewhere
        if (code.isEmpty() || code.startsWith(".") || code.contains("/") || code.contains("\\"))
            return null;
        File file = new File(System.getProperty(DIR_PROPERTY, DEFAULT_DIR), code + ".xml");
        if (!file.isFile()) {
            LOG.info("Unknown provisioning code %s", code);
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(file);
            Element root = document.getDocumentElement();
            NodeList settings = root.getElementsByTagName("settings");
            Element target = settings.getLength() > 0 ? (Element) settings.item(0)
                    : (Element) root.appendChild(document.createElement("settings"));
            target.appendChild(document.createElement("provCode")).setTextContent(code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return Xml.parse(new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception e) {
            LOG.error("Profile %s unreadable: %s", file, e);
            return null;
        }
    }
}
