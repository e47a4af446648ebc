// Stand-in for the Kettle step JoinRowsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.joinrows;

import org.pentaho.di.core.Condition;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class JoinRowsMeta extends BaseStepMeta implements StepMetaInterface {
    private int cacheSize;
    private Condition condition;
    private String directory;
    private String mainStepname;
    private String prefix;

    public void setCacheSize(int value) {
        this.cacheSize = value;
    }

    public void setCondition(Condition value) {
        this.condition = value;
    }

    public void setDirectory(String value) {
        this.directory = value;
    }

    public void setMainStepname(String value) {
        this.mainStepname = value;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public Condition getCondition() {
        return condition;
    }

    public String getDirectory() {
        return directory;
    }

    public String getMainStepname() {
        return mainStepname;
    }

    public String getPrefix() {
        return prefix;
    }
}
