// Stand-in for the Kettle engine class CurrentDirectoryResolver: sets the Internal.Entry.Current.Directory variable.
package org.pentaho.di.core.util;

import java.io.File;

import org.pentaho.di.core.ObjectLocationSpecificationMethod;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.job.Job;
import org.pentaho.di.repository.Repository;

public class CurrentDirectoryResolver {
    public VariableSpace resolveCurrentDirectory(ObjectLocationSpecificationMethod method, VariableSpace parentVariables,
            Repository repository, Job job, String filename) {
        Variables tmp = new Variables();
        tmp.initializeVariablesFrom(parentVariables);
        // Ignores method, repository and filename, which Kettle's resolver uses; only the job's
        // file sets the directory.
        String jobFile = job != null && job.getJobMeta() != null ? job.getJobMeta().getFilename() : null;
        if (jobFile != null) {
            String dir = new File(jobFile.startsWith("file://") ? jobFile.substring(7) : jobFile).getParent();
            if (dir != null) {
                tmp.setVariable("Internal.Entry.Current.Directory", dir.replace('\\', '/'));
            }
        }
        return tmp;
    }
}
