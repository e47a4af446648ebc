/*
 * Quartz job that polls every configured node and records whether it is usable. For each
 * DxpNodeDetail it builds a base URL from the SSL flag, IP, port and server name, and probes a
 * connectivity endpoint up to three times. If the probe succeeds, it posts the node's guids to a
 * checkProperties endpoint. The node then gets status 1 with an empty message, or status 0 with a
 * reason, and is written back through updateNodeDetail. The service lives in a field so check()
 * can reach it; execute creates it and closes it after the loop.
 */
package com.quaralia.dxp.node.task;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 节点状态轮询
 */
@DisallowConcurrentExecution
public class DxpNodeDetailCheckJob implements Job
{

    private Logger log = Logger.getLogger(DxpNodeDetailCheckJob.class);

    /**
     * Assigned at the start of each execute; check() relies on it being set.
     */
    private DxpJobTaskService jobTaskService = null;

    @Override
    public void execute(JobExecutionContext jobExecutionContext)
            throws JobExecutionException
    {
        jobTaskService = new DxpJobTaskService();
        try {
            List<DxpNodeDetail> list = jobTaskService.getNodeDetailList();
            for (DxpNodeDetail dxpNodeDetail : list) {
                check(dxpNodeDetail);
            }
        }
        finally {
            jobTaskService.close();
        }
    }

    /**
     * 节点检查:使用dxp服务
     *
     * @param dxpNodeDetail
     */
    private void check(DxpNodeDetail dxpNodeDetail) {
            // Any blank setting marks the node down without a network call. This branch only logs;
            // errormsg keeps its previous value.
            if (StringUtil.isBlank(dxpNodeDetail.getUseSSL())
                    || StringUtil.isBlank(dxpNodeDetail.getServerIP())
                    || StringUtil.isBlank(dxpNodeDetail.getServerPort())
                    || StringUtil.isBlank(dxpNodeDetail.getServerName())) {
                log.info(dxpNodeDetail.getServerIP() + ":"
                        + dxpNodeDetail.getServerPort() + ""
                        + dxpNodeDetail.getServerName() + "配置不完整");
                dxpNodeDetail.setStatus(0);
            }
            else {
                String httpHead = dxpNodeDetail.getUseSSL() ? "https://"
                        : "http://";
                String restUrl = httpHead + dxpNodeDetail.getServerIP() + ":"
                        + dxpNodeDetail.getServerPort()
                        + dxpNodeDetail.getServerName();
                // 判断节点是否可以连接
                if (!connectedValidation(restUrl)) {
                    log.info(restUrl + "连接异常");
                    dxpNodeDetail.setStatus(0);
                    dxpNodeDetail.setErrormsg(restUrl + "连接异常");
                }
                else {
                    try {
                        // Only reached after a successful probe. The row guid is passed as the
                        // serverGuid argument.
                        Record result = checkProperties(restUrl,
                                dxpNodeDetail.getRowGuid(),
                                dxpNodeDetail.getNodeGuid());
                        if (!result.getBoolean("success")) {
                            dxpNodeDetail.setStatus(0);
                            dxpNodeDetail.setErrormsg(result.getStr("msg"));
                        }
                        else {
                            dxpNodeDetail.setStatus(1);
                            dxpNodeDetail.setErrormsg("");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        dxpNodeDetail.setStatus(0);
                        dxpNodeDetail.setErrormsg("节点访问异常");
                    }
                }
            }
            // Runs for every branch, so each node's row is rewritten on every poll.
            jobTaskService.updateNodeDetail(dxpNodeDetail);
    }

    /**
     * 基于http方式的服务可用性
     * 3次连接检测是否成功
     * @param restUrl
     * @return
     */
    private boolean connectedValidation(String restUrl) {
        // Makes up to three attempts, connectionTurn 1 to 3. A non-200 response and an exception
        // both lead to another try. Connecting and reading can each wait up to 5 seconds per attempt.
        restUrl = restUrl + "/rest/dxpNode/checkNodeConnect";
        int connectionTurn = 1;
        HttpURLConnection conn = null;
        while (connectionTurn++ <= 3) {
            try {
                // A malformed URL throws here and is logged and retried like any other failure.
                URL url = new URL(restUrl);
                conn = (HttpURLConnection) url.openConnection();
                // 设置连接超时为5000ms
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);
                // getResponseCode opens the connection and sends the request, so the timeouts
                // above apply here.
                int stateCode = conn.getResponseCode();
                if (stateCode != HttpURLConnection.HTTP_OK) {
                    // continue still runs the finally block, so this attempt's connection is
                    // disconnected before the next one.
                    continue;
                }
                return true;
            } catch (Exception e) {
                log.error(restUrl+"节点服务连接异常："+e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return false;
    }

    /**
     * 调用目标节点的checkProperties服务校验节点配置
     *
     * @return 包含success、msg的校验结果
     * @throws Exception
     */
    private Record checkProperties(String restUrl, String serverguid,
            String nodeguid)
            throws Exception
    {
        // Posts {serverGuid, nodeGuid} as JSON through HttpClientUtil and parses the reply into a
        // Record, which check() reads for success and msg.
        String reqUrl = restUrl + "/rest/dxpNode/checkProperties";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("serverGuid", serverguid);
        map.put("nodeGuid", nodeguid);
        String result = HttpClientUtil.requestJsonPost(reqUrl, map);
        Record record = JsonUtil.jsonToObject(result, Record.class);
        return record;
    }

}
