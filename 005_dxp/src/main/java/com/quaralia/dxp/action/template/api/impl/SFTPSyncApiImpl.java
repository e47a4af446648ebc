/*
 * Builds and stores a job that syncs files from one SFTP server to another. createFileFlow checks
 * the node and resolves the flow guid as a create or modify. It then reads host, port and login
 * from both data sources and settles the after-transfer mode and backup folder. The resulting
 * start, SFTP sync, success job is passed to insertJob with the caller's scheduler, and an
 * exception records the flow info and returns an error text.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;

public class SFTPSyncApiImpl extends BaseTemplate implements TemplateApi
{

    /**
     * Returns a create or modify label plus a result text. The lookup and the deletion of an
     * existing flow run outside the try block, so a failure there propagates instead of being
     * turned into an error text.
     */
    @Override
    public String createFileFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromPath,
            String targetPath, DataBaseApi sourceDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, DxpScheduler dxpScheduler, String transModels, String exchangeModels,
            String afterFTP, String fileFilter, String groupid, String filetype, String splitCharacter,
            String textQualifier, String syncModels, String fulltransModel, List<ColumnLink> list, String rowset,
            int sizeLimit, int warnningNum, int memory, int outputCommitSize, int insertCommitSize)
    {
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
        Boolean isDagChild = false;
        if (StringUtil.isNotBlank(flowGuid))
        {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        if (flowInfo == null)
        {
            if (StringUtil.isBlank(flowGuid))
            {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else
        {
            operatype = "修改";
            isDagChild = flowInfo.getIsDagChild();
            flowInfoService.deleteFlowById(flowGuid);
        }
        String jobName = flowName + "_" + fromPath;
        try
        {
            Map<String, String> paramterValues = new HashMap<String, String>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            String dataSource = fromDs.getDsName();
            // Server names are expected as host:port. A name without a colon throws
            // ArrayIndexOutOfBoundsException, which the catch turns into an error result.
            String servername = fromDs.getServerName().split(":")[0];
            String serverport = fromDs.getServerName().split(":")[1];
            String username = fromDs.getLoginUser();
            String password = fromDs.getLoginPwd();
            String targetDataSource = targetDs.getDsName();
            String targetServername = targetDs.getServerName().split(":")[0];
            String targetServerport = targetDs.getServerName().split(":")[1];
            String targetUsername = targetDs.getLoginUser();
            String targetPassword = targetDs.getLoginPwd();
            String destinationFolder = "";
            // When exchangeModels is "1", afterFTP is forced to "3" and the destination folder
            // stays empty. Otherwise a blank afterFTP defaults to "2", and a backup folder is
            // derived from the source path.
            if ("1".equals(exchangeModels))
            {
                afterFTP = "3";
            }
            else
            {
                if (StringUtil.isBlank(afterFTP))
                {
                    afterFTP = "2";
                }
                // Drops one trailing slash before adding "_back", for example "/data/in/" becomes
                // "/data/in_back" and "/data/in" also becomes "/data/in_back".
                if (fromPath.endsWith("/"))
                {
                    destinationFolder = fromPath.substring(0, fromPath.length() - 1) + "_back";
                }
                else
                {
                    destinationFolder = fromPath + "_back";
                }

            }
            // Only transModels "1" sets the overwrite flag; any other value, including null,
            // leaves it 0.
            int overWrite = 0;
            if ("1".equals(transModels))
            {
                overWrite = 1;
            }
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            JobEntryCopy jobentry = JobAssemblyUtil.createSFTPSync(jobMeta, "SFTP文件同步", dataSource, servername,
                    serverport, username, password, fromPath, targetDataSource, targetServername, targetServerport,
                    targetUsername, targetPassword, targetPath, overWrite, fileFilter, afterFTP, destinationFolder, 300,
                    300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
            // Builds a three-entry chain: start, then the SFTP sync entry, then success.
            JobAssemblyUtil.createJobHop(jobMeta, start, jobentry, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, jobentry, success, false, true);
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);
        }
        catch (Exception e)
        {
            // After logging, the flow record is still written so a failed build leaves a flow
            // entry, which matters when an existing flow was already deleted above.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid, "01",
                    flowConfig, "", groupid, hdpType, "", "2", null, 3, 0, memory, fromDs.getDsID(), targetDs.getDsID(),
                    isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /**
     * Marks flows built by this class with the file integration type.
     */
    @Override
    protected String getIntegrationType()
    {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_FILE;
    }

}
