// Stand-in for the Kettle step UniqueRowsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.uniquerows;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the comparison and counting settings. Kettle's class also reads and writes them as
 * XML and to a repository, sets defaults and reports the output fields; this stub does none of
 * that.
 */
@Step(id = "Unique")
public class UniqueRowsMeta extends BaseStepMeta implements StepMetaInterface {
    private String countField;
    private boolean countRows;
    private String errorDescription;
    private boolean rejectDuplicateRow;
    private boolean[] caseInsensitive = new boolean[0];
    private String[] compareFields = new String[0];

    public void setCountField(String value) {
        this.countField = value;
    }

    public void setCountRows(boolean value) {
        this.countRows = value;
    }

    public void setErrorDescription(String value) {
        this.errorDescription = value;
    }

    public void setRejectDuplicateRow(boolean value) {
        this.rejectDuplicateRow = value;
    }

    public boolean[] getCaseInsensitive() {
        return caseInsensitive;
    }

    public String[] getCompareFields() {
        return compareFields;
    }

    public String getCountField() {
        return countField;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public boolean isCountRows() {
        return countRows;
    }

    public boolean isRejectDuplicateRow() {
        return rejectDuplicateRow;
    }

    public void allocate(int n) {
        caseInsensitive = new boolean[n];
        compareFields = new String[n];
    }
}
