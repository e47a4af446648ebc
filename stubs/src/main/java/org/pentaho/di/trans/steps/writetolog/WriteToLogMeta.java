// Stand-in for the Kettle step WriteToLogMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.writetolog;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the logging settings. Kettle's class also reads and writes them as XML and to a
 * repository, and sets defaults.
 */
public class WriteToLogMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean displayHeader;
    private String[] fieldName = new String[0];
    private boolean limitRows;
    private int limitRowsNumber;
    private int logLevel;
    private String logMessage;

    public void setDisplayHeader(boolean value) {
        this.displayHeader = value;
    }

    public void setFieldName(String[] value) {
        this.fieldName = value;
    }

    public void setLimitRows(boolean value) {
        this.limitRows = value;
    }

    public void setLimitRowsNumber(int value) {
        this.limitRowsNumber = value;
    }

    public void setLogLevel(int value) {
        this.logLevel = value;
    }

    public void setLogMessage(String value) {
        this.logMessage = value;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public int getLimitRowsNumber() {
        return limitRowsNumber;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public boolean isDisplayHeader() {
        return displayHeader;
    }

    public boolean isLimitRows() {
        return limitRows;
    }
}
