// Stand-in for the Kettle step HBaseInputMeta: holds the settings the project sets and reads back.
package org.pentaho.big.data.kettle.plugins.hbase.input;

import java.util.ArrayList;
import java.util.List;
import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterface;
import org.pentaho.big.data.api.cluster.NamedCluster;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class HBaseInputMeta extends BaseStepMeta implements StepMetaInterface {
    private List<HBaseValueMetaInterface> outputFields = new ArrayList<>();
    private String sourceMappingName;
    private String sourceTableName;
    private NamedCluster namedCluster = new NamedCluster();

    public void setOutputFields(List<HBaseValueMetaInterface> value) {
        this.outputFields = value;
    }

    public void setSourceMappingName(String value) {
        this.sourceMappingName = value;
    }

    public void setSourceTableName(String value) {
        this.sourceTableName = value;
    }

    public NamedCluster getNamedCluster() {
        return namedCluster;
    }

    public List<HBaseValueMetaInterface> getOutputFields() {
        return outputFields;
    }

    public String getSourceMappingName() {
        return sourceMappingName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }
}
