// Stand-in for the Kettle step RowsToResultMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.rowstoresult;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class RowsToResultMeta extends BaseStepMeta implements StepMetaInterface {
}
