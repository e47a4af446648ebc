/*
 * Provides create, read, update, delete and filtering for dxp_node_detail rows, where each row
 * describes a server by name, IP and port under a node, plus connectivity and remote-setup calls
 * to that server. Query methods build SQL text and a matching list of bind values, then pass both
 * to a new DxpNodeDetailService on each call. The list and count methods share one condition
 * builder, so their filters agree. Remote methods build a base URL from scheme, IP, port and
 * server name, then call endpoints under /rest/dxpNode on that server.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DxpNodeDetailService;
import com.quaralia.dxp.util.HttpClientUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpNodeDetailApiImpl implements DxpNodeDetailApi
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns one page of node-detail rows, passing first and pageSize straight to the service,
     * with the same filters findNodeDetailCount uses.
     */
    public List<DxpNodeDetail> findNodeDetailList(Integer first, Integer pageSize, String nodeGuid, String IP) {
        StringBuilder sql = new StringBuilder("select * from dxp_node_detail where 1=1");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(nodeGuid, IP, sql, conditionList);
        return new DxpNodeDetailService().findNodeDetailList(sql.toString(), first, pageSize, conditionList.toArray());
    }

    public Integer findNodeDetailCount(String nodeGuid, String IP) {
        StringBuilder sql = new StringBuilder("select count(*) from dxp_node_detail where 1=1");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(nodeGuid, IP, sql, conditionList);
        return new DxpNodeDetailService().findNodeDetailCount(sql.toString(), conditionList.toArray());
    }

    /**
     * For each non-blank filter, appends an "and" clause and adds its bind value in the same
     * order, so the placeholders and values stay aligned; the callers' "where 1=1" lets every
     * clause start with " and". For example, nodeGuid "n1" and IP "10.0" give " and nodeguid = ?
     * and serverip like ?" with values ["n1", "10.0%"], which is a prefix match on the IP. Blank
     * filters add nothing.
     */
    private void dealConditionSql(String nodeGuid, String IP, StringBuilder sql, List<Object> conditionList) {

        if (StringUtil.isNotBlank(nodeGuid)) {
            sql.append(" and nodeguid = ?");
            conditionList.add(nodeGuid);
        }

        if (StringUtil.isNotBlank(IP)) {
            sql.append(" and serverip like ?");
            conditionList.add(IP + "%");
        }
    }

    @Override
    public void addNodeDetail(DxpNodeDetail nodeDetail) {
        new DxpNodeDetailService().addNodeDetail(nodeDetail);
    }

    @Override
    public void deleteNodeDetail(String rowGuid) {
        String sql = "delete from dxp_node_detail where 1=1 and rowguid = ?";
        new DxpNodeDetailService().execute(sql, rowGuid);
    }

    @Override
    public DxpNodeDetail findNodeDetailById(String rowGuid) {
        return new DxpNodeDetailService().findNodeDetailById(rowGuid);
    }

    @Override
    public void updateNodeDetail(DxpNodeDetail nodeDetail) {
        new DxpNodeDetailService().updateNodeDetail(nodeDetail);
    }

    @Override
    public boolean RepeatedValidation(String serverName, String serverIP, String serverPort, String rowGuid) {
        if (StringUtil.isBlank(serverName) || StringUtil.isBlank(serverIP) || StringUtil.isBlank(serverPort)){
            return true;
        }
        String sql = "select count(*) from dxp_node_detail where servername = ? and serverip = ? and serverport = ?";
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(serverName);
        conditionList.add(serverIP);
        conditionList.add(serverPort);
        if (StringUtil.isNotBlank(rowGuid)){
            sql = sql + " and rowguid != ?";
            conditionList.add(rowGuid);
        }
        return new DxpNodeDetailService().queryInt(sql,conditionList.toArray()) >= 1;
    }

    /**
     * Probes <scheme>://IP:port<serverName>/rest/dxpNode/checkNodeConnect with 5-second connect
     * and read timeouts and returns true on the first HTTP 200. A blank name, IP or port returns
     * false at once.
     */
    public boolean connectedValidation(String serverName, String serverIP, String serverPort,boolean useSSL) {
        if (StringUtil.isBlank(serverName) || StringUtil.isBlank(serverIP) || StringUtil.isBlank(serverPort)){
            return false;
        }
        String urlStr = useSSL ? "https://" : "http://";
        urlStr = urlStr + serverIP + ":" + serverPort + serverName + "/rest/dxpNode/checkNodeConnect";
        int connectionTurn = 1;
        HttpURLConnection conn = null;
        // connectionTurn is compared before it is incremented, so the values 1, 2 and 3 pass and
        // the probe runs at most three times. A non-200 reply or an IOException moves on to the
        // next attempt, and finally disconnects every attempt, including the one that returns
        // true.
        while (connectionTurn++ <= 3) {
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);
                int stateCode = conn.getResponseCode();
                if (stateCode != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return false;
    }

    /**
     * Posts nodeGuid, serverGuid and appName as JSON to the server's createProperties endpoint.
     * Returns an empty string when the reply's success field parses as true, otherwise the reply's
     * msg text, so callers test for emptiness.
     */
    public String createProperties(String serverName, String serverIP, String serverPort, String nodeGuid,
                                   String serverGuid,boolean useSSL,String appName) {
        String restUrl = useSSL ? "https://" : "http://";
        restUrl = restUrl + serverIP + ":" + serverPort + serverName;
        Map<String, Object> map = new HashMap<>();
        map.put("nodeGuid", nodeGuid);
        map.put("serverGuid", serverGuid);
        map.put("appName", appName);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/createProperties", map);
        Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
        if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
            return resultMap.get("msg").toString();
        }
        return "";
    }

    @Override
    public Map<String, Object> getServerInfo(String serverName, String serverIP, String serverPort,boolean useSSL) {
        String restUrl = useSSL ? "https://" : "http://";
        restUrl = restUrl + serverIP + ":" + serverPort + serverName;
        Map<String, Object> map = new HashMap<>();
        try{
            String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getServerInfo", map);
            return JsonUtil.jsonToMap(result);
        }catch (Exception e){
            e.printStackTrace();
            return new HashMap<>();
        }

    }

    @Override
    public Integer getNodeServerNum(String nodeguid) {
        DxpNodeService nodeService = new DxpNodeService();
        try {
            return nodeService.getNodeServerNum(nodeguid);
        }
        finally {
            nodeService.close();
        }
    }

    @Override
    public Integer getNodeServerErrorNum(String nodeguid) {
        DxpNodeService nodeService = new DxpNodeService();
        try {
            return nodeService.getNodeServerErrorNum(nodeguid);
        }
        finally {
            nodeService.close();
        }
    }

    @Override
    public int getNodeDetail(String nodeGuid, String serverGuid) {
        DxpNodeService nodeService = new DxpNodeService();
        try {
            return nodeService.getNodeDetail(nodeGuid, serverGuid);
        }
        finally {
            nodeService.close();
        }
    }

}
