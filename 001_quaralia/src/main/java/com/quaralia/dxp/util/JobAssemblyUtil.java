/*
 * Builds Kettle job definitions in code. createJobMeta makes an empty named job with parameter
 * definitions. Each create* method then builds one job entry, wraps it in a JobEntryCopy placed at
 * (x, y) and marked as drawn, adds it to the given JobMeta and returns the copy. createJobHop
 * links two returned copies, so entries must be created before the hops that join them. The entry
 * kinds are start, success, transformation runs, simple evaluations, SFTP sync and download,
 * file-exists checks, Hadoop file copies and table-content checks.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.etl.trans.step.sftpdownload.SFTPDownload;
import com.quaralia.etl.trans.step.sftpsync.SFTPSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.big.data.kettle.plugins.hdfs.job.JobEntryHadoopCopyFiles;
import org.pentaho.di.core.ObjectLocationSpecificationMethod;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.job.JobHopMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entries.evaluatetablecontent.JobEntryEvalTableContent;
import org.pentaho.di.job.entries.fileexists.JobEntryFileExists;
import org.pentaho.di.job.entries.simpleeval.JobEntrySimpleEval;
import org.pentaho.di.job.entries.success.JobEntrySuccess;
import org.pentaho.di.job.entries.trans.JobEntryTrans;
import org.pentaho.di.job.entry.JobEntryCopy;

/**
 * Holds only static helpers that keep no state; every change they make goes into the JobMeta
 * passed in.
 */
public class JobAssemblyUtil
{

    /**
     * 拼装job
     * 
     * @param jobName
     * @param paramterValues
     *            参数
     * @return
     */
    public static JobMeta createJobMeta(String jobName, Map<String, String> paramterValues) {
        JobMeta jobMeta = new JobMeta();

        jobMeta.setName(jobName);
        // A null map gives a job with no parameters; each entry becomes a parameter whose key is
        // the map key, whose default value is the map value and whose description is empty.
        if (null != paramterValues) {
            for (Map.Entry<String, String> entry : paramterValues.entrySet()) {
                try {
                    jobMeta.addParameterDefinition(entry.getKey(), entry.getValue(), "");
                }
                catch (DuplicateParamException e) {
                    // A DuplicateParamException is only printed, so the remaining parameters are
                    // still added and the job is still returned.
                    e.printStackTrace();
                }
            }
        }
        return jobMeta;
    }

    public static JobEntryCopy createStart(JobMeta jobMeta, int x, int y) {
        // The start entry comes from Kettle's static factory rather than from a new JobEntryCopy,
        // but it is placed and registered in the same way as the other entries.
        JobEntryCopy start = JobMeta.createStartEntry();
        start.setDrawn(true);
        start.setLocation(x, y);
        jobMeta.addJobEntry(start);
        return start;
    }

    /**
     * 执行成功
     * 
     * @param jobMeta
     * @param x
     * @param y
     * @return
     */
    public static JobEntryCopy createSuccess(JobMeta jobMeta, int x, int y) {
        JobEntryCopy end = new JobEntryCopy();
        JobEntrySuccess success = new JobEntrySuccess();
        // Every success entry gets the same fixed name, whatever job it belongs to.
        success.setName("成功");
        end.setObjectId(null);
        end.setEntry(success);
        end.setLocation(x, y);
        end.setDrawn(true);
        jobMeta.addJobEntry(end);
        return end;
    }

    /**
     * 创建启动任务步骤
     *
     * @param jobMeta
     * @param transName
     * @param transOjectName
     * @param transDirectory
     * @param x
     * @param y
     * @return
     */
    public static JobEntryCopy createTrans(JobMeta jobMeta, String transName, String transOjectName,
            String transDirectory, int x, int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        JobEntryTrans trans = new JobEntryTrans();
        trans.setName(transName);
        // The transformation is located in the repository by name and directory. Here transName is
        // only the label of the job entry, and transOjectName is the name of the transformation
        // that is looked up.
        trans.setSpecificationMethod(ObjectLocationSpecificationMethod.REPOSITORY_BY_NAME);
        // A blank directory falls back to the repository root "/".
        if (StringUtil.isNotBlank(transDirectory)) {
            trans.setDirectory(transDirectory);
        }
        else {
            trans.setDirectory("/");
        }
        trans.setTransname(transOjectName);
        trans.getAttributesMap();
        entryCopy.setEntry(trans);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }

    /**
     * 创建启动任务步骤 （开发组件）
     *
     * @param jobMeta
     * @param transName
     * @param transOjectName
     * @param stepDetail
     * @param transDirectory
     * @param x
     * @param y
     * @return
     */
    public static JobEntryCopy createTransForDevelop(JobMeta jobMeta, String transName, String transOjectName,
            Record stepDetail, String transDirectory, int x, int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        JobEntryTrans trans = new JobEntryTrans();
        trans.setName(transName);
        trans.setSpecificationMethod(ObjectLocationSpecificationMethod.REPOSITORY_BY_NAME);
        if (StringUtil.isNotBlank(transDirectory)) {
            trans.setDirectory(transDirectory);
        }
        else {
            trans.setDirectory("/");
        }
        trans.setTransname(transOjectName);

        // The "argument" value is a JSON array of records, and each record's "argument" value
        // becomes one positional argument. Blank values are skipped, so
        // [{"argument":"a"},{"argument":""},{"argument":"b"}] yields ["a","b"].
        String argument = stepDetail.getStr("argument");
        List<String> argumentList = new ArrayList<String>();
        if (StringUtil.isNotBlank(argument)) {
            List<Record> argumentRecordList = JsonUtil.jsonToList(argument, Record.class);
            for (Record record : argumentRecordList) {
                if (StringUtil.isNotBlank(record.get("argument"))) {
                    argumentList.add(record.get("argument"));
                }
            }
        }
        // When no arguments are given, the result is a zero-length array rather than null.
        String[] arguments = new String[argumentList.size()];
        if (argumentList != null && !argumentList.isEmpty()) {
            argumentList.toArray(arguments);
        }
        trans.arguments = arguments;

        // The named parameters fill three parallel arrays that share the same index: the parameter
        // name, the stream field it is read from ("flowName"), and a fixed value. When
        // "namedParam" is blank or empty, the entry's own arrays are left as they were.
        String namedParam = stepDetail.getStr("namedParam");
        if (StringUtil.isNotBlank(namedParam)) {
            List<Record> namedParamList = JsonUtil.jsonToList(namedParam, Record.class);
            if (null != namedParamList && !namedParamList.isEmpty()) {

                String[] parameters = new String[namedParamList.size()];
                String[] parameterFieldNames = new String[namedParamList.size()];
                String[] parameterValues = new String[namedParamList.size()];

                for (int i = 0; i < namedParamList.size(); i++) {
                    parameters[i] = namedParamList.get(i).get("namedParam");
                    parameterFieldNames[i] = namedParamList.get(i).get("flowName");
                    parameterValues[i] = namedParamList.get(i).get("value");
                }
                trans.parameters = parameters;
                trans.parameterFieldNames = parameterFieldNames;
                trans.parameterValues = parameterValues;
            }
        }
        // The remaining run options are copied one to one from boolean keys of stepDetail; for
        // example "executedEachInputRow" sets execPerRow, and "passAllValues" controls whether all
        // parameters are passed down to the transformation.
        trans.execPerRow = stepDetail.getBoolean("executedEachInputRow");
        trans.clearResultRows = stepDetail.getBoolean("clearRowsBeforeExec");
        trans.clearResultFiles = stepDetail.getBoolean("clearFileListBeforeExec");
        trans.waitingToFinish = stepDetail.getBoolean("waitForRemoteEnd");
        trans.followingAbortRemotely = stepDetail.getBoolean("localAndRemoteEnd");
        trans.argFromPrevious = stepDetail.getBoolean("copyPreResultToPosition");
        trans.paramsFromPrevious = stepDetail.getBoolean("copyPreResultToNamed");
        trans.setPassingAllParameters(stepDetail.getBoolean("passAllValues"));

        entryCopy.setEntry(trans);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }

    /**
     * 创建简单校验步骤
     * 
     * @param jobMeta
     * @param name
     * @param fieldOrVariableName
     * @param comparevalue
     * @param x
     * @param y
     * @return
     */
    public static JobEntryCopy createSimple_Eval(JobMeta jobMeta, String name, int valuetype,
            String fieldOrVariableName, int fieldType, boolean successwhenvarset, int successnumbercondition,
            String comparevalue, int x, int y) {
        // A valuetype of 1 names a variable, and any other value names a field. Unlike
        // createSimpleEval, this method sets only the numeric success condition and the compare
        // value, whatever the field type is.
        JobEntryCopy entryCopy = new JobEntryCopy();
        JobEntrySimpleEval eval = new JobEntrySimpleEval();
        eval.setName(name);
        eval.valuetype = valuetype;
        if (valuetype == 0) {
            eval.setFieldName(fieldOrVariableName);
        }
        else if (valuetype == 1) {
            eval.setVariableName(fieldOrVariableName);
        }
        else {
            eval.setFieldName(fieldOrVariableName);
        }
        eval.fieldtype = fieldType;
        eval.setSuccessWhenVarSet(successwhenvarset);
        eval.successnumbercondition = successnumbercondition;
        eval.setCompareValue(comparevalue);
        entryCopy.setEntry(eval);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }

    /**
     * The conditions arrive as strings and are parsed with Integer.valueOf only for the branch the
     * field type selects, so a blank or non-numeric condition in that branch throws
     * NumberFormatException.
     */
    public static JobEntryCopy createSimpleEval(JobMeta jobMeta, String name, int valuetype, String fieldOrVariableName,
            int fieldType, String mask, boolean successwhenvarset, String successnumbercondition,
            String successstringcondition, String successbooleancondition, String comparevalue, String maxValue,
            String minValue, int x, int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        JobEntrySimpleEval eval = new JobEntrySimpleEval();
        eval.setName(name);
        eval.valuetype = valuetype;// 0-字段 1-变量
        if (0 == valuetype) {
            eval.setFieldName(fieldOrVariableName);
        }
        else if (1 == valuetype) {
            eval.setVariableName(fieldOrVariableName);
        }
        else {
            eval.setFieldName(fieldOrVariableName);
        }
        eval.fieldtype = fieldType;//0-字符串 1-数字 2-日期 3-布尔值
        eval.setSuccessWhenVarSet(successwhenvarset);
        // String fields use successcondition with a single compare value.
        if (0 == fieldType) {
            eval.successcondition = Integer.valueOf(successstringcondition);
            eval.setCompareValue(comparevalue);
        }
        else if (1 == fieldType) {
            eval.successnumbercondition = Integer.valueOf(successnumbercondition);
            if ("6".equals(successnumbercondition)) {
                eval.setMaxValue(maxValue);
                eval.setMinValue(minValue);
            }
            else {
                eval.setCompareValue(comparevalue);
            }
        }
        else if (2 == fieldType) {
            eval.successnumbercondition = Integer.valueOf(successnumbercondition);
            eval.setMask(mask);
            if ("6".equals(successnumbercondition)) {
                eval.setMaxValue(maxValue);
                eval.setMinValue(minValue);
            }
            else {
                eval.setCompareValue(comparevalue);
            }
        }
        else if (3 == fieldType) {
            eval.successbooleancondition = Integer.valueOf(successbooleancondition);
        }
        else {
            // Any other field type falls back to string condition 0 with the given compare value.
            eval.successcondition = 0;
            eval.setCompareValue(comparevalue);
        }

        entryCopy.setEntry(eval);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }

    /**
     * 创建跳转
     * 
     * @param jobMeta
     * @param from
     * @param to
     * @param unconditional
     * @param evaluation
     * @return
     */
    public static JobHopMeta createJobHop(JobMeta jobMeta, JobEntryCopy from, JobEntryCopy to, boolean unconditional,
            boolean evaluation) {
        // When unconditional is true the hop is always followed. Otherwise evaluation chooses
        // whether the hop is taken on a true or a false result of the source entry.
        JobHopMeta hop = new JobHopMeta();
        hop.setFromEntry(from);
        hop.setToEntry(to);
        hop.setUnconditional(unconditional);
        hop.setEvaluation(evaluation);
        jobMeta.addJobHop(hop);
        return hop;
    }

    /**
     * Builds an SFTP sync entry with separate source and target server settings. The port values
     * are passed through as strings, and overWrite and fileFilter are set as given.
     */
    public static JobEntryCopy createSFTPSync(JobMeta jobMeta, String entryName, String dataSource, String serverName,
            String serverPort, String userName, String password, String sourceDirectory, String targetDataSource,
            String targetServerName, String targetServerPort, String targetUserName, String targetPassword,
            String targetDirectory, int overWrite, String fileFilter, String afterFTP, String destinationFolder, int x,
            int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        SFTPSync jobentry = new SFTPSync();
        jobentry.setName(entryName);
        jobentry.setDataSource(dataSource);
        jobentry.setServerName(serverName);
        jobentry.setServerPort(serverPort);
        jobentry.setUserName(userName);
        jobentry.setPassword(password);
        jobentry.setsourceDirectory(sourceDirectory);
        // A blank afterFTP becomes 0, and any other value is parsed as an integer, so a
        // non-numeric value throws.
        jobentry.setAfterFTPS(StringUtil.isBlank(afterFTP) ? 0 : Integer.valueOf(afterFTP));
        if (StringUtil.isNotBlank(destinationFolder)) {
            jobentry.setDestinationFolder(destinationFolder);
        }
        else {
            // Without an explicit folder, the backup folder is the source directory with "_back"
            // appended; for example "/data/in" becomes "/data/in_back".
            jobentry.setDestinationFolder(sourceDirectory + "_back");
        }
        jobentry.setTargetDataSource(targetDataSource);
        jobentry.setTargetServerName(targetServerName);
        jobentry.setTargetServerPort(targetServerPort);
        jobentry.setTargetUserName(targetUserName);
        jobentry.setTargetPassword(targetPassword);
        jobentry.setScpDirectory(targetDirectory);
        jobentry.setOverWrite(overWrite);
        jobentry.setWildcard(fileFilter);

        entryCopy.setEntry(jobentry);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }

    public static JobEntryCopy createSFTPSDownload(JobMeta jobMeta, String entryName, String dataSource,
            String serverName, String serverPort, String userName, String password, String sourceDirectory,
            String targetDirectory, String fileFilter, String afterFTP, String destinationFolder, int sizeLimit,
            int warnningNum, int x, int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        SFTPDownload jobentry = new SFTPDownload();
        jobentry.setName(entryName);
        jobentry.setServerName(serverName);
        jobentry.setServerPort(serverPort);
        jobentry.setUserName(userName);
        jobentry.setPassword(password);
        // In the download entry, the remote source directory goes into the scp directory setting,
        // and targetDirectory is the local destination.
        jobentry.setScpDirectory(sourceDirectory);
        jobentry.setTargetDirectory(targetDirectory);

        // afterFTP is compared as text here. "0" removes the downloaded files, "1" moves them to
        // destinationFolder, and anything else, including null, leaves them in place.
        if ("0".equals(afterFTP)) {
            jobentry.setRemove(true);
            jobentry.setMoveFiles(false);
        }
        else if ("1".equals(afterFTP)) {
            jobentry.setRemove(false);
            jobentry.setMoveFiles(true);
        }
        else {
            jobentry.setRemove(false);
            jobentry.setMoveFiles(false);
        }
        jobentry.setMoveToDirectory(destinationFolder);
        // The size limit and the warning count are stored as their decimal text; for example 100
        // becomes "100".
        jobentry.setSizeLimit(String.valueOf(sizeLimit));
        jobentry.setWarnningNum(String.valueOf(warnningNum));

        jobentry.setWildcard(fileFilter);
        // The target folder is always created if it is missing.
        jobentry.setCreateTargetFolder(true);
        entryCopy.setEntry(jobentry);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);

        entryCopy.getTypeDesc();
        return entryCopy;
    }

    public static JobEntryCopy createFileExists(JobMeta jobMeta, String entryName, String filename, int x, int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        JobEntryFileExists jobentry = new JobEntryFileExists();
        jobentry.setName(entryName);
        jobentry.setFilename(filename);
        entryCopy.setEntry(jobentry);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }

    public static JobEntryCopy createHadoopCopyFiles(JobMeta jobMeta, String entryName, String fromFilePath,
            String targetFilePath, String wildcard, int x, int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        JobEntryHadoopCopyFiles jobentry = new JobEntryHadoopCopyFiles();
        jobentry.setName(entryName);

        // The Hadoop copy entry takes parallel arrays, so three one-element arrays that share
        // index 0 describe a single source, destination and wildcard rule. Each path gets a fixed
        // prefix in front of it.
        String[] source_filefolder = new String[1];
        String[] destination_filefolder = new String[1];
        String[] wildcards = new String[1];
        source_filefolder[0] = "EMPTY_SOURCE_URL-0-" + fromFilePath;
        destination_filefolder[0] = "EMPTY_DEST_URL-0-" + targetFilePath;
        wildcards[0] = wildcard;
        jobentry.source_filefolder = source_filefolder;
        jobentry.destination_filefolder = destination_filefolder;
        jobentry.wildcard = wildcards;

        entryCopy.setEntry(jobentry);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }

    public static JobEntryCopy createJobEntryEvalTableContent(JobMeta jobMeta, String entryName,
            DatabaseMeta connection, String schemaname, String tablename, int successCondition, String limit,
            boolean useCustomSQL, boolean useVars, String customSQL, boolean addRowsResult, boolean clearResultList,
            int x, int y) {
        JobEntryCopy entryCopy = new JobEntryCopy();
        JobEntryEvalTableContent jobentry = new JobEntryEvalTableContent();
        jobentry.setName(entryName);
        // The same DatabaseMeta is passed both as the database and as the connection of the entry.
        jobentry.setDatabase(connection);
        jobentry.setConnection(connection);
        jobentry.setSchemaname(schemaname);
        jobentry.setTablename(tablename);
        jobentry.setSuccessCondition(successCondition);
        // limit is passed through as text and is not parsed here.
        jobentry.setLimit(limit);
        jobentry.setUseCustomSQL(useCustomSQL);
        jobentry.setUseVars(useVars);
        jobentry.setCustomSQL(customSQL);
        jobentry.setAddRowsResult(addRowsResult);
        jobentry.setClearResultList(clearResultList);

        entryCopy.setEntry(jobentry);
        entryCopy.setLocation(x, y);
        entryCopy.setDrawn(true);
        jobMeta.addJobEntry(entryCopy);
        return entryCopy;
    }
}
