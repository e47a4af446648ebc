// Stand-in for the Kettle engine interface VariableSpace.
package org.pentaho.di.core.variables;

/**
 * Lacks members of Kettle's VariableSpace such as injectVariables and getBooleanValueOfVariable.
 */
public interface VariableSpace {
    String getVariable(String name);

    String getVariable(String name, String defaultValue);

    void setVariable(String name, String value);

    String environmentSubstitute(String text);

    String[] listVariables();

    void initializeVariablesFrom(VariableSpace parent);

    void shareVariablesWith(VariableSpace space);

    void copyVariablesFrom(VariableSpace space);

    VariableSpace getParentVariableSpace();

    void setParentVariableSpace(VariableSpace parent);
}
