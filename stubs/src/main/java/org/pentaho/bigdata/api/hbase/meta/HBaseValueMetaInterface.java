// Stand-in for the Kettle big-data plug-in's HBase column meta: one mapped column of an HBase table.
package org.pentaho.bigdata.api.hbase.meta;

public interface HBaseValueMetaInterface {
    String getColumnFamily();

    String getColumnName();

    String getName();

    int getType();

    boolean isKey();

    void setKey(boolean key);

    void setTableName(String tableName);

    void setMappingName(String mappingName);

    void setAlias(String alias);

    void setIndex(Object[] index);
}
