// Stand-in for the Kettle engine class JobMeta: a job's entries, hops, connections and parameters, and its .kjb XML.
package org.pentaho.di.job;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.core.parameters.NamedParamsDefault;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entries.special.JobEntrySpecial;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * .kjb layout: &lt;job&gt; name, description, &lt;parameters&gt;, &lt;connection&gt;*, &lt;entries&gt; &lt;entry&gt;*
 * (name, description, type, the entry's settings, nr, xloc, yloc, draw) &lt;/entries&gt;, &lt;hops&gt; &lt;hop&gt;*
 * (from, to, enabled, evaluation, unconditional) &lt;/hops&gt;.
 */
public class JobMeta extends Variables implements VariableSpace, Cloneable {
    public static final String STRING_SPECIAL_START = "START";

    private String name;
    private String description;
    private String filename;
    private List<JobEntryCopy> jobcopies = new ArrayList<>();
    private List<JobHopMeta> jobhops = new ArrayList<>();
    private List<DatabaseMeta> databases = new ArrayList<>();
    private NamedParamsDefault namedParams = new NamedParamsDefault();
    private ObjectId objectId;
    private Repository repository;
    private IMetaStore metaStore;

    public JobMeta() {
    }

    public static JobEntryCopy createStartEntry() {
        JobEntrySpecial start = new JobEntrySpecial(STRING_SPECIAL_START, true, false);
        return new JobEntryCopy(start);
    }

    // ---- entries and hops

    public void addJobEntry(JobEntryCopy je) {
        jobcopies.add(je);
    }

    public void addJobEntry(int p, JobEntryCopy je) {
        jobcopies.add(p, je);
    }

    public List<JobEntryCopy> getJobCopies() {
        return jobcopies;
    }

    public int nrJobEntries() {
        return jobcopies.size();
    }

    public JobEntryCopy getJobEntry(int i) {
        return jobcopies.get(i);
    }

    public void removeJobEntry(int i) {
        if (i >= 0 && i < jobcopies.size()) {
            jobcopies.remove(i);
        }
    }

    public JobEntryCopy findJobEntry(String name) {
        for (JobEntryCopy je : jobcopies) {
            if (je.getName() != null && je.getName().equalsIgnoreCase(name)) {
                return je;
            }
        }
        return null;
    }

    public JobEntryCopy getStart() {
        for (JobEntryCopy je : jobcopies) {
            if (je.isStart()) {
                return je;
            }
        }
        return null;
    }

    public void addJobHop(JobHopMeta hop) {
        jobhops.add(hop);
    }

    public void addJobHop(int p, JobHopMeta hop) {
        jobhops.add(p, hop);
    }

    public List<JobHopMeta> getJobhops() {
        return jobhops;
    }

    public int nrJobHops() {
        return jobhops.size();
    }

    public JobHopMeta getJobHop(int i) {
        return jobhops.get(i);
    }

    public void removeJobHop(int i) {
        if (i >= 0 && i < jobhops.size()) {
            jobhops.remove(i);
        }
    }

    public void removeJobHop(JobHopMeta hop) {
        jobhops.remove(hop);
    }

    public JobHopMeta findJobHop(JobEntryCopy from, JobEntryCopy to) {
        for (JobHopMeta hop : jobhops) {
            if (hop.getFromEntry() == from && hop.getToEntry() == to) {
                return hop;
            }
        }
        return null;
    }

    public List<JobHopMeta> findAllJobHopFrom(JobEntryCopy from) {
        List<JobHopMeta> list = new ArrayList<>();
        for (JobHopMeta hop : jobhops) {
            if (hop.getFromEntry() == from) {
                list.add(hop);
            }
        }
        return list;
    }

    // ---- connections

    public List<DatabaseMeta> getDatabases() {
        return databases;
    }

    public void setDatabases(List<DatabaseMeta> databases) {
        this.databases = databases;
    }

    public void addDatabase(DatabaseMeta db) {
        databases.add(db);
    }

    public void addDatabase(int p, DatabaseMeta db) {
        databases.add(p, db);
    }

    public void removeDatabase(int i) {
        if (i >= 0 && i < databases.size()) {
            databases.remove(i);
        }
    }

    public DatabaseMeta findDatabase(String name) {
        return DatabaseMeta.findDatabase(databases, name);
    }

    // ---- parameters

    public void addParameterDefinition(String key, String defValue, String description)
            throws DuplicateParamException {
        namedParams.addParameterDefinition(key, defValue, description);
    }

    public void setParameterValue(String key, String value) throws UnknownParamException {
        namedParams.setParameterValue(key, value);
    }

    public String getParameterValue(String key) throws UnknownParamException {
        return namedParams.getParameterValue(key);
    }

    public String getParameterDefault(String key) throws UnknownParamException {
        return namedParams.getParameterDefault(key);
    }

    public String getParameterDescription(String key) throws UnknownParamException {
        return namedParams.getParameterDescription(key);
    }

    public String[] listParameters() {
        return namedParams.listParameters();
    }

    public void eraseParameters() {
        namedParams.eraseParameters();
    }

    public void activateParameters() {
        namedParams.activateParameters(this);
    }

    public void activateParameters(VariableSpace space) {
        namedParams.activateParameters(space);
    }

    // ---- XML

    public String getXML() {
        // Only the name, description, parameters, connections, entries and hops are written;
        // Kettle's JobMeta.getXML also writes notes, log table settings and other job options.
        StringBuilder b = new StringBuilder(XMLHandler.getXMLHeader());
        b.append("<job>").append(Const.CR);
        b.append("  ").append(XMLHandler.addTagValue("name", name));
        b.append("  ").append(XMLHandler.addTagValue("description", description));
        b.append(namedParams.getXML());
        for (DatabaseMeta db : databases) {
            b.append(db.getXML());
        }
        b.append("  <entries>").append(Const.CR);
        for (JobEntryCopy je : jobcopies) {
            b.append(je.getXML());
        }
        b.append("  </entries>").append(Const.CR);
        b.append("  <hops>").append(Const.CR);
        for (JobHopMeta hop : jobhops) {
            b.append(hop.getXML());
        }
        b.append("  </hops>").append(Const.CR);
        b.append("</job>").append(Const.CR);
        return b.toString();
    }

    public void loadXML(Node jobnode, String fname, Repository rep, IMetaStore metaStore,
            boolean ignoreRepositorySharedObjects, Object prompter) throws KettleXMLException {
        // The ignoreRepositorySharedObjects and prompter arguments are not used, and notes and log
        // table settings in the file are skipped, unlike Kettle's JobMeta.
        try {
            if (jobnode != null && !"job".equals(jobnode.getNodeName())) {
                Node j = XMLHandler.getSubNode(jobnode, "job");
                jobnode = j != null ? j : jobnode;
            }
            this.filename = fname;
            this.repository = rep;
            this.metaStore = metaStore;
            jobcopies = new ArrayList<>();
            jobhops = new ArrayList<>();
            databases = new ArrayList<>();
            namedParams = new NamedParamsDefault();
            name = XMLHandler.getTagValue(jobnode, "name");
            description = XMLHandler.getTagValue(jobnode, "description");
            namedParams.loadXML(XMLHandler.getSubNode(jobnode, "parameters"));
            for (Node con : XMLHandler.getNodes(jobnode, "connection")) {
                DatabaseMeta db = new DatabaseMeta(con);
                if (findDatabase(db.getName()) == null) {
                    databases.add(db);
                }
            }
            for (Node en : XMLHandler.getNodes(XMLHandler.getSubNode(jobnode, "entries"), "entry")) {
                jobcopies.add(new JobEntryCopy(en, databases, rep, metaStore));
            }
            for (Node hn : XMLHandler.getNodes(XMLHandler.getSubNode(jobnode, "hops"), "hop")) {
                JobHopMeta hop = new JobHopMeta(hn, this);
                if (hop.getFromEntry() != null && hop.getToEntry() != null) {
                    jobhops.add(hop);
                }
            }
            setInternalKettleVariables();
        } catch (KettleXMLException e) {
            throw e;
        } catch (Exception e) {
            throw new KettleXMLException("Unable to read job " + fname, e);
        }
    }

    public void setInternalKettleVariables() {
        setVariable("Internal.Job.Name", Const.NVL(name, ""));
        if (filename != null) {
            java.io.File f = new java.io.File(filename.startsWith("file://") ? filename.substring(7) : filename);
            String dir = f.getAbsoluteFile().getParent();
            setVariable("Internal.Job.Filename.Directory", dir == null ? "" : dir.replace('\\', '/'));
            setVariable("Internal.Job.Filename.Name", f.getName());
            setVariable("Internal.Entry.Current.Directory", dir == null ? "" : dir.replace('\\', '/'));
        }
    }

    // ---- properties

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    public void setObjectId(ObjectId objectId) {
        this.objectId = objectId;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public IMetaStore getMetaStore() {
        return metaStore;
    }

    public void setMetaStore(IMetaStore metaStore) {
        this.metaStore = metaStore;
    }

    @Override
    public Object clone() {
        try {
            // Only the lists are copied, so entries, hops and connections stay shared with the
            // original; Kettle's JobMeta.clone clones the entries and hops too.
            JobMeta j = (JobMeta) super.clone();
            j.jobcopies = new ArrayList<>(jobcopies);
            j.jobhops = new ArrayList<>(jobhops);
            j.databases = new ArrayList<>(databases);
            return j;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
