/*
 * Imports one uploaded delimited-text or Excel file into a newly created Hive table, optionally
 * fronted by Presto, by generating a DataX job and running it in a child JVM. run hands off to
 * callJavaCommand, which inserts a scheduler log row, reads the file's header into string columns,
 * creates the table, writes the reader/writer job JSON, starts the child process and waits for it.
 * It then decides the outcome from error.log or success.log in the batch log directory, and on
 * success calls collectTable to register table metadata, field rows, access rights and the row
 * count. callJavaCommand sets hiveTablename and the three DataBaseApi fields, and collectTable
 * reads them, so it has to run after them on the same instance. Every exit path closes those APIs
 * in the finally block.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableStructService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.zip.ZipUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.service.DxpModelTableImportInfoService;
import com.quaralia.dxp.util.ChineseToFirstLetterUtil;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.NetUtil;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportFileThread extends Thread
{
    private Logger log = LogUtil.getLog(ImportFileThread.class);
    
    private LineBufferedStream inputStream = null;
    private LineBufferedStream errorStream = null;
    private String flowGuid;
    private String fileType;
    /**
     * Used as skipHeader: true means the first line names the columns and the DataX reader skips
     * it; false means generated column_N names and every line is data.
     */
    private boolean islietou;
    /**
     * Holds the literal delimiter after getSplit has mapped the numeric code, e.g. "2" becomes a
     * tab.
     */
    private String fenggefu;
    private DxpFlowInfoApi api;
    private DataBaseApi targetCreateDbApi;//创建模型表使用的DBApi
    private DataBaseApi targetDbApi;//hive DBApi
    private DataBaseApi prestoDbApi;//presto DBApi
    /**
     * Set in callJavaCommand before the table is created; collectTable looks the metadata up by
     * this name.
     */
    private String hiveTablename;
   
    protected DataSourceExtendInfoApi dsExtendApi;
    
    /**
     * Every match of this character class (newline, space, and ASCII and full-width punctuation)
     * is removed from header text before the column name is derived from it.
     */
    private static final String regEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]";
    
    /**
     * getSplit runs here, so the delimiter is already literal text when the thread starts; both
     * APIs come from the container at construction time, not when run is called.
     */
    public ImportFileThread(String flowGuid, String fileType, boolean islietou, String fenggefu) {
        this.flowGuid = flowGuid;
        this.fileType = fileType;
        this.islietou = islietou;
        this.fenggefu = getSplit(fenggefu);
        this.api = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        this.dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
    }
    
	@Override
	public void run() {
		callJavaCommand();
	}


    /**
     * Runs the whole import on this thread; any exception inside the try marks the log row "-1"
     * and the job status 3, and stores the exception message as a zipped attachment.
     */
    private void callJavaCommand() {
		DxpModelTableImportInfoService importService = null;
		String batchNum = "";
        Process process = null;
        // A blank setting falls back to 128 MB; a non-numeric value throws here, before the try,
        // so no log row is written.
        int xms = Integer.parseInt(StringUtil.isNotBlank(ConfigUtil.getConfigValue("epointframe", "xms"))
				? ConfigUtil.getConfigValue("epointframe", "xms") : "128");
        int xmx = Integer.parseInt(StringUtil.isNotBlank(ConfigUtil.getConfigValue("epointframe", "xmx"))
				? ConfigUtil.getConfigValue("epointframe", "xmx") : "128");
        EpointKettleInitUtil util = new EpointKettleInitUtil();
		DxpSchedulerLog dsl = null;
        String serverGuid = "";
        try {
			importService = new DxpModelTableImportInfoService();
			DxpModelTableImportInfo flowInfo = importService.getFlowInfoByGuid(this.flowGuid, null, null, null);
			
			// Built from a yyyyMMddHHmmss timestamp, then "_" and the flow guid; it names the log
			// directory, the zip file and the attachment client guid.
			batchNum = EpointDateUtil.convertDate2String(new Date(), "yyyyMMddHHmmss") + "_" + this.flowGuid;
            dsl = new DxpSchedulerLog();
            dsl.setRowguid(UUID.randomUUID().toString());
			// This null check only guards the node guid; the next step reads flowInfo without one.
			if (flowInfo != null) {
				dsl.setNodeGuid(flowInfo.getNodeguid());
            }
            dsl.setServerGuid(serverGuid);
            dsl.setFlowGuid(this.flowGuid);
            dsl.setBatchNum(batchNum);
            dsl.setStartTime(new Date());
			// The row is inserted before any work so that the pid/port update and the final status
			// update change this same record.
			importService.insert(dsl);
			
			// The uploaded source file is expected at jobruntemp/<flowGuid>/<fromTable> under the
			// deploy path; the job JSON is written into the same directory.
			String fileName = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + this.flowGuid + File.separator + flowInfo.getFromTable();
			
			/**
			 * 首先创建hive或presto表
			 * 字段名根据源文件首行获取
			 * 字段类型均设为string
			 */
			String fromTable = ChineseToFirstLetterUtil.ChineseToFirstLetter(flowInfo.getFromTable().split("[.]")[0]);
			 //在hive中创建模型表，表名
			hiveTablename = "dxp_model_"+fromTable+"_"+EpointDateUtil.getCurrentDate("MMddHHmmss");
			
			DataSource hive = new DataSourceService9().getDataSourceByID(flowInfo.getTargetDsid() + "");


            JSONObject jobObject = new JSONObject();
            JSONArray contentArray = new JSONArray();
            JSONObject contentObj = new JSONObject();
            
			// "dsId;dsType" is the key form that getDataBaseApi takes.
			String targetDs = hive.getDsID() + ";" + hive.getDsType();

			// For Presto, data is written through the related Hive source (targetDbApi) and rows
			// are later counted through prestoDbApi; the table is created through that Hive source
			// only when its database is "hive2". For any other type one API object does
			// everything, which the identity check in finally relies on to avoid closing it twice.
			if ("presto".equals(hive.getDsType())) {
				DxpPrestoHiveRelate relate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(hive.getDsID());
				targetDbApi = api.getDataBaseApiByDsId(String.valueOf(relate.getHivedsid()));
				prestoDbApi = api.getDataBaseApiByDsId(String.valueOf(hive.getDsID()));
				if ("hive2".equals(targetDbApi.getDao().getDataSource().getDatabase())) {
					targetCreateDbApi = api.getDataBaseApiByDsId(String.valueOf(relate.getHivedsid()));
				} else {
					targetCreateDbApi = api.getDataBaseApi(targetDs);
				}
			} else {
				targetDbApi = api.getDataBaseApi(targetDs);
				targetCreateDbApi = targetDbApi;
            }
            
			// Header columns decide the table layout; the same list sets how many columns the
			// reader and the Excel export handle.
			List<Record> structList = readFileColumns(fileName, fenggefu, islietou);

            //在hive中创建表
			targetCreateDbApi.createDxpModelHiveTable(hiveTablename, structList, true);

			// 字段表
			List<Record> list = new ArrayList<Record>();
			// The writer takes only name/type pairs, so the original header text kept in
			// chinesecolumnname is dropped here.
			for (Record struct : structList) {
				Record record = new Record();
				record.put("name", struct.getStr("columnname"));
				record.put("type", struct.getStr("columntype"));
				list.add(record);
			}

			// 读取端参数
			// txtfilereader reads text only, so the first sheet of an Excel file is first written
			// beside it as UTF-8 lines of cell text joined by fenggefu, one cell per column.
			String readFileName = fileName;
			if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
				readFileName = fileName + ".txt";
				List<String> lines = new ArrayList<String>();
				DataFormatter formatter = new DataFormatter();
				// With cached values, formula cells export their last computed result instead of
				// the formula text.
				formatter.setUseCachedValuesForFormulaCells(true);
				Sheet sheet = readExcel(FileManagerUtil.createFile(fileName), fileName.substring(fileName.lastIndexOf('.')))
						.getSheetAt(0);
				// The header row is exported as well, and skipHeader decides whether the reader
				// drops it; cells past list.size() are ignored, and a missing cell formats as an
				// empty string so every line has the same field count.
				for (Row row : sheet) {
					String[] cells = new String[list.size()];
					for (int i = 0; i < cells.length; i++) {
						cells[i] = formatter.formatCellValue(row.getCell(i));
					}
					lines.add(String.join(fenggefu, cells));
				}
				FileUtils.writeLines(FileManagerUtil.createFile(readFileName), "UTF-8", lines);
			}
			JSONObject reader = getTxtfileReaderJson(readFileName, list, fenggefu, islietou);
			contentObj.put("reader", reader);

			// 写入端参数
			JSONObject writer = targetDbApi.getDataxWriterJson(hiveTablename, list, flowInfo.getDefaultFS());

			contentObj.put("writer", writer);
    		
			contentArray.add(contentObj);
            jobObject.put("content", contentArray);
            
			JSONObject settingObj = new JSONObject();
			JSONObject speedObj = new JSONObject();
			// A single channel, so DataX runs the file read and the write with no parallel split.
			speedObj.put("channel", "1");
			settingObj.put("speed", speedObj);

			jobObject.put("setting", settingObj);
			
			JSONObject jobjson = new JSONObject();
			jobjson.put("job", jobObject);
    		
    		// 将json文件写入到文件中
			String filePath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + this.flowGuid;
    		File f = FileManagerUtil.createFile(filePath);
    		if(!f.exists()){
    			f.mkdirs();
    		}
    		// The job is serialized as UTF-8 to hive.json, whose path becomes the child's first
    		// program argument.
    		InputStream jobIn =  IOUtils.toInputStream(JsonUtil.objectToJson(jobjson),"UTF-8");
			String dataxFileName = filePath + File.separator + "hive.json";
    		File file=FileManagerUtil.createFile(dataxFileName);
    		FileManagerUtil.writeContentToFileByStream(file, jobIn);
			
			// The port goes to the child as an argument and is also recorded on the log row.
			int port = NetUtil.getAvailablePort();
			
			log.info("开始执行任务：" + this.flowGuid);
			//执行任务
			List<String> commandList = getKettleCommand(xms, xmx, dataxFileName, port, this.flowGuid, batchNum);
            com.quaralia.dxp.process.ProcessHelper processHelper = new com.quaralia.dxp.process.ProcessHelper(inputStream,
                    errorStream);
            File workPath = FileManagerUtil
                    .createFile(ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "bin");
            try {
				DataSourceConfig config = new DataSourceConfig();
				config.setUrl(
						DataSourceConfig.getUrl(hive.getDsType(), hive.getServerName(), hive.getDbname()));
				config.setUsername(hive.getLoginUser());
				config.setPassword(hive.getLoginPwd());
				config.setDbName(hive.getDbname());

            }
            catch (Exception e) {
				e.printStackTrace();
            }
            
            process = processHelper.runCommand(commandList, null, workPath);
            log.info("commandList=========" + commandList);
            // The same directory is passed to the child as its log path and later scanned by
            // checkProcessStatus; it is created before output arrives.
            final String infoLogPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs"
                    + File.separator + batchNum + File.separator;
            File infoFilePath = FileManagerUtil.createFile(infoLogPath);
            if (!infoFilePath.exists()) {
                infoFilePath.mkdirs();
            }
            // Each line from the child is appended to info.txt in the batch log directory and
            // echoed to this class's logger; an append failure is only logged.
            processHelper.addLog(new ILogMsg[] { new ILogMsg() {

                @Override
                public void log(final String msg) {
                    try {
                        FileUtils.writeStringToFile(FileManagerUtil.createFile(infoLogPath + "info.txt"),
                                "######" + msg + "\r\n", "utf-8", true);
						ImportFileThread.this.log.info(msg);
                    }
                    catch (IOException e) {
						ImportFileThread.this.log.info(e);
                    }
                }
            } });
            int pid = util.getPID(process);

			dsl.setPort(String.valueOf(port));
			dsl.setPid(String.valueOf(pid));
			
			// 更新日志表
			importService.update(dsl);
            // Blocks this thread until the child exits; the exit code is not used, and the outcome
            // comes from the log files instead.
            process.waitFor();
            int status = checkProcessStatus(this.flowGuid, batchNum, dsl, flowInfo);
			// 2 means success.log was present without error.log; only then is metadata collected.
			if (status == 2) {
				log.info("执行成功，开始同步元数据");
				this.collectTable(this.flowGuid, fromTable, flowInfo);
			}
			else {
				log.info("执行失败，status：" + status);
			}
        }catch (Exception e) {
			e.printStackTrace();
			String logPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
					+ batchNum + File.separator;

			final String zipPath = logPath + File.separator + batchNum + ".zip";
			String attachGuid = "";
			FileManagerUtil.isExistFileDir(logPath, true);
			File info = FileManagerUtil.createFile(logPath + "info.txt");
			FileManagerUtil.writeContentToFile(logPath, "info.txt", e.getMessage());
			List<File> fileList = new ArrayList<File>();
			fileList.add(info);
			File[] fileArray = new File[fileList.size()];
			fileList.toArray(fileArray);
			ZipUtil.doZip(fileArray, logPath + File.separator + batchNum + ".zip");
			File zipFile = FileManagerUtil.createFile(zipPath);

			if (zipFile.exists()) {
				try {
					FrameAttachInfo attach = saveFileToDb(logPath + File.separator + batchNum + ".zip",
							batchNum + ".zip", batchNum);
					attachGuid = attach.getAttachGuid();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// 删除日志文件夹
			FileManagerUtil.deleteFile(logPath);

			// dsl is still null when the failure happened before it was created, so in that case
			// only the job record is updated.
			if (null != dsl) {
				dsl.setAttachGuid(attachGuid);
				dsl.setStatus("-1");
				dsl.setEndTime(new Date());
				importService.update(dsl);
			}
			DxpModelTableImportInfo jobInfo = importService.getFlowInfoByGuid(this.flowGuid, null, null, null);
			jobInfo.setStatus(3);
			api.updateRecord(jobInfo);
			// Stops a child that was already started when the failure came after runCommand.
			if (null != process) {
                process.destroy();
            }
            // The finally block still runs after this return.
            return;
        }
        finally {
            // Waits for the stream readers to finish before the services they may log through are
            // closed.
            if (null != inputStream) {
                inputStream.waitUntilClose();
            }
            if (null != errorStream) {
                errorStream.waitUntilClose();
            }
            if (null != importService) {
                importService.close();
			}
			if (targetDbApi != null) {
				api.CloseDbApiDao(targetDbApi);
			}
			if (prestoDbApi != null) {
				api.CloseDbApiDao(prestoDbApi);
			}
			// In the non-Presto case targetCreateDbApi is the same object as targetDbApi and was
			// closed above.
			if (targetCreateDbApi != null && targetCreateDbApi != targetDbApi) {
				api.CloseDbApiDao(targetCreateDbApi);
			}
			// 关闭dsid 为 dsid 的 api
			api.closeDao();
        }
    }
    
    /**
     * Reads nodeguid and serverguid from keys/node.properties under the lib path; it throws when
     * either is blank and returns serverguid only when the node service reports at least one
     * match, otherwise "". Every failure is rethrown wrapped in a RuntimeException.
     */
    private String checkServer() {
        String returnServerGuid = "";
        DxpNodeService nodeService = null;
        try {
			nodeService = new DxpNodeService();
			String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            String nodeGuid = DxpFileUtil.getPropContent(nodePath, "nodeguid");
            String serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
			if (!StringUtil.isNotBlank(nodeGuid) || !StringUtil.isNotBlank(serverGuid)) {
                throw new RuntimeException("当前服务尚未在管理端注册或注册失败");
            }
            int count = nodeService.getNodeDetail(nodeGuid, serverGuid);
            if (count > 0) {
				returnServerGuid = serverGuid;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			if (nodeService != null) {
				nodeService.close();
			}
        }
        return returnServerGuid;
    }
    
	/**
	 * Builds the argument list for the child JVM that runs com.quaralia.datax.RunMain. The five
	 * trailing arguments are positional: job file, port, hadoopprincipal, log directory,
	 * needKerberos. An unset config value is passed as the text "null" by String.format.
	 */
	public List<String> getKettleCommand(int xms, int xmx, String filePath, int port, String flowGuid,
			String batchNum) {
        List<String> commandList = new ArrayList<String>();
        String splitTag = ";";
        // Linux reports os.name as "Linux", which matches ignoring case; any other value keeps the
        // ";" classpath separator.
        if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            splitTag = ":";
        }
		String hadoopprincipal = ConfigUtil.getConfigValue("epointframe", "hadoopprincipal");
        String class_path = ".";
        String class_path_hadoop = "../lib/*";
        String version = ConfigUtil.getConfigValue("hdpVersion");
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        String hdpVersion = "";
        if (StringUtil.isNotBlank(version)) {
            hdpVersion = hdpType + "-" + version;
        }
        if (StringUtil.isNotBlank(hdpType) && StringUtil.isNotBlank(version)) {
            class_path_hadoop = ".." + File.separator + hdpVersion + File.separator + "*";
        }
		else {
            class_path_hadoop = ".." + File.separator + "hdp-2.6.2" + File.separator + "*";

        }
        // Same directory that callJavaCommand creates and checkProcessStatus scans, so the child's
        // error.log or success.log lands where the parent looks for it.
        String logPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                + batchNum + File.separator;
        // The child uses the parent's own runtime; without java.home it is taken from the jre
        // folder next to the part of the deploy path before "webapps".
        String jrePath = System.getProperty("java.home");
        if (StringUtil.isNotBlank(jrePath)) {
            commandList.addAll(Arrays.asList(jrePath + File.separator + "bin" + File.separator + "java"));
        }
		else {
            // 如果为空
			jrePath = ClassPathUtil.getDeployWarPath().split("webapps")[0] + "jre" + File.separator + "bin"
					+ File.separator;
            commandList.addAll(Arrays.asList(jrePath + "java"));
        }
		String needKerberos = ConfigUtil.getConfigValue("needKerberos");
		commandList.addAll(Arrays.asList(String.format("-Xms%sm", xms)));
		commandList.addAll(Arrays.asList(String.format("-Xmx%sm", xmx)));
        commandList.addAll(Arrays.asList("-XX:+HeapDumpOnOutOfMemoryError"));
		commandList.addAll(Arrays.asList("-Dfile.encoding=UTF-8"));
		commandList.addAll(Arrays.asList("-cp"));
		commandList.addAll(
				Arrays.asList(String.format("%s" + splitTag + "%s", class_path, class_path_hadoop)));
		commandList.addAll(Arrays.asList("com.quaralia.datax.RunMain"));
		commandList.addAll(Arrays.asList(String.format("%s", filePath)));
		commandList.addAll(Arrays.asList(String.format("%s", port)));
		commandList.addAll(Arrays.asList(String.format("%s", hadoopprincipal)));
		commandList.addAll(Arrays.asList(String.format("%s", logPath)));
		commandList.addAll(Arrays.asList(String.format("%s", needKerberos)));
        return commandList;
    }
    
	/**
	 * Maps the child's log files to a status: 3 if error.log exists, 2 if only success.log exists,
	 * -1 if the directory is missing or holds neither. error.log wins in either order: a
	 * success.log seen first sets 2, and error.log then overrides it and breaks.
	 */
	private int checkProcessStatus(String flowGuid, String batchNum, DxpSchedulerLog dsl,
			DxpModelTableImportInfo flowInfo) {
		Date endTime = new Date();
        int runStatus = -1;
		// 检查error.log是否存在
        String logStatus = "-1";
        String logPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                + batchNum;
        try {
			boolean fileExist = false;
            File file = FileManagerUtil.createFile(logPath);
            if (file.exists()) {
                fileExist = true;
                String[] files = file.list();
                for (String fileName : files) {
					if ("error.log".equals(fileName)) {
                        runStatus = 3;
						logStatus = "0";//error
						// The failure is persisted on the job record right away; the success
						// status is set later by collectTable.
						flowInfo.setStatus(runStatus);
						api.updateRecord(flowInfo);
						break;
                    }
					if ("success.log".equals(fileName)) {
                        logStatus = "1";
                        runStatus = 2;
                    }
                }
            }
			else {
				// With no log directory nothing is zipped and the log row is not given a status or
				// end time here.
				runStatus = -1;
            }
            String attachGuid = "";
			if (fileExist) {
				// 压缩日志表，并存入数据库
				String zipPath = logPath + File.separator + batchNum + ".zip";
                List<File> fileList = new ArrayList<File>();
                // Files are listed before the zip is created, so the zip written into this same
                // directory does not include itself.
                for (File f : file.listFiles()) {
                    fileList.add(f);
                }
                File[] fileArray = new File[fileList.size()];
                fileList.toArray(fileArray);
                ZipUtil.doZip(fileArray, logPath + File.separator + batchNum + ".zip");
                File zipFile = FileManagerUtil.createFile(zipPath);
                if (zipFile.exists()) {
					FrameAttachInfo attach = saveFileToDb(logPath + File.separator + batchNum + ".zip",
							batchNum + ".zip", batchNum);
                    attachGuid = attach.getAttachGuid();
                }
                // 删除日志文件夹
                FileManagerUtil.deleteFile(logPath);
                // 更新日志表
                dsl.setStatus(logStatus);
                dsl.setEndTime(endTime);
                dsl.setAttachGuid(attachGuid);
                api.updateRecord(dsl);
            }
        }
        catch (Exception e) {
			throw new RuntimeException(e);
		}
        return runStatus;
    }

    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String batchNum) throws Exception {
        // The stream is opened outside the try; if the file is missing the exception propagates
        // and no service is created.
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
			frameAttachInfoNewService = new FrameAttachInfoNewService9();
			// The two guids link the records: info.attachStorageGuid equals storage.attachGuid,
			// and both carry batchNum as client guid under the same tag.
			String attachId = UUID.randomUUID().toString(), storagetId = UUID.randomUUID().toString();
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
			// The content stream is closed in finally after this call, so the attachment service
			// has to consume it within the call.
			return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }
    
    /**
	 * 收集元数据
	 */
	public void collectTable(String flowguid, String tableName, DxpModelTableImportInfo jobInfo) {
		TableBasicInfoService9 tableBasicInfoService = new TableBasicInfoService9();
		TableStructService9 tableStructService = new TableStructService9();
		DxpModelTableImportInfoService importService = new DxpModelTableImportInfoService();

		// 授权
		DxpModelTableinfoRightApi rightApi= ContainerFactory
                .getContainInfo().getComponent(DxpModelTableinfoRightApi.class);

		TableBasicInfo hiveTable = new TableBasicInfo();
		// The header file is read again so each table field can get back its original header text.
		String fileName = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator
				+ flowGuid + File.separator + jobInfo.getFromTable();
		try {
			hiveTable = tableBasicInfoService.getTableBasicInfoBytableName(hiveTablename);

			// An existing entry with this SQL name is updated in place; otherwise a new guid is
			// created and the insert is committed explicitly.
			if (hiveTable != null) {
				hiveTable.setTableName(jobInfo.getChineseTableName());
				
				hiveTable.setSqlTableName(hiveTablename);

				hiveTable.setTableType(0);
				hiveTable.setOrderNum(0);
				hiveTable.setDsID(jobInfo.getTargetDsid());

				// 增加数据下载方式
				hiveTable.set("importtype", jobInfo.getType());
				hiveTable.set("tableTypeGuid", jobInfo.getTableType());

				tableBasicInfoService.updateBasicInfo(hiveTable);
			}
			else {
				hiveTable = new TableBasicInfo();
				hiveTable.setTableGuid(UUID.randomUUID().toString());
				hiveTable.setTableName(jobInfo.getChineseTableName());
				hiveTable.setSqlTableName(hiveTablename);

				hiveTable.setTableType(0);
				hiveTable.setOrderNum(0);
				hiveTable.setDsID(jobInfo.getTargetDsid());
				
				// 增加数据下载方式
				hiveTable.set("importtype", jobInfo.getType());
				hiveTable.set("tableTypeGuid", jobInfo.getTableType());

				tableBasicInfoService.addBasicInfo(hiveTable);
				tableBasicInfoService.getDao().commitTransaction();    
			}

			// The id serves as the resource for rights, the owner of the field rows, and the job's
			// target table.
			String hiveTableid = String.valueOf(hiveTable.getTableID());
			if (!rightApi.checkHasRight(hiveTableid, jobInfo.getUserguid(), "","")) {
                rightApi.addRight(hiveTableid, "user", jobInfo.getUserguid());
			}

			List<Record> tableStructs = targetDbApi.getFieldsRecord(hiveTablename);
			List<Record> structList = readFileColumns(fileName, fenggefu, islietou);

			List<TableStruct> targetTableStructs = tableStructService.getTableStructList(String.valueOf(hiveTableid));

			// Old field rows are deleted first, so a rerun replaces them instead of adding
			// duplicates.
			if (!targetTableStructs.isEmpty()) {
				tableStructService.deleteTableStruct(String.valueOf(hiveTableid));
			}

			for (Record struct : tableStructs) {
				TableStruct t = new TableStruct();

				t.setFieldname(struct.getStr("columnname"));
				for (Record structRecord : structList) {
					// Table fields are matched to header columns ignoring case; a field with no
					// match keeps no Chinese name.
					if (struct.getStr("columnname").equalsIgnoreCase(structRecord.getStr("columnname"))) {
						t.setFieldchinesename(structRecord.getStr("chinesecolumnname"));
						break;
					}
				}
				t.setFieldtype(struct.getStr("columntype"));
				// Every field is registered with length 255, whatever the actual column.
				t.setFieldlength(255);
				t.setTableid(Integer.parseInt(hiveTableid));
				t.setIsforeignkey(false);
				t.setOrdernumingrid(0);
				t.setNotnull(false);
				t.setGridwidth(0);
				t.setGridmultirows(false);

				tableStructService.addStruct(t);
			}

			int tablecount = 0;
			// prestoDbApi is set only in the Presto branch; otherwise rows are counted through the
			// Hive API.
			if (prestoDbApi != null) {
				tablecount = prestoDbApi.getTableCount(hiveTablename);
			}
			else {
				tablecount = targetDbApi.getTableCount(hiveTablename);
			}
			jobInfo.setStatus(2);
			jobInfo.setTableCount(tablecount);// 数据量
			jobInfo.setTargetTable(hiveTableid);
			api.updateRecord(jobInfo);
		}
		catch (Exception e) {

			e.printStackTrace();
			jobInfo.setStatus(3);
			jobInfo.setTableCount(0);// 数据量
			jobInfo.setTargetTable("");
			api.updateRecord(jobInfo);
		}
		finally {
			tableBasicInfoService.getDao().close();
			tableStructService.getDao().close();
			importService.getDao().close();
		}
    }
    
    /**
     * 生成 DataX txtfilereader 读取端配置
     */
    public JSONObject getTxtfileReaderJson(String fileName, List<Record> fieldList, String fieldDelimiter,
            boolean skipHeader) {
        JSONObject json = new JSONObject();
        json.put("name", "txtfilereader");

        JSONObject parameter = new JSONObject();
        JSONArray pathArray = new JSONArray();
        pathArray.add(fileName);
        parameter.put("path", pathArray);
        parameter.put("encoding", "UTF-8");

        JSONArray columnArray = new JSONArray();
        for (int i = 0; i < fieldList.size(); i++) {
            JSONObject column = new JSONObject();
            column.put("index", i);
            column.put("type", "string");
            columnArray.add(column);
        }
        parameter.put("column", columnArray);
        parameter.put("fieldDelimiter", fieldDelimiter);
        parameter.put("skipHeader", skipHeader);
        json.put("parameter", parameter);
        return json;
    }
        
    /**
     * Builds one string column per header field. Excel files always take names from row 0 of the
     * first sheet, whatever skipHeader says. Text files split the first line using fieldDelimiter
     * as literal text. With skipHeader the cleaned header text names the columns;
     * otherwise they are column_0 to column_n-1. Any exception is printed and the columns read so
     * far are returned. So an empty file, a name without a dot, or a non-text header cell gives an
     * empty or short list.
     */
    @SuppressWarnings("resource")
	public List<Record> readFileColumns(String fileName, String fieldDelimiter, boolean skipHeader) {
        BufferedReader reader = null;
        List<Record> fieldList = new ArrayList<Record>();
        try {
            String fileExt = fileName.substring(fileName.lastIndexOf('.'));
            if (".xls".equals(fileExt) || ".xlsx".equals(fileExt)) {
				Workbook wb = readExcel(FileManagerUtil.createFile(fileName), fileExt);
                if (wb != null) {
                    Sheet sheet = wb.getSheetAt(0);
                    Row row = sheet.getRow(0);
                    // getLastCellNum is one past the last cell index, so the loop covers every
                    // cell up to the last; a missing cell throws and ends the list early.
                    for (int i = 0; i < row.getLastCellNum(); i++) {
						String column = row.getCell(i).getStringCellValue().replaceAll(regEx, "");
						Record col = new Record();
                        //改成字段名为中文拼音
                        col.set("columnname", ChineseToFirstLetterUtil.ChineseToFirstLetter(column));
                        col.set("chinesecolumnname", column);
                        col.set("columntype", "string");
                        fieldList.add(col);
                    }
                }
            }
            else {
				// Decoded with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
				String firstLine = reader.readLine();
				log.info("第一行："+firstLine);
				// Pattern.quote makes "|" split literally; String.split drops trailing empty
				// fields, so "a,b," with "," gives two columns, not three.
				String[] columns = firstLine.split(Pattern.quote(fieldDelimiter));
				if(skipHeader){
					for (int i = 0; i < columns.length; i++) {
						String column = columns[i].replaceAll(regEx, "");
						Record col = new Record();
						col.set("columnname", ChineseToFirstLetterUtil.ChineseToFirstLetter(column));
						//备份原字段名
						col.set("chinesecolumnname", column);
						col.set("columntype", "string");
						fieldList.add(col);
					}
				}else{
					// Only the header's field count is used here, e.g. three fields give column_0,
					// column_1 and column_2.
					for (int i = 0; i < columns.length; i++) {
						Record col = new Record();
						col.set("columnname", "column_"+i);
						//备份原字段名
						col.set("chinesecolumnname", "column_"+i);
						col.set("columntype", "string");
						fieldList.add(col);
					}
				}

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fieldList;
    }
    
    /**
     * 分隔符
     * @param fenggefu
     * @return
     */
	public String getSplit(String fenggefu) {
		String splitStr = fenggefu;
		if (StringUtil.isNotBlank(fenggefu)) {
			switch (fenggefu) {
				case "1":
					splitStr = " ";
					break;
				case "2":
					splitStr = "\t";
					break;
				case "3":
					splitStr = "|";
					break;
				case "4":
					splitStr = ",";
					break;
				case "5":
					splitStr = fenggefu;
					break;
				default:
					break;
			}
		}
		return splitStr;

    }
    
  //读取Excel
    public static Workbook readExcel(File file, String Suffix) {
        Workbook wb = null;
        if(file == null){
        	return null;            	
        }
        InputStream is = null;
        try {
        	is = new FileInputStream(file);
        	if(".xls".equals(Suffix)){
                wb = new HSSFWorkbook(is);
            }else if(".xlsx".equals(Suffix)){
                wb = new XSSFWorkbook(is);
            }else{
                wb = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
			e.printStackTrace();
        }finally {
	        if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
	        }
        }
        return wb;
    }
}
