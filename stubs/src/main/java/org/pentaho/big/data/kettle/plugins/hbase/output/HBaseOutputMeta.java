// Stand-in for the Kettle step HBaseOutputMeta: holds the settings the project sets and reads back.
package org.pentaho.big.data.kettle.plugins.hbase.output;

import org.pentaho.big.data.api.cluster.NamedCluster;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class HBaseOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private String targetMappingName;
    private String targetTableName;
    private NamedCluster namedCluster = new NamedCluster();

    public void setTargetMappingName(String value) {
        this.targetMappingName = value;
    }

    public void setTargetTableName(String value) {
        this.targetTableName = value;
    }

    public NamedCluster getNamedCluster() {
        return namedCluster;
    }

    public String getTargetMappingName() {
        return targetMappingName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }
}
