// Stand-in for the Kettle engine class BaseStepData.
package org.pentaho.di.trans.step;

/**
 * Keeps no execution status, unlike Kettle's BaseStepData.
 */
public class BaseStepData implements StepDataInterface {
    public BaseStepData() {
    }
}
