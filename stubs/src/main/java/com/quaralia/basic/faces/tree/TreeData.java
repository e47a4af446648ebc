// Stand-in for the vendor framework's TreeData: the object a lazy tree node stands for.
package com.quaralia.basic.faces.tree;

import java.io.Serializable;

public class TreeData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String objectGuid;

    private String title;

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
