// Stand-in for the Kettle engine class StepErrorMeta: where a step sends its failing rows, and the fields it adds.
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

public class StepErrorMeta implements Cloneable {
    private StepMeta sourceStep;
    private StepMeta targetStep;
    private boolean enabled;
    private String nrErrorsValuename;
    private String errorDescriptionsValuename;
    private String errorFieldsValuename;
    private String errorCodesValuename;

    /**
     * The space argument is ignored here, as in the other constructors, whereas Kettle's
     * StepErrorMeta keeps it to substitute variables.
     */
    public StepErrorMeta(VariableSpace space, StepMeta sourceStep) {
        this.sourceStep = sourceStep;
    }

    public StepErrorMeta(VariableSpace space, StepMeta sourceStep, StepMeta targetStep) {
        this.sourceStep = sourceStep;
        this.targetStep = targetStep;
    }

    public StepErrorMeta(VariableSpace space, StepMeta sourceStep, StepMeta targetStep, String nrErrorsValuename,
            String errorDescriptionsValuename, String errorFieldsValuename, String errorCodesValuename) {
        this(space, sourceStep, targetStep);
        this.nrErrorsValuename = nrErrorsValuename;
        this.errorDescriptionsValuename = errorDescriptionsValuename;
        this.errorFieldsValuename = errorFieldsValuename;
        this.errorCodesValuename = errorCodesValuename;
    }

    public StepErrorMeta(VariableSpace space, Node node, List<StepMeta> steps) {
        sourceStep = StepMeta.findStep(steps, XMLHandler.getTagValue(node, "source_step"));
        targetStep = StepMeta.findStep(steps, XMLHandler.getTagValue(node, "target_step"));
        enabled = "Y".equals(XMLHandler.getTagValue(node, "is_enabled"));
        nrErrorsValuename = XMLHandler.getTagValue(node, "nr_valuename");
        errorDescriptionsValuename = XMLHandler.getTagValue(node, "descriptions_valuename");
        errorFieldsValuename = XMLHandler.getTagValue(node, "fields_valuename");
        errorCodesValuename = XMLHandler.getTagValue(node, "codes_valuename");
    }

    /**
     * Writes no error limits, whereas Kettle's StepErrorMeta also writes and reads back
     * max_errors, max_pct_errors and min_pct_rows.
     */
    public String getXML() {
        return "    <error>" + Const.CR
                + "      " + XMLHandler.addTagValue("source_step", sourceStep != null ? sourceStep.getName() : "")
                + "      " + XMLHandler.addTagValue("target_step", targetStep != null ? targetStep.getName() : "")
                + "      " + XMLHandler.addTagValue("is_enabled", enabled)
                + "      " + XMLHandler.addTagValue("nr_valuename", nrErrorsValuename)
                + "      " + XMLHandler.addTagValue("descriptions_valuename", errorDescriptionsValuename)
                + "      " + XMLHandler.addTagValue("fields_valuename", errorFieldsValuename)
                + "      " + XMLHandler.addTagValue("codes_valuename", errorCodesValuename)
                + "    </error>" + Const.CR;
    }

    public StepMeta getSourceStep() {
        return sourceStep;
    }

    public void setSourceStep(StepMeta sourceStep) {
        this.sourceStep = sourceStep;
    }

    public StepMeta getTargetStep() {
        return targetStep;
    }

    public void setTargetStep(StepMeta targetStep) {
        this.targetStep = targetStep;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNrErrorsValuename() {
        return nrErrorsValuename;
    }

    public void setNrErrorsValuename(String v) {
        this.nrErrorsValuename = v;
    }

    public String getErrorDescriptionsValuename() {
        return errorDescriptionsValuename;
    }

    public void setErrorDescriptionsValuename(String v) {
        this.errorDescriptionsValuename = v;
    }

    public String getErrorFieldsValuename() {
        return errorFieldsValuename;
    }

    public void setErrorFieldsValuename(String v) {
        this.errorFieldsValuename = v;
    }

    public String getErrorCodesValuename() {
        return errorCodesValuename;
    }

    public void setErrorCodesValuename(String v) {
        this.errorCodesValuename = v;
    }

    @Override
    public StepErrorMeta clone() {
        try {
            return (StepErrorMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
