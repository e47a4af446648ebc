// Stand-in for the Kettle job entry JobEntryFileExists: holds the settings the project sets and reads back.
package org.pentaho.di.job.entries.fileexists;

import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;

/**
 * execute() reports success without checking the file, unlike Kettle.
 */
public class JobEntryFileExists extends JobEntryBase implements JobEntryInterface {
    private String filename;

    public void setFilename(String value) {
        this.filename = value;
    }
}
