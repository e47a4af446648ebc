// Stand-in for the vendor framework's XMLNode: an element's tag, text and child elements.
package com.quaralia.core.utils.xml;

import java.util.ArrayList;
import java.util.List;

public class XMLNode {
    private String tagName;
    private String textValue;
    private final List<XMLNode> children = new ArrayList<>();

    public XMLNode(String tagName, String textValue) {
        this.tagName = tagName;
        this.textValue = textValue;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTextValue() {
        return textValue;
    }

    public List<XMLNode> getChildren() {
        return children;
    }
}
