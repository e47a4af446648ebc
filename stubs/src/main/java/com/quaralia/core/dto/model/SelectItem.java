// Stand-in for the vendor framework's SelectItem: one value and its label in a list box.
package com.quaralia.core.dto.model;

public class SelectItem {
    private Object value;
    private String text;
    private String description;

    public SelectItem() {
    }

    public SelectItem(Object value, String text) {
        this.value = value;
        this.text = text;
    }

    public SelectItem(Object value, String text, String description) {
        this(value, text);
        this.description = description;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
