// Stand-in for the Kettle step SwitchCaseMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.switchcase;

import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the switch settings and targets. Kettle's class also reads and writes them and
 * routes rows; this stub does not.
 */
public class SwitchCaseMeta extends BaseStepMeta implements StepMetaInterface {
    private List<SwitchCaseTarget> caseTargets = new ArrayList<>();
    private int caseValueType;
    private boolean contains;
    private String defaultTargetStepname;
    private String fieldname;

    public void setCaseTargets(List<SwitchCaseTarget> value) {
        this.caseTargets = value;
    }

    public void setCaseValueType(int value) {
        this.caseValueType = value;
    }

    public void setContains(boolean value) {
        this.contains = value;
    }

    public void setDefaultTargetStepname(String value) {
        this.defaultTargetStepname = value;
    }

    public void setFieldname(String value) {
        this.fieldname = value;
    }

    public List<SwitchCaseTarget> getCaseTargets() {
        return caseTargets;
    }

    public int getCaseValueType() {
        return caseValueType;
    }

    public String getDefaultTargetStepname() {
        return defaultTargetStepname;
    }

    public String getFieldname() {
        return fieldname;
    }

    public boolean isContains() {
        return contains;
    }
}
