// Stand-in for the Kettle step TextFileInputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.fileinput.text;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.file.BaseFileField;

public class TextFileInputMeta extends BaseStepMeta implements StepMetaInterface {
    /** The files read and where their names come from. */
    public static class InputFiles {
        public String[] fileName = new String[0];
        public String[] fileMask = new String[0];
        public String[] excludeFileMask = new String[0];
        public String[] fileRequired = new String[0];
        public String[] includeSubFolders = new String[0];
        public boolean acceptingFilenames;
        public String acceptingField;
    }

    /** How the file content is laid out. */
    public static class Content {
        public String fileType;
        public String separator;
        public String enclosure;
        public String fileFormat;
        public boolean header;
        public int nrHeaderLines;
        public boolean noEmptyLines;
    }

    /** Names of the extra fields that carry each row's file name and path. */
    public static class AdditionalOutputFields {
        public String shortFilenameField;
        public String pathField;
    }

    public InputFiles inputFiles = new InputFiles();
    public Content content = new Content();
    public AdditionalOutputFields additionalOutputFields = new AdditionalOutputFields();
    private BaseFileField[] inputFields = new BaseFileField[0];
    private StepMeta acceptingStep;

    /**
     * nrFilters is ignored in this stub, unlike Kettle, which also sizes the filter array by it.
     */
    public void allocate(int nrFiles, int nrFields, int nrFilters) {
        inputFiles.fileName = new String[nrFiles];
        inputFiles.fileMask = new String[nrFiles];
        inputFiles.excludeFileMask = new String[nrFiles];
        inputFiles.fileRequired = new String[nrFiles];
        inputFiles.includeSubFolders = new String[nrFiles];
        inputFields = new BaseFileField[nrFields];
    }

    public void setAcceptingStep(StepMeta value) {
        this.acceptingStep = value;
    }

    public BaseFileField[] getInputFields() {
        return inputFields;
    }

    /**
     * Resets to Java defaults here, unlike Kettle, which sets working values such as separator and
     * enclosure.
     */
    @Override
    public void setDefault() {
        inputFiles = new InputFiles();
        content = new Content();
        additionalOutputFields = new AdditionalOutputFields();
        inputFields = new BaseFileField[0];
    }
}
