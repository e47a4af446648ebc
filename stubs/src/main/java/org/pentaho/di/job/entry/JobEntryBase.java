// Stand-in for the Kettle engine class JobEntryBase: defaults for job entries, incl. XML of their fields by reflection.
package org.pentaho.di.job.entry;

import java.util.List;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.logging.LoggingObjectType;
import org.pentaho.di.core.plugins.JobEntryPluginType;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLFields;
import org.pentaho.di.job.Job;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * An entry that does not override getXML() is saved by XMLFields (its own fields, declared below JobEntryBase,
 * as elements of the same name inside &lt;entry&gt;&lt;settings&gt;). execute() by default reports success without doing anything:
 * the stand-in engine runs only the TRANS entry.
 */
public class JobEntryBase extends Variables implements JobEntryInterface, LoggingObjectInterface, Cloneable {
    private String name;
    private String description;
    private String pluginId;
    protected transient Job parentJob;
    protected transient Repository rep;
    protected transient IMetaStore metaStore;
    protected transient LogChannelInterface log = new LogChannel(this);

    public JobEntryBase() {
    }

    public JobEntryBase(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Result execute(Result prevResult, int nr) throws KettleException {
        prevResult.setResult(true);
        return prevResult;
    }

    private boolean writesOwnXML() {
        try {
            return getClass().getMethod("getXML").getDeclaringClass() != JobEntryBase.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public String getXML() {
        // Writes only the subclass fields; name, description and type come from this stub's
        // JobEntryCopy.getXML, whereas Kettle's base getXML writes them itself.
        return XMLFields.getXML(this, JobEntryBase.class);
    }

    @Override
    public void loadXML(Node entrynode, List<DatabaseMeta> databases, Repository rep, IMetaStore metaStore)
            throws KettleXMLException {
        // An entry that overrides getXML must parse its own fields, because this load is skipped
        // for it; name and description are set by this stub's JobEntryCopy, not here.
        if (!writesOwnXML()) {
            XMLFields.loadXML(this, JobEntryBase.class, entrynode, databases);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPluginId() {
        if (pluginId == null) {
            pluginId = PluginRegistry.getInstance().getPluginId(JobEntryPluginType.class, this);
        }
        return pluginId;
    }

    @Override
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public Job getParentJob() {
        return parentJob;
    }

    @Override
    public void setParentJob(Job parentJob) {
        this.parentJob = parentJob;
        this.log = new LogChannel(this, parentJob);
        initializeVariablesFrom(parentJob);
    }

    @Override
    public void setRepository(Repository repository) {
        this.rep = repository;
    }

    public Repository getRepository() {
        return rep;
    }

    @Override
    public void setMetaStore(IMetaStore metaStore) {
        this.metaStore = metaStore;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public boolean isStart() {
        return false;
    }

    /** The entry's own variable space (RunMain's entries read and hand on the job's variables through it). */
    public VariableSpace getVariables() {
        return this;
    }

    public LogChannelInterface getLogChannel() {
        return log;
    }

    @Override
    public String getObjectName() {
        return name;
    }

    @Override
    public LoggingObjectType getObjectType() {
        return LoggingObjectType.JOBENTRY;
    }

    @Override
    public LoggingObjectInterface getParent() {
        return parentJob;
    }

    @Override
    public String getLogChannelId() {
        return log.getLogChannelId();
    }

    @Override
    public LogLevel getLogLevel() {
        return log.getLogLevel();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
