/*
 * Extends the Kettle transformation job entry so that file-based transformations resolve a
 * directory placeholder against a static root path, and so that a run can be sent to Spark through
 * Livy. execute loads the transformation through getTransMeta and reads static settings from
 * RunMain. If the first argument contains "spark" and a Livy path is set, it builds a Spark
 * transformation from the file and runs it once, or once per result row, with job variables as
 * properties. Otherwise it defers to the parent entry. rootPath is static and shared, so it must
 * be assigned before jobs run.
 */
package com.quaralia.dxp;

import com.quaralia.core.utils.string.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.pentaho.di.core.ObjectLocationSpecificationMethod;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.util.CurrentDirectoryResolver;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entries.trans.JobEntryTrans;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.StepWithMappingMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MyJobEntryTrans extends JobEntryTrans {

    /**
     * Shared by every instance, and the text that replaces the literal placeholder in
     * getTransMeta.
     */
    public static String rootPath = "";

    @Override
    public TransMeta getTransMeta(Repository rep, IMetaStore metaStore, VariableSpace space) throws KettleException {
        TransMeta transMeta = null;

        CurrentDirectoryResolver r = new CurrentDirectoryResolver();
        // This space is used only to substitute variables in the entry's filename.
        VariableSpace tmpSpace = r.resolveCurrentDirectory(getSpecificationMethod(), space, rep, parentJob, getFilename());

        /**
         * 修改路径变量
         */
        if (getSpecificationMethod() == ObjectLocationSpecificationMethod.FILENAME) {
                // If the literal ${Internal.Entry.Current.Directory} text survives substitution,
                // it is swapped for rootPath. For example,
                // "${Internal.Entry.Current.Directory}/a.ktr" with rootPath "/data" becomes
                // "/data/a.ktr".
                String realFilename = tmpSpace.environmentSubstitute(getFilename());
                //将${Internal.Entry.Current.Directory}转换为绝对路径
                String filename = realFilename.replace("${Internal.Entry.Current.Directory}", rootPath);


                Document document = XMLHandler.loadXMLFile(filename);
                Node root = document.getDocumentElement();
                transMeta = new TransMeta();
                // Parsing uses no repository, no metastore and a fresh Variables, so the job's
                // variables are applied afterwards.
                transMeta.loadXML(root, filename, (Repository) null, (IMetaStore) null, true, new Variables(), null);
                if (transMeta != null) {
                    transMeta.setInternalKettleVariables();
                    // Copies values from the job's variable space into the transformation.
                    StepWithMappingMeta.replaceVariableValues(transMeta, space);

                    // When all parameters are passed, job variables the transformation lacks are
                    // added as well.
                    if (isPassingAllParameters()) {
                        StepWithMappingMeta.addMissingVariables(transMeta, space);
                    }

                    transMeta.setRepository(rep);
                    transMeta.setMetaStore(metaStore);
                }
        } else {
                // Repository-based specification methods keep the parent's loading logic.
                transMeta = super.getTransMeta(rep, metaStore, space);
        }

        return transMeta;
    }

    @Override
    public Result execute(Result result, int nr) throws KettleException {
        result.setEntryNr(nr);
        TransMeta transMeta = getTransMeta(rep, metaStore, this);
        // Settings come from static fields on RunMain, read once per execution.
        String livyPath = RunMain.livyPath;
        String sparkLogPath = RunMain.sparkLogPath;
        String hdpVersion = RunMain.hdpVersion;
        String logRootPath = RunMain.logRootPath;
        String batchNum = RunMain.batchNum;

        String filename = transMeta.getFilename();
        if (filename != null && filename.startsWith("file://")) {
            // 去掉file://前缀
            filename = filename.substring(7);
        }
        boolean usespark = false;
        // The Spark path needs a first argument containing "spark" and a nonblank Livy path; any
        // other case runs locally through the parent.
        if (arguments.length > 0 && arguments[0].contains("spark") && StringUtil.isNotBlank(livyPath)
                && !"".equals(livyPath)) {
            usespark = true;
        }

        if (usespark) {
            Logger logger = Logger.getLogger(MyJobEntryTrans.class);
            FileAppender appender = null;
            // A log file is attached only when a path is set; on an IOException the trace is
            // printed and the run continues without file logging.
            if (StringUtil.isNotBlank(sparkLogPath)) {
                try {
                    appender = new FileAppender(new SimpleLayout(), sparkLogPath);
                    logger.addAppender(appender);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
            log.logBasic("收到任务:" + livyPath + " " + filename);
            // Built once from the stripped filename and reused for every cycle.
            com.quaralia.bigdata.ktronspark.meta.TransMeta sparkTransMeta = new com.quaralia.bigdata.ktronspark.meta.TransMeta(
                    filename);
            Map<String, String> jobProperties = new HashMap<>();
            // 传递整个job的参数
            for (String variable : getVariables().listVariables()) {
                jobProperties.put(variable, getVariable(variable));
            }
            // With execPerRow and 3 rows there are 3 runs; with 0 rows nothing runs.
            int cycles = execPerRow ? result.getRows().size() : 1;
            for (int i = 0; i < cycles; i++) {

                if (execPerRow) {
                    RowMetaAndData rowMetaAndData = result.getRows().get(i);
                    RowMetaInterface rowMetaInterface = rowMetaAndData.getRowMeta();
                    Object[] values = rowMetaAndData.getData();
                    int paramLen = parameters.length;
                    for (int j = 0; j < paramLen; j++) {
                        int index = rowMetaInterface.indexOfValue(parameterFieldNames[j]);
                        // Uses the row's field when it exists, otherwise the substituted fixed
                        // value; a null value becomes "null".
                        Object value = index >= 0 ? values[index] : environmentSubstitute(parameterValues[j]);
                        jobProperties.put(parameters[j], String.valueOf(value));
                    }
                }
                try {
                    // Checked in each cycle. The KettleException thrown here is caught below and
                    // wrapped again.
                    if (StringUtil.isBlank(hdpVersion)) {
                        logger.error("hdp版本号丢失");
                        log.logError("执行异常", "hdp版本号丢失");
                        result.setNrErrors(1);
                        result.setResult(false);
                        throw new KettleException("hdp版本号丢失");
                    }
                    new com.quaralia.bigdata.ktronspark.RunMain(sparkTransMeta, jobProperties, logger, logRootPath, batchNum).execute(livyPath,hdpVersion);
                    result.setResult(true);
                    logger.info("spark任务执行成功");
                    log.logBasic("任务执行完成");
                } catch (Exception e) {
                    logger.error("spark任务执行失败", e);
                    log.logError("执行异常", e);
                    result.setNrErrors(1);
                    result.setResult(false);
                    throw new KettleException(e);
                }
            }
            } finally {
                // The logger is shared per class, so the appender is removed and closed after
                // every execution to stop appenders piling up.
                if (appender != null) {
                    logger.removeAppender(appender);
                    appender.close();
                }
            }
            // The result holds the outcome of the last successful cycle.
            return result;
        } else {
            return super.execute(result, nr);
        }
    }
}
