/*
 * Runs one Kettle transformation (.ktr) or job (.kjb) named on the command line, can serve live
 * progress over HTTP, and writes per-batch status and log files under the Kettle log root. main
 * reads positional arguments into the static fields and locals, initializes Kettle logging, plugin
 * types and password encoding, then branches on the file suffix. For jobs, the TRANS job entry is
 * remapped to MyJobEntryTrans, and a job that declares a CONSUMERTYPE parameter is executed
 * repeatedly, with saveCountToJobMeta refreshing its COUNTJSON parameter from count logs before
 * each run. PrintStatus and PrintJobStatus build the reports that the HTTP handler returns and
 * that end up in stepstatus.txt.
 */
package com.quaralia.dxp;

import com.alibaba.fastjson.JSON;
import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.json.simple.JSONArray;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.encryption.Encr;
import org.pentaho.di.core.encryption.TwoWayPasswordEncoderPluginType;
import org.pentaho.di.core.extension.ExtensionPointPluginType;
import org.pentaho.di.core.hadoop.HadoopSpoonPlugin;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectType;
import org.pentaho.di.core.logging.LoggingPluginType;
import org.pentaho.di.core.logging.SimpleLoggingObject;
import org.pentaho.di.core.parameters.DuplicateParamException;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.core.plugins.DatabasePluginType;
import org.pentaho.di.core.plugins.JobEntryPluginType;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.PluginTypeInterface;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaPluginType;
import org.pentaho.di.core.util.EnvUtil;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobEntryResult;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepStatus;
import org.pentaho.libformula.editor.util.EpointDateUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 以命令行方式运行程序
 * 
 */
@SuppressWarnings("deprecation")
public class RunMain
{
    /**
     * livy服务器地址，用于提交调度给livy服务器，跑在spark最后集群上。
     */
    public static String livyPath = "";
    /**
     * 执行批次号
     */
    public static String batchNum = "";
    /**
     * 保存spark执行日志的位置
     */
    public static String sparkLogPath = "";
    /**
     * hdp版本号
     */
    public static String hdpVersion = "";
    /**
     * 日志根路径
     */
    public static String logRootPath = "";

    /**
     * Positional arguments are args[0] the .ktr or .kjb path (required), args[1] the HTTP port
     * (empty means no server), args[2] livyPath, args[3] flowGuid, args[4] batchNum and args[5]
     * hdpVersion; any missing trailing argument keeps its empty-string default. Once the try block
     * is entered, the finally block ends the JVM with System.exit(0) whatever the outcome.
     */
    public static void main(String[] args) throws Exception {
        String message = "";
        // The classes path is joined directly with file names such as "log4j.xml" and
        // "user.keytab", so it is expected to end with a separator.
        String rootpath = ClassPathUtil.getClassesPath();
        logRootPath = ClassPathUtil.getKettleLogPath();
        // Set before the first Logger.getLogger call, because log4j reads log4j.configuration when
        // it initializes.
        System.setProperty("log4j.configuration", "file:///" + rootpath + "log4j.xml");
        System.setProperty("user.timezone", "GMT+8");
        Logger logger = Logger.getLogger(RunMain.class);
        HttpServer httpserver = null;
        try {
            // With no arguments only a hint is printed; the finally block still runs and exits
            // with status 0.
            if(args.length==0) {
                System.out.println("请输入ktr文件路径");
                return;
            }
            logger.info("收到指令,根路径为：" + rootpath);
            String filename = args[0];
            File file = new File(filename);
            // The exception is handled by the outer catch, and because batchNum is not parsed yet
            // it is still empty there, so the message goes to logRootPath + separator + separator
            // + "error.log".
            if (!file.exists()) {
                logger.error("找不到可执行文件路径：" + filename);
                throw new RuntimeException("找不到可执行文件路径：" + filename);
            }
            String portString = "";
            if (args.length > 1) {
                portString = args[1];
            }
            if (args.length > 2) {
                livyPath = args[2];
            }
            String flowGuid = "";
            if (args.length > 3) {
                flowGuid = args[3];
            }
            if (args.length > 4) {
                batchNum = args[4];
            }
            if (args.length > 5) {
                hdpVersion = args[5];
            }
            // Example: logRootPath "/logs" and batchNum "42" give "/logs/42/spark.log"; the same
            // logRootPath/batchNum folder later receives stepstatus.txt and the other logs.
            sparkLogPath = logRootPath + File.separator + batchNum + File.separator + "spark.log";
            String kettle_home = ClassPathUtil.getClassesPath();
            // The log store is initialized and given a LoggingEventListener before
            // KettleEnvironment.init, so log events from initialization onward reach the listener.
            KettleLogStore.init();
            KettleLogStore.getAppender().addLoggingEventListener(new LoggingEventListener());
            // Set before KettleEnvironment.init so the property already exists while the
            // environment initializes.
            System.setProperty("KETTLE_WORK_SPACE", kettle_home);
            KettleEnvironment.init();

            // Each of these plugin types is registered before PluginRegistry.init, so that init
            // scans them all.
            java.util.List<PluginTypeInterface> pluginsToLoad = Arrays.asList(LoggingPluginType.getInstance(),
                    ValueMetaPluginType.getInstance(), DatabasePluginType.getInstance(),
                    ExtensionPointPluginType.getInstance(), TwoWayPasswordEncoderPluginType.getInstance(),
                    JobEntryPluginType.getInstance(), StepPluginType.getInstance());
            pluginsToLoad.forEach(PluginRegistry::addPluginType);
            PluginRegistry.init();
            // Const.NVL falls back to "Kettle" when the system property is not set.
            String passwordEncoderPluginID = Const.NVL(EnvUtil.getSystemProperty("KETTLE_PASSWORD_ENCODER_PLUGIN"),
                    "Kettle");
            Encr.init(passwordEncoderPluginID);
            // Kerberos login is attempted only when user.keytab sits in the classes folder; any
            // exception from it is swallowed and the run continues. The Hadoop plugin onStart runs
            // whether or not the keytab exists.
            File keyTabFile = new File(kettle_home + "user.keytab");
            HadoopSpoonPlugin hp = new HadoopSpoonPlugin();
            hp.onStart(null);
            if (keyTabFile.exists()) {
                try {
                    Hadoop.initHadoopKerberosByPath(kettle_home);
                }
                catch (Exception e) {
                }
            }

            // The suffix test is case-sensitive and has no dot; a path ending in neither "ktr" nor
            // "kjb" runs nothing and the process just exits.
            if (filename.endsWith("ktr")) {
                Document document = XMLHandler.loadXMLFile(filename);
                Node root = document.getDocumentElement();
                TransMeta transMeta = new TransMeta();
                transMeta.loadXML(root, filename, null, null, true, new Variables(), null);
                Trans trans = new Trans(transMeta, null, transMeta.getName(),
                        transMeta.getRepositoryDirectory().getPath(), transMeta.getFilename());
                // Exposes the batch number to the transformation as variable dxp_batchnum.
                trans.setVariable("dxp_batchnum", batchNum);
                // A non-numeric port throws NumberFormatException, which lands in the outer catch;
                // 100 is the connection backlog.
                if (portString != null && !"".equals(portString)) {
                    int port = Integer.parseInt(portString);
                    HttpServerProvider provider = HttpServerProvider.provider();
                    httpserver = provider.createHttpServer(new InetSocketAddress(port), 100);
                    // Every request to /kettle, whatever its method, gets the current PrintStatus
                    // JSON for the running transformation captured here.
                    httpserver.createContext("/kettle", new HttpHandler() {
                        public void handle(HttpExchange he) throws IOException {
                            InnerServletResponse resp = new InnerServletResponse(he);
                            resp.setContentType("text/plain;charset=utf-8");
                            resp.setStatus(200);
                            OutputStream responseBody = resp.getOutputStream();
                            String item = PrintStatus(trans);
                            responseBody.write(item.getBytes("utf-8"));
                            responseBody.flush();
                            responseBody.close();
                        }
                    });
                    // A null executor makes the server use its default executor, which runs
                    // handlers on the server's own dispatcher thread.
                    httpserver.setExecutor(null);
                    httpserver.start();
                }
                // A SPOON logging object with a random container id becomes the parent of the
                // transformation, and monitoring is switched on so step statuses are tracked
                // during the run.
                String spoonLogObjectId = UUID.randomUUID().toString();
                SimpleLoggingObject spoonLoggingObject = new SimpleLoggingObject("SPOON", LoggingObjectType.SPOON,
                        null);
                spoonLoggingObject.setContainerObjectId(spoonLogObjectId);
                spoonLoggingObject.setLogLevel(LogLevel.BASIC);
                trans.setLogLevel(LogLevel.BASIC);
                trans.setParent(spoonLoggingObject);
                trans.setMonitored(true);

                // The whole args array, including the file path and port, is handed to the
                // transformation as its arguments; waitUntilFinished then blocks until every step
                // thread ends.
                trans.prepareExecution(args);
                trans.startThreads();
                trans.waitUntilFinished();
                Thread.sleep(500);
                String stepStatus = PrintStatus(trans);
                // The folder logRootPath/batchNum is created if missing, and stepstatus.txt in it
                // is overwritten with the final JSON; a write failure is only printed.
                String stepStatusPath = logRootPath + File.separator + batchNum;
                try {
                    File stepStatusFile = new File(stepStatusPath);
                    if (!stepStatusFile.exists()) {
                        stepStatusFile.mkdirs();
                    }
                    PrintWriter pw = new PrintWriter(stepStatusPath + File.separator + "stepstatus.txt");
                    pw.write(stepStatus);
                    pw.flush();
                    pw.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else if (filename.endsWith("kjb")) {
                // 重新赋值jobentry，改为新的jobentry
                PluginInterface plugin = PluginRegistry.getInstance()
                        .findPluginWithId(JobEntryPluginType.class, "TRANS");
                //  初始化 KJB  动态加载 MyJobEntryTrans
                plugin.getClassMap().put(JobEntryInterface.class, "com.quaralia.dxp.MyJobEntryTrans");

                // Backslashes are normalized first, so "C:\jobs\a.kjb" yields "C:/jobs"; a bare
                // file name with no slash falls back to the current working directory. The result
                // is stored in the static MyJobEntryTrans.rootPath.
                rootpath = filename.replace("\\", "/");
                rootpath = rootpath.lastIndexOf("/") >= 0 ? rootpath.substring(0, rootpath.lastIndexOf("/"))
                        : new File("").getAbsolutePath().replace("\\", "/");
                MyJobEntryTrans.rootPath = rootpath;

                // The job XML is loaded only after the TRANS plugin class map points at
                // MyJobEntryTrans, so the job entries built while loading come from that class.
                JobMeta jobmeta = new JobMeta();
                Document document = XMLHandler.loadXMLFile(filename);
                Node root = document.getDocumentElement();
                jobmeta.loadXML(root, filename, null, null, true, null);
                // Each parameter's default is copied into a variable, so a parameter P with
                // default "x" resolves ${P} to "x" even though no value is supplied.
                for (String param : jobmeta.listParameters()) {
                    jobmeta.setVariable(param, jobmeta.getParameterDefault(param));
                }
                // flowGuid becomes the job's object id; it is the empty string when args[3] is
                // absent.
                jobmeta.setObjectId(new StringObjectId(flowGuid));
                Job job = new Job(null, jobmeta);
                job.setBatchNum(batchNum);
                // Variables are copied from the meta first and dxp_batchnum is set afterwards, so
                // it is not overwritten by that copy.
                job.initializeVariablesFrom(jobmeta);
                job.setVariable("dxp_batchnum", batchNum);
                // Local copy of the static batch number, read by the HTTP handler and passed to
                // saveCountToJobMeta.
                String finalBatchNum = batchNum;
                if (portString != null && !"".equals(portString)) {
                    int port = Integer.parseInt(portString);
                    HttpServerProvider provider = HttpServerProvider.provider();
                    httpserver = provider.createHttpServer(new InetSocketAddress(port), 100);
                    httpserver.createContext("/kettle", new HttpHandler() {
                        public void handle(HttpExchange he) throws IOException {
                            InnerServletResponse resp = new InnerServletResponse(he);
                            resp.setContentType("text/plain;charset=utf-8");
                            resp.setStatus(200);
                            OutputStream responseBody = resp.getOutputStream();
                            // The response has the shape {"batchNum": ..., "stepInfo": [one map
                            // per finished job entry]}.
                            Map<String, Object> result = new HashMap<String, Object>();
                            List<Map<String, String>> item = PrintJobStatus(job);
                            result.put("batchNum", finalBatchNum);
                            result.put("stepInfo", item);
                            responseBody.write(JSON.toJSONString(result).getBytes("utf-8"));
                            responseBody.flush();
                            responseBody.close();
                        }
                    });
                    httpserver.setExecutor(null);
                    httpserver.start();
                }

                // For a non-consumer job the do-while body runs exactly once. A consumer job
                // re-runs until a failure whose log text matches none of the listed markers
                // triggers break; such a failure keeps rt, so rt is non-null when read after the
                // loop.
                Result rt = null;
                boolean isConsumer = isConsumer(jobmeta);
                // Taken once before the loop, so every iteration reports the same startTime inside
                // COUNTJSON.
                String startTime = EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-dd HH:mm:ss");
                Logger warnninglogger = Logger.getLogger("warnning");
                String warnningLogPath = logRootPath + File.separator + batchNum + File.separator
                        + "warnning.log";
                do {
                    // Refreshes COUNTJSON on the JobMeta before each execution; this does nothing
                    // for non-consumer jobs.
                    saveCountToJobMeta(job.getJobMeta(), finalBatchNum, startTime);
                    rt = job.execute(0, new Result());
                    Thread.sleep(500);
                    if (!rt.getResult()) {
                        String errorMessage = rt.getLogText();
                        // A failed run whose log text contains any of these markers is recorded as
                        // a warning and treated like success, so a consumer job keeps looping.
                        if (errorMessage.contains("java.io.EOFException")
                                || errorMessage.contains("eventType=EXT_WRITE_ROWS")
                                || errorMessage.contains("eventType=EXT_UPDATE_ROWS")
                                || errorMessage.contains("eventType=EXT_DELETE_ROWS")
                                || errorMessage.contains("eventType=ROWS_QUERY")
                                || errorMessage.contains("eventType=TABLE_MAP")) {
                            // The file appender is attached only while the logger has none, so
                            // repeated ignored failures do not add duplicate appenders or
                            // duplicate lines.
                            if (!warnninglogger.getAllAppenders().hasMoreElements()) {
                                warnninglogger.addAppender(new FileAppender(new SimpleLayout(), warnningLogPath));
                            }
                            warnninglogger.info(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                                    + ",检测到eventType异常，已忽略。");
                        }
                        else {
                            break;
                        }
                    }
                    // After a successful or ignored run a consumer job is stopped and its result
                    // cleared before the next iteration executes it again.
                    if (isConsumer) {
                        rt = null;
                        job.stop();
                    }
                } while (isConsumer);
                // Builds the same batchNum/stepInfo JSON that the HTTP handler serves and
                // overwrites stepstatus.txt with it.
                Map<String, Object> result = new HashMap<String, Object>();
                List<Map<String, String>> item = PrintJobStatus(job);
                result.put("batchNum", finalBatchNum);
                result.put("stepInfo", item);
                String stepStatusPath = logRootPath + File.separator + batchNum;
                try {
                    File stepStatusFile = new File(stepStatusPath);
                    if (!stepStatusFile.exists()) {
                        stepStatusFile.mkdirs();
                    }
                    PrintWriter pw = new PrintWriter(stepStatusPath + File.separator + "stepstatus.txt");
                    pw.write(JSON.toJSONString(result));
                    pw.flush();
                    pw.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The final log text goes to success.log or error.log in the batch folder, chosen
                // by the last result's success flag.
                message = rt.getLogText();
                if (rt.getResult()) {
                    String successLogPath = logRootPath + File.separator + batchNum + File.separator
                            + "success.log";
                    logger.addAppender(new FileAppender(new SimpleLayout(), successLogPath));
                    logger.info(message);
                }
                else {
                    String errorLogPath = logRootPath + File.separator + batchNum + File.separator
                            + "error.log";
                    logger.addAppender(new FileAppender(new SimpleLayout(), errorLogPath));
                    logger.error(message);
                }
                // Stops any job threads still active after the final result has been logged.
                if (null != job && job.isActive()) {
                    job.stopAll();
                }
            }
            // The finally block repeats this stop call.
            if (httpserver != null) {
                httpserver.stop(0);
            }
        }
        catch (Exception e) {
            // Only the exception message is logged, not its stack trace; return still runs the
            // finally block.
            String errorLogPath = logRootPath + File.separator + batchNum + File.separator + "error.log";
            logger.addAppender(new FileAppender(new SimpleLayout(), errorLogPath));
            logger.error(e.getMessage());
            return;
        }
        finally {
            if (httpserver != null) {
                httpserver.stop(0);
            }
            // Ends the JVM, including the HTTP server's threads, with status 0 in every path that
            // reaches here, even after a failed job.
            System.exit(0);
        }
    }

    /**
     * 打印ktr作业执行进度信息
     * 
     * @param trans
     *            Trans
     * @return String
     */
    private static String PrintStatus(Trans trans) {
        // One map per step copy (run thread), serialized as a JSON array.
        int baseStepCount = trans.nrSteps();
        List<Map<String, String>> val = new ArrayList<Map<String, String>>();
        boolean flag = true;
        for (int i = 0; i < baseStepCount; i++) {
            StepInterface baseStep = trans.getRunThread(i);
            StepStatus stepStatus = new StepStatus(baseStep);
            // Only entries 1 to 12 of the log fields array are copied; entry 0 is not read.
            String[] fields = stepStatus.getTransLogFields();
            Map<String, String> mapv = new HashMap<String, String>();
            String isSuccess = "";
            // Only the first step with errors is marked "0"; steps before it get "1" and every
            // step after it gets "". Example: error counts 0, 2, 0 give "1", "0", "".
            if (flag) {
                if (baseStep.getErrors() > 0) {
                    isSuccess = "0";
                    flag = false;
                }
                else {
                    isSuccess = "1";
                }
            }
            // 步骤名称
            mapv.put("stepname", fields[1]);
            // 复制的记录数
            mapv.put("copyrow", fields[2]);
            // 读取记录数。
            mapv.put("readrow", fields[3]);
            // 写入记录数
            mapv.put("writerow", fields[4]);
            // 输入记录总数
            mapv.put("inputrow", fields[5]);
            // 输出记录总数
            mapv.put("outputrow", fields[6]);
            // 更新记录总数
            mapv.put("updaterow", fields[7]);
            // 丢弃记录总数
            mapv.put("recjectrow", fields[8]);
            // errors 错误日志
            mapv.put("errorrow", fields[9]);
            // status 状态
            mapv.put("status", fields[10]);
            // 执行时间
            mapv.put("usetime", fields[11]);
            // 执行速度
            mapv.put("speed", fields[12]);
            // 是否成功
            mapv.put("isSuccess", isSuccess);

            val.add(mapv);
        }
        // json-simple serializes the list of string maps into a JSON array string.
        return JSONArray.toJSONString(val);
    }

    /**
     * 打印kjb作业执行进度信息
     * 
     * @param job
     *            任务作业
     * @return JSON
     */
    private static List<Map<String, String>> PrintJobStatus(Job job) {

        // One map per recorded job entry result, in list order; the result is empty until entries
        // have finished.
        List<JobEntryResult> resultList = job.getJobEntryResults();
        List<Map<String, String>> val = new ArrayList<Map<String, String>>();
        for (JobEntryResult result : resultList) {
            Map<String, String> mapv = new HashMap<String, String>();
            mapv.put("stepname", result.getJobEntryName());
            mapv.put("comment", result.getComment());
            // The Chinese strings mean success and failure, chosen from the boolean of the entry's
            // nested Result.
            if (result.getResult().getResult()) {
                mapv.put("result", "成功");
            }
            else {
                mapv.put("result", "失败");
            }
            mapv.put("reasaon", result.getReason());
            mapv.put("filename", result.getJobEntryFilename());
            mapv.put("count", String.valueOf(result.getJobEntryNr()));
            // A new formatter per entry gives logdate in the form yyyy/MM/dd HH:mm:ss.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            mapv.put("logdate", sdf.format(result.getLogDate()));

            val.add(mapv);
        }
        return val;
    }

    /**
     * 是否为消费类作业,通过是否包含CONSUMERTYPE参数来判断
     * 
     * @param jobmeta
     *            作业元数据
     * @return 是否为消费类作业
     */
    private static Boolean isConsumer(JobMeta jobmeta) {
        // Only the presence of the CONSUMERTYPE parameter counts; its value is never read.
        String[] parameters = jobmeta.listParameters();
        // 如果包含配置的消费类指定字段，则判定为消费类作业。
        if (Arrays.asList(parameters).contains("CONSUMERTYPE")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 将统计信息写入作业参数COUNTJSON
     * 
     * @param jobmeta
     *            作业元数据
     */
    private static void saveCountToJobMeta(JobMeta jobmeta, String batchNum, String startDate) {
        // Returns early for non-consumer jobs, so COUNTJSON is only written for jobs that declare
        // CONSUMERTYPE.
        String[] parameters = jobmeta.listParameters();
        if (!Arrays.asList(parameters).contains("CONSUMERTYPE")) {
            return;
        }
        long totalSuccess = 0;
        long totalError = 0;
        long totalLength = 0;
        long totalSecond = 0;
        // 成功下的更新和删除等
        long successInsert = 0;
        long successUpdate = 0;
        long successDelete = 0;
        long errorTotalLength = 0;
        long errotTotalSecond = 0;
        // 失败下的更新和删除等
        long errorInsert = 0;
        long errorUpdate = 0;
        long errorDelete = 0;
        // Both count logs live in the batch folder; a missing or blank file leaves its totals at
        // zero.
        String errorLogPath = ClassPathUtil.getKettleLogPath() + File.separator + batchNum + File.separator
                + "transerrorcount.log";
        String successLogPath = ClassPathUtil.getKettleLogPath() + File.separator + batchNum + File.separator
                + "transsuccesscount.log";
        File fileSuccess = new File(successLogPath);
        File fileError = new File(errorLogPath);
        if (fileSuccess.exists()) {
            String success = DxpFileUtil.readFromEnd(successLogPath, "utf-8");
            if (StringUtil.isNotBlank(success)) {
                // The text returned by readFromEnd must start with the 7-character "INFO - "
                // prefix and then hold six fields joined by the separator, in the order count,
                // length, seconds, inserts, updates, deletes. Example: "INFO -
                // 10<sep>2048.6<sep>3<sep>7<sep>2<sep>1" gives totalSuccess 10, totalLength 2049,
                // totalSecond 3, inserts 7, updates 2, deletes 1.
                success = success.substring("INFO - ".length(), success.length());
                String[] successInfo = success.split("#epoint#");
                // Text that does not match this format throws a parse or index exception, which
                // propagates out of main's try block to error.log.
                totalSuccess = Long.parseLong(successInfo[0]);
                double length = Double.parseDouble(successInfo[1]);
                totalLength = Math.round(length);
                long time = Long.parseLong(successInfo[2]);
                totalSecond = Math.round(time);
                successInsert = Long.parseLong(successInfo[3]);
                successUpdate = Long.parseLong(successInfo[4]);
                successDelete = Long.parseLong(successInfo[5]);
            }

        }
        if (fileError.exists()) {
            String error = DxpFileUtil.readFromEnd(errorLogPath, "utf-8");
            if (StringUtil.isNotBlank(error)) {
                // Parsed the same way as the success log, into the error totals.
                error = error.substring("INFO - ".length(), error.length());
                String[] errorInfo = error.split("#epoint#");
                totalError = Long.parseLong(errorInfo[0]);
                double length = Double.parseDouble(errorInfo[1]);
                errorTotalLength = Math.round(length);
                long time = Long.parseLong(errorInfo[2]);
                errotTotalSecond = Math.round(time);
                errorInsert = Long.parseLong(errorInfo[3]);
                errorUpdate = Long.parseLong(errorInfo[4]);
                errorDelete = Long.parseLong(errorInfo[5]);
            }

        }
        // The key names in this map become the field names of the COUNTJSON value.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TotalSuccess", totalSuccess);
        map.put("SuccessInsert", successInsert);
        map.put("SuccessUpdate", successUpdate);
        map.put("SuccessDelete", successDelete);
        map.put("TotalError", totalError);
        map.put("ErrorInsert", errorInsert);
        map.put("ErrorUpdate", errorUpdate);
        map.put("ErrorDelete", errorDelete);
        map.put("ErrorTotalLength", errorTotalLength);
        map.put("ErrotTotalSecond", errotTotalSecond);
        map.put("TotalLength", totalLength);
        map.put("TotalSeconds", totalSecond);
        map.put("startTime", startDate);
        // The first call adds the parameter definition and sets its value; later loop iterations
        // find COUNTJSON already defined and only replace its value. Parameter exceptions are
        // printed and then ignored.
        if (Arrays.asList(parameters).contains("COUNTJSON")) {
            try {
                jobmeta.setParameterValue("COUNTJSON", JsonUtil.objectToJson(map));
            }
            catch (UnknownParamException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                jobmeta.addParameterDefinition("COUNTJSON", JsonUtil.objectToJson(map), "");
                jobmeta.setParameterValue("COUNTJSON", JsonUtil.objectToJson(map));
            }
            catch (DuplicateParamException | UnknownParamException e) {
                e.printStackTrace();
            }
        }
    }
}
