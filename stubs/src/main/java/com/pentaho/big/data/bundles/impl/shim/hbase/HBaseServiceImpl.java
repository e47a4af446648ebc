// Stand-in for the Kettle big-data plug-in's HBase service of a named cluster.
package com.pentaho.big.data.bundles.impl.shim.hbase;

import org.pentaho.big.data.api.cluster.NamedCluster;
import org.pentaho.bigdata.api.hbase.HBaseService;
import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterfaceFactory;
import org.pentaho.hadoop.shim.ConfigurationException;

/**
 * Ignores the Hadoop configuration argument; each factory request returns a new
 * HBaseValueMetaInterfaceFactory.
 */
public class HBaseServiceImpl implements HBaseService {
    private final NamedCluster namedCluster;

    public HBaseServiceImpl(NamedCluster namedCluster, Object hadoopConfiguration) throws ConfigurationException {
        this.namedCluster = namedCluster;
    }

    @Override
    public HBaseValueMetaInterfaceFactory getHBaseValueMetaInterfaceFactory() {
        return new HBaseValueMetaInterfaceFactory();
    }
}
