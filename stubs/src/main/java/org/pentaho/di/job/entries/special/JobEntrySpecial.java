// Stand-in for the Kettle engine class JobEntrySpecial (the START entry of a job).
package org.pentaho.di.job.entries.special;

import org.pentaho.di.job.entry.JobEntryBase;

/**
 * Holds no schedule settings, so this START never waits or repeats.
 */
public class JobEntrySpecial extends JobEntryBase {
    private boolean start;
    private boolean dummy;

    public JobEntrySpecial() {
    }

    public JobEntrySpecial(String name, boolean start, boolean dummy) {
        super(name, "");
        this.start = start;
        this.dummy = dummy;
    }

    @Override
    public boolean isStart() {
        return start;
    }

    public boolean isDummy() {
        return dummy;
    }
}
