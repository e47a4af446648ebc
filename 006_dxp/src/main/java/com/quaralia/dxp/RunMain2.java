/*
 * Runs one Kettle transformation (.ktr) or job (.kjb) named on the command line, and records how
 * its steps went under a log folder for the batch. main reads positional arguments into locals and
 * the static fields, then sets up Kettle logging, the plugin registry, the password encoder and
 * Hadoop support, and branches on the file's extension. Both branches can start an HttpServer
 * whose /kettle context reports live status through PrintStatus or PrintJobStatus. They then run
 * the work to completion and write stepstatus.txt into logRootPath/batchNum. main ends by calling
 * System.exit(0) in its finally block, whether the run succeeded or not.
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
 * All state is static and set up by main; the class is never instantiated here.
 */
public class RunMain2
{

    //livy path
    public static String livyPath = "";
    /**
     * Taken from the fifth argument, or "_dddd" by default. It names the subfolder of logRootPath
     * that receives stepstatus.txt, success.log, error.log and warnning.log for this run.
     */
    public static String batchNum = "";
    /**
     * Built in main as logRootPath/batchNum/spark.log; it is not read anywhere in this class.
     */
    public static String sparkLogPath = "";
    /**
     * The sixth command-line argument, stored as given; it is not read anywhere in this class.
     */
    public static String hdpVersion = "";
    /**
     * Assigned before main's try block, so the catch block can build an error log path even when
     * argument handling fails.
     */
    public static String logRootPath = "";

    /**
     * The positional arguments are: 0 the .ktr/.kjb path, 1 the HTTP port, 2 the livy path, 3 the
     * flow id, 4 the batch number and 5 the version. For a transformation the whole args array is
     * also passed to prepareExecution as Kettle arguments.
     */
    public static void main(String[] args)
            throws Exception {
        // Receives the job result's log text, which goes to success.log or error.log.
        String message = "";
        String rootpath = ClassPathUtil.getClassesPath();
        logRootPath = ClassPathUtil.getKettleLogPath();
        // This is set before the first Logger is obtained, so log4j loads log4j.xml from the
        // classes folder at initialisation.
        System.setProperty("log4j.configuration", "file:///" + rootpath + "log4j.xml");
        System.setProperty("user.timezone", "GMT+8");
        Logger logger = Logger.getLogger(RunMain2.class);
        HttpServer httpserver = null;
        try {
            // With no arguments only a prompt is printed; the run goes on with the built-in
            // default path below.
            if (args.length == 0){
                System.out.println("请输入ktr文件路径");
            }
            logger.info("收到指令,根路径为：" + rootpath);
            String filename = args.length > 0 ? args[0] : "E:\\chrome\\测试下附件\\main.kjb";
            File file = new File(filename);
            // This exception reaches the outer catch before batchNum is parsed, so the error log
            // path has an empty batch segment.
            if (!file.exists()) {
                logger.error("找不到可执行文件路径：" + filename);
                throw new RuntimeException("找不到可执行文件路径：" + filename);
            }

            //端口
            String portString = "";
            // An empty port leaves httpserver null, so neither branch serves HTTP status.
            if (args.length > 1) {
                portString = args[1];
            }

            //livy path
            if (args.length > 2) {
                livyPath = args[2];
            }
            //flowGuid
            String flowGuid = "dddd";
            // Used only by the job branch, where it becomes the JobMeta object id.
            if (args.length > 3) {
                flowGuid = args[3];
            }
            //批次号
            batchNum = "_dddd";
            if (args.length > 4) {
                batchNum = args[4];
            }
            //hdp版本
            if (args.length > 5) {
                hdpVersion = args[5];
            }

            //日志路径
            sparkLogPath = logRootPath + File.separator + batchNum + File.separator
                    + "spark.log";

            //kettle本地常量路径
            String kettle_home = ClassPathUtil.getClassesPath();
            // The log store must be initialised before its appender exists to accept the
            // LoggingEventListener, which then receives Kettle log events for the run.
            KettleLogStore.init();
            KettleLogStore.getAppender().addLoggingEventListener(new LoggingEventListener());
            //当前工作路径（类路径）
            System.setProperty("KETTLE_WORK_SPACE", kettle_home);
            //KETTLE初始化
            KettleEnvironment.init();
            // The plugin types have to be added before PluginRegistry.init() scans them. If a type
            // is left out, its plugins (steps, job entries, databases, encoders) can't be found
            // when the file is loaded.
            List<PluginTypeInterface> pluginsToLoad = Arrays
                    .asList(LoggingPluginType.getInstance(),
                            ValueMetaPluginType.getInstance(),
                            DatabasePluginType.getInstance(),
                            ExtensionPointPluginType.getInstance(), TwoWayPasswordEncoderPluginType.getInstance(),
                            JobEntryPluginType.getInstance(), StepPluginType.getInstance());
            pluginsToLoad.forEach(PluginRegistry::addPluginType);
            PluginRegistry.init();
            //密钥初始化
            String passwordEncoderPluginID = Const
                    .NVL(EnvUtil.getSystemProperty(Const.KETTLE_PASSWORD_ENCODER_PLUGIN), "Kettle");
            // This runs after the registry is initialised because password encoders are
            // TwoWayPasswordEncoderPluginType plugins. The plugin id comes from the
            // KETTLE_PASSWORD_ENCODER_PLUGIN system property, or "Kettle" if that property is
            // unset.
            Encr.init(passwordEncoderPluginID);
            File keyTabFile = new File(kettle_home + "user.keytab");
            // Hadoop support always starts, but Kerberos login is attempted only when user.keytab
            // sits in the classes folder.
            new HadoopSpoonPlugin().onStart(null);
            if (keyTabFile.exists()) {
                Hadoop.initHadoopKerberosByPath(kettle_home);
            }
            // The extension is matched without its dot. A path ending in neither "ktr" nor "kjb"
            // runs nothing; the method just stops any server and exits.
            if (filename.endsWith("ktr")) {

                Document document = XMLHandler.loadXMLFile(filename);
                Node root = document.getDocumentElement();
                TransMeta transMeta = new TransMeta();
                // The transformation is loaded straight from XML with a fresh Variables space,
                // with no repository.
                transMeta.loadXML(root, filename, null, null, true, new Variables(), null);
                Trans trans = new Trans(transMeta, null, transMeta.getName(),
                        transMeta.getRepositoryDirectory().getPath(), transMeta.getFilename());
                // This exposes the batch number to steps as the variable dxp_batchnum.
                trans.setVariable("dxp_batchnum", batchNum);
                if (portString != null && !"".equals(portString)) {
                    int port = Integer.parseInt(portString);
                    HttpServerProvider provider = HttpServerProvider.provider();
                    // The backlog is 100 pending connections; the port must parse as an int or the
                    // outer catch logs a NumberFormatException.
                    httpserver = provider.createHttpServer(new InetSocketAddress(port), 100);

                    // Every request under /kettle gets a fresh JSON array of step rows built from
                    // the running trans, so polling shows progress while the main thread blocks
                    // below.
                    httpserver.createContext("/kettle", new HttpHandler() {
                        @Override
                        public void handle(HttpExchange he)
                                throws IOException {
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
                    // A null executor makes the server handle requests on the thread created by
                    // start().
                    httpserver.setExecutor(null);
                    httpserver.start();
                }
                // A SPOON-type parent logging object with a random container id groups this
                // transformation's log lines under one container at BASIC level.
                String spoonLogObjectId = UUID.randomUUID().toString();
                SimpleLoggingObject spoonLoggingObject = new SimpleLoggingObject("SPOON", LoggingObjectType.SPOON, null);
                spoonLoggingObject.setContainerObjectId(spoonLogObjectId);
                spoonLoggingObject.setLogLevel(LogLevel.BASIC);
                trans.setLogLevel(LogLevel.BASIC);
                trans.setParent(spoonLoggingObject);
                trans.setMonitored(true);
                // prepareExecution must come before startThreads. waitUntilFinished then blocks
                // this thread until every step thread ends.
                trans.prepareExecution(args);
                trans.startThreads();
                trans.waitUntilFinished();

                Thread.sleep(500);
                String stepStatus = PrintStatus(trans);
                // The folder is created if missing, and PrintWriter replaces any existing
                // stepstatus.txt. A write failure is only printed, so the run still reaches the
                // exit.
                String stepStatusPath = logRootPath + File.separator + batchNum;

                //写入结果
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
                //检测配置文件加载插件
                PluginInterface plugin = PluginRegistry.getInstance()
                        .findPluginWithId(JobEntryPluginType.class, "TRANS");
                // This swaps the class behind the TRANS job entry plugin for MyJobEntryTrans. It
                // must happen before jobmeta.loadXML below, because the entries are built during
                // loading.
                plugin.getClassMap().put(JobEntryInterface.class, "com.quaralia.dxp.MyJobEntryTrans");

                // Job entries resolve their paths against the job file's directory. For example,
                // "D:\\jobs\\main.kjb" becomes "D:/jobs". A name with no separator gives the
                // current directory.
                rootpath = filename.replace("\\", "/");
                rootpath = rootpath.lastIndexOf("/") >= 0 ? rootpath.substring(0, rootpath.lastIndexOf("/"))
                        : new File("").getAbsolutePath().replace("\\", "/");
                // This static is assigned before the job XML is loaded.
                MyJobEntryTrans.rootPath = rootpath;
                JobMeta jobmeta = new JobMeta();
                Document document = XMLHandler.loadXMLFile(filename);
                Node root = document.getDocumentElement();
                jobmeta.loadXML(root, filename, null, null, true, null);
                // Each declared parameter's default is copied into a variable of the same name, so
                // entries see the defaults without explicit values. For example, a parameter X
                // with default "a" makes ${X} resolve to "a".
                for (String param : jobmeta.listParameters()) {
                    jobmeta.setVariable(param, jobmeta.getParameterDefault(param));
                }
                // The flow id from the fourth argument becomes the job's object id.
                jobmeta.setObjectId(new StringObjectId(flowGuid));
                Job job = new Job(null, jobmeta);
                job.setBatchNum(batchNum);
                // This follows the parameter loop so the copied defaults reach the job.
                // dxp_batchnum is set afterwards, so it wins over any same-named value from the
                // meta.
                job.initializeVariablesFrom(jobmeta);
                job.setVariable("dxp_batchnum", batchNum);
                // This captures the batch number as it is now, for the handler and the result map.
                final String finalBatchNum = batchNum;
                if (portString != null && !"".equals(portString)) {
                    int port = Integer.parseInt(portString);
                    HttpServerProvider provider = HttpServerProvider.provider();
                    httpserver = provider.createHttpServer(new InetSocketAddress(port), 100);
                    // Each request gets a JSON object {batchNum, stepInfo}. stepInfo lists one row
                    // per job entry result recorded so far.
                    httpserver.createContext("/kettle", new HttpHandler() {
                        @Override
                        public void handle(HttpExchange he)
                                throws IOException {
                            InnerServletResponse resp = new InnerServletResponse(he);
                            resp.setContentType("text/plain;charset=utf-8");
                            resp.setStatus(200);
                            OutputStream responseBody = resp.getOutputStream();
                            Map<String, Object> result = new HashMap<>();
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
                Result rt = null;
                // The job counts as a consumer when it declares a CONSUMERTYPE parameter; this
                // decides whether the execute loop repeats.
                boolean isConsumer = isConsumer(jobmeta);
                EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-dd HH:mm:ss");

                // The warnning logger gets one FileAppender on the first failed pass, pointed at
                // logRootPath/batchNum/warnning.log. Later failures append through that same
                // appender.
                Logger warnninglogger = Logger.getLogger("warnning");
                String warnningLogPath = logRootPath + File.separator + batchNum + File.separator
                        + "warnning.log";
                int nr = 0;
                // A non-consumer job runs exactly once. For a consumer, isConsumer never changes
                // inside the loop, so the job runs again after every pass and the loop has no
                // other exit in this method.
                do {
                    // Each pass starts from a new Result, so counts and errors from a previous
                    // pass are not carried in.
                    rt = job.execute(0, new Result());
                    if (!rt.getResult()) {
                        String errorMessage = rt.getLogText();
                        if (!warnninglogger.getAllAppenders().hasMoreElements()) {
                            warnninglogger
                                    .addAppender(new FileAppender(new SimpleLayout(), warnningLogPath));
                        }
                        // A failed pass is only written to the warnning log; it neither ends the
                        // loop nor marks the run as failed.
                        warnninglogger.info(new Date() + "==检测到eventType异常，已忽略。");
                        warnninglogger.info(errorMessage);
                    }
                    if (isConsumer) {
                        rt = null;
                    }
                } while (isConsumer);

                // This builds the same {batchNum, stepInfo} shape the HTTP handler returns, so
                // stepstatus.txt and the endpoint read alike.
                Map<String, Object> result = new HashMap<>();
                List<Map<String, String>> item = PrintJobStatus(job);
                result.put("batchNum", finalBatchNum);
                result.put("stepInfo", item);
                String stepStatusPath = logRootPath + File.separator + batchNum;
                //写入结果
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

                // The final Result picks the target: success.log when getResult() is true,
                // error.log otherwise, both in the batch folder.
                message = rt.getLogText();
                if (rt.getResult()) {
                    String successLogPath = logRootPath + File.separator + batchNum + File.separator
                            + "success.log";
                    // Each call adds another FileAppender to the class logger, which stays
                    // attached until the process exits.
                    logger.addAppender(new FileAppender(new SimpleLayout(), successLogPath));
                    logger.info(message);
                }
                else {
                    String errorLogPath = logRootPath + File.separator + batchNum + File.separator + "error.log";
                    logger.addAppender(new FileAppender(new SimpleLayout(), errorLogPath));
                    logger.error(message);
                }

                // Entries still running are stopped before the process exits.
                if (null != job && job.isActive()) {
                    job.stopAll();
                }
            }
            // The server is stopped here on the normal path, and again in finally for the
            // exception path.
            if (httpserver != null) {
                httpserver.stop(0);
            }
        }
        catch (Exception e) {
            // Any exception from the run ends up here. Only its message goes to error.log, with no
            // stack trace, and it is not rethrown.
            String errorLogPath = logRootPath + File.separator + batchNum + File.separator
                    + "error.log";
            logger.addAppender(new FileAppender(new SimpleLayout(), errorLogPath));
            logger.error(e.getMessage());

        }
        finally {
            if (httpserver != null) {
                httpserver.stop(0);
            }
            // The exit status is 0 whether the run passed or failed, so callers must read the log
            // files in the batch folder to learn the outcome.
            System.exit(0);
        }
    }

    /**
     * One map is built per step thread, keyed from positions 1 to 12 of
     * StepStatus.getTransLogFields(); position 0 is not used. isSuccess is "1" for each step
     * before the first step with errors, "0" for that step, and empty for every step after it. For
     * example, steps A (0 errors), B (2 errors) and C (0 errors) give "1", "0" and "". The list is
     * returned as a JSON array string.
     */
    private static String PrintStatus(Trans trans) {
        int baseStepCount = trans.nrSteps();
        List<Map<String, String>> val = new ArrayList<>();
        boolean flag = true;
        //遍历各步骤状态
        for (int i = 0; i < baseStepCount; i++) {
            // Indexes run over step threads, so a step with several copies contributes one row per
            // copy.
            StepInterface baseStep = trans.getRunThread(i);
            StepStatus stepStatus = new StepStatus(baseStep);
            String[] fields = stepStatus.getTransLogFields();
            Map<String, String> mapv = new HashMap<>();
            String isSuccess = "";
            if (flag) {
                if (baseStep.getErrors() > 0) {
                    isSuccess = "0";
                    flag = false;
                }
                else {
                    isSuccess = "1";
                }
            }

            // These key names, including "recjectrow", are the output format read by HTTP clients
            // and by readers of stepstatus.txt, so renaming one changes the contract.
            mapv.put("stepname", fields[1]);
            mapv.put("copyrow", fields[2]);
            mapv.put("readrow", fields[3]);
            mapv.put("writerow", fields[4]);
            mapv.put("inputrow", fields[5]);
            mapv.put("outputrow", fields[6]);
            mapv.put("updaterow", fields[7]);
            mapv.put("recjectrow", fields[8]);
            mapv.put("errorrow", fields[9]);
            mapv.put("status", fields[10]);
            mapv.put("usetime", fields[11]);
            mapv.put("speed", fields[12]);
            mapv.put("isSuccess", isSuccess);
            val.add(mapv);
        }
        return JSONArray.toJSONString(val);
    }

    /**
     * This makes one row per recorded JobEntryResult, in list order. result is 成功 when the entry's
     * Result is true and 失败 otherwise, and count is the entry number as text. It returns the list
     * unserialized so callers can wrap it with batchNum.
     */
    private static List<Map<String, String>> PrintJobStatus(Job job) {
        List<JobEntryResult> resultList = job.getJobEntryResults();
        List<Map<String, String>> val = new ArrayList<>();
        for (JobEntryResult result : resultList) {
            Map<String, String> mapv = new HashMap<>();
            mapv.put("stepname", result.getJobEntryName());
            mapv.put("comment", result.getComment());
            if (result.getResult().getResult()) {
                mapv.put("result", "成功");
            }
            else {
                mapv.put("result", "失败");
            }
            // The key "reasaon" is kept as written because it is part of the JSON output format.
            mapv.put("reasaon", result.getReason());
            mapv.put("filename", result.getJobEntryFilename());
            mapv.put("count", String.valueOf(result.getJobEntryNr()));
            // A new SimpleDateFormat is made per row; the handler thread and the main thread each
            // call this method.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            mapv.put("logdate", sdf.format(result.getLogDate()));
            val.add(mapv);
        }
        return val;
    }

    /**
     * 判断是否为消费者
     * 
     * @param jobmeta
     * @return Boolean
     */
    private static Boolean isConsumer(JobMeta jobmeta) {
        // Only whether the parameter is declared is checked, not its value. A job with
        // CONSUMERTYPE and an empty default still counts as a consumer.
        String[] parameters = jobmeta.listParameters();
        if (Arrays.asList(parameters).contains("CONSUMERTYPE")) {
            return true;
        }
        return false;

    }

    /**
     * 把计数JSON保存到Job参数COUNTJSON中<br/>
     * 
     * 计数从批次日志目录下的transsuccesscount.log和transerrorcount.log最后一行读取
     * @param jobmeta
     */
    private static void saveCountToJobMeta(JobMeta jobmeta, String batchNum, String startDate) {
        // Jobs without a CONSUMERTYPE parameter are left untouched, so COUNTJSON is added only to
        // consumer jobs.
        String[] parameters = jobmeta.listParameters();
        if (!Arrays.asList(parameters).contains("CONSUMERTYPE")) {
            return;
        }

        // Every counter stays 0 when its log file is missing or its last line is blank, so the map
        // always has the full set of keys.
        long totalSuccess = 0;
        long totalError = 0;
        long totalLength = 0;
        long totalSecond = 0;
        long successInsert = 0;
        long successUpdate = 0;
        long successDelete = 0;
        long errorTotalLength = 0;
        long errotTotalSecond = 0;
        long errorInsert = 0;
        long errorUpdate = 0;
        long errorDelete = 0;
        String errorLogPath = ClassPathUtil.getKettleLogPath() + File.separator + batchNum + File.separator
                + "transerrorcount.log";
        String successLogPath = ClassPathUtil.getKettleLogPath() + File.separator + batchNum
                + File.separator + "transsuccesscount.log";
        File fileSuccess = new File(successLogPath);
        File fileError = new File(errorLogPath);
        if (fileSuccess.exists()) {
            String success = DxpFileUtil.readFromEnd(successLogPath, "utf-8");
            if (StringUtil.isNotBlank(success)) {
                // The last line is expected in log4j SimpleLayout form, "INFO - " plus six fields
                // split by the separator token: count, length, seconds, insert, update and delete.
                // For example, "INFO - 10<sep>2048.6<sep>3<sep>5<sep>4<sep>1" gives totalSuccess
                // 10, totalLength 2049, totalSecond 3, then 5, 4 and 1.
                success = success.substring("INFO - ".length(), success.length());
                String[] successInfo = success.split("#epoint#");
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
                // Error counts use the same line layout as the success file, read from
                // transerrorcount.log.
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
        // The key names, including "ErrotTotalSecond", form the COUNTJSON format, and startTime is
        // passed through unchanged from the caller.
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

        // If COUNTJSON is already declared, only its value is replaced. Otherwise it is first
        // defined with the JSON as its default and an empty description, then given that value.
        // Parameter exceptions are printed and swallowed.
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
