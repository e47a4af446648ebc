// Stand-in for the Kettle step ExcelInputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.excelinput;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class ExcelInputMeta extends BaseStepMeta implements StepMetaInterface {
    private String acceptingField;
    private boolean acceptingFilenames;
    private StepMeta acceptingStep;
    private String[] excludeFileMask = new String[0];
    private ExcelInputField[] field = new ExcelInputField[0];
    private String fileField;
    private String[] fileMask = new String[0];
    private String[] fileName = new String[0];
    private String[] fileRequired = new String[0];
    private boolean ignoreEmptyRows;
    private String[] includeSubFolders = new String[0];
    private boolean startsWithHeader;
    private SpreadSheetType spreadSheetType;

    public void setSpreadSheetType(SpreadSheetType value) {
        this.spreadSheetType = value;
    }

    public void setAcceptingField(String value) {
        this.acceptingField = value;
    }

    public void setAcceptingFilenames(boolean value) {
        this.acceptingFilenames = value;
    }

    public void setAcceptingStep(StepMeta value) {
        this.acceptingStep = value;
    }

    public void setExcludeFileMask(String[] value) {
        this.excludeFileMask = value;
    }

    public void setField(ExcelInputField[] value) {
        this.field = value;
    }

    public void setFileField(String value) {
        this.fileField = value;
    }

    public void setFileMask(String[] value) {
        this.fileMask = value;
    }

    public void setFileName(String[] value) {
        this.fileName = value;
    }

    public void setFileRequired(String[] value) {
        this.fileRequired = value;
    }

    public void setIgnoreEmptyRows(boolean value) {
        this.ignoreEmptyRows = value;
    }

    public void setIncludeSubFolders(String[] value) {
        this.includeSubFolders = value;
    }

    public void setStartsWithHeader(boolean value) {
        this.startsWithHeader = value;
    }

    /**
     * nrSheets is ignored in this stub, unlike Kettle, whose allocate also sizes the sheet name,
     * start row and start column arrays by it.
     */
    public void allocate(int nrFiles, int nrSheets, int nrFields) {
        fileName = new String[nrFiles];
        fileMask = new String[nrFiles];
        excludeFileMask = new String[nrFiles];
        fileRequired = new String[nrFiles];
        includeSubFolders = new String[nrFiles];
        field = new ExcelInputField[nrFields];
    }
}
