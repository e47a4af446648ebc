// Stand-in for the Kettle engine class Variables: a map of variables with ${name} / %%name%% substitution.
package org.pentaho.di.core.variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Variables implements VariableSpace {
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}|%%([^%]+)%%");

    private Map<String, String> properties = new ConcurrentHashMap<>();

    private VariableSpace parent;

    public static Variables getADefaultVariableSpace() {
        Variables v = new Variables();
        v.initializeVariablesFrom(null);
        return v;
    }

    @Override
    public String getVariable(String name) {
        return name == null ? null : properties.get(name);
    }

    @Override
    public String getVariable(String name, String defaultValue) {
        String v = getVariable(name);
        // An empty value also gives the default here; Kettle's Variables returns the default only
        // when the variable is unset.
        return v == null || v.isEmpty() ? defaultValue : v;
    }

    @Override
    public void setVariable(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public String environmentSubstitute(String text) {
        // Only ${name} and %%name%% are replaced; Kettle's substitution also decodes $[hex] byte
        // sequences.
        return substitute(this, text);
    }

    /** Replaces ${name} and %%name%% by the space's variables, leaving unknown names as they are. */
    public static String substitute(VariableSpace space, String text) {
        if (text == null || text.indexOf('$') < 0 && text.indexOf('%') < 0) {
            return text;
        }
        Matcher m = VAR.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String value = space.getVariable(name);
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String[] listVariables() {
        return properties.keySet().toArray(new String[0]);
    }

    @Override
    public void initializeVariablesFrom(VariableSpace parent) {
        this.parent = parent;
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            properties.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        if (parent != null) {
            copyVariablesFrom(parent);
        }
    }

    @Override
    public void shareVariablesWith(VariableSpace space) {
        if (space instanceof Variables) {
            properties = ((Variables) space).properties;
        } else {
            copyVariablesFrom(space);
        }
    }

    @Override
    public void copyVariablesFrom(VariableSpace space) {
        if (space != null && space != this) {
            for (String name : space.listVariables()) {
                setVariable(name, space.getVariable(name));
            }
        }
    }

    @Override
    public VariableSpace getParentVariableSpace() {
        return parent;
    }

    @Override
    public void setParentVariableSpace(VariableSpace parent) {
        this.parent = parent;
    }
}
