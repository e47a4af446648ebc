// Stand-in for the Kettle step ScriptValuesMetaMod: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.scriptvalues_mod;

import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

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

    /** Reads the stand-in's own settings, and Kettle's &lt;jsScripts&gt; and &lt;fields&gt; where the step has them. */
    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        super.loadXML(stepnode, databases, metaStore);
        Node scripts = XMLHandler.getSubNode(stepnode, "jsScripts");
        if (scripts == null) {
            return;
        }
        List<Node> js = XMLHandler.getNodes(scripts, "jsScript");
        jSScripts = new ScriptValuesScript[js.size()];
        for (int i = 0; i < js.size(); i++) {
            Node n = js.get(i);
            String t = XMLHandler.getTagValue(n, "jsScript_type");
            jSScripts[i] = new ScriptValuesScript(t == null ? 0 : Integer.parseInt(t.trim()),
                    XMLHandler.getTagValue(n, "jsScript_name"), XMLHandler.getTagValue(n, "jsScript_script"));
        }
        // Kettle's own step also reads each field's length, precision and replace flag, and the
        // compatible setting, from the step XML. This stub reads only each field's name, rename
        // and type, so compatible keeps whatever setCompatible last set.
        List<Node> fields = XMLHandler.getNodes(XMLHandler.getSubNode(stepnode, "fields"), "field");
        allocate(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            fieldname[i] = XMLHandler.getTagValue(fields.get(i), "name");
            rename[i] = XMLHandler.getTagValue(fields.get(i), "rename");
            type[i] = ValueMetaFactory.getIdForValueMeta(XMLHandler.getTagValue(fields.get(i), "type"));
        }
    }
}
