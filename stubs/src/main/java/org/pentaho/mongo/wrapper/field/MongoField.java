// Stand-in for the Kettle MongoDB input step's field: a field name, its document path and Kettle type.
package org.pentaho.mongo.wrapper.field;

public class MongoField {
    public String m_fieldName;
    public String m_fieldPath;
    public String m_kettleType;
    private String indexedVals;

    public void setIndexedVals(String value) {
        this.indexedVals = value;
    }
}
