// Stand-in for the Kettle job entry JobEntrySuccess: holds the settings the project sets and reads back.
package org.pentaho.di.job.entries.success;

import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;

/**
 * The inherited execute() keeps the previous error count; Kettle's resets it.
 */
public class JobEntrySuccess extends JobEntryBase implements JobEntryInterface {
}
