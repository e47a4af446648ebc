/*
 * Backs a flow node configuration dialog: it lists the node's data sources and tests an SFTP
 * server given as one semicolon-separated string. Both checks open a Pentaho SFTPClient, log in
 * with the password, and treat a missing channel or session as a failed connection. Results go to
 * the page as a success flag of "success" or "fail" plus a message. The client is disconnected in
 * the finally block, including on the early returns.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.job.entries.sftp.SFTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("hadoopcopyfilesaction")
@Scope("request")
public class HadoopCopyFilesAction extends BaseController
{

    /**
     * Read from the flowguid parameter in pageLoad and used only to find the node whose data
     * sources are listed.
     */
    private String flowGuid;

    /**
     * The API for dxp_flow_info
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    public void pageLoad() {
        flowGuid = this.getRequestParameter("flowguid");
    }

    /**
     * 测试SFTP连接
     */
    public void checkSFTPConnect(String serverInfo) {
        if (StringUtil.isNotBlank(serverInfo)) {
            // The expected format is host;port;user;password. For example, "host;22;user;pw"
            // splits into four parts, and any other count fails without connecting.
            String[] serverInfos = serverInfo.split(";");
            if (4 != serverInfos.length) {
                addCallbackParam("msg", "数据源连接失败");
                addCallbackParam("success", "fail");
                return;
            }
            String serverName = serverInfos[0];
            String serverPort = serverInfos[1];
            String userName = serverInfos[2];
            String password = serverInfos[3];

            SFTPClient sftpClient = null;
            try {
                // The host is resolved here; an unknown host or a non-numeric port throws, and the
                // catch reports it as a connection failure.
                sftpClient = new SFTPClient(InetAddress.getByName(serverName), Integer.parseInt(serverPort), userName);
                sftpClient.login(password);
                // A missing channel or session counts as failure even when login returned
                // normally.
                if (sftpClient.getChannel() == null || sftpClient.getSession() == null) {
                    addCallbackParam("msg", "数据源连接失败");
                    addCallbackParam("success", "fail");
                    return;
                }
                addCallbackParam("success", "success");
                addCallbackParam("msg", "数据源连接成功");
            } catch (Exception e) {
                e.printStackTrace();
                addCallbackParam("msg", "数据源连接失败");
                addCallbackParam("success", "fail");
            } finally {
                if (sftpClient != null) {
                    sftpClient.disconnect();
                }
            }

        } else {
            addCallbackParam("msg", "数据源连接失败");
            addCallbackParam("success", "fail");
        }
    }

    /**
     * 测试目标服务器是否有该目录
     */
    public void checkFolderExist(String serverInfo) {
        // Defaults to success up front, so a blank serverInfo returns these values unchanged
        // without trying to connect.
        addCallbackParam("success", "success");
        addCallbackParam("msg", "成功");
        if (StringUtil.isNotBlank(serverInfo)) {
            String[] serverInfos = serverInfo.split(";");
            // At least four parts are needed. The folder is read only when there are exactly five,
            // so six or more parts leave it null and end in the empty-path message.
            if (4 > serverInfos.length) {
                addCallbackParam("msg", "数据源连接失败");
                addCallbackParam("success", "fail");
                return;
            }
            String serverName = serverInfos[0];
            String serverPort = serverInfos[1];
            String userName = serverInfos[2];
            String password = serverInfos[3];
            String folder = null;
            if (5 == serverInfos.length) {
                folder = serverInfos[4];
            }

            SFTPClient sftpClient = null;
            try {
                sftpClient = new SFTPClient(InetAddress.getByName(serverName), Integer.parseInt(serverPort), userName);
                sftpClient.login(password);
                if (sftpClient.getChannel() == null || sftpClient.getSession() == null) {
                    addCallbackParam("msg", "数据源连接失败");
                    addCallbackParam("success", "fail");
                    return;
                }
                if (!StringUtil.isBlank(folder)) {
                    if (sftpClient.folderExists(folder)) {
                        // 指定路径下 的文件权限检测
                        int permission = sftpClient.getChannel().lstat(folder).getPermissions();
                        String perstr = Integer.toOctalString(permission);
                        // The last three octal digits keep only the rwx bits for owner, group and
                        // others. For example, a directory mode 040755 gives "40755", then "755",
                        // which parses back to 0755.
                        permission = Integer.parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                        // 0200 is the owner write bit: 0755 passes and 0555 fails. Only the owner
                        // bit is tested, whichever user logged in.
                        if ((permission & 0200) == 0) {
                            addCallbackParam("msg", "该路径没有必要的修改权限，请先检查权限配置");
                            addCallbackParam("success", "fail");
                            return;
                        }
                        addCallbackParam("msg", "检测成功，路径存在");
                        addCallbackParam("success", "success");
                    } else {
                        addCallbackParam("msg", "路径不存在，请检查配置或创建该目录");
                        addCallbackParam("success", "fail");
                    }
                } else {
                    addCallbackParam("msg", "路径为空");
                    addCallbackParam("success", "fail");
                }

            } catch (Exception e) {
                e.printStackTrace();
                addCallbackParam("msg", "数据源连接失败");
                addCallbackParam("success", "fail");
            } finally {
                if (sftpClient != null) {
                    sftpClient.disconnect();
                }
            }

        }

    }

    /**
     * 数据源集合
     *
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // 获取当前流程节点下的数据源列表
        List<SelectItem> dataSourceList = new ArrayList<SelectItem>();
        // Same lookup as the dialog's other data source lists, but filtered by type "5".
        String nodeGuid = flowApi.findDxpFlowInfoByGuid(flowGuid).getNodeGuid();
        dataSourceList = flowApi.getDataSourceItems(nodeGuid, "5");
        return dataSourceList;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }
}
