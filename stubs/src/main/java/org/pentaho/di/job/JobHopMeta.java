// Stand-in for the Kettle engine class JobHopMeta: a hop between two job entries, followed always or on a result.
package org.pentaho.di.job;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.w3c.dom.Node;

public class JobHopMeta implements Cloneable {
    private JobEntryCopy fromEntry;
    private JobEntryCopy toEntry;
    private boolean enabled = true;
    private boolean evaluation = true;
    private boolean unconditional;

    public JobHopMeta() {
    }

    public JobHopMeta(JobEntryCopy from, JobEntryCopy to) {
        this.fromEntry = from;
        this.toEntry = to;
    }

    public JobHopMeta(Node hopnode, JobMeta job) {
        // Entries are matched by name alone; Kettle's JobHopMeta also reads from_nr and to_nr to
        // choose among copies of an entry.
        fromEntry = job.findJobEntry(XMLHandler.getTagValue(hopnode, "from"));
        toEntry = job.findJobEntry(XMLHandler.getTagValue(hopnode, "to"));
        enabled = !"N".equalsIgnoreCase(XMLHandler.getTagValue(hopnode, "enabled"));
        evaluation = !"N".equalsIgnoreCase(XMLHandler.getTagValue(hopnode, "evaluation"));
        unconditional = "Y".equalsIgnoreCase(XMLHandler.getTagValue(hopnode, "unconditional"));
    }

    public String getXML() {
        return "    <hop>" + XMLHandler.addTagValue("from", fromEntry.getName(), false)
                + XMLHandler.addTagValue("to", toEntry.getName(), false)
                + XMLHandler.addTagValue("enabled", enabled ? "Y" : "N", false)
                + XMLHandler.addTagValue("evaluation", evaluation ? "Y" : "N", false)
                + XMLHandler.addTagValue("unconditional", unconditional ? "Y" : "N", false) + "</hop>" + Const.CR;
    }

    public JobEntryCopy getFromEntry() {
        return fromEntry;
    }

    public void setFromEntry(JobEntryCopy fromEntry) {
        this.fromEntry = fromEntry;
    }

    public JobEntryCopy getToEntry() {
        return toEntry;
    }

    public void setToEntry(JobEntryCopy toEntry) {
        this.toEntry = toEntry;
    }

    /** A hop followed when its source entry fails. */
    public boolean isErrorHop() {
        return !unconditional && !evaluation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public boolean isUnconditional() {
        return unconditional;
    }

    public void setUnconditional(boolean unconditional) {
        this.unconditional = unconditional;
    }

    public void setUnconditional() {
        this.unconditional = true;
    }

    public void setConditional() {
        this.unconditional = false;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
