/*
 * Streams one batch's info.txt log from the logs folder under KETTLE_HOME, with the batch chosen
 * by the request parameter batchNum. The resolved file must lie inside that logs folder. If it
 * does not, if the file is absent, or if anything throws, the reply is sent with a null stream
 * under the name 空日志.txt.
 */
package com.quaralia.dxp.rest;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("downloaddxpnodeinfoaction")
@Scope("request")
public class DownLoadDxpNodeInfoAction extends BaseController
{

    @Override
    public void pageLoad() {

    }

    public void downLoadInfo() {
        String batchNum = getRequestParameter("batchNum");
        String filePath = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs" + File.separator + batchNum
                + File.separator + "info.txt";
        InputStream in = null;
        try {
            File logsDir = new File(EpointBoosterConstant.KETTLE_HOME + File.separator + "logs");
            // A batchNum such as ../other resolves outside logs, so it gets the empty-log reply
            // instead of any file being read.
            if (!isInsideDir(logsDir, new File(filePath))) {
                this.sendRespose(in, "空日志.txt", ".txt");
                return;
            }
            File file = FileManagerUtil.createFile(filePath);
            if (file.exists()) {
                in = new FileInputStream(file);
                this.sendRespose(in, "info.txt", ".txt");
            }
            else {
                this.sendRespose(in, "空日志.txt", ".txt");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.sendRespose(in, "空日志.txt", ".txt");
        }
        finally {
            // The stream is closed only here, after sendRespose has used it, so the success path
            // and the exception path both release it.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Both paths are canonical, so .. segments are resolved before comparing. The trailing
        // separator stops sibling folders from matching: with base /k/logs, the path
        // /k/logs2/info.txt fails because it lacks the prefix /k/logs/.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(prefix);
    }

}
