/*
 * Copies one source table into a Hive target, or a Hive table reached through a Presto datasource,
 * by writing a JSON job file and running it in a separate Java process, then records the outcome.
 * execute takes the flow guid from the scheduler parameter and hands it to callJavaCommand.
 * callJavaCommand loads the import record, writes a scheduler-log row, creates the target table,
 * builds reader, writer, speed and post-run SQL settings into hive.json, launches the process and
 * waits for it. checkProcessStatus reads the batch log folder to decide success, zips the folder
 * and stores it as an attachment. On success collectTable registers table metadata, fields, a user
 * right and a row count; it reads targetDbApi, so it depends on the field values callJavaCommand
 * has just set.
 */
package com.quaralia.dxp.xxl.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableStructService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.datamodel.api.impl.ProcessHelper;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.service.DxpModelTableImportInfoService;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.NetUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.executor.handler.IJobHandler;
import com.quaralia.job.executor.handler.JobContextInfo;
import com.quaralia.job.executor.handler.annotation.JobHandler;
import com.quaralia.job.executor.log.JobLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 任务调度直接执行任务（通过java进程同步集群获取的表数据）
 */
@JobHandler(value = "DxpModelTableImportJob")
@Component
public class DxpModelTableImportJob extends IJobHandler
{

    /**
     * Passed to ProcessHelper together with errorStream; when non-null, callJavaCommand's finally
     * block waits until each is closed.
     */
    private LineBufferedStream inputStream = null;

    private LineBufferedStream errorStream = null;

    @Autowired
    protected DxpFlowInfoApi api;

    @Autowired
    protected DxpModelTableImportInfoApi importapi;

    @Autowired
    protected DataSourceExtendInfoApi dsExtendApi;

    /**
     * Source-side database API, set on each run of callJavaCommand and closed in its finally
     * block.
     */
    private DataBaseApi fromDbApi;
    /**
     * Supplies the writer config, the rename SQL and the target connection details; collectTable
     * also reads its datasource id, so collectTable must only run after callJavaCommand has set
     * it.
     */
    private DataBaseApi targetDbApi;
    /**
     * For non-presto targets this is the same object as targetDbApi, which is why the finally
     * block in callJavaCommand compares references before closing it.
     */
    private DataBaseApi targetCreateDbApi;// presto hive整合方案导入时的建表目标库api

    /**
     * Only the text before the first semicolon of the executor parameter is used. Any exception,
     * including a null parameter failing inside the try, is logged and turned into FAIL; otherwise
     * SUCCESS is returned.
     */
    @Override
    public ReturnT<String> execute(JobContextInfo info) throws Exception
    {
        String param = info.getExecutorParam();
        String flowGuid = "";
        try
        {
            // For "abc123;x" params[0] is "abc123"; a parameter without a semicolon is used whole
            // as the flow guid.
            String[] params = param.split(";");
            flowGuid = params[0];
            callJavaCommand(flowGuid);
        }
        catch (Exception e)
        {
            JobLogger.log("强行终止任务========" + ":" + param);
            JobLogger.log(e);
            return FAIL;
        }
        finally
        {
            // flowGuid is still empty here if splitting the parameter failed.
            JobLogger.log("任务执行结束=========" + flowGuid);

        }

        return SUCCESS;
    }

    /**
     * Synchronized so one import runs at a time per handler instance, because the three
     * DataBaseApi fields are shared with collectTable and overwritten on every run.
     */
    private synchronized void callJavaCommand(String flowGuid)
    {
        String batchNum = "";
        Process process = null;
        // Heap sizes come from the epointframe config section and default to 128; they become
        // -Xms/-Xmx values in megabytes. A non-numeric value throws here, before the try, so no
        // scheduler-log row is written and execute returns FAIL.
        int xms = Integer.parseInt(
                StringUtil.isNotBlank(ConfigUtil.getConfigValue("epointframe", "xms")) ? ConfigUtil.getConfigValue(
                        "epointframe", "xms") : "128");
        int xmx = Integer.parseInt(
                StringUtil.isNotBlank(ConfigUtil.getConfigValue("epointframe", "xmx")) ? ConfigUtil.getConfigValue(
                        "epointframe", "xmx") : "128");
        EpointKettleInitUtil util = new EpointKettleInitUtil();
        DxpXxlExecuteService service = new DxpXxlExecuteService();
        DxpModelTableImportInfoService flowInfoService = new DxpModelTableImportInfoService();
        String serverGuid = "";
        // The log row gets its guid up front so the catch block and checkProcessStatus can update
        // this same row later.
        DxpSchedulerLog dsl = new DxpSchedulerLog();
        dsl.setRowguid(UUID.randomUUID().toString());
        JobLogger.log("flowGuid:" + flowGuid);
        DxpModelTableImportInfo flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid, null, null, null);
        try
        {
            JobLogger.log("flowInfo:" + flowInfo);
            if (flowInfo != null)
            {
                dsl.setNodeGuid(flowInfo.getNodeguid());
            }
            dsl.setStartTime(new Date());
            dsl.setFlowGuid(flowGuid);
            // batchNum is a 14-digit timestamp, an underscore and the flow guid; it is stored in
            // the log row and also names the per-run log folder.
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;
            dsl.setBatchNum(batchNum);
            // 新增日志记录表数据
            service.insertSchedulerLog(dsl);
            // 提交事务
            service.getDao().commitTransaction();
            // 关闭连接
            service.getDao().close();
            String fromTable = flowInfo.getFromTable();
            // 目标数据源
            DataSource hive = new DataSourceService9().getDataSourceByID(flowInfo.getTargetDsid() + "");
            // 来源表所在的数据源
            DataSource fromDatasource = new DataSourceService9().getDataSourceByID(flowInfo.getFromDsid() + "");
            // Including the source datasource id keeps same-named tables from different source
            // datasources apart in the target.
            String hiveTablename = "dxp_model_" + fromTable + "_" + fromDatasource.getDsID();
            // 判断当前来源表是否已经被同步至hive
            TableBasicInfoService9 tableBasicInfoService = new TableBasicInfoService9();
            TableBasicInfo hiveBasicInfo;
            // The lookup sits in try/finally so the metadata DAO is closed even when the lookup
            // throws.
            try
            {
                hiveBasicInfo = tableBasicInfoService.getTableBasicInfoBytableName(hiveTablename);
            }
            finally
            {
                tableBasicInfoService.getDao().close();
            }
            // When the found record's id equals this flow's stored target table, the name is kept,
            // so rerunning a flow reuses its own table instead of adding a suffix.
            if (hiveBasicInfo != null
                    && !String.valueOf(hiveBasicInfo.getTableID()).equals(flowInfo.getTargetTable()))
            {
                // If metadata already holds this name for a table other than this flow's target
                // table, four characters
                // of flowGuid (indexes 1 to 4) are appended. For example "dxp_model_orders_5" with
                // flowGuid "a1b2c3d4" becomes "dxp_model_orders_5_1b2c". flowGuid must be at least
                // 5 characters long or substring throws.
                hiveTablename = hiveTablename + "_" + flowGuid.substring(1, 5);
            }
            // The assembled file has the shape
            // {"datax":{"job":{"content":[{"reader":..,"writer":..}],"setting":{"speed":{"channel":"1"}}}},"lastExecuteSql":[..]}.
            JSONObject jobObject = new JSONObject();
            JSONArray contentArray = new JSONArray();
            JSONObject contentObj = new JSONObject();
            // 来源数据源
            String fromDs = fromDatasource.getDsID() + ";" + fromDatasource.getDsType();
            // 目标数据源
            String targetDs = hive.getDsID() + ";" + hive.getDsType();

            // Datasource keys passed to getDataBaseApi are "id;type" strings, for example id 5
            // gives "5;" followed by that datasource's type.
            fromDbApi = api.getDataBaseApi(fromDs);
            // For a presto target, data is written through the Hive datasource linked to it.
            // Tables are created through that Hive datasource only when its database is named
            // "hive2"; otherwise creation goes through the presto datasource itself.
            if ("presto".equals(hive.getDsType()))
            {
                DxpPrestoHiveRelate relate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(hive.getDsID());
                targetDbApi = api.getDataBaseApiByDsId(String.valueOf(relate.getHivedsid()));
                // hive2库当前API切换其他类型的非presto的hive库
                if ("hive2".equals(targetDbApi.getDao().getDataSource().getDatabase()))
                {
                    targetCreateDbApi = api.getDataBaseApiByDsId(String.valueOf(relate.getHivedsid()));
                }
                else
                {
                    targetCreateDbApi = api.getDataBaseApi(targetDs);
                }
            }
            else
            {
                // With a non-presto target one API both creates and writes, so targetCreateDbApi
                // simply aliases targetDbApi.
                targetDbApi = api.getDataBaseApi(targetDs);
                targetCreateDbApi = targetDbApi;
            }
            // Source column records carry columnname and columntype, used for the job columns, and
            // columndes, which collectTable later uses for display names.
            List<Record> structList = fromDbApi.getFieldsRecord(fromTable);
            // 在hive或presto数据源中创建一张外部表
            targetCreateDbApi.createDxpModelHiveTable(hiveTablename, structList, false);
            // Reduced name/type pairs shared by reader and writer, so both sides see the same
            // columns in the same order.
            List<Record> list = new ArrayList<Record>();
            for (Record struct : structList)
            {
                Record record = new Record();
                record.put("name", struct.getStr("columnname"));
                record.put("type", struct.getStr("columntype"));
                list.add(record);
            }
            // The flow's where condition limits which source rows are read; the two empty strings
            // are passed through unchanged.
            JSONObject reader = fromDbApi.getDataxReaderJson(fromTable, list, "", "", flowInfo.getWhereCondition());
            contentObj.put("reader", reader);
            // The writer fills the staging table hiveTablename + "_copy"; the rename SQL built
            // below from both names runs after the import finishes.
            JSONObject writer = targetDbApi.getDataxWriterJson(hiveTablename + "_copy", list, flowInfo.getDefaultFS());
            contentObj.put("writer", writer);
            contentArray.add(contentObj);
            jobObject.put("content", contentArray);
            JSONObject settingObj = new JSONObject();
            JSONObject speedObj = new JSONObject();
            // One channel means the child process copies with a single concurrent stream; the
            // count is written as a string.
            speedObj.put("channel", "1");
            settingObj.put("speed", speedObj);
            jobObject.put("setting", settingObj);
            JSONObject jobjson = new JSONObject();
            jobjson.put("job", jobObject);
            JSONObject dataxJson = new JSONObject();
            dataxJson.put("datax", jobjson);
            // 目标库连接信息及导入完成后执行的sql
            DataSourceConfig dsConfig = targetDbApi.getDao().getDataSource();
            // The target's username, password, driver and JDBC URL go into the file so the child
            // process can open its own connection and run the post-import SQL.
            JSONObject lastExecuteSqlJson = new JSONObject();
            lastExecuteSqlJson.put("userName", dsConfig.getUsername());
            lastExecuteSqlJson.put("password", dsConfig.getPassword());
            lastExecuteSqlJson.put("driverClassName", dsConfig.getDriver());
            lastExecuteSqlJson.put("jdbcurl", dsConfig.getUrl());
            String renamesql = targetDbApi.getRenameTableSql(hiveTablename, hiveTablename + "_copy");
            // String.split drops trailing empty pieces, so "A;B;" yields two statements, each
            // added as its own array entry.
            String[] sqlarr = renamesql.split(";");
            JSONArray sqlArray = new JSONArray();
            // 添加重命名表的sql
            for (String sql : sqlarr)
            {
                sqlArray.add(sql);
            }
            lastExecuteSqlJson.put("sql", sqlArray);
            JSONArray lastExecuteSqlArray = new JSONArray();
            lastExecuteSqlArray.add(lastExecuteSqlJson);
            dataxJson.put("lastExecuteSql", lastExecuteSqlArray);
            // The temp folder is keyed by flow guid, so each run of the same flow overwrites that
            // flow's earlier hive.json.
            String filePath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid;
            File f = FileManagerUtil.createFile(filePath);
            if (!f.exists())
            {
                f.mkdirs();
            }
            // The job JSON is serialised and written as UTF-8 to hive.json inside that folder.
            InputStream jobIn = IOUtils.toInputStream(JsonUtil.objectToJson(dataxJson), "UTF-8");
            String fileName = filePath + File.separator + "hive.json";
            File file = FileManagerUtil.createFile(fileName);
            FileManagerUtil.writeContentToFileByStream(file, jobIn);
            // 可用端口
            int port = NetUtil.getAvailablePort();
            batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + flowGuid;
            // 检验服务器是否注册
            serverGuid = checkServer();
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(flowGuid);
            dsl.setPort(String.valueOf(port));
            JobLogger.log("开始执行任务=========" + flowGuid);
            List<String> commandList = getKettleCommand(xms, xmx, fileName, port, flowGuid, batchNum);
            ProcessHelper processHelper = new ProcessHelper(inputStream, errorStream);
            // The child runs from datax/bin, so the relative classpath entries "." and "../..."
            // built in getKettleCommand resolve from there.
            File workPath = FileManagerUtil.createFile(
                    ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "bin");
            process = processHelper.runCommand(commandList, workPath);
            JobLogger.log("=========commandList=========" + commandList);
            // Same folder getKettleCommand passes to the child as its log path, so info.txt sits
            // next to error.log or success.log and is zipped with them.
            String infoLogPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                    + batchNum + File.separator;
            // 创建日志目录
            File infoFilePath = FileManagerUtil.createFile(infoLogPath);
            if (!infoFilePath.exists())
            {
                infoFilePath.mkdirs();
            }
            // Each output line is appended to info.txt with a "######" prefix and CRLF, and
            // mirrored to the job log; a write failure is only printed and does not stop the
            // import.
            processHelper.addLog(new ILogMsg()
            {
                @Override
                public void log(String msg)
                {
                    try
                    {
                        FileUtils.writeStringToFile(FileManagerUtil.createFile(infoLogPath + "info.txt"),
                                "######" + msg + "\r\n", "utf-8", true);

                        JobLogger.log(msg);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // The pid is saved and committed before waiting, so the log row shows the running
            // process for the whole run.
            int pid = util.getPID(process);
            dsl.setPid(String.valueOf(pid));
            service.getDao().update(dsl);
            service.getDao().commitTransaction();
            // 关闭连接
            service.getDao().close();
            // 等待程序运行完成
            process.waitFor();
            int status = checkProcessStatus(flowGuid, batchNum, dsl);
            // 2 is returned only when success.log was found and no error.log preceded it in the
            // folder listing.
            if (status == 2)
            {
                JobLogger.log("执行成功，开始同步元数据");
                collectTable(flowGuid, fromTable, hiveTablename, structList);
            }
            else
            {
                JobLogger.log("执行失败，status：" + status);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // 停止进程
            if (null != process)
            {
                process.destroy();
            }
            if (null != dsl)
            {
                dsl.setStatus("-1");
                dsl.setEndTime(new Date());
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                service.getDao().close();
            }
            JobLogger.log(e);
            throw new RuntimeException("java进程启用失败！");
        }
        finally
        {
            // 处理流和返回值
            if (null != inputStream)
            {
                inputStream.waitUntilClose();
            }
            if (null != errorStream)
            {
                errorStream.waitUntilClose();
            }
            // 关闭连接
            if (null != flowInfoService)
            {
                flowInfoService.close();
            }
            api.CloseDbApiDao(fromDbApi);
            api.CloseDbApiDao(targetDbApi);
            // The reference check skips a second close when targetCreateDbApi is the same object
            // as targetDbApi.
            if (targetCreateDbApi != targetDbApi)
            {
                api.CloseDbApiDao(targetCreateDbApi);
            }
        }
    }

    /**
     * 校验服务器 获取服务器编号
     */
    private String checkServer()
    {
        // Reads nodeguid and serverguid from keys/node.properties under the lib path. The server
        // guid is returned only if getNodeDetail counts at least one match; a zero count returns
        // an empty string, and a blank key throws.
        DxpXxlExecuteService service = null;
        String returnServerGuid = "";
        try
        {
            service = new DxpXxlExecuteService();
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
            if (StringUtil.isNotBlank(nodeGuid) && StringUtil.isNotBlank(serverGuid))
            {
                int count = service.getNodeDetail(nodeGuid, serverGuid);
                if (count > 0)
                {
                    returnServerGuid = serverGuid;
                }
            }
            else
            {
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
            }
        }
        catch (Exception e)
        {
            // Every failure, including the not-registered case above, is wrapped again, so that
            // message appears as the cause.
            throw new RuntimeException(e);
        }
        finally
        {
            if (null != service)
            {
                service.getDao().close();
            }
        }
        return returnServerGuid;
    }

    /**
     * 获取执行命令
     * 
     * @param xms
     * @param xmx
     * @param filePath
     * @param port
     * @param flowGuid
     * @param batchNum
     * @return
     */
    public List<String> getKettleCommand(int xms, int xmx, String filePath, int port, String flowGuid, String batchNum)
    {
        // Builds the argument list for ProcessBuilder-style execution: java binary, heap and JVM
        // flags, classpath, main class, then five positional arguments in a fixed order the child
        // program reads.
        List<String> commandList = new ArrayList<String>();
        String splitTag = ";";
        // Only an os.name equal to "linux", ignoring case, switches the classpath separator to
        // ":"; for example "Linux" gives ":", and any other value keeps ";".
        if ("linux".equalsIgnoreCase(System.getProperty("os.name")))
        {
            splitTag = ":";
        }
        String hadoopprincipal = ConfigUtil.getConfigValue("epointframe", "hadoopprincipal");
        String class_path = ".";
        String class_path_hadoop = "../lib/*";
        String version = ConfigUtil.getConfigValue("hdpVersion");
        // configdb配置项hdpType，用以获取当前hdp版本
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        String hdpVersion = "";
        if (StringUtil.isNotBlank(version))
        {
            // hdpVersion is filled whenever the version is set, but it is only used when hdpType
            // is also non-blank.
            hdpVersion = hdpType + "-" + version;
        }
        // 采用datax中存放的jar包
        if (StringUtil.isNotBlank(hdpType) && StringUtil.isNotBlank(version))
        {
            class_path_hadoop = ".." + File.separator + hdpVersion + File.separator + "*";
        }
        else
        {
            class_path_hadoop = ".." + File.separator + "hdp-2.6.2" + File.separator + "*";
        }

        // Same path as infoLogPath in callJavaCommand, ending in a separator.
        String logPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                + batchNum + File.separator;
        // 指定jdk中的java命令运行
        String jrePath = System.getProperty("java.home");
        // Uses the running JVM's own java binary; without java.home it falls back to a jre folder
        // beside the part of the deploy path before "webapps".
        if (StringUtil.isNotBlank(jrePath))
        {
            commandList.addAll(Arrays.asList(new String[] { jrePath + File.separator + "bin" + File.separator + "java" }));
        }
        else
        {
            jrePath = ClassPathUtil.getDeployWarPath().split("webapps")[0] + "jre" + File.separator + "bin"
                    + File.separator;
            commandList.addAll(Arrays.asList(new String[] { jrePath + "java" }));
        }

        // 标识是否采用开启了kerberos的集群
        String needKerberos = ConfigUtil.getConfigValue("needKerberos");

        // String.format("%s", x) turns a missing config value into the text "null", so the
        // principal and kerberos arguments are always present in their positions.
        commandList.addAll(Arrays.asList(new String[] { String.format("-Xms%sm", xms) }));
        commandList.addAll(Arrays.asList(new String[] { String.format("-Xmx%sm", xmx) }));
        commandList.addAll(Arrays.asList(new String[] { "-XX:+HeapDumpOnOutOfMemoryError" }));
        commandList.addAll(Arrays.asList(new String[] { "-Dfile.encoding=UTF-8" }));
        commandList.addAll(Arrays.asList(new String[] { "-cp" }));
        commandList.addAll(Arrays.asList(new String[] { String.format("%s" + splitTag + "%s", class_path,
                class_path_hadoop) }));
        // After the main class come, in order: job file path, port, hadoop principal, log folder,
        // kerberos flag.
        commandList.addAll(Arrays.asList(new String[] { "com.quaralia.datax.RunMain" }));
        commandList.addAll(Arrays.asList(new String[] { String.format("%s", filePath) }));
        commandList.addAll(Arrays.asList(new String[] { String.format("%s", port) }));
        commandList.addAll(Arrays.asList(new String[] { String.format("%s", hadoopprincipal) }));
        commandList.addAll(Arrays.asList(new String[] { String.format("%s", logPath) }));
        commandList.addAll(Arrays.asList(new String[] { String.format("%s", needKerberos) }));
        return commandList;
    }

    /**
     * 根据生成的日志文件判断执行情况
     * 
     * @param flowGuid
     * @param batchNum
     * @param dsl
     * @return
     */
    private int checkProcessStatus(String flowGuid, String batchNum, DxpSchedulerLog dsl)
    {
        // The end time recorded is when this check runs, just after the process has exited.
        Date endTime = new Date();
        // Stays -1 when the log folder does not exist, in which case the log row is not updated
        // here.
        int runStatus = -1;
        String logStatus = "-1";
        DxpModelTableImportInfoService service = new DxpModelTableImportInfoService();
        DxpModelTableImportInfo jobInfo = service.getFlowInfoByGuid(flowGuid, null, null, null);
        String logPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                + batchNum;
        try
        {
            boolean fileExist = false;
            File file = FileManagerUtil.createFile(logPath);
            if (file.exists())
            {
                fileExist = true;
                String[] files = file.list();
                // error.log wins: it sets import status 3, commits and stops the scan, while
                // success.log only sets 2 and keeps scanning. A listing of [success.log,
                // error.log] therefore ends as 3; with neither file the result stays -1 and
                // logStatus "-1".
                for (String fileName : files)
                {
                    if ("error.log".equals(fileName))
                    {
                        runStatus = 3;
                        logStatus = "0";
                        jobInfo.setStatus(runStatus);
                        service.getDao().update(jobInfo);
                        service.getDao().commitTransaction();
                        break;
                    }
                    if ("success.log".equals(fileName))
                    {

                        logStatus = "1";
                        runStatus = 2;

                    }
                }
            }
            else
            {
                runStatus = -1;
            }
            // listFiles runs before the zip is created, so the archive holds only the log files
            // and not itself.
            String attachGuid = "";
            if (fileExist)
            {
                String zipPath = logPath + File.separator + batchNum + ".zip";
                List<File> fileList = new ArrayList<>();
                for (File f : file.listFiles())
                {
                    fileList.add(f);
                }
                File[] fileArray = new File[fileList.size()];
                fileList.toArray(fileArray);
                ZipUtil.doZip(fileArray, logPath + File.separator + batchNum + ".zip");
                File zipFile = FileManagerUtil.createFile(zipPath);
                if (zipFile.exists())
                {
                    FrameAttachInfo attach = saveFileToDb(logPath + File.separator + batchNum + ".zip",
                            batchNum + ".zip", batchNum);
                    attachGuid = attach.getAttachGuid();
                }
                // The whole batch folder, zip included, is removed once the zip has been stored as
                // an attachment.
                FileManagerUtil.deleteFile(logPath);
                // 更新发布的调度计划状态
                dsl.setStatus(logStatus);
                dsl.setEndTime(endTime);
                // 保存到附件表中
                dsl.setAttachGuid(attachGuid);
                service.getDao().update(dsl);
                service.getDao().commitTransaction();
                // 关闭连接
                service.getDao().close();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return runStatus;
    }

    /**
     * 保存文件到附件表并返回附件信息
     * 
     * @param filepath
     * @param fileName
     * @param batchNum
     * @return
     */
    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String batchNum) throws Exception
    {
        // The stream is opened before the try and closed in the finally block after addFrameAttach
        // has consumed it.
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try
        {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            // Separate guids tie the info record to its storage record through
            // setAttachStorageGuid; batchNum as client guid and the dxpmodelimportlog tag let the
            // zip be found per run.
            String attachId = java.util.UUID.randomUUID().toString();
            String storagetId = java.util.UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(batchNum);
            info.setCliengTag("dxpmodelimportlog");

            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(batchNum);
            storage.setContent(content);
            storage.setCliengTag("dxpmodelimportlog");
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally
        {
            content.close();
            if (frameAttachInfoNewService != null)
            {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

    /**
     * Registers the imported table in metadata: inserts or updates the basic info, grants the
     * flow's user a right, rebuilds the field list from the target's actual columns, counts rows
     * through the linked presto datasource and marks the import record done.
     */
    public void collectTable(String flowguid, String tableName, String hiveTablename, List<Record> structList)
    {
        DxpModelTableImportInfoService service = new DxpModelTableImportInfoService();
        TableBasicInfoService9 tableBasicInfoService = new TableBasicInfoService9();
        TableStructService9 tableStructService = new TableStructService9();
        DxpModelTableinfoRightApi rightApi = ContainerFactory.getContainInfo()
                .getComponent(DxpModelTableinfoRightApi.class);
        DxpModelTableImportInfo jobInfo = service.getFlowInfoByGuid(flowguid, null, null, null);
        // 同步元数据
        TableBasicInfo hiveTable = null;
        DataBaseApi DbApi = null;
        DataBaseApi prestoDbApi = null;
        // A blank display name falls back to the physical table name.
        String chineseTableName = jobInfo.getChineseTableName();
        if (StringUtil.isBlank(chineseTableName))
        {
            chineseTableName = hiveTablename;
        }
        try
        {
            // Update and insert set the same fields; only the insert path assigns a new random
            // table guid. The table id is read from hiveTable after either save.
            hiveTable = tableBasicInfoService.getTableBasicInfoBytableName(hiveTablename);
            if (hiveTable != null)
            {
                hiveTable.setTableName(chineseTableName);
                hiveTable.setSqlTableName(hiveTablename);
                hiveTable.setTableType(0);
                hiveTable.setOrderNum(0);
                hiveTable.setDsID(jobInfo.getTargetDsid());
                hiveTable.set("importtype", jobInfo.getType());
                hiveTable.set("tableTypeGuid", jobInfo.getTableType());
                tableBasicInfoService.updateBasicInfo(hiveTable);
                tableBasicInfoService.getDao().commitTransaction();
            }
            else
            {
                hiveTable = new TableBasicInfo();
                hiveTable.setTableGuid(UUID.randomUUID().toString());
                hiveTable.setTableName(chineseTableName);
                hiveTable.setSqlTableName(hiveTablename);
                hiveTable.setTableType(0);
                hiveTable.setOrderNum(0);
                hiveTable.setDsID(jobInfo.getTargetDsid());
                hiveTable.set("importtype", jobInfo.getType());
                hiveTable.set("tableTypeGuid", jobInfo.getTableType());
                tableBasicInfoService.addBasicInfo(hiveTable);
                tableBasicInfoService.getDao().commitTransaction();
            }
            String hiveTableid = String.valueOf(hiveTable.getTableID());
            // The right is added only when the flow's user does not already hold it, so reruns do
            // not add duplicates.
            if (!rightApi.checkHasRight(hiveTableid, jobInfo.getUserguid(), "", ""))
            {
                rightApi.addRight(hiveTableid, "user", jobInfo.getUserguid());
            }
            // 添加表结构
            // 获取当前表的字段信息列表
            DataSource targetdatasource = new DataSourceService9().getDataSourceByID(jobInfo.getTargetDsid() + "");
            DbApi = api
                    .getDataBaseApi(targetdatasource.getDsID() + ";" + targetdatasource.getDsType());
            // 获取表的字段
            List<Record> targetTableStructs = DbApi.getFieldsRecord(hiveTablename);
            // Old field rows are deleted only when the target returned columns, so an empty result
            // keeps the previous field list.
            if (targetTableStructs != null && !targetTableStructs.isEmpty())
            {
                tableStructService.deleteTableStruct(String.valueOf(hiveTableid));
            }
            for (Record struct : targetTableStructs)
            {
                TableStruct t = new TableStruct();
                t.setFieldname(struct.getStr("columnname"));
                // Display names are matched to source columns ignoring case, falling back to the
                // column name when the description is blank; a target column with no source match
                // gets no display name.
                for (Record structRecord : structList)
                {
                    if (struct.getStr("columnname").equalsIgnoreCase(structRecord.getStr("columnname")))
                    {
                        t.setFieldchinesename(StringUtil.isBlank(structRecord.getStr("columndes"))
                                ? struct.getStr("columnname") : structRecord.getStr("columndes"));
                        break;
                    }
                }
                t.setFieldtype(struct.getStr("columntype"));
                t.setFieldlength(struct.getInt("columnlength"));
                t.setTableid(Integer.parseInt(hiveTableid));
                t.setIsforeignkey(false);
                t.setOrdernumingrid(0);
                t.setNotnull(false);
                t.setGridwidth(0);
                t.setGridmultirows(false);
                tableStructService.addStruct(t);
            }
            tableStructService.getDao().commitTransaction();
            // Uses the targetDbApi field set by callJavaCommand to find the presto datasource
            // linked to the Hive target.
            DxpPrestoHiveRelate relate = dsExtendApi.getPrestoHiveRelateByHiveDsid(targetDbApi.getDs().getDsID());
            prestoDbApi = api.getDataBaseApiByDsId(String.valueOf(relate.getPrestodsid()));
            // 查询迁移进来的表的数量
            int tablecount = prestoDbApi.getTableCount(hiveTablename);
            // Storing the table id as target table lets the next run's name check in
            // callJavaCommand reuse this table name.
            jobInfo.setStatus(2);
            jobInfo.setTableCount(tablecount);
            jobInfo.setTargetTable(hiveTableid);
            service.getDao().update(jobInfo);
            service.getDao().commitTransaction();
        }
        catch (Exception e)
        {
            // Failure resets the record to status 3 with count 0 and no target table, then
            // rethrows so callJavaCommand marks its log row "-1", replacing the status
            // checkProcessStatus set.
            e.printStackTrace();
            jobInfo.setStatus(3);
            jobInfo.setTableCount(0);
            jobInfo.setTargetTable("");
            service.getDao().update(jobInfo);
            service.getDao().commitTransaction();
            throw new RuntimeException(e);
        }
        finally
        {
            // Each DAO and API opened here is closed, whether registration succeeded or failed.
            service.getDao().close();
            tableBasicInfoService.getDao().close();
            tableStructService.getDao().close();
            if (null != DbApi)
            {
                api.CloseDbApiDao(DbApi);
            }
            if (null != prestoDbApi)
            {
                api.CloseDbApiDao(prestoDbApi);
            }
        }
    }
}
