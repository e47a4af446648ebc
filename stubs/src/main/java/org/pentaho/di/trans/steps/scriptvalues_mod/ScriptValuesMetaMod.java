// Stand-in for the Kettle step ScriptValuesMetaMod: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.scriptvalues_mod;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

@Step(id = "ScriptValueMod")
public class ScriptValuesMetaMod extends BaseStepMeta implements StepMetaInterface {
    private boolean compatible;
    private ScriptValuesScript[] jSScripts = new ScriptValuesScript[0];
    private String[] fieldname = new String[0];
    private String[] rename = new String[0];
    private int[] type = new int[0];

    public void setCompatible(boolean value) {
        this.compatible = value;
    }

    public void setJSScripts(ScriptValuesScript[] value) {
        this.jSScripts = value;
    }

    public String[] getFieldname() {
        return fieldname;
    }

    public ScriptValuesScript[] getJSScripts() {
        return jSScripts;
    }

    public String[] getRename() {
        return rename;
    }

    public int[] getType() {
        return type;
    }

    public void allocate(int n) {
        fieldname = new String[n];
        rename = new String[n];
        type = new int[n];
    }
}
