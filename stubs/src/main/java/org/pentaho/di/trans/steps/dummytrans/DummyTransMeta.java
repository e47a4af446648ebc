// Stand-in for the Kettle step DummyTransMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.dummytrans;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DummyTransMeta extends BaseStepMeta implements StepMetaInterface {
    public String getName() {
        return getParentStepMeta() == null ? null : getParentStepMeta().getName();
    }
}
