// Stand-in for the Kettle switch/case step's target: a value and the step its rows go to.
package org.pentaho.di.trans.steps.switchcase;

public class SwitchCaseTarget {
    public String caseValue;
    public String caseTargetStepname;
}
