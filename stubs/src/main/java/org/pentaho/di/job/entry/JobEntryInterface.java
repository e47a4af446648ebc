// Stand-in for the Kettle engine interface JobEntryInterface (one entry of a job).
package org.pentaho.di.job.entry;

import java.util.List;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.job.Job;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public interface JobEntryInterface {
    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getPluginId();

    void setPluginId(String pluginId);

    Result execute(Result prevResult, int nr) throws KettleException;

    String getXML();

    void loadXML(Node entrynode, List<DatabaseMeta> databases, Repository rep, IMetaStore metaStore)
            throws KettleXMLException;

    Job getParentJob();

    void setParentJob(Job job);

    void setRepository(Repository repository);

    void setMetaStore(IMetaStore metaStore);

    String getFilename();

    boolean isStart();

    Object clone();
}
