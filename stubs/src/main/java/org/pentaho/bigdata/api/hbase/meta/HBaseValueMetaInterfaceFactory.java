// Stand-in for the Kettle big-data plug-in's factory of HBase column metas.
package org.pentaho.bigdata.api.hbase.meta;

public class HBaseValueMetaInterfaceFactory {
    public HBaseValueMetaInterface createHBaseValueMetaInterface(String family, String column, String alias, int type,
            int length, int precision) {
        Column c = new Column();
        c.columnFamily = family;
        c.columnName = column;
        c.alias = alias;
        c.type = type;
        c.length = length;
        c.precision = precision;
        return c;
    }

    /** A mapped column: family, qualifier, alias (the field name), Kettle type and where it is mapped. */
    public static class Column implements HBaseValueMetaInterface {
        private String columnFamily;
        private String columnName;
        private String alias;
        private int type;
        private int length;
        private int precision;
        private boolean key;
        private String tableName;
        private String mappingName;
        private Object[] index;

        @Override
        public String getColumnFamily() {
            return columnFamily;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getName() {
            return alias;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public boolean isKey() {
            return key;
        }

        @Override
        public void setKey(boolean key) {
            this.key = key;
        }

        @Override
        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        @Override
        public void setMappingName(String mappingName) {
            this.mappingName = mappingName;
        }

        @Override
        public void setAlias(String alias) {
            this.alias = alias;
        }

        @Override
        public void setIndex(Object[] index) {
            this.index = index;
        }
    }
}
