// Stand-in for the Kettle engine class XMLHandler (DOM helpers for .ktr/.kjb XML).
package org.pentaho.di.core.xml;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleXMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLHandler {
    public static String getXMLHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Const.CR;
    }

    public static String openTag(String tag) {
        return "<" + tag + ">";
    }

    public static String closeTag(String tag) {
        return "</" + tag + ">";
    }

    /** The text of the first direct child named tag (case-insensitive), null when absent or empty. */
    public static String getTagValue(Node n, String tag) {
        Node sub = getSubNode(n, tag);
        if (sub == null) {
            return null;
        }
        // getTextContent joins the text of every descendant, while Kettle's XMLHandler returns
        // only the value of the tag's first child node.
        String text = sub.getTextContent();
        return text == null || text.isEmpty() ? null : text;
    }

    public static String getTagValue(Node n, String tag, String subtag) {
        return getTagValue(getSubNode(n, tag), subtag);
    }

    public static Node getSubNode(Node n, String tag) {
        if (n == null) {
            return null;
        }
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equalsIgnoreCase(tag)) {
                return c;
            }
        }
        return null;
    }

    public static List<Node> getNodes(Node n, String tag) {
        List<Node> list = new ArrayList<>();
        if (n == null) {
            return list;
        }
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equalsIgnoreCase(tag)) {
                list.add(c);
            }
        }
        return list;
    }

    public static int countNodes(Node n, String tag) {
        return getNodes(n, tag).size();
    }

    public static Node getSubNodeByNr(Node n, String tag, int nr) {
        List<Node> list = getNodes(n, tag);
        return nr >= 0 && nr < list.size() ? list.get(nr) : null;
    }

    public static String addTagValue(String tag, String value) {
        return addTagValue(tag, value, true);
    }

    public static String addTagValue(String tag, String value, boolean cr) {
        String s = value == null || value.isEmpty() ? "<" + tag + "/>" : "<" + tag + ">" + escape(value) + "</" + tag + ">";
        return cr ? s + Const.CR : s;
    }

    public static String addTagValue(String tag, boolean value) {
        return addTagValue(tag, value ? "Y" : "N");
    }

    public static String addTagValue(String tag, long value) {
        return addTagValue(tag, String.valueOf(value));
    }

    public static String addTagValue(String tag, int value) {
        return addTagValue(tag, String.valueOf(value));
    }

    public static String addTagValue(String tag, double value) {
        return addTagValue(tag, String.valueOf(value));
    }

    public static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setIgnoringComments(true);
        return f.newDocumentBuilder();
    }

    public static Document loadXMLFile(String filename) throws KettleXMLException {
        try {
            String path = filename.startsWith("file://") ? filename.substring(7) : filename;
            return builder().parse(new File(path));
        } catch (Exception e) {
            throw new KettleXMLException("Unable to read XML file " + filename, e);
        }
    }

    public static Document loadXMLString(String xml) throws KettleXMLException {
        try {
            return builder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new KettleXMLException("Unable to parse XML", e);
        }
    }

    public static Node loadXMLString(String xml, String tag) throws KettleXMLException {
        return getSubNode(loadXMLString(xml), tag);
    }
}
