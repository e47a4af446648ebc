// Stand-in for the Kettle step StepsMetricsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.stepsmetrics;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class StepsMetricsMeta extends BaseStepMeta implements StepMetaInterface {
    private String stepIdFieldName;
    private String stepLinesErrorsFieldName;
    private String stepLinesInputFieldName;
    private String stepLinesOutputFieldName;
    private String stepLinesReadFieldName;
    private String stepLinesUpdatedFieldName;
    private String stepLinesWrittenFieldName;
    private String stepNameFieldName;
    private String stepSecondsFieldName;
    private String[] stepCopyNr = new String[0];
    private String[] stepName = new String[0];
    private String[] stepRequired = new String[0];

    public void setStepIdFieldName(String value) {
        this.stepIdFieldName = value;
    }

    public void setStepLinesErrorsFieldName(String value) {
        this.stepLinesErrorsFieldName = value;
    }

    public void setStepLinesInputFieldName(String value) {
        this.stepLinesInputFieldName = value;
    }

    public void setStepLinesOutputFieldName(String value) {
        this.stepLinesOutputFieldName = value;
    }

    public void setStepLinesReadFieldName(String value) {
        this.stepLinesReadFieldName = value;
    }

    public void setStepLinesUpdatedFieldName(String value) {
        this.stepLinesUpdatedFieldName = value;
    }

    public void setStepLinesWrittenFieldName(String value) {
        this.stepLinesWrittenFieldName = value;
    }

    public void setStepNameFieldName(String value) {
        this.stepNameFieldName = value;
    }

    public void setStepSecondsFieldName(String value) {
        this.stepSecondsFieldName = value;
    }

    public String[] getStepCopyNr() {
        return stepCopyNr;
    }

    public String[] getStepName() {
        return stepName;
    }

    public String[] getStepRequired() {
        return stepRequired;
    }

    public void allocate(int n) {
        stepCopyNr = new String[n];
        stepName = new String[n];
        stepRequired = new String[n];
    }
}
