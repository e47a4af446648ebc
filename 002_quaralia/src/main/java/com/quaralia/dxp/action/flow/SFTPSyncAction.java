/*
 * Answers two page callbacks that test an SFTP server described by one semicolon-separated string
 * of host, port, user name and password. Each check opens a new SFTPClient and logs in. It reports
 * the outcome only through the callback keys "success" ("success" or "fail") and "msg" (a Chinese
 * message). The client is disconnected in a finally block, which also runs on the early returns
 * inside the try. The first check only proves that login works; the second also needs a fifth
 * field naming a folder, and checks that the folder exists and has the owner write bit set.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.string.StringUtil;

import java.net.InetAddress;

import org.pentaho.di.job.entries.sftp.SFTPClient;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("sftpsyncaction")
@Scope("request")
public class SFTPSyncAction extends BaseController {

    /**
     * Set from the "flowguid" request parameter in pageLoad; neither check method reads it.
     */
    private String flowGuid;

    public void pageLoad() {
        flowGuid = getRequestParameter("flowguid");
    }

    /**
     * 检查sftp连接是否可用
     */
    public void checkSFTPConnect(String serverInfo) {
        // Blank input and any part count other than exactly four give the same connection-failure
        // reply as a failed login, so the caller cannot tell these cases apart.
        if (StringUtil.isNotBlank(serverInfo)) {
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
                // Host resolution, port parsing and login all throw into the catch below; for
                // example, port "22a" raises NumberFormatException and is reported as a connection
                // failure.
                sftpClient = new SFTPClient(InetAddress.getByName(serverName), Integer.parseInt(serverPort), userName);
                sftpClient.login(password);
                // Login returning without an exception is not taken as success on its own; the
                // channel and the session must both exist.
                if (sftpClient.getChannel() == null || sftpClient.getSession() == null) {
                    addCallbackParam("msg", "数据源连接失败");
                    addCallbackParam("success", "fail");
                    return;
                }
                addCallbackParam("success", "success");
                addCallbackParam("msg", "数据源连接成功");
                // The finally block still runs after this return, so the client is disconnected
                // after a successful check as well.
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
                addCallbackParam("msg", "数据源连接失败");
                addCallbackParam("success", "fail");
            }
            finally {
                if (sftpClient != null) {
                    sftpClient.disconnect();
                }
            }
        }
        else {
            addCallbackParam("msg", "数据源连接失败");
            addCallbackParam("success", "fail");
        }
    }

    public void checkFolderExist(String serverInfo) {
        // These defaults are written first, and every path below writes both keys again.
        addCallbackParam("success", "success");
        addCallbackParam("msg", "成功");
        if (StringUtil.isNotBlank(serverInfo)) {
            String[] serverInfos = serverInfo.split(";");
            // Unlike checkSFTPConnect, any count of four or more passes. The folder is taken only
            // when there are exactly five parts, so six parts leave it null and end in the "路径为空"
            // reply.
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
                // 校验路径
                if (!StringUtil.isBlank(folder)) {
                    // 检测路径是否存在
                    boolean folderExists = sftpClient.folderExists(folder);
                    if (folderExists) {
                        // 获得对应的文件权限信息
                        int permission = sftpClient.getChannel().lstat(folder).getPermissions();
                        String perstr = Integer.toOctalString(permission);
                        // 获得对应的文件的权限数字如777
                        permission = Integer.parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                        // 校验一下是否有必要的修改权限
                        if ((permission & 0200) == 0) {
                            addCallbackParam("msg", "该路径没有必要的修改权限，请先检查权限配置");
                            addCallbackParam("success", "fail");
                            return;
                        }
                        else {
                            addCallbackParam("msg", "检测成功，路径存在");
                            addCallbackParam("success", "success");
                            return;
                        }

                    }
                    else {
                        addCallbackParam("msg", "路径不存在，请检查配置或创建该目录");
                        addCallbackParam("success", "fail");
                        return;
                    }
                }
                else {
                    addCallbackParam("msg", "路径为空");
                    addCallbackParam("success", "fail");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                addCallbackParam("msg", "数据源连接失败");
                addCallbackParam("success", "fail");
            }
            finally {
                if (sftpClient != null) {
                    sftpClient.disconnect();
                }
            }
        }
        else {
            addCallbackParam("msg", "数据源连接失败");
            addCallbackParam("success", "fail");
        }

    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }
}
