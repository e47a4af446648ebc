/*
 * Runs one Kettle job as an external process on its own thread and pushes its output to a
 * websocket recipient. run builds the command from the heap sizes, file path, port and other
 * settings, starts it in KETTLE_HOME/bin and registers the process in
 * DxpDevelopmentCache.processList under flowGuid. It then attaches a listener that forwards each
 * message to the key sessionId + flowGuid. After the process exits and both streams close, it
 * removes the cache entry and pushes a final processEnd message to the same key.
 */
package com.quaralia.dxp.runkjb.thread;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;
import com.quaralia.dxp.process.ProcessHelper;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.websocket.DxpPushKettleLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KettleKjbRunnerThread extends Thread {
    private int xms;
    private int xmx;
    private String filePath;
    private int port;
    private String hdpType;
    private String flowGuid;
    private String batchNum;
    private String sessionId;
    private String livyPath;
    /**
     * Replaced in run by whatever runCommand returns, so the value given to the constructor is not
     * used once run starts.
     */
    private Process process;
    /**
     * Both start null; ProcessHelper receives these nulls and creates the real readers in
     * runCommand.
     */
    private LineBufferedStream inputStream = null;
    private LineBufferedStream errorStream = null;

    public KettleKjbRunnerThread(int xms, int xmx, String filePath, int port, String hdpType, String flowGuid,
            String batchNum, Process process, String sessionId, String livyPath) {
        this.xms = xms;
        this.xmx = xmx;
        this.filePath = filePath;
        this.port = port;
        this.hdpType = hdpType;
        this.flowGuid = flowGuid;
        this.batchNum = batchNum;
        this.process = process;
        this.sessionId = sessionId;
        this.livyPath = livyPath;
    }

    @Override
    public void run() {
        try {
            // 初始化Kettle命令参数
            EpointKettleInitUtil util = new EpointKettleInitUtil();
            List<String> engineCommand = util.getKettleCommand(xms, xmx, filePath, port, livyPath, hdpType, flowGuid,
                    batchNum);

            // 初始化进程
            ProcessHelper processHelper = new ProcessHelper(inputStream, errorStream);
            File workPath = FileManagerUtil.createFile(EpointBoosterConstant.KETTLE_HOME + File.separator + "bin");
            process = processHelper.runCommand(engineCommand, flowGuid, workPath);
            // Re-read after runCommand because the helper built new readers around the process
            // output; the fields passed in earlier were null.
            inputStream = processHelper.getInputStream();
            errorStream = processHelper.getErrorStream();
            DxpDevelopmentCache.processList.put(flowGuid, process); // 将当前进程放入缓存
            // Added only after runCommand so the listener lands on the live readers. Example:
            // sessionId "s1" and flowGuid "f9" send every message to recipient "s1f9".
            processHelper.addLog(new ILogMsg() {
                @Override
                public void log(String msg) {
                    Map<String, Object> messageMap = new HashMap<>();
                    messageMap.put("toUserGuid", sessionId + flowGuid);
                    messageMap.put("content", msg);
                    DxpPushKettleLog.BroadMsg(JSON.toJSON(messageMap));
                }
            });
            // Blocks this thread until the process exits and its output has been pushed, so the
            // end message always follows the process's last log line.
            process.waitFor();// waitFor-->阻塞当前线程，直到进程结束
            inputStream.waitUntilClose();
            errorStream.waitUntilClose();

            // Reached only on normal completion; an exception earlier leaves the flowGuid entry in
            // processList.
            DxpDevelopmentCache.processList.remove(flowGuid);
            Map<String, Object> messageMap = new HashMap<>();
            messageMap.put("toUserGuid", sessionId + flowGuid);
            messageMap.put("content", "processEnd");
            // Sent last, after both streams closed, so the receiver can treat "processEnd" as the
            // end of the log.
            DxpPushKettleLog.BroadMsg(JSON.toJSON(messageMap));
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            // This block also runs after the normal path, where waitUntilClose is then called a
            // second time on each stream.
            if (null != inputStream) {
                inputStream.waitUntilClose();
            }
            if (null != errorStream) {
                errorStream.waitUntilClose();
            }
        }
    }

}
