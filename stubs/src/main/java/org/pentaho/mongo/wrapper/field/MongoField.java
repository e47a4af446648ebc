// Stand-in for the Kettle step MongoField: holds the settings the project sets and reads back.
package org.pentaho.mongo.wrapper.field;

public class MongoField {
    private String indexedVals;

    public void setIndexedVals(String value) {
        this.indexedVals = value;
    }

    public String m_fieldName;
    public String m_fieldPath;
    public String m_kettleType;

}
