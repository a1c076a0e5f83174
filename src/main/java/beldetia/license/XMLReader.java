/*
 * Builds one License per license element found. Each direct Field and Restriction child goes to
 * the builder under its name attribute, and the stripped Signature text becomes the signature. A
 * wrong root element or any unknown child element aborts the whole read with
 * IllegalArgumentException.
 */
package beldetia.license;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the licenses of a license file without checking their signatures:
 * the root element License.ROOT holds License.LICENSE_TAG elements, each with Field, Restriction
 * and Signature elements.
 */
class XMLReader {

    /**
     * Reading one license source may take this many milliseconds.
     */
    static final long LICENSE_READ_TIME_LIMIT = 10000;

    /**
     * Shared with XMLWriter so both sides use the same tag and attribute names.
     */
    static final String FIELD_TAG = "Field";
    static final String RESTRICTION_TAG = "Restriction";
    static final String NAME_ATTRIBUTE = "name";

    List<License> readXML(InputStream is) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        if (!License.ROOT.equals(root.getTagName())) {
            throw new IllegalArgumentException("Not a license file, its root element is " + root.getTagName());
        }
        List<License> licenses = new ArrayList<>();
        // Matches license elements at any depth below the root, not only direct children.
        NodeList licenseElements = root.getElementsByTagName(License.LICENSE_TAG);
        for (int i = 0; i < licenseElements.getLength(); i++) {
            License.LicenseBuilder builder = License.builder();
            // Text and comment nodes between elements, such as indentation, fail the instanceof
            // check and are skipped.
            for (Node node = licenseElements.item(i).getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element element) {
                    String value = element.getTextContent();
                    switch (element.getTagName()) {
                        case FIELD_TAG -> builder.setField(element.getAttribute(NAME_ATTRIBUTE), value);
                        case RESTRICTION_TAG -> builder.setRestriction(element.getAttribute(NAME_ATTRIBUTE), value);
                        // strip drops the whitespace an indenting writer may put around the Base64
                        // text.
                        case License.SIGNATURE -> builder.setSignature(value.strip());
                        default -> throw new IllegalArgumentException("Unknown license element " + element.getTagName());
                    }
                }
            }
            licenses.add(builder.build());
        }
        return licenses;
    }
}
