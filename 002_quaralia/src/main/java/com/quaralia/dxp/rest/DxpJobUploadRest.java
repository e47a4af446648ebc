/*
 * REST endpoints under /rest/dxpJobUpload for uploading a job file in blocks and then managing the
 * flow it belongs to. The upload endpoints all carry flowGuid, fileName and fileMD5, so that
 * checkMD5, each saveBlocks call and finishUpload refer to the same file. Other endpoints list
 * nodes, change status, run a job once, read job status, delete a flow, and create or update flows
 * from DAG or DataX definitions. Each handler only unpacks the JSON body or form fields into plain
 * arguments and returns the api's string. The one exception is deleteJob, which builds its own
 * JSON reply.
 */
package com.quaralia.dxp.rest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.faces.fileupload.MultipartRequest;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.situtaion.DxpTransCountSitutaionApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.rest.api.DxpJobUploadApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/rest/dxpJobUpload")
public class DxpJobUploadRest{
    @Autowired
    DxpTransCountSitutaionApi SitutaionApi;

    /**
     * Injected through the constructor and final, so each controller instance keeps the same api
     * and flow service.
     */
    private final DxpJobUploadApi api;
    private final DxpFlowInfoApi flowInfoService;
    private static final Logger logger = Logger.getLogger(DxpJobUploadRest.class);

    public DxpJobUploadRest(DxpJobUploadApi api, DxpFlowInfoApi flowInfoService) {
        this.api = api;
        this.flowInfoService = flowInfoService;
    }

    @RequestMapping(value = "/checkMD5")
    public String checkMD5(@RequestBody String data){
        String flowGuid = "";
        String flowName = "";
        String fileName = "";
        String fileMD5 = "";
        String nodeGuid = "";
        // Heap sizes start from the config values xms and xmx and are replaced by body values only
        // when those are non-blank. A non-numeric value in either source makes parseInt throw out
        // of the handler.
        int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
        int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
        String livyPath = "";
        String hdpType = "";
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        flowGuid = String.valueOf(dataJson.get("flowGuid"));
        flowName = String.valueOf(dataJson.get("flowName"));
        fileMD5 = String.valueOf(dataJson.get("fileMD5"));
        nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        fileName = String.valueOf(dataJson.get("fileName"));
        String xmsString = Objects.toString(dataJson.get("xms"), "");
        String xmxString = Objects.toString(dataJson.get("xmx"), "");
        if (StringUtil.isNotBlank(xmsString)){
            xms = Integer.parseInt(xmsString);
        }
        if (StringUtil.isNotBlank(xmxString)){
            xmx = Integer.parseInt(xmxString);
        }
        livyPath = Objects.toString(dataJson.get("livyPath"), "");
        hdpType = Objects.toString(dataJson.get("hdpType"), "");
        // A blank or absent hdpType falls back to "hdp", while livyPath stays empty when absent.
        if (StringUtil.isBlank(hdpType)){
            hdpType = "hdp";
        }
        return api.checkMD5(flowGuid, flowName, fileMD5, nodeGuid, fileName, xms, xmx, livyPath, hdpType);
    }

    @RequestMapping("/saveBlocks")
    public String saveBlocks(HttpServletRequest request){
        String flowGuid = "";
        String fileName = "";
        String fileMD5 = "";
        String fileBlockSqNo = "";
        // The request is rewrapped so the file part and the form fields can be read. The cast that
        // follows relies on WebUtil returning a MultipartRequest.
        request = (HttpServletRequest) WebUtil.getMultipartRequest(request);
        MultipartRequest multquest = (MultipartRequest) request;
        // The block's bytes arrive in the part named dxpUploadFile, and fileBlockSqNo is handed to
        // the api as unparsed text.
        FileItem fileItem = multquest.getFileItem("dxpUploadFile");
        flowGuid = request.getParameter("flowGuid");
        fileName = request.getParameter("fileName");
        fileMD5 = request.getParameter("fileMD5");
        fileBlockSqNo = request.getParameter("fileBlockSqNo");
        return api.saveBlocks(flowGuid, fileName, fileMD5, fileBlockSqNo, fileItem);
    }

    @RequestMapping("/finishUpload")
    public String finishUpload(@RequestBody String data){
        String flowGuid = "";
        String fileName = "";
        String fileMD5 = "";
        String frequency = "";
        String nodeGuid = "";
        Boolean startImmediate = false;
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        flowGuid = String.valueOf(dataJson.get("flowGuid"));
        fileMD5 = String.valueOf(dataJson.get("fileMD5"));
        fileName = String.valueOf(dataJson.get("fileName"));
        frequency = String.valueOf(dataJson.get("frequency"));
        nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        // The value is read through its text, so both true and "true" give true, and any other
        // text gives false.
        startImmediate = Boolean.valueOf(dataJson.get("startImmediate").toString());
        List<String> relateGuids = new ArrayList<String>();
        // relateGuids is optional and stays an empty list when the key is absent. When present,
        // its value is turned back into text and parsed as a JSON list of strings.
        if(dataJson.containsKey("relateGuids")) {
            relateGuids=JsonUtil.jsonToList(dataJson.get("relateGuids").toString(), String.class);
        }
        return api.finishUpload(flowGuid, fileName, fileMD5, frequency, nodeGuid, startImmediate,relateGuids);
    }

    @RequestMapping("/getNodeList")
    public String getNodeList(@RequestBody String data){
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String ouguid = String.valueOf(dataJson.get("ouguid"));
        return api.getNodeList(ouguid);
    }

    @RequestMapping("/changeStatus")
    public String changeStatus(@RequestBody String data){
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        String flag = String.valueOf(dataJson.get("flag"));
        return api.changeStatus(flowGuid, flag);
    }

    @RequestMapping("/executeJobOnce")
    public String executeJobOnce(@RequestBody String data){
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        return api.executeJobOnce(flowGuid);
    }

    @RequestMapping("/getJobStatus")
    public String getJobStatus(@RequestBody String data){
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        return api.getJobStatus(flowGuid);
    }

    @RequestMapping("/deleteJob")
    public String deleteJob(@RequestBody String data){
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
            String flowGuid = String.valueOf(dataJson.get("flowGuid"));
            // A blank flowGuid only produces a message asking for a correct parameter, and no flow
            // is touched.
            if (StringUtil.isNotBlank(flowGuid)) {
                List<String> guidList = new ArrayList<String>(1);
                guidList.add(flowGuid);
                // The flow is looked up only to choose the delete path: type "04" goes to
                // deleteDagFlow, while any other type, or a guid with no stored flow, goes to
                // deleteFlowInfo. Both receive a one-element list.
                DxpFlowInfo flowInfo = flowInfoService.findDxpFlowInfoByGuid(flowGuid);
                if (flowInfo != null) {
                    if ("04".equals(flowInfo.getFlowType())) {
                        flowInfoService.deleteDagFlow(guidList);
                    }
                    else {
                        flowInfoService.deleteFlowInfo(guidList);
                    }
                }
                else {
                    flowInfoService.deleteFlowInfo(guidList);
                }
                result.put("msg", "删除成功");
            }
            else{
                result.put("msg", "请参入正确的flowGuid参数");
            }
            
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure in parsing or deleting is printed and reported as 删除失败, so the reply is
            // always a JSON object with a single msg key.
            result.put("msg", "删除失败");
        }
        return JsonUtil.objectToJson(result);
    }

    @RequestMapping("/createDagFlow")
    public String createDagFlow(@RequestBody String data){
        // This handler and updateDxpFlow parse into a fastjson object, so absent fields arrive as
        // null. The node and edge arrays are passed on as JSON arrays without further checks.
        JSONObject dataJson = JsonUtil.jsonToObject(data, JSONObject.class);
        String flowGuid = dataJson.getString("flowGuid");
        String flowName = dataJson.getString("flowName");
        String dxpscheduler = dataJson.getString("dxpscheduler");
        String userName = dataJson.getString("userName");
        JSONArray dagNodeList = dataJson.getJSONArray("dagNodeList");
        JSONArray dagEdgeList = dataJson.getJSONArray("dagEdgeList");
        return api.createDagFlow(flowGuid, flowName,dagNodeList,dagEdgeList,dxpscheduler,userName);
    }
    
    @RequestMapping("/updateDxpFlow")
    public String updateDxpFlow(@RequestBody String data){
        JSONObject dataJson = JsonUtil.jsonToObject(data, JSONObject.class);
        String flowGuid = dataJson.getString("flowGuid");
        String flowName = dataJson.getString("flowName");
        String frequency = dataJson.getString("frequency");
        // startImmediate stays null when the field is absent.
        Boolean startImmediate = dataJson.getBoolean("startImmediate");
        String livyPath = dataJson.getString("livyPath");
        // Each heap size comes from the body when present and otherwise from config. For example,
        // a body with xms 512 and no xmx sends 512 and the configured xmx.
        int xms = dataJson.getInteger("xms") != null ? dataJson.getInteger("xms") : Integer.parseInt(ConfigUtil.getConfigValue("xms"));
        int xmx = dataJson.getInteger("xmx") != null ? dataJson.getInteger("xmx") : Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
       return api.updateFlowInfo(flowGuid, flowName, startImmediate, frequency, livyPath, xms, xmx);
    }
    
    @RequestMapping("/createDataxFlow")
    public String createDataxFlow(@RequestBody String data){
        // The node service is fetched from the container on each call rather than injected like
        // the other services.
        DxpNodeApi nodeService=ContainerFactory.getContainInfo().getComponent(DxpNodeApi.class);
        String msg = "";
        logger.info("=======createDataxFlow请求=======");
        Map<String, Object> dataJson = JsonUtil.jsonToMap(data);
        String nodeGuid = String.valueOf(dataJson.get("nodeGuid"));
        DxpNode node = nodeService.getNode(nodeGuid);
        String flowGuid = String.valueOf(dataJson.get("flowGuid"));
        String flowName = String.valueOf(dataJson.get("flowName"));
        String dataxJson = String.valueOf(dataJson.get("dataxJson"));
        String xmsStr = Objects.toString(dataJson.get("xms"), "");
        String xmxStr = Objects.toString(dataJson.get("xmx"), "");
        // Heap parsing runs before the missing-node check, so a non-numeric xms or xmx throws even
        // when the node does not exist.
        int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
        int xmx = Integer.parseInt(ConfigUtil.getConfigValue("xmx"));
        if (StringUtil.isNotBlank(xmsStr)){
            xms = Integer.parseInt(xmsStr);
        }
        if (StringUtil.isNotBlank(xmxStr)){
            xmx = Integer.parseInt(xmxStr);
        }
        // An unknown nodeGuid returns the text 创建失败！节点不存在, and the api is not called.
        if (node == null) {
            return "创建失败！节点不存在";
        }
        msg=api.createDataxFlow(flowGuid,flowName,dataxJson,nodeGuid,xms,xmx);
        // The api's reply is logged and returned unchanged.
        logger.info("======创建datax作业接口返回结果======"+msg);
        return msg;
    }

}
