// Stand-in for the Kettle engine class BaseStepMeta: defaults for step settings, incl. XML of the fields by reflection.
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLFields;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * A meta that does not override getXML() is saved by XMLFields: each of its own fields (those declared in its
 * classes below BaseStepMeta) becomes an element of the same name inside &lt;step&gt;&lt;settings&gt;, and loadXML
 * reads them back.
 * The step names of its info streams are kept in &lt;info_streams&gt;. getStep() returns null by default: such a
 * step is reported as finished without moving rows.
 */
public class BaseStepMeta implements Cloneable, StepMetaInterface {
    private transient StepMeta parentStepMeta;

    private transient StepIOMetaInterface ioMeta;

    private transient boolean changed;

    public BaseStepMeta() {
    }

    @Override
    public void setDefault() {
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        return null;
    }

    @Override
    public StepDataInterface getStepData() {
        return new BaseStepData();
    }

    private boolean writesOwnXML() {
        try {
            return getClass().getMethod("getXML").getDeclaringClass() != BaseStepMeta.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public String getXML() throws KettleException {
        StringBuilder b = new StringBuilder(XMLFields.getXML(this, BaseStepMeta.class));
        if (ioMeta != null && !ioMeta.getInfoStreams().isEmpty()) {
            b.append("<info_streams>").append(Const.CR);
            for (StreamInterface s : ioMeta.getInfoStreams()) {
                b.append(XMLHandler.addTagValue("stream", s.getStepname()));
            }
            b.append("</info_streams>").append(Const.CR);
        }
        return b.toString();
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        if (writesOwnXML()) {
            return;
        }
        XMLFields.loadXML(this, BaseStepMeta.class, stepnode, databases);
        Node streams = XMLHandler.getSubNode(stepnode, "info_streams");
        if (streams != null) {
            List<StreamInterface> info = getStepIOMeta().getInfoStreams();
            for (int i = 0; i < info.size() && i < XMLHandler.countNodes(streams, "stream"); i++) {
                info.get(i).setStepname(XMLHandler.getSubNodeByNr(streams, "stream", i).getTextContent());
            }
        }
    }

    /** The older form, called before the IMetaStore one when a step is read from XML. */
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
            throws KettleXMLException {
    }

    public void readRep(Repository rep, ObjectId stepId, List<DatabaseMeta> databases, Map<String, Counter> counters)
            throws KettleException {
    }

    public void saveRep(Repository rep, ObjectId transformationId, ObjectId stepId) throws KettleException {
    }

    @Override
    public void getFields(RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
            VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
    }

    @Override
    public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta,
            RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space,
            Repository repository, IMetaStore metaStore) {
    }

    @Override
    public RowMetaInterface getRequiredFields(VariableSpace space) throws KettleException {
        return new org.pentaho.di.core.row.RowMeta();
    }

    /** x.y.di.z.FooMeta -> x.y.di.ui.z.FooDialog */
    @Override
    public String getDialogClassName() {
        // Every ".di." in the class name is changed here, unlike Kettle, which changes only the
        // first one and starts from the canonical name, so the two can differ for nested classes.
        String name = getClass().getName().replace(".di.", ".di.ui.");
        return name.endsWith("Meta") ? name.substring(0, name.length() - 4) + "Dialog" : name + "Dialog";
    }

    @Override
    public boolean supportsErrorHandling() {
        return false;
    }

    @Override
    public StepIOMetaInterface getStepIOMeta() {
        if (ioMeta == null) {
            ioMeta = new StepIOMeta(true, true, true, false, false, false);
        }
        return ioMeta;
    }

    public void setStepIOMeta(StepIOMetaInterface ioMeta) {
        this.ioMeta = ioMeta;
    }

    /** Points the info streams, known by step name after loading, at the steps of the transformation. */
    public void searchInfoAndTargetSteps(List<StepMeta> steps) {
        if (ioMeta == null) {
            return;
        }
        for (StreamInterface s : ioMeta.getInfoStreams()) {
            if (s.getStepMeta() == null && s.getStepname() != null) {
                s.setStepMeta(StepMeta.findStep(steps, s.getStepname()));
            }
        }
    }

    @Override
    public StepMeta getParentStepMeta() {
        return parentStepMeta;
    }

    @Override
    public void setParentStepMeta(StepMeta parentStepMeta) {
        this.parentStepMeta = parentStepMeta;
    }

    @Override
    public void setChanged() {
        changed = true;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean hasChanged() {
        return changed;
    }

    @Override
    public Object clone() {
        try {
            // The copy here shares ioMeta and its streams with the original, unlike Kettle, which
            // gives the clone its own StepIOMeta with copies of the streams.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
