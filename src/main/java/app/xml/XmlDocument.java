/*
 * Wraps a root XmlNode: parse refills it from a tag string, ignoring null or empty input, and
 * toXmlString writes it back.
 */
package app.xml;

public class XmlDocument {

    public XmlNode root;

    public XmlDocument() {
        root = new XmlNode(null, null);
    }

    public String toXmlString() {
        StringBuffer buffer = new StringBuffer();
        root.appendTo(buffer);
        return buffer.toString();
    }

    public void parse(String collageStr) {
        if (collageStr != null && collageStr.length() > 0) {
            root.clear();
            root.parseTag(collageStr, 0);
        }
    }
}
