/*
 * Builds and stores a Pentaho Kettle job, along with its transformations, that loads files from an
 * SFTP server into a database table. createFileFlow first settles the node and whether this is a
 * create or a modify. It then asks the get...Trans builders for TransMeta objects and saves each
 * one with saveMeta. Next it wires a JobMeta whose entries run those transformations by name, and
 * hands that job to insertJob. With exchangeModels "0", one transformation loads every downloaded
 * file. Otherwise the first run loads everything, and later runs list the downloaded files and
 * diff each one against its copy in a history folder, which the generated Java steps maintain
 * under the shared SFTP_LOCALPATH parameter.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entries.trans.JobEntryTrans;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * SFTP到数据表自动创建数据流程
 *
 */
public class SFTPToTableApiImpl extends BaseTemplate implements TemplateApi
{

    private Logger log = Logger.getLogger(this.getClass());

   /**
    * Returns a status message and does not throw. A missing node gives an early failure text. Any
    * exception while building gives the operation word plus the exception message. Otherwise it
    * returns the operation word plus the success word. fromDs.getServerName() must hold host:port,
    * and rowset must parse as an integer; if either does not, the failure path is taken.
    */
   @Override
    public String createFileFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromPath,
            String targetTable, DataBaseApi sourceDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, DxpScheduler dxpScheduler, String transModels, String exchangeModels,
            String afterFTP, String fileFilter, String groupid, String filetype, String splitCharacter,
            String textQualifier, String syncModels, String fulltransModel, List<ColumnLink> list, String rowset,
            int sizeLimit, int warnningNum, int memory, int outputCommitSize, int insertCommitSize)
    {

        // operatype is the prefix of every message returned below, and it switches to the modify
        // word once a stored flow is found.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        if (node == null)
        {
            return "创建失败！节点不存在";
        }
        DxpFlowInfo flowInfo = null;
        // isDagChild keeps its stored value when an existing flow is rebuilt, and it is passed to
        // both insertJob and the failure record in the catch block.
        Boolean isDagChild = false;
        // 判断新建还是修改
        if (StringUtil.isNotBlank(flowGuid))
        {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        // There are three cases. A flowGuid with a stored flow means modify. A blank flowGuid gets
        // a fresh UUID. A non-blank flowGuid with no stored flow is kept as given and treated as a
        // new flow.
        if (flowInfo == null)
        {
            if (StringUtil.isBlank(flowGuid))
            {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else
        {
            // The old configuration is deleted before anything new is built, so if building then
            // fails, only the record written in the catch block remains for this flowGuid.
            operatype = "修改";
            isDagChild = flowInfo.getIsDagChild();
            // 删除原流程配置信息
            flowInfoService.deleteFlowById(flowGuid);
        }
        // The job entries refer to the transformations by these same strings, so saveMeta and
        // createTrans must receive identical names. For example, flowName "orders" gives "orders_"
        // plus the full-load word.
        String jobName = flowName + "_" + fromPath;
        String fullTransName = flowName + "_" + "全量抽取";
        String getFileTransName = flowName + "_" + "获取增量文件";
        String fileCompareTransName = flowName + "_" + "文件比对";
        try
        {
            // 目标库
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            // This one-element list is installed on each transformation with setDatabases, which
            // registers the target connection that the output, insert/update and sync steps write
            // through.
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            databaseMetaList.add(targetDbMeta);
            String targetSchemaName = targetDbApi.getSchemaName();
            PluginRegistry plugin = PluginRegistry.getInstance();
            // targetTable and list are replaced by what targetDbApi returns, and the returned
            // values, not the caller's, feed every step below.
            targetTable = targetDbApi.getTableName(targetTable);
            list = targetDbApi.getFieldName(list);
            // 1.创建trans
            // 获取全量Trans的meta
            if ("0".equals(exchangeModels))
            {
                // Mode "0" builds a single transformation whose constant chooses between
                // truncate-and-load, plain load and insert/update. No history copy or comparison
                // transformation is built for it.
                TransMeta meta = getFullSyncTrans(fullTransName, fromPath, targetTable, targetSchemaName, fulltransModel,
                        filetype, databaseMetaList, plugin, targetDbMeta, list, splitCharacter, textQualifier, flowGuid,rowset,
                        outputCommitSize, insertCommitSize);
                meta.getXML();
                saveMeta(meta, fullTransName, flowGuid, flowInfoService, frameAttachInfoNewService);
            }
            else
            {
                // 获取全量Trans的meta
                TransMeta meta = getFullTrans(fullTransName, fromPath, targetTable, targetSchemaName, fulltransModel,
                        filetype, databaseMetaList, plugin, targetDbMeta, list, splitCharacter, textQualifier, flowGuid,rowset,
                        outputCommitSize, insertCommitSize);
                // 保存Transformeta
                meta.getXML();
                saveMeta(meta, fullTransName, flowGuid, flowInfoService, frameAttachInfoNewService);

                // The other modes save three transformations: the first-run full load, the file
                // lister, and the per-file comparison. All three are saved under the names the job
                // entries below use.
                TransMeta meta1 = getGetFileTrans(getFileTransName, plugin, flowGuid,rowset,filetype);
                // 保存Transformeta
                saveMeta(meta1, getFileTransName, flowGuid, flowInfoService, frameAttachInfoNewService);

                TransMeta meta2 = getFileCompareTrans(fileCompareTransName, fromPath, targetTable, targetSchemaName,
                        fulltransModel, filetype, databaseMetaList, plugin, targetDbMeta, list, syncModels,
                        splitCharacter, textQualifier, flowGuid,rowset,outputCommitSize,insertCommitSize);
                // 保存Transformeta
                saveMeta(meta2, fileCompareTransName, flowGuid, flowInfoService, frameAttachInfoNewService);

            }

            // 2.创建job
            Map<String, String> paramterValues = new HashMap<String, String>();
            // These job parameters are visible to every entry and transformation. Both paths sit
            // under the deployed application's jobruntemp folder and are keyed by flowGuid, so
            // each flow gets its own area; for flowGuid "abc", SFTP_LOCALPATH ends in
            // jobruntemp/abc/local.
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            paramterValues.put("SFTP_LOCALPATH", new StringBuilder().append(ClassPathUtil.getDeployWarPath())
                    .append("jobruntemp").append("/").append(flowGuid).append("/").append("local").toString());
            // In this class SFTP_MD5PATH is only checked for existence, and its presence is what
            // sends the incremental job down the comparison branch.
            paramterValues.put("SFTP_MD5PATH", new StringBuilder().append(ClassPathUtil.getDeployWarPath())
                    .append("jobruntemp").append("/").append(flowGuid).append("/").append("sftp_download.properties")
                    .toString());
            

            // 生成job xml
            String dataSource = fromDs.getDsName();
            // Splitting "host:22" gives the host "host" and the port "22". A value with no colon
            // makes index 1 throw ArrayIndexOutOfBoundsException, which the catch below turns into
            // a failure message.
            String servername = fromDs.getServerName().split(":")[0];
            String serverport = fromDs.getServerName().split(":")[1];
            String username = fromDs.getLoginUser();
            String password = fromDs.getLoginPwd();
            // destinationFolder stays empty unless afterFTP is "1".
            String destinationFolder = "";
            // 如果需要传输成功后进行备份
            if ("1".equals(afterFTP))
            {
                // The backup folder is fromPath with one trailing slash removed, plus "_back".
                // Both "/in/" and "/in" give "/in_back".
                if (fromPath.endsWith("/"))
                {
                    destinationFolder = fromPath.substring(0, fromPath.length() - 1) + "_back";
                }
                else
                {
                    destinationFolder = fromPath + "_back";
                }

            }
            // The JobMeta carries the parameters built above, so ${SFTP_LOCALPATH} and
            // ${SFTP_MD5PATH} in the entries below resolve to those paths.
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            if ("0".equals(exchangeModels))
            {
                // This is a linear job: start, download into the local folder, run the full-sync
                // transformation, then success. Only the hop out of start passes true as its first
                // flag.
                JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
                String targetPath = "${SFTP_LOCALPATH}";
                JobEntryCopy sftpDownload = JobAssemblyUtil.createSFTPSDownload(jobMeta, "SFTP文件下载",
                        dataSource, servername, serverport, username, password, fromPath, targetPath, fileFilter,
                        afterFTP, destinationFolder,sizeLimit,warnningNum, 200, 300);
                // ${Internal.Entry.Current.Directory}/ makes the entry look for the transformation
                // in the job's own directory, under the name saved earlier.
                JobEntryCopy fullTrans = JobAssemblyUtil.createTrans(jobMeta, fullTransName, fullTransName,
                        "${Internal.Entry.Current.Directory}/", 300, 300);
                JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 400, 300);
                JobAssemblyUtil.createJobHop(jobMeta, start, sftpDownload, true, true);
                JobAssemblyUtil.createJobHop(jobMeta, sftpDownload, fullTrans, false, true);
                JobAssemblyUtil.createJobHop(jobMeta, fullTrans, success, false, true);
            }
            else
            {
                // This is a branching job. The file-exists check picks between a first-run path
                // (download, then full load) and a repeat path (download, list files, then compare
                // each file). Both downloads use the same local folder and filter.
                JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
                String fileName = "${SFTP_MD5PATH}";
                JobEntryCopy checkFile = JobAssemblyUtil.createFileExists(jobMeta, "检测临时文件是否存在",
                        fileName, 200, 300);
                String targetPath = "${SFTP_LOCALPATH}";
                JobEntryCopy sftpDownload1 = JobAssemblyUtil.createSFTPSDownload(jobMeta, "SFTP文件下载1",
                        dataSource, servername, serverport, username, password, fromPath, targetPath, fileFilter,
                        afterFTP, destinationFolder, sizeLimit,warnningNum, 300, 300);
                // sftpDownload2 repeats the settings of sftpDownload1 under another name, so each
                // branch has its own download entry and its own hops.
                JobEntryCopy sftpDownload2 = JobAssemblyUtil.createSFTPSDownload(jobMeta, "SFTP文件下载2",
                        dataSource, servername, serverport, username, password, fromPath, targetPath, fileFilter,
                        afterFTP, destinationFolder, sizeLimit,warnningNum, 300, 400);
                JobEntryCopy fullTrans = JobAssemblyUtil.createTrans(jobMeta, fullTransName, fullTransName,
                        "${Internal.Entry.Current.Directory}/", 400, 300);
                JobEntryCopy getFileTrans = JobAssemblyUtil.createTrans(jobMeta, getFileTransName, getFileTransName,
                        "${Internal.Entry.Current.Directory}/", 400, 400);
                JobEntryCopy fileCompareTrans = JobAssemblyUtil.createTrans(jobMeta, fileCompareTransName,
                        fileCompareTransName, "${Internal.Entry.Current.Directory}/", 500, 400);
                // setExecPerRow makes the comparison transformation run once for each result row
                // the file lister leaves behind, that is once per downloaded file. That is how its
                // rows-from-result step sees one filename pair at a time.
                JobEntryTrans trnas = (JobEntryTrans) fileCompareTrans.getEntry();
                trnas.setExecPerRow(true);
                fileCompareTrans.setEntry(trnas);

                JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
                JobAssemblyUtil.createJobHop(jobMeta, start, checkFile, true, true);

                // 检测无临时文件，正常执行首次全量
                JobAssemblyUtil.createJobHop(jobMeta, checkFile, sftpDownload1, false, false);
                // 检测有临时文件则再次执行同步
                JobAssemblyUtil.createJobHop(jobMeta, checkFile, sftpDownload2, false, true);
                // Both branches end at the single success entry. Every hop after checkFile passes
                // false as its first flag and true as its last.
                JobAssemblyUtil.createJobHop(jobMeta, sftpDownload1, fullTrans, false, true);
                JobAssemblyUtil.createJobHop(jobMeta, sftpDownload2, getFileTrans, false, true);
                JobAssemblyUtil.createJobHop(jobMeta, getFileTrans, fileCompareTrans, false, true);
                JobAssemblyUtil.createJobHop(jobMeta, fullTrans, success, false, true);
                JobAssemblyUtil.createJobHop(jobMeta, fileCompareTrans, success, false, true);
            }

            // 4.保存流程配置数据
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);

        }
        catch (Exception e)
        {
            // On any failure the flow is still stored through insertFlowInfo, with the caller's
            // config, group and data-source ids, so a modified flow whose old configuration was
            // deleted above keeps a record. The returned message carries the exception text.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid, "01",
                    flowConfig, "", groupid, hdpType, "", "2", null, 3, 0, memory, fromDs.getDsID(), targetDs.getDsID(),
                    isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }
    

    /**
     * Reports the file integration type constant for this template.
     */
    @Override
    protected String getIntegrationType()
    {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_FILE;
    }

    /**
     * Builds the first-run full-load transformation. It reads the files under ${SFTP_LOCALPATH}
     * (Excel when filetype is "1", otherwise delimited text using splitCharacter and
     * textQualifier), tags each row with a constant, and routes it through Switch/Case. Rows are
     * then written and logged, and the generated Java step moves each processed file to the
     * history folder, which gives later comparisons their baseline.
     */
    protected TransMeta getFullTrans(String transName, String fromPath, String targetTable, String targetSchemaName,
            String fulltransModel, String filetype, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta targetDbMeta, List<ColumnLink> list, String splitCharacter, String textQualifier, String flowGuid, String rowset,
            int outputCommitSize, int insertCommitSize)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);

        // 文件输入

        StepMeta inputStep = null;
        String filepath = "${SFTP_LOCALPATH}";
        if ("1".equals(filetype))
        {
            inputStep = TransAssemblyUtil.createExcelInputMeta(meta, plugin, "Excel输入", list, filepath, false, null,
                    null, "currentFilename", 100, 300);
        }
        else
        {
            inputStep = TransAssemblyUtil.createTextInputMeta(meta, plugin, "文本文件输入", list, filepath, false, null,
                    null, splitCharacter, textQualifier, "currentFilename", "currentFilePath", 100, 300);
        }

        // 增加常量
        int x = 100;
        List<Record> constants = new ArrayList<Record>();
        // The SwitchCase value is fixed to full_notruncate here, so Switch/Case sends every row to
        // the table output step and none to insert/update. fulltransModel only decides truncation
        // below.
        Record constant1 = new Record();
        constant1.put("fieldName", "SwitchCase");
        constant1.put("fieldType", "String");
        constant1.put("fieldFormat", "");
        constant1.put("value", "full_notruncate");
        constants.add(constant1);

        StepMeta addConstant = TransAssemblyUtil.createConstant(meta, plugin, "增加常量", constants, x + 100, 300);

        Boolean truncate = false;
        String tableOutPutName = "全量推送（不裁剪表）";
        // Only the exact string full_truncate enables truncation and renames the output step. Any
        // other value, including blank or null, loads without truncating.
        if ("full_truncate".equals(fulltransModel))
        {
            truncate = true;
            tableOutPutName = "全量推送（裁剪表）";
        }
        else
        {
            truncate = false;
        }

        // 表输出
        StepMeta tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName, targetDbMeta,
                targetSchemaName, outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 300, 200);
        // 错误节点
        StepMeta tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName + " remedy",
                targetDbMeta, targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 500, 200);

        // switch case组件
        List<Record> caseTargets = new ArrayList<Record>();
        // Case targets are matched by step name, so caseTargetStepname must equal the name given
        // to createTableOutput. full_truncate and full_notruncate both point at that one step,
        // whichever name it was given.
        Record caseTarget1 = new Record();
        caseTarget1.put("caseValue", "full_truncate");
        caseTarget1.put("caseTargetStepname", tableOutPutName);
        Record caseTarget2 = new Record();
        caseTarget2.put("caseValue", "full_insert_update");
        caseTarget2.put("caseTargetStepname", "插入/更新");
        Record caseTarget3 = new Record();
        caseTarget3.put("caseValue", "full_notruncate");
        caseTarget3.put("caseTargetStepname", tableOutPutName);

        caseTargets.add(caseTarget1);
        caseTargets.add(caseTarget2);
        caseTargets.add(caseTarget3);

        StepMeta switchCase = TransAssemblyUtil.createSwitchCase(meta, plugin, "Switch / Case", "SwitchCase", 2, false,
                null, caseTargets, x + 200, 300);

        // 插入更新组件
        // 主键字段
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        // Key columns are the mapped fields flagged as primary key, compared with "=". If list has
        // no key column, insert/update receives an empty key list.
        for (ColumnLink clink : list)
        {
            if (clink.getIsPk())
            {
                KeyLink klink = new KeyLink();
                klink.setSourceField1(clink.getSourceField());
                klink.setTargetField(clink.getTargetField());
                klink.setComparator("=");
                keycolumns.add(klink);
            }
        }

        StepMeta insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 300, 400);

        // 转换状态日志1
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromPath, 1, 0, list,
                x + 400, 300);
        // 转换状态日志2
        ArrayList<ColumnLink> translink = new ArrayList<ColumnLink>();

        translink.addAll(list);
        // translink is copied before dierrormsg is appended, so the extra column reaches only
        // status log 2, and list keeps its original columns for the other steps.
        List<ColumnLink> translinks = (List<ColumnLink>) translink.clone();
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translinks.add(tlink);

        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromPath, 2, 0,
                translinks, x + 500, 400);

        // java代码迁移文件
        String javaCodeForFile = "import java.io.File;\r\n"
                + "import java.nio.file.Paths;\r\n"
                + "import java.nio.file.StandardCopyOption;\r\n"
                + "import java.nio.file.Files;\r\n"
                + "import java.io.IOException;\r\n"
                + "\r\n"
                + "private String lastFilename;\r\n"
                + "private String currentFilename;\r\n"
                + "private String fromPath;\r\n"
                + "private String toPath;\r\n"
                + "public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {\r\n"
                + "\r\n" + "\t\tObject[] r = getRow();\r\n" + "\r\n" + "\t\t  if (first) {\r\n"
                + "\t\t    first = false;\r\n";
        // The generated step needs a full path. For Excel the currentFilename field is used as it
        // is; for text the path field and the name field are joined with "/".
        if ("1".equals(filetype))
        {
            javaCodeForFile += "\t\t\tcurrentFilename = get(Fields.In, \"currentFilename\").getString(r);\r\n";
        }
        else
        {
            javaCodeForFile += "\t\t\tcurrentFilename = get(Fields.In, \"currentFilepath\").getString(r)+\"/\"+get(Fields.In, \"currentFilename\").getString(r);\r\n";
        }
        javaCodeForFile+=	 "\t\t\tlastFilename = get(Fields.In, \"currentFilename\").getString(r);\r\n"
                        + "\t\t  }\r\n"
                		+ "\r\n"
                        + "\t\t  if(r!=null){\r\n";
        if ("1".equals(filetype))
        {
            javaCodeForFile += "\t\t\tcurrentFilename = get(Fields.In, \"currentFilename\").getString(r);\r\n";
        }
        else
        {
            javaCodeForFile += "\t\t\tcurrentFilename = get(Fields.In, \"currentFilepath\").getString(r)+\"/\"+get(Fields.In, \"currentFilename\").getString(r);\r\n";
        } 
        // The generated logic remembers the previous row's file. Whenever the file changes, it
        // moves the finished file to the same path with "local" replaced by "history", replacing
        // any existing copy and creating folders when needed; after the last row it moves the
        // final file the same way. String.replace swaps every "local" in the path, so
        // .../abc/local/a.csv becomes .../abc/history/a.csv.
        javaCodeForFile+= "\t\t\tif(!lastFilename.equals(currentFilename)){\r\n"
				+ "\t\t\t\tfromPath\t=\tlastFilename;\r\n"
				+ "\t\t\t\ttoPath\t=\tfromPath.replace(\"local\",\"history\");\r\n"
				+ "\t\t\t\tFile file = new File(fromPath);\r\n"
				+ "\t\t   \t\tFile toFile=new File(toPath);  \r\n"
				+ "\t\t    \tif (toFile.exists()){\r\n"
				+ "\t\t    \t\ttoFile.delete(); \r\n"
			    + "\t\t       \t file.renameTo(toFile); \r\n"
			    + "\t\t    \t} else{\r\n"
			    + "\t\t    \t\tString name = toFile.getName();\r\n"
				+ "\t\t\t\t\tString path = toPath.replace(name,\"\");\r\n"
				+ "\t\t\t\t\tFile pathf = new File(path);\r\n"
				+ "\t\t\t\t\tpathf.mkdirs();\r\n"
				+ "\t\t\t\t\ttry {\r\n"
				+ "\t\t\t\t\t\tFiles.move(Paths.get(fromPath), Paths.get(toPath), StandardCopyOption.REPLACE_EXISTING);\r\n"
				+ "\t\t\t\t\t} catch (IOException e) {\r\n"
				+ "\t\t\t\t\t\te.printStackTrace();\r\n"
				+ "\t\t\t\t\t}\r\n"
			    + "\t\t   \t\t }   \r\n"
			    + "\t\t\t\tlastFilename = currentFilename;\r\n"
			    + "\t\t\t\t}\r\n" 
				+ "\t\t\t\r\n"
				+ "\t\t\t}\r\n" 
				+ "\t\t \r\n"
                + "\t\t  if (r == null) {\r\n"
				+ "            fromPath\t=\tcurrentFilename;\r\n"
				+ "\t\t\ttoPath\t=\tfromPath.replace(\"local\",\"history\");\r\n"
				+ "\t\t    File file = new File(fromPath);\r\n"
				+ "\t\t    File toFile=new File(toPath);  \r\n"
				+ "\t\t    if (toFile.exists()){\r\n"
				+ "\t\t    \ttoFile.delete(); \r\n"
			    + "\t\t        file.renameTo(toFile); \r\n"
			    + "\t\t    } else{\r\n"
			    + "\t\t    \tString name = toFile.getName();\r\n"
				+ "\t\t\t\tString path = toPath.replace(name,\"\");\r\n"
				+ "\t\t\t\tFile pathf = new File(path);\r\n"
				+ "\t\t\t\tpathf.mkdirs();\r\n"
				+ "\t\t\t\ttry {\r\n"
				+ "\t\t\t\t\tFiles.move(Paths.get(fromPath), Paths.get(toPath), StandardCopyOption.REPLACE_EXISTING);\r\n"
				+ "\t\t\t\t} catch (IOException e) {\r\n"
				+ "\t\t\t\t\te.printStackTrace();\r\n"
				+ "\t\t\t\t}\r\n"
			    + "\t\t    }         \r\n"
				+ "\t\t    setOutputDone();\r\n"
				+ "\r\n"
				+ "\t\t    return false;\r\n"
				+ "\t\t  }\r\n"
				+ "\r\n"
				+ "\t\t  return true;\r\n"
				+ "\t}";

        // The move step takes its rows from status log 1, so a file is moved only after its rows
        // have passed the output steps. The last file is moved when input ends.
        StepMeta javaCodeForStep = TransAssemblyUtil.createJavaCode(meta, plugin, "java代码迁移文件", javaCodeForFile, null,
                x + 600, 300);

        // 定义跳
        TransAssemblyUtil.createTransHop(meta, inputStep, addConstant);
        TransAssemblyUtil.createTransHop(meta, addConstant, switchCase);
        TransAssemblyUtil.createTransHop(meta, switchCase, tableOutput);
        TransAssemblyUtil.createTransHop(meta, switchCase, insertUpdate);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
        TransAssemblyUtil.createTransHop(meta, tranStatusLog1, javaCodeForStep);
        // 定义错误输出
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null, null);
        // This is the error chain. Rows that the batched table output rejects go to the remedy
        // step, which writes to the same table with commit size 1 and no truncation, so each row
        // is retried alone. Rows that the remedy or insert/update still rejects reach status log
        // 2, with the error text in dierrormsg.
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null, null);
        TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }
    
    /**
     * Builds the file lister. One generated row triggers a Java step that walks ${SFTP_LOCALPATH}
     * recursively and emits one row per matching file, holding its absolute filename and its
     * history path. "Copy rows to result" then hands these rows to the job, which runs the
     * comparison once per row.
     */
    protected TransMeta getGetFileTrans(String transName, PluginRegistry plugin, String flowGuid, String rowset, String filetype)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));

        // 生成记录
        StepMeta generateRows = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", null, 100, 300);

        // 获取文件名称java代码文件
        String javaCode = "import java.io.File;\r\n" + "\r\n"
                + "public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {\r\n"
                + "  if (first) {\r\n" 
        		+ "    first = false;\r\n" + "  }\r\n" 
                + "  \r\n" 
        		+ "  Object[] r = getRow();\r\n" + "  \r\n" + "  if (r == null) {\r\n" 
                + "    setOutputDone();\r\n"
        		+ "    return false;\r\n" 
                + "  }\r\n"
                + "  r = createOutputRow(r, data.outputRowMeta.size());\r\n" 
                + "\r\n"
                + "  try{\r\n"
                + "  String localpath= getVariable(\"SFTP_LOCALPATH\", \"\");"
                + "\tgetAllFileName(localpath,r);\r\n" + "\r\n" + "  } catch(Exception e){\r\n" + "\t\te.printStackTrace();\r\n"
                + "  }\r\n" + "  return true;\r\n" + "}\r\n" + "\r\n"
                + "public void getAllFileName(String path,Object[] r) throws Exception{\r\n"
                + "        boolean flag = false;\r\n" 
        		+ "        File file = new File(path);\r\n"
                + "        File[] tempList = file.listFiles();\r\n"
                + "        for (int i = 0; i < tempList.length; i++) {\r\n" + "            if (tempList[i].isFile()) {\r\n"
                + "\t\t\t\tString filename = tempList[i].getAbsolutePath();\r\n";
        // The extension filter is case-sensitive. filetype "1" keeps .xlsx and .xls, and any other
        // value keeps .txt and .csv, so a file named a.CSV is skipped.
        if("1".equals(filetype)) {
        	javaCode+="               if(filename.endsWith(\".xlsx\")||filename.endsWith(\".xls\")){ ";
        }else {
        	javaCode+="               if(filename.endsWith(\".txt\")||filename.endsWith(\".csv\")){ ";
        }
        // hisFilename swaps only a whole "local" path segment, written with either separator, so
        // .../abc/local/sub/a.csv gives .../abc/history/sub/a.csv. Errors while listing, such as a
        // missing folder, where listFiles returns null, are printed, and the step still returns
        // true.
        javaCode+= "\t\t\t\t  String hisFilename = filename.replace(\"\\\\local\\\\\",\"\\\\history\\\\\").replace(\"/local/\",\"/history/\");\r\n"
				+ "  \t\t\t\t  Object[] outputRow = createOutputRow(r, data.outputRowMeta.size());\r\n"
				+ "  \t\t\t\t  get(Fields.Out, \"filename\").setValue(outputRow, filename);\r\n"
				+ "  \t\t\t\t  get(Fields.Out, \"hisFilename\").setValue(outputRow, hisFilename);\r\n"
				+ "  \t\t\t\t  putRow(data.outputRowMeta, outputRow);}\r\n" 
                + "            }else {\r\n"
                + "                getAllFileName(tempList[i].getAbsolutePath(),r);\r\n" + "            }\r\n" + "        }\r\n"
                + "\t\treturn;\r\n" + "}";

        // filename and hisFilename are declared as the Java step's output fields, and the
        // comparison transformation reads these same two names back from the result rows.
        List<ColumnLink> list = new ArrayList<ColumnLink>();
        ColumnLink filelink = new ColumnLink();
        filelink.setSourceField("filename");
        ColumnLink hisFilelink = new ColumnLink();
        hisFilelink.setSourceField("hisFilename");

        list.add(filelink);
        list.add(hisFilelink);

        StepMeta javaCodeStep = TransAssemblyUtil.createJavaCode(meta, plugin, "java代码", javaCode, list, 200, 300);

        // 复制记录到结果
        StepMeta rowsToResult = TransAssemblyUtil.createRowsToResult(meta, plugin, "复制记录到结果", 300, 300);

        // 定义跳
        TransAssemblyUtil.createTransHop(meta, generateRows, javaCodeStep);
        TransAssemblyUtil.createTransHop(meta, javaCodeStep, rowsToResult);

        return meta;
    }
    
    /**
     * Builds the per-file comparison that the job runs once per result row. The filename pair
     * becomes transformation variables, and the new file and its history copy are read and sorted
     * by key. They are merged into rows flagged as new, changed, deleted or identical, and the
     * sync step applies the flags selected by syncModels to the target table. At the end, the new
     * file replaces its history copy.
     */
    protected TransMeta getFileCompareTrans(String transName, String fromPath, String targetTable,
            String targetSchemaName, String fulltransModel, String filetype, List<DatabaseMeta> databaseMetaList,
            PluginRegistry plugin, DatabaseMeta targetDbMeta, List<ColumnLink> list, String syncModels,
            String splitCharacter, String textQualifier, String flowGuid ,String rowset,
            int outputCommitSize, int insertCommitSize)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);

        // 从结果获取记录组件
        List<Record> result = new ArrayList<Record>();
        Record fileRec = new Record();
        // These field names must match the filename and hisFilename fields emitted by the file
        // lister's Java step.
        fileRec.set("fieldname", "filename");
        fileRec.set("fieldType", 2);
        fileRec.set("fieldLength", 255);
        fileRec.set("fieldPrecision", 0);
        Record hisFileRec = new Record();
        hisFileRec.set("fieldname", "hisFilename");
        hisFileRec.set("fieldType", 2);
        hisFileRec.set("fieldLength", 255);
        hisFileRec.set("fieldPrecision", 0);
        result.add(fileRec);
        result.add(hisFileRec);
        StepMeta rowsFromResult = TransAssemblyUtil.createRowsFromResult(meta, plugin, "从结果获取记录组件", result, 100, 300);
        int x = 100;
        //设置增量检测是否存在java代码，将文件名称设置为转换变量，以便于其它组件引用
		String javaCode ="public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {\r\n"
				+ "  if (first) {\r\n"
				+ "    first = false;\r\n"
				+ "  }\r\n"
				+ "\r\n"
				+ "  Object[] r = getRow();\r\n"
				+ "\r\n"
				+ "  if (r == null) {\r\n"
				+ "    setOutputDone();\r\n"
				+ "    return false;\r\n"
				+ "  }\r\n"
				+ "\r\n"
				+ "  getTrans().setVariable(\"filename\", get(Fields.In, \"filename\").getString(r));\r\n"
				+ "  getTrans().setVariable(\"hisFilename\", get(Fields.In, \"hisFilename\").getString(r));\r\n"
				+ "\r\n"
				+ "  putRow(data.outputRowMeta, r);\r\n"
				+ "\r\n"
				+ "  return true;\r\n"
				+ "}";
        //java组件初始状态与文本文件输出/Excel 输出存在一个disable hop(禁用跳)，大多数组件是由上一组件的输出驱动，由该组件的输入所控制。而由Text File Input、generate rows之类只生成行的组件是例外，这类组件完全由输入值所控制，试图通过前一组件来输入值，没有效果。如果要对这些组件启用前一组件输出控制，就需要disable hop，单击“disable hop”，然后这条线将消失（变蓝），再点击 disable hop，将再次启用（变黑）
		StepMeta javaCodeStep = TransAssemblyUtil.createJavaCode(meta, plugin, "java代码", javaCode, null, x + 100,
				300);

        // Both inputs take their file from a field of the Java step's rows instead of a fixed
        // path: filename for input 1 (the new download) and hisFilename for input 2 (the previous
        // copy).
        StepMeta inputStep1 = null;
        StepMeta inputStep2 = null;
        // 输入1,输入2
        if ("1".equals(filetype))
        {
            inputStep1 = TransAssemblyUtil.createExcelInputMeta(meta, plugin, "Excel输入1", list, null, true, javaCodeStep,
                    "filename", null, x + 200, 250);
            inputStep2 = TransAssemblyUtil.createExcelInputMeta(meta, plugin, "Excel输入2", list, null, true, javaCodeStep,
                    "hisFilename", null, x + 200, 350);
        }
        else
        {
            inputStep1 = TransAssemblyUtil.createTextInputMeta(meta, plugin, "文本文件输入1", list, null, true, javaCodeStep,
                    "filename", splitCharacter, textQualifier, "currentFilename", "currentFilepath", x + 200, 250);
            inputStep2 = TransAssemblyUtil.createTextInputMeta(meta, plugin, "文本文件输入2", list, null, true, javaCodeStep,
                    "hisFilename", splitCharacter, textQualifier, "currentFilename", "currentFilepath", x + 200,
                    350);
        }

        // 排序组件1，2
        List<Record> sortFields = new ArrayList<Record>();
        // Sort keys are the primary-key fields in list order, ascending and case-insensitive.
        // Merge Rows needs both streams sorted on the same keys to pair rows correctly.
        for (ColumnLink clink : list)
        {
            if (clink.getIsPk())
            {
                Record sortField = new Record();
                sortField.set("fieldName", clink.getSourceField());
                sortField.set("ascending", true);
                sortField.set("caseSensitive", false);
                sortField.set("collator_enabled", false);
                sortField.set("collator_strength", 0);
                sortField.set("presorted", false);
                sortFields.add(sortField);
            }
        }
        // Both sorts get the same sortFields list, so the two streams reach the merge ordered
        // identically.
        StepMeta sortRows1 = TransAssemblyUtil.createSortRows(meta, plugin, "排序记录1", "out", "%%java.io.tmpdir%%", "1000000",
                null, false, false, sortFields, x + 300, 250);
        StepMeta sortRows2 = TransAssemblyUtil.createSortRows(meta, plugin, "排序记录2", "out", "%%java.io.tmpdir%%", "1000000",
                null, false, false, sortFields, x + 300, 350);
		// sortRows2 (the history copy) is passed before sortRows1 (the new file), and flagfield
		// receives the merge result for each row.
		StepMeta mergeRows = TransAssemblyUtil.createMergeRowsMeta(meta, plugin, "合并记录",
				sortFields, list, "flagfield",sortRows2,sortRows1, x + 400, 300);
		

		List<KeyLink> keycolumns = new ArrayList<KeyLink>();
		for (ColumnLink clink : list)
		{
			if (clink.getIsPk())
			{
				KeyLink klink = new KeyLink();
				klink.setSourceField1(clink.getSourceField());
				klink.setTargetField(clink.getTargetField());
				klink.setComparator("=");
				keycolumns.add(klink);
			}
		}

		// syncModels is tested for the letters I, U and D anywhere in the string, and each letter
		// present sets the matching merge flag value. For "IU", insert becomes "new" and update
		// "changed", while delete stays empty.
		String insert = "";
		String update = "";
		String delete = "";
		
        
		if (syncModels.contains("I"))
		{
			insert = "new";
		}
		if (syncModels.contains("U"))
		{
			update = "changed";
		}
		if (syncModels.contains("D"))
		{
			delete = "deleted";
		}

		
		StepMeta epointSynMeta = TransAssemblyUtil.createEpointSynchronizeAfterMerge(meta, plugin, "EPOINT数据同步", targetDbMeta, targetSchemaName,
				targetTable, insertCommitSize,false, keycolumns, list, "flagfield", insert, update,
				delete,true,x + 500, 300);

		
		// java代码迁移文件
		String javaCodeForFile = "import java.io.File;\r\n" + 
				"import java.nio.file.Paths;\r\n" + 
				"import java.nio.file.StandardCopyOption;\r\n" + 
				"import java.nio.file.Files;\r\n" + 
				"import java.io.IOException;\r\n" + 
				"\r\n" + 
				"\r\n" + 
				"private String fromPath;\r\n" + 
				"private String toPath;\r\n" + 
				"public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {\r\n" + 
				"\r\n" + 
				"\t\tObject[] r = getRow();\r\n" + 
				"\r\n" + 
				"\t\t  if (first) {\r\n" + 
				"\t\t    first = false;\r\n" + 
				"\t\t\tfromPath\t=\tgetTrans().getVariable(\"filename\");\r\n" + 
				"\t\t\ttoPath\t=\tgetTrans().getVariable(\"hisFilename\");\r\n" + 
				"\t\t  }\r\n" + 
				"\t\t \r\n" + 
				"\t\t  if (r == null) {\r\n" + 
				"\t\t    setOutputDone();\r\n" + 
				"\t\t    File file = new File(fromPath);\r\n" + 
				"\t\t    File toFile=new File(toPath);  \r\n" + 
				"\t\t    if (toFile.exists()){\r\n" + 
				"\t\t    \ttoFile.delete(); \r\n" + 
				"\t\t        file.renameTo(toFile); \r\n" + 
				"\t\t    } else{\r\n" + 
				"\t\t    \tString name = toFile.getName();\r\n" + 
				"\t\t\t\tString path = toPath.replace(name,\"\");\r\n" + 
				"\t\t\t\tFile pathf = new File(path);\r\n" + 
				"\t\t\t\tpathf.mkdirs();\r\n" + 
				"\t\t\t\ttry {\r\n" + 
				"\t\t\t\t\tFiles.move(Paths.get(fromPath), Paths.get(toPath), StandardCopyOption.REPLACE_EXISTING);\r\n" + 
				"\t\t\t\t} catch (IOException e) {\r\n" + 
				"\t\t\t\t\te.printStackTrace();\r\n" + 
				"\t\t\t\t}\r\n" + 
				"\t\t    }         \r\n" + 
				"\r\n" + 
				"\t\t    return false;\r\n" + 
				"\t\t  }\r\n" + 
				"\r\n" + 
				"\t\t  return true;\r\n" + 
				"\t}\r\n" + 
				"";
		// The move step reads the filename and hisFilename variables on its first row. When its
		// input ends, it moves the new file over the history copy, creating folders when needed,
		// so the next comparison uses this file as its baseline.
		StepMeta javaCodeForStep = TransAssemblyUtil.createJavaCode(meta, plugin,"java代码迁移文件", javaCodeForFile, null, x + 700, 300);
		 // 转换状态日志1
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromPath, 1, 0, list,
                x + 600, 300);
        // 转换状态日志2
        
        List<ColumnLink> translink = list;
        // translink refers to list itself, so appending dierrormsg also changes list as the caller
        // sees it.
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);

        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromPath, 2, 0, translink,
                x + 500, 400);
        
        // 定义跳
        TransAssemblyUtil.createTransHop(meta, rowsFromResult, javaCodeStep);
        // setDistributes(false) makes the Java step copy each row to both inputs instead of
        // alternating between them, so both file reads receive the filename pair.
        javaCodeStep.setDistributes(false);
        TransAssemblyUtil.createTransHop(meta, javaCodeStep, inputStep1);
        TransAssemblyUtil.createTransHop(meta, javaCodeStep, inputStep2);
        TransAssemblyUtil.createTransHop(meta, inputStep1, sortRows1);
        TransAssemblyUtil.createTransHop(meta, inputStep2, sortRows2);
		TransAssemblyUtil.createTransHop(meta, sortRows1, mergeRows);
		TransAssemblyUtil.createTransHop(meta, sortRows2, mergeRows);
		TransAssemblyUtil.createTransHop(meta, mergeRows, epointSynMeta);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog2);
        // Only status log 1 feeds the move step, so the file is moved once that branch has
        // finished.
        TransAssemblyUtil.createTransHop(meta, tranStatusLog1, javaCodeForStep);

        // 定义错误输出
        TransAssemblyUtil.createStepErrorMeta(meta, epointSynMeta, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }
    
    /**
     * Builds the single transformation used when exchangeModels is "0". It has the same read,
     * route and error chain as getFullTrans, but no file-moving step, and the routing constant
     * comes from fulltransModel.
     */
    protected TransMeta getFullSyncTrans(String transName, String fromPath, String targetTable, String targetSchemaName,
            String fulltransModel, String filetype, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta targetDbMeta, List<ColumnLink> list, String splitCharacter, String textQualifier, String flowGuid, String rowset,
            int outputCommitSize, int insertCommitSize)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);

        // 文件输入

        StepMeta inputStep = null;
        String filepath = "${SFTP_LOCALPATH}";
        if ("1".equals(filetype))
        {
            inputStep = TransAssemblyUtil.createExcelInputMeta(meta, plugin, "Excel输入", list, filepath, false, null,
                    null, "currentFilename", 100, 300);
        }
        else
        {
            inputStep = TransAssemblyUtil.createTextInputMeta(meta, plugin, "文本文件输入", list, filepath, false, null,
                    null, splitCharacter, textQualifier, "currentFilename", "currentFilepath", 100, 300);
        }

        // 增加常量
        int x = 100;
        List<Record> constants = new ArrayList<Record>();
        Record constant1 = new Record();
        constant1.put("fieldName", "SwitchCase");
        constant1.put("fieldType", "String");
        constant1.put("fieldFormat", "");
        // "0" gives full_truncate, "1" gives full_notruncate, and any other value, including null,
        // gives full_insert_update. For example, "2" makes Switch/Case send every row to
        // insert/update, keyed on the primary-key columns.
        String fulltransModels="";
        if("0".equals(fulltransModel)){
        	fulltransModels="full_truncate";
        }else if("1".equals(fulltransModel)) {
        	fulltransModels="full_notruncate";
        }else {
        	fulltransModels="full_insert_update";
        }
        
        constant1.put("value", fulltransModels);
        constants.add(constant1);

        StepMeta addConstant = TransAssemblyUtil.createConstant(meta, plugin, "增加常量", constants, x + 100, 300);

        Boolean truncate = false;
        String tableOutPutName = "全量推送（不裁剪表）";
        // Truncation follows the mapped value, so only fulltransModel "0" truncates the table
        // before loading.
        if ("full_truncate".equals(fulltransModels))
        {
            truncate = true;
            tableOutPutName = "全量推送（裁剪表）";
        }
        else
        {
            truncate = false;
        }

        // 表输出
        StepMeta tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName, targetDbMeta,
                targetSchemaName, outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 300, 200);
        // 错误节点
        StepMeta tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName + " remedy",
                targetDbMeta, targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 500, 200);

        // switch case组件
        List<Record> caseTargets = new ArrayList<Record>();
        Record caseTarget1 = new Record();
        caseTarget1.put("caseValue", "full_truncate");
        caseTarget1.put("caseTargetStepname", tableOutPutName);
        Record caseTarget2 = new Record();
        caseTarget2.put("caseValue", "full_insert_update");
        caseTarget2.put("caseTargetStepname", "插入/更新");
        Record caseTarget3 = new Record();
        caseTarget3.put("caseValue", "full_notruncate");
        caseTarget3.put("caseTargetStepname", tableOutPutName);

        caseTargets.add(caseTarget1);
        caseTargets.add(caseTarget2);
        caseTargets.add(caseTarget3);

        StepMeta switchCase = TransAssemblyUtil.createSwitchCase(meta, plugin, "Switch / Case", "SwitchCase", 2, false,
                null, caseTargets, x + 200, 300);

        // 插入更新组件
        // 主键字段
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        for (ColumnLink clink : list)
        {
            if (clink.getIsPk())
            {
                KeyLink klink = new KeyLink();
                klink.setSourceField1(clink.getSourceField());
                klink.setTargetField(clink.getTargetField());
                klink.setComparator("=");
                keycolumns.add(klink);
            }
        }

        StepMeta insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 300, 400);

        // 转换状态日志1
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromPath, 1, 0, list,
                x + 400, 300);
        // 转换状态日志2
        ArrayList<ColumnLink> translink = new ArrayList<ColumnLink>();

        translink.addAll(list);
        // The list is copied before dierrormsg is added, as in getFullTrans, so list keeps its
        // original columns.
        List<ColumnLink> translinks = (List<ColumnLink>) translink.clone();
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translinks.add(tlink);

        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromPath, 2, 0,
                translinks, x + 500, 400);

        // 定义跳
        TransAssemblyUtil.createTransHop(meta, inputStep, addConstant);
        TransAssemblyUtil.createTransHop(meta, addConstant, switchCase);
        TransAssemblyUtil.createTransHop(meta, switchCase, tableOutput);
        TransAssemblyUtil.createTransHop(meta, switchCase, insertUpdate);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
      
        // 定义错误输出
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null, null);
        // This is the same error chain as getFullTrans: the table output sends errors to the
        // remedy step, and the remedy and insert/update send theirs to status log 2.
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null, null);
        TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }
}
