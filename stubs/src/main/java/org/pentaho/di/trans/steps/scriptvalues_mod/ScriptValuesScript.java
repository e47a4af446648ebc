// Stand-in for the Kettle JavaScript step's script: its type, name and source.
package org.pentaho.di.trans.steps.scriptvalues_mod;

public class ScriptValuesScript {
    private int scriptType;
    private String scriptName;
    private String script;

    public String getScript() {
        return script;
    }

    public ScriptValuesScript(int scriptType, String scriptName, String script) {
        this.scriptType = scriptType;
        this.scriptName = scriptName;
        this.script = script;
    }
}
