// Stand-in for the Kettle engine class StepWithMappingMeta: hands a parent's variables to a sub-transformation.
package org.pentaho.di.trans;

import org.pentaho.di.core.variables.VariableSpace;

public class StepWithMappingMeta {
    /** Variables of the parent that the transformation also has take the parent's value. */
    public static void replaceVariableValues(VariableSpace childTransMeta, VariableSpace replaceBy) {
        if (replaceBy == null) {
            return;
        }
        for (String name : childTransMeta.listVariables()) {
            String v = replaceBy.getVariable(name);
            if (v != null) {
                childTransMeta.setVariable(name, v);
            }
        }
    }

    /** Variables of the parent that the transformation lacks are added. */
    public static void addMissingVariables(VariableSpace fromSpace, VariableSpace toSpace) {
        if (toSpace == null) {
            return;
        }
        for (String name : toSpace.listVariables()) {
            if (fromSpace.getVariable(name) == null) {
                fromSpace.setVariable(name, toSpace.getVariable(name));
            }
        }
    }
}
