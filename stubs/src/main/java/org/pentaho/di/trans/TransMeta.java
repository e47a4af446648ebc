// Stand-in for the Kettle engine class TransMeta: a transformation's steps, hops, connections and parameters, and its .ktr XML.
package org.pentaho.di.trans;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.core.parameters.NamedParamsDefault;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.repository.RepositoryDirectory;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepErrorMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * .ktr layout: &lt;transformation&gt; &lt;info&gt; (name, description, parameters, unique_connections)
 * &lt;/info&gt;, &lt;connection&gt;*, &lt;order&gt; &lt;hop&gt;* &lt;/order&gt;, &lt;step&gt;* (name, type, description,
 * distribute, copies, the meta's settings, GUI), &lt;step_error_handling&gt; &lt;error&gt;* &lt;/step_error_handling&gt;.
 */
public class TransMeta extends Variables implements VariableSpace, Cloneable {
    private String name;
    private String description;
    private String filename;
    private List<StepMeta> steps = new ArrayList<>();
    private List<TransHopMeta> hops = new ArrayList<>();
    private List<DatabaseMeta> databases = new ArrayList<>();
    private NamedParamsDefault namedParams = new NamedParamsDefault();
    private boolean usingUniqueConnections;
    private Repository repository;
    private IMetaStore metaStore;
    private ObjectId objectId;
    private RepositoryDirectoryInterface repositoryDirectory = new RepositoryDirectory();
    private boolean changed;
    private int sizeRowset = 10000;

    public TransMeta() {
    }

    public TransMeta(String filename) throws KettleXMLException {
        this(filename, null);
    }

    public TransMeta(String filename, Repository repository) throws KettleXMLException {
        Node root = XMLHandler.getSubNode(XMLHandler.loadXMLFile(filename), "transformation");
        loadXML(root, filename, repository, null, true, null, null);
    }

    // ---- steps and hops

    public void addStep(StepMeta stepMeta) {
        steps.add(stepMeta);
        stepMeta.setParentTransMeta(this);
        changed = true;
    }

    public void addStep(int p, StepMeta stepMeta) {
        steps.add(p, stepMeta);
        stepMeta.setParentTransMeta(this);
        changed = true;
    }

    public void addOrReplaceStep(StepMeta stepMeta) {
        int index = steps.indexOf(stepMeta);
        if (index < 0) {
            addStep(stepMeta);
        } else {
            steps.set(index, stepMeta);
            stepMeta.setParentTransMeta(this);
        }
    }

    public StepMeta findStep(String name) {
        return StepMeta.findStep(steps, name);
    }

    public List<StepMeta> getSteps() {
        return steps;
    }

    public void setSteps(List<StepMeta> steps) {
        this.steps = steps;
    }

    public int nrSteps() {
        return steps.size();
    }

    public StepMeta getStep(int i) {
        return steps.get(i);
    }

    public int indexOfStep(StepMeta stepMeta) {
        return steps.indexOf(stepMeta);
    }

    public String[] getStepNames() {
        String[] names = new String[steps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = steps.get(i).getName();
        }
        return names;
    }

    public void removeStep(int i) {
        if (i >= 0 && i < steps.size()) {
            steps.remove(i);
            changed = true;
        }
    }

    public void addTransHop(TransHopMeta hop) {
        hops.add(hop);
        changed = true;
    }

    public void addTransHop(int p, TransHopMeta hop) {
        hops.add(p, hop);
    }

    public List<TransHopMeta> getTransHops() {
        return hops;
    }

    public int nrTransHops() {
        return hops.size();
    }

    public TransHopMeta getTransHop(int i) {
        return hops.get(i);
    }

    public void removeTransHop(int i) {
        if (i >= 0 && i < hops.size()) {
            hops.remove(i);
        }
    }

    public void removeTransHop(TransHopMeta hop) {
        hops.remove(hop);
    }

    public TransHopMeta findTransHop(StepMeta from, StepMeta to) {
        for (TransHopMeta hop : hops) {
            if (hop.getFromStep() != null && hop.getFromStep().equals(from) && hop.getToStep() != null
                    && hop.getToStep().equals(to)) {
                return hop;
            }
        }
        return null;
    }

    public List<StepMeta> findPreviousSteps(StepMeta stepMeta) {
        List<StepMeta> prev = new ArrayList<>();
        for (TransHopMeta hop : hops) {
            if (hop.isEnabled() && hop.getToStep() != null && hop.getToStep().equals(stepMeta)) {
                prev.add(hop.getFromStep());
            }
        }
        return prev;
    }

    public List<StepMeta> findNextSteps(StepMeta stepMeta) {
        List<StepMeta> next = new ArrayList<>();
        for (TransHopMeta hop : hops) {
            if (hop.isEnabled() && hop.getFromStep() != null && hop.getFromStep().equals(stepMeta)) {
                next.add(hop.getToStep());
            }
        }
        return next;
    }

    public RowMetaInterface getPrevStepFields(String stepname) throws KettleStepException {
        StepMeta stepMeta = findStep(stepname);
        return stepMeta == null ? new RowMeta() : getPrevStepFields(stepMeta);
    }

    /** The fields arriving at the step: the output fields of its first previous step. */
    public RowMetaInterface getPrevStepFields(StepMeta stepMeta) throws KettleStepException {
        List<StepMeta> prev = findPreviousSteps(stepMeta);
        return prev.isEmpty() ? new RowMeta() : getStepFields(prev.get(0), stepMeta, new ArrayList<>());
    }

    public RowMetaInterface getStepFields(StepMeta stepMeta) throws KettleStepException {
        return getStepFields(stepMeta, null, new ArrayList<>());
    }

    public RowMetaInterface getStepFields(String stepname) throws KettleStepException {
        StepMeta stepMeta = findStep(stepname);
        return stepMeta == null ? new RowMeta() : getStepFields(stepMeta, null, new ArrayList<>());
    }

    private RowMetaInterface getStepFields(StepMeta stepMeta, StepMeta next, List<StepMeta> seen)
            throws KettleStepException {
        if (seen.contains(stepMeta)) {
            return new RowMeta();
        }
        seen.add(stepMeta);
        List<StepMeta> prev = findPreviousSteps(stepMeta);
        RowMetaInterface row = prev.isEmpty() ? new RowMeta() : getStepFields(prev.get(0), stepMeta, seen);
        stepMeta.getStepMetaInterface().getFields(row, stepMeta.getName(), null, next, this, repository, metaStore);
        return row;
    }

    // ---- connections

    public List<DatabaseMeta> getDatabases() {
        return databases;
    }

    public void setDatabases(List<DatabaseMeta> databases) {
        this.databases = databases;
    }

    public void addDatabase(DatabaseMeta databaseMeta) {
        databases.add(databaseMeta);
    }

    public void addOrReplaceDatabase(DatabaseMeta databaseMeta) {
        DatabaseMeta old = findDatabase(databaseMeta.getName());
        if (old != null) {
            databases.remove(old);
        }
        databases.add(databaseMeta);
    }

    public DatabaseMeta findDatabase(String name) {
        return DatabaseMeta.findDatabase(databases, name);
    }

    public String[] getDatabaseNames() {
        String[] names = new String[databases.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = databases.get(i).getName();
        }
        return names;
    }

    public int nrDatabases() {
        return databases.size();
    }

    public DatabaseMeta getDatabase(int i) {
        return databases.get(i);
    }

    public void addDatabase(int p, DatabaseMeta databaseMeta) {
        databases.add(p, databaseMeta);
    }

    public void removeDatabase(int i) {
        if (i >= 0 && i < databases.size()) {
            databases.remove(i);
        }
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

    // ---- XML

    public String getXML() throws KettleException {
        StringBuilder b = new StringBuilder(XMLHandler.getXMLHeader());
        b.append("<transformation>").append(Const.CR);
        b.append("  <info>").append(Const.CR);
        b.append("    ").append(XMLHandler.addTagValue("name", name));
        b.append("    ").append(XMLHandler.addTagValue("description", description));
        b.append("    ").append(XMLHandler.addTagValue("trans_type", "Normal"));
        b.append(namedParams.getXML());
        b.append("    ").append(XMLHandler.addTagValue("unique_connections", usingUniqueConnections));
        b.append("    ").append(XMLHandler.addTagValue("size_rowset", sizeRowset));
        b.append("  </info>").append(Const.CR);
        for (DatabaseMeta db : databases) {
            b.append(db.getXML());
        }
        b.append("  <order>").append(Const.CR);
        for (TransHopMeta hop : hops) {
            b.append(hop.getXML());
        }
        b.append("  </order>").append(Const.CR);
        for (StepMeta step : steps) {
            b.append(step.getXML());
        }
        b.append("  <step_error_handling>").append(Const.CR);
        for (StepMeta step : steps) {
            if (step.getStepErrorMeta() != null && step.getStepErrorMeta().getTargetStep() != null) {
                b.append(step.getStepErrorMeta().getXML());
            }
        }
        b.append("  </step_error_handling>").append(Const.CR);
        b.append("</transformation>").append(Const.CR);
        return b.toString();
    }

    public void loadXML(Node transnode, String fname, Repository rep, IMetaStore metaStore,
            boolean setInternalVariables, VariableSpace parentVariableSpace, Object prompter)
            throws KettleXMLException {
        try {
            if (transnode != null && !"transformation".equals(transnode.getNodeName())) {
                Node t = XMLHandler.getSubNode(transnode, "transformation");
                transnode = t != null ? t : transnode;
            }
            this.filename = fname;
            this.repository = rep;
            this.metaStore = metaStore;
            steps = new ArrayList<>();
            hops = new ArrayList<>();
            databases = new ArrayList<>();
            namedParams = new NamedParamsDefault();
            initializeVariablesFrom(parentVariableSpace);
            Node info = XMLHandler.getSubNode(transnode, "info");
            name = XMLHandler.getTagValue(info, "name");
            description = XMLHandler.getTagValue(info, "description");
            usingUniqueConnections = "Y".equalsIgnoreCase(XMLHandler.getTagValue(info, "unique_connections"));
            String rowset = XMLHandler.getTagValue(info, "size_rowset");
            sizeRowset = rowset == null ? sizeRowset : Integer.parseInt(rowset.trim());
            namedParams.loadXML(XMLHandler.getSubNode(info, "parameters"));
            // No shared objects file is read, unlike Kettle, which merges shared connections into
            // the transformation while loading.
            for (Node con : XMLHandler.getNodes(transnode, "connection")) {
                DatabaseMeta db = new DatabaseMeta(con);
                if (findDatabase(db.getName()) == null) {
                    databases.add(db);
                }
            }
            for (Node stepnode : XMLHandler.getNodes(transnode, "step")) {
                addStep(new StepMeta(stepnode, databases, metaStore));
            }
            for (StepMeta step : steps) {
                if (step.getStepMetaInterface() instanceof BaseStepMeta) {
                    ((BaseStepMeta) step.getStepMetaInterface()).searchInfoAndTargetSteps(steps);
                }
            }
            for (Node hopnode : XMLHandler.getNodes(XMLHandler.getSubNode(transnode, "order"), "hop")) {
                TransHopMeta hop = new TransHopMeta(hopnode, steps);
                if (hop.getFromStep() != null && hop.getToStep() != null) {
                    hops.add(hop);
                }
            }
            for (Node err : XMLHandler.getNodes(XMLHandler.getSubNode(transnode, "step_error_handling"), "error")) {
                StepErrorMeta em = new StepErrorMeta(this, err, steps);
                if (em.getSourceStep() != null) {
                    em.getSourceStep().setStepErrorMeta(em);
                }
            }
            if (setInternalVariables) {
                setInternalKettleVariables();
            }
            changed = false;
        } catch (KettleXMLException e) {
            throw e;
        } catch (Exception e) {
            throw new KettleXMLException("Unable to read transformation " + fname, e);
        }
    }

    /** Internal.Transformation.Name / Filename.Directory / Filename.Name and Internal.Entry.Current.Directory. */
    public void setInternalKettleVariables() {
        // No Internal.Transformation.Repository.Directory is set, unlike Kettle, which sets it
        // from the repository directory.
        setVariable("Internal.Transformation.Name", Const.NVL(name, ""));
        if (filename != null) {
            File f = new File(filename.startsWith("file://") ? filename.substring(7) : filename);
            String dir = f.getAbsoluteFile().getParent();
            setVariable("Internal.Transformation.Filename.Directory", dir == null ? "" : dir.replace('\\', '/'));
            setVariable("Internal.Transformation.Filename.Name", f.getName());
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

    public boolean isUsingUniqueConnections() {
        return usingUniqueConnections;
    }

    public void setUsingUniqueConnections(boolean usingUniqueConnections) {
        this.usingUniqueConnections = usingUniqueConnections;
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

    public ObjectId getObjectId() {
        return objectId;
    }

    public void setObjectId(ObjectId objectId) {
        this.objectId = objectId;
    }

    public RepositoryDirectoryInterface getRepositoryDirectory() {
        return repositoryDirectory;
    }

    public int getSizeRowset() {
        return sizeRowset;
    }

    public void setSizeRowset(int sizeRowset) {
        this.sizeRowset = sizeRowset;
    }

    public boolean hasChanged() {
        // Returns only this flag, unlike Kettle, which also reports a change when a step, hop or
        // connection has changed.
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public Object clone() {
        try {
            TransMeta t = (TransMeta) super.clone();
            // Only the lists are copied, so the clone shares its StepMeta, TransHopMeta and
            // DatabaseMeta objects, unlike Kettle, which clones each of them.
            t.steps = new ArrayList<>(steps);
            t.hops = new ArrayList<>(hops);
            t.databases = new ArrayList<>(databases);
            return t;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
