// Stand-in for the vendor framework's ReadXML: parses XML text and finds elements by tag.
package com.quaralia.core.utils.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReadXML {
    private final Document document;

    /** The XML text itself (not a path). */
    public ReadXML(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e) {
            throw new IllegalArgumentException("not readable XML: " + e.getMessage(), e);
        }
    }

    /** Every element with the tag, in document order, with its element children. */
    public List<XMLNode> getXMLNodeListByTag(String tag) {
        List<XMLNode> list = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(toNode((Element) nodes.item(i)));
        }
        return list;
    }

    private static XMLNode toNode(Element e) {
        XMLNode node = new XMLNode(e.getTagName(), e.getTextContent() == null ? null : e.getTextContent().trim());
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                node.getChildren().add(toNode((Element) c));
            }
        }
        return node;
    }
}
