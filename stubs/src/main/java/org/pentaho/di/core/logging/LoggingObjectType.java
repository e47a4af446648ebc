// Stand-in for the Kettle engine enum LoggingObjectType.
package org.pentaho.di.core.logging;

public enum LoggingObjectType {
    GENERAL, TRANS, STEP, JOB, JOBENTRY, DATABASE, SPOON, TRANSMETA, JOBMETA
}
