// Stand-in for the Kettle step SelectValuesMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.selectvalues;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class SelectValuesMeta extends BaseStepMeta implements StepMetaInterface {
    private SelectField[] selectFields = new SelectField[0];
    private String[] deleteName = new String[0];
    private SelectMetadataChange[] meta = new SelectMetadataChange[0];

    /** One kept field: its name, new name, length and precision. */
    public static class SelectField {
        private String name;
        private String rename;
        private int length;
        private int precision;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRename() {
            return rename;
        }

        public void setRename(String rename) {
            this.rename = rename;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public int getPrecision() {
            return precision;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }
    }

    /**
     * Both selectFields and meta come back with every entry null in this stub, unlike Kettle,
     * which fills them with new SelectField and SelectMetadataChange objects, so each element must
     * be created here before its setters are called.
     */
    public void allocate(int nrFields, int nrRemove, int nrMeta) {
        selectFields = new SelectField[nrFields];
        deleteName = new String[nrRemove];
        meta = new SelectMetadataChange[nrMeta];
    }

    public SelectField[] getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(SelectField[] selectFields) {
        this.selectFields = selectFields;
    }

    public String[] getDeleteName() {
        return deleteName;
    }

    public void setDeleteName(String[] deleteName) {
        this.deleteName = deleteName;
    }

    public SelectMetadataChange[] getMeta() {
        return meta;
    }

    public void setMeta(SelectMetadataChange[] meta) {
        this.meta = meta;
    }

    @Override
    public void setDefault() {
        allocate(0, 0, 0);
    }
}
