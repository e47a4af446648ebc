// Stand-in for the Kettle engine class JobEntryTrans: the TRANS job entry, which runs a .ktr file.
package org.pentaho.di.job.entries.trans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.ObjectLocationSpecificationMethod;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Without a repository an entry given by repository name and directory is read as the file
 * directory/transname.ktr (the platform saves each transformation beside main.kjb under its name).
 */
public class JobEntryTrans extends JobEntryBase implements Cloneable {
    public String[] arguments = new String[0];
    public String[] parameters = new String[0];
    public String[] parameterFieldNames = new String[0];
    public String[] parameterValues = new String[0];
    public boolean execPerRow;
    public boolean clearResultRows;
    public boolean clearResultFiles;
    public boolean waitingToFinish = true;
    public boolean followingAbortRemotely;
    public boolean argFromPrevious;
    public boolean paramsFromPrevious;

    private String filename;
    private String transname;
    private String directory;
    private ObjectLocationSpecificationMethod specificationMethod = ObjectLocationSpecificationMethod.FILENAME;
    private boolean passingAllParameters = true;
    private transient Map<String, Map<String, String>> attributesMap = new HashMap<>();

    public JobEntryTrans() {
    }

    public JobEntryTrans(String name) {
        setName(name);
    }

    @Override
    public void loadXML(Node entrynode, List<DatabaseMeta> databases, Repository rep, IMetaStore metaStore)
            throws KettleXMLException {
        super.loadXML(entrynode, databases, rep, metaStore);
        if (rep == null && transname != null
                && (specificationMethod != ObjectLocationSpecificationMethod.FILENAME || filename == null || filename.isEmpty())) {
            String dir = directory == null ? "" : directory;
            filename = dir.isEmpty() || dir.endsWith("/") ? dir + transname + ".ktr" : dir + "/" + transname + ".ktr";
            specificationMethod = ObjectLocationSpecificationMethod.FILENAME;
        }
    }

    /**
     * The file name is always read as a file path, whatever the specification method; Kettle can
     * load by repository name or reference instead.
     */
    public TransMeta getTransMeta(Repository rep, IMetaStore metaStore, VariableSpace space) throws KettleException {
        String file = getFilename();
        if (file == null) {
            throw new KettleException("No transformation file given in job entry " + getName());
        }
        String realFilename = space != null ? space.environmentSubstitute(file) : file;
        Node root = XMLHandler.loadXMLFile(realFilename).getDocumentElement();
        TransMeta transMeta = new TransMeta();
        transMeta.loadXML(root, realFilename, rep, metaStore, true, new Variables(), null);
        transMeta.setRepository(rep);
        transMeta.setMetaStore(metaStore);
        return transMeta;
    }

    @Override
    public Result execute(Result result, int nr) throws KettleException {
        result.setEntryNr(nr);
        result.setResult(false);
        List<RowMetaAndData> rows = result.getRows();
        int cycles = execPerRow ? rows.size() : 1;
        long errors = 0;
        for (int i = 0; i < cycles; i++) {
            TransMeta transMeta = getTransMeta(rep, metaStore, this);
            Trans trans = new Trans(transMeta, this);
            trans.setParentJob(parentJob);
            if (passingAllParameters) {
                trans.copyVariablesFrom(this);
            }
            // Parameters reach the transformation only as variables set on the Trans; Kettle sets
            // them as named parameter values and activates them.
            RowMetaAndData row = execPerRow || paramsFromPrevious ? (i < rows.size() ? rows.get(i) : null) : null;
            for (int p = 0; p < parameters.length; p++) {
                String value = null;
                if (row != null && parameterFieldNames != null && p < parameterFieldNames.length
                        && parameterFieldNames[p] != null && !parameterFieldNames[p].isEmpty()) {
                    int idx = row.getRowMeta().indexOfValue(parameterFieldNames[p]);
                    value = idx < 0 ? null : String.valueOf(row.getData()[idx]);
                } else if (parameterValues != null && p < parameterValues.length) {
                    value = environmentSubstitute(parameterValues[p]);
                }
                if (value != null) {
                    trans.setVariable(parameters[p], value);
                }
            }
            String[] args = arguments;
            if (argFromPrevious && row != null) {
                args = new String[row.getData().length];
                for (int a = 0; a < args.length; a++) {
                    args[a] = String.valueOf(row.getData()[a]);
                }
            }
            try {
                trans.execute(args);
                // The entry always waits for the run to end, so waitingToFinish has no effect; in
                // Kettle, false lets the job continue at once.
                trans.waitUntilFinished();
            } catch (KettleException e) {
                log.logError("Unable to run transformation " + transMeta.getName(), e);
                errors++;
                continue;
            }
            // Only line counts are copied back: the result rows and files of the transformation
            // are not added to the job result, and clearResultRows and clearResultFiles are
            // ignored, unlike Kettle.
            Result tr = trans.getResult();
            errors += tr.getNrErrors();
            result.setNrLinesRead(result.getNrLinesRead() + tr.getNrLinesRead());
            result.setNrLinesWritten(result.getNrLinesWritten() + tr.getNrLinesWritten());
            result.setNrLinesInput(result.getNrLinesInput() + tr.getNrLinesInput());
            result.setNrLinesOutput(result.getNrLinesOutput() + tr.getNrLinesOutput());
            result.setNrLinesUpdated(result.getNrLinesUpdated() + tr.getNrLinesUpdated());
            result.setNrLinesRejected(result.getNrLinesRejected() + tr.getNrLinesRejected());
        }
        result.setNrErrors(errors);
        result.setResult(errors == 0);
        return result;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    public void setFileName(String filename) {
        this.filename = filename;
    }

    public String getTransname() {
        return transname;
    }

    public void setTransname(String transname) {
        this.transname = transname;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public ObjectLocationSpecificationMethod getSpecificationMethod() {
        return specificationMethod;
    }

    public void setSpecificationMethod(ObjectLocationSpecificationMethod specificationMethod) {
        this.specificationMethod = specificationMethod;
    }

    public void setExecPerRow(boolean execPerRow) {
        this.execPerRow = execPerRow;
    }

    public boolean isPassingAllParameters() {
        return passingAllParameters;
    }

    public void setPassingAllParameters(boolean passingAllParameters) {
        this.passingAllParameters = passingAllParameters;
    }

    public Map<String, Map<String, String>> getAttributesMap() {
        return attributesMap;
    }

    @Override
    public Object clone() {
        // Shallow: a clone shares the argument and parameter arrays and attributesMap, where
        // Kettle's clone copies those arrays.
        return super.clone();
    }
}
