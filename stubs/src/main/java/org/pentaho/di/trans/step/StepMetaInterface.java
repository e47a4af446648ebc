// Stand-in for the Kettle engine interface StepMetaInterface (a step's settings).
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public interface StepMetaInterface {
    void setDefault();

    /** The running step, or null for a step the stand-in engine does not run (it is reported as finished). */
    StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans);

    StepDataInterface getStepData();

    String getXML() throws KettleException;

    void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException;

    void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
            VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException;

    void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev,
            String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository,
            IMetaStore metaStore);

    /** The fields the step needs in its target (e.g. a table's columns). */
    RowMetaInterface getRequiredFields(VariableSpace space) throws KettleException;

    String getDialogClassName();

    boolean supportsErrorHandling();

    StepIOMetaInterface getStepIOMeta();

    StepMeta getParentStepMeta();

    void setParentStepMeta(StepMeta parentStepMeta);

    void setChanged();

    boolean hasChanged();

    Object clone();
}
