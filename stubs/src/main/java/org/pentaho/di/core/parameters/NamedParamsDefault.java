// Stand-in for the Kettle engine class NamedParamsDefault: declared parameters with default, description and value.
package org.pentaho.di.core.parameters;

import java.util.LinkedHashMap;
import java.util.Map;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

public class NamedParamsDefault {
    private final Map<String, String[]> params = new LinkedHashMap<>();

    public void addParameterDefinition(String key, String defValue, String description)
            throws DuplicateParamException {
        if (params.containsKey(key)) {
            throw new DuplicateParamException("Duplicate parameter '" + key + "'");
        }
        params.put(key, new String[] {defValue, description, ""});
    }

    public void setParameterValue(String key, String value) throws UnknownParamException {
        String[] p = params.get(key);
        if (p == null) {
            throw new UnknownParamException("Unknown parameter '" + key + "'");
        }
        p[2] = value;
    }

    public String getParameterValue(String key) throws UnknownParamException {
        String[] p = params.get(key);
        if (p == null) {
            throw new UnknownParamException("Unknown parameter '" + key + "'");
        }
        return p[2];
    }

    public String getParameterDefault(String key) throws UnknownParamException {
        String[] p = params.get(key);
        if (p == null) {
            throw new UnknownParamException("Unknown parameter '" + key + "'");
        }
        return p[0];
    }

    public String getParameterDescription(String key) throws UnknownParamException {
        String[] p = params.get(key);
        if (p == null) {
            throw new UnknownParamException("Unknown parameter '" + key + "'");
        }
        return p[1];
    }

    public String[] listParameters() {
        // Names come back in the order they were defined here; Kettle's NamedParamsDefault sorts
        // them by name.
        return params.keySet().toArray(new String[0]);
    }

    public void eraseParameters() {
        params.clear();
    }

    /** Sets each parameter as a variable: its value, else its default. */
    public void activateParameters(VariableSpace space) {
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            String v = e.getValue()[2];
            if (v == null || v.isEmpty()) {
                v = e.getValue()[0];
            }
            if (v != null && !v.isEmpty()) {
                space.setVariable(e.getKey(), v);
            }
        }
    }

    public String getXML() {
        StringBuilder b = new StringBuilder("    <parameters>").append(Const.CR);
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            b.append("      <parameter>").append(XMLHandler.addTagValue("name", e.getKey(), false))
                    .append(XMLHandler.addTagValue("default_value", e.getValue()[0], false))
                    .append(XMLHandler.addTagValue("description", e.getValue()[1], false)).append("</parameter>")
                    .append(Const.CR);
        }
        return b.append("    </parameters>").append(Const.CR).toString();
    }

    public void loadXML(Node parametersNode) throws DuplicateParamException {
        for (Node p : XMLHandler.getNodes(parametersNode, "parameter")) {
            addParameterDefinition(XMLHandler.getTagValue(p, "name"), XMLHandler.getTagValue(p, "default_value"),
                    XMLHandler.getTagValue(p, "description"));
        }
    }
}
