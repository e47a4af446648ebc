// Stand-in for the Kettle engine interface StepDataInterface (a step's run-time data).
package org.pentaho.di.trans.step;

/**
 * Declares no members here, unlike Kettle's StepDataInterface, which carries the step's execution
 * status.
 */
public interface StepDataInterface {
}
