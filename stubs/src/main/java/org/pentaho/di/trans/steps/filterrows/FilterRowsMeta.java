// Stand-in for the Kettle step FilterRowsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.filterrows;

import org.pentaho.di.core.Condition;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class FilterRowsMeta extends BaseStepMeta implements StepMetaInterface {
    /**
     * Starts null in this stub, while the Kettle constructor sets an empty Condition.
     */
    private Condition condition;
    private String falseStepname;
    private String trueStepname;

    public void setCondition(Condition value) {
        this.condition = value;
    }

    public void setFalseStepname(String value) {
        this.falseStepname = value;
    }

    public void setTrueStepname(String value) {
        this.trueStepname = value;
    }

    public Condition getCondition() {
        return condition;
    }

    public String getFalseStepname() {
        return falseStepname;
    }

    public String getTrueStepname() {
        return trueStepname;
    }
}
