// Part of the stand-in for the app's own backend server (which can't be had): reads one
// "<root>...</root>" packet of the app's TCP protocol (net/NetPacketBuild writes them). The app
// leaves some values out of its requests (an empty <type>, a value written without its tag), so
// a request is known by the tags it carries; a value written without a tag is the root's own text.
package standin.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RootPacket {
    /** Child element name to its text, in the order they came. */
    final Map<String, String> tags = new LinkedHashMap<>();
    /** The text written directly inside <root>, outside any child element, trimmed. */
    final String bareText;

    private RootPacket(Map<String, String> tags, String bareText) {
        this.tags.putAll(tags);
        this.bareText = bareText;
    }

    /** Parses a packet; null when the text is not a well-formed root element. */
    static RootPacket parse(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            Map<String, String> tags = new LinkedHashMap<>();
            StringBuilder bare = new StringBuilder();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    tags.put(node.getNodeName(), node.getTextContent());
                } else if (node.getNodeType() == Node.TEXT_NODE
                        || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                    bare.append(node.getNodeValue());
                }
            }
            return new RootPacket(tags, bare.toString().trim());
        } catch (Exception e) {
            return null;
        }
    }

    boolean has(String tag) {
        return tags.containsKey(tag);
    }

    /** The tag's text, or "" when the tag is absent. */
    String get(String tag) {
        String value = tags.get(tag);
        return value == null ? "" : value;
    }

    /** True when the packet carries nothing but the given tags, all empty, and no bare text. */
    boolean isEmptyExcept(String... allowed) {
        if (!bareText.isEmpty()) {
            return false;
        }
        outer:
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            for (String name : allowed) {
                if (name.equals(entry.getKey()) && entry.getValue().isEmpty()) {
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    /** Builds a packet: name/value pairs in order, each value escaped. */
    static String build(String... namesAndValues) {
        StringBuilder sb = new StringBuilder("<root>");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            sb.append('<').append(namesAndValues[i]).append('>')
                    .append(escape(namesAndValues[i + 1]))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        return sb.append("</root>").toString();
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
