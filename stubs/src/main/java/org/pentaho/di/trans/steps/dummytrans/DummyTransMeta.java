// Stand-in for the Kettle step DummyTransMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.dummytrans;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

@Step(id = "Dummy")
public class DummyTransMeta extends BaseStepMeta implements StepMetaInterface {
    public String getName() {
        return getParentStepMeta() == null ? null : getParentStepMeta().getName();
    }
}
