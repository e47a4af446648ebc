// Stand-in for the Kettle step SwitchCaseTarget: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.switchcase;

public class SwitchCaseTarget {
    public String caseValue;
    public String caseTargetStepname;

}
