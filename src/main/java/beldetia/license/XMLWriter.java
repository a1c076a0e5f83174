/*
 * Builds a DOM document with the note comment first under the root. For each license it adds one
 * Field element per field, one Restriction per restriction and a Signature when present. It then
 * writes the document indented to the stream, which is left open.
 */
package beldetia.license;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes licenses in the format that XMLReader reads back.
 */
class XMLWriter {

    void writeXML(List<License> licenses, OutputStream os) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(License.ROOT);
        document.appendChild(root);
        root.appendChild(document.createComment(License.NOTE));
        for (License license : licenses) {
            Element licenseElement = document.createElement(License.LICENSE_TAG);
            root.appendChild(licenseElement);
            for (String name : license.getFieldNames()) {
                // Map.entry rejects a null name or value with NullPointerException, so a field or
                // restriction with no value aborts the write.
                append(document, licenseElement, XMLReader.FIELD_TAG, Map.entry(name, license.getFieldValue(name)));
            }
            for (String name : license.getRestrictionNames()) {
                append(document, licenseElement, XMLReader.RESTRICTION_TAG, Map.entry(name, license.getRestriction(name)));
            }
            // A license without a signature is written without a Signature element, and
            // XMLVerifier drops it when reading back.
            if (license.getSignature() != null) {
                licenseElement.appendChild(document.createElement(License.SIGNATURE))
                        .setTextContent(license.getSignature());
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indentation adds whitespace text nodes between elements, which XMLReader skips.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(os));
    }

    /**
     * Writes one element that carries the name as an attribute and the value as text.
     */
    private static void append(Document document, Element parent, String tag, Map.Entry<String, String> nameAndValue) {
        Element element = document.createElement(tag);
        element.setAttribute(XMLReader.NAME_ATTRIBUTE, nameAndValue.getKey());
        element.setTextContent(nameAndValue.getValue());
        parent.appendChild(element);
    }
}
