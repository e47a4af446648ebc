// Stand-in for the Kettle job entry JobEntryHadoopCopyFiles: holds the settings the project sets and reads back.
package org.pentaho.big.data.kettle.plugins.hdfs.job;

import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;

public class JobEntryHadoopCopyFiles extends JobEntryBase implements JobEntryInterface {
    public String[] source_filefolder;
    public String[] destination_filefolder;
    public String[] wildcard;
}
