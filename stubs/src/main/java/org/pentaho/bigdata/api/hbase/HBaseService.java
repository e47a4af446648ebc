// Stand-in for the Kettle big-data plug-in's HBase service: hands out the factory of column metas.
package org.pentaho.bigdata.api.hbase;

import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterfaceFactory;

public interface HBaseService {
    HBaseValueMetaInterfaceFactory getHBaseValueMetaInterfaceFactory();
}
