/*
 * Backs the configuration page of a MongoDB step on a transformation canvas. pageLoad records the
 * canvas guid and node key on every request and, on the first load only, restores the step's saved
 * grid rows, which getDataGridData then serves. The lookup methods open a short-lived MongoDB
 * client from connection fields posted as JSON, to list databases or collections. getPreFields
 * reads upstream field names from the cached transformation. saveAll passes the edited node to the
 * platform API under the current canvas guid. The list methods return maps with id and text keys.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.mongodbinput.MongoDbInputMeta;
import org.pentaho.mongo.MongoDbException;
import org.pentaho.mongo.wrapper.MongoClientWrapper;
import org.pentaho.mongo.wrapper.MongoWrapperUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * mongodb数据库抽取控制类
 * 
 */
@RestController("mongodboutputaction")
@Scope("request")
public class MongoDBOutputAction extends BaseController
{

    /**
     * 当前画布guid
     */
    private String transGuid;
    /**
     * 当前节点key
     */
    private String nodeInfoKey;
    /**
     * 表格数据
     */
    private List<Record> tableData;
    /**
     * 表格实体
     */
    private DataGridModel<Record> parametersModel;
    /**
     * 前置需要的接口
     */
    @Autowired
    private DxpDevelopmentApi api;

    /**
     * Both keys are read on every request, postbacks included, because saveAll and getPreFields
     * rely on them later in the same request. The saved node data is parsed only when the request
     * is not a postback.
     */
    @Override
    public void pageLoad() {
        this.transGuid = getRequestParameter("transGuid");
        this.nodeInfoKey = getRequestParameter("nodeInfoKey");
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value arrives encoded inside the command parameters and must be
                // decoded before it can be checked as JSON. A value that is blank or not JSON
                // leaves tableData null, and fetchData then returns null unchanged.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The tableData entry is turned back into a string with String.valueOf and
                    // reparsed, which converts the map's nested value into a list of Record rows.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }
    

    /**
     * Converts the shared format choices into maps keyed id (the item value) and text (the item
     * label). getDateFormatList, getTypeList and getTrimTypeList repeat the same conversion for
     * their own constant lists.
     */
    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<String, Object> ();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    public List<Map<String, Object>> getDateFormatList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatDate();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<String, Object> ();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    public List<Map<String, Object>> getTypeList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<String, Object> ();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    public List<Map<String, Object>> getTrimTypeList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectTrimTypes();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<String, Object> ();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    /**
     * 表格数据设置
     */
    public DataGridModel<Record> getDataGridData() {
        // The model is built on the first call and reused afterwards; because the controller is
        // request scoped, each request starts without one.
        if (parametersModel == null) {
            parametersModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is taken from the full list before paging. tableData is
                        // then replaced by what memoryPage returns for first and pageSize, and
                        // sortField and sortOrder are not used. Example: with 25 rows, first 10
                        // and pageSize 10, the row count is set to 25 before the field is
                        // replaced.
                        this.setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return parametersModel;
    }
    
 // 保存方法
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // nodeForm becomes the node's id, overwriting any id in nodeDetail. The node is then
            // serialised again and saved against transGuid, which pageLoad set from the request.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            //保存平台节点信息
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, including unparsable JSON, is reported rather than thrown. The message
            // becomes msg, or the exception's toString when the message is blank.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // An empty msg means nothing failed, so only then is the success flag added with a
        // localised confirmation; msg is sent back in both cases.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
    
    
    /**
     * Uses the node key read in pageLoad as the step id for the lookup.
     */
    public List<Map<String, Object>> getPreFields() {
        return getPreFields(nodeInfoKey);
    }
    
    /**
     * nodeDetail must be a JSON object holding the connection fields read below. They are copied
     * into a fresh MongoDbInputMeta, from which MongoWrapperUtil builds the client, together with
     * an empty TransMeta and a log channel on that meta.
     */
    public List<Map<String, Object>> getMongoDbName(String nodeDetail) {        
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TransMeta transMeta = new TransMeta();
        MongoDbInputMeta meta = new MongoDbInputMeta();
        LogChannel log = new LogChannel(meta);
        MongoClientWrapper wrapper = null;
        List<String>  dbNames = new ArrayList<String>() ;
        Record stepDetail = JsonUtil.jsonToObject(nodeDetail, Record.class);
        String hostname =stepDetail.getStr("hostname");
        String authenticationDatabaseName =stepDetail.getStr("authenticationDatabaseName");
        String authenticationMechanism =stepDetail.getStr("authenticationMechanism");
        String authenticationPassword =stepDetail.getStr("authenticationPassword");
        String authenticationUser =stepDetail.getStr("authenticationUser");
        String port =stepDetail.getStr("port");
        boolean useSSLSocketFactory =stepDetail.getBoolean("useSSLSocketFactory");
        boolean useAllReplicaSetMembers =stepDetail.getBoolean("useAllReplicaSetMembers");
        boolean useKerberosAuthentication =stepDetail.getBoolean("useKerberosAuthentication");
        try {
            meta.setAuthenticationDatabaseName(authenticationDatabaseName);
            meta.setAuthenticationUser(authenticationUser);
            meta.setAuthenticationPassword(authenticationPassword);
            meta.setAuthenticationMechanism(authenticationMechanism);
            meta.setHostnames(hostname);
            meta.setPort(port);
            meta.setUseSSLSocketFactory(useSSLSocketFactory);
            meta.setUseAllReplicaSetMembers(useAllReplicaSetMembers);
            meta.setUseKerberosAuthentication(useKerberosAuthentication);
            // The client is created only after every connection setting has been applied, because
            // the wrapper is built from the meta's current values.
            wrapper = MongoWrapperUtil.createMongoClientWrapper(meta, transMeta, log);
            dbNames = wrapper.getDatabaseNames();
            // Each database name serves as both the id and the text of its entry.
            for (String dbname : dbNames) {
                Map<String, Object> map = new HashMap<String, Object> ();
                map.put("id", dbname);
                map.put("text", dbname);
                list.add(map);
            }
        } catch (MongoDbException e) {
            // The list is filled only after getDatabaseNames returns, so a MongoDB failure returns
            // an empty list. The error message is added under the fall callback key.
            e.printStackTrace();
            addCallbackParam("fall",e.getMessage());
        }  finally {
            // The client is disposed whether or not the lookup failed. wrapper stays null when
            // creation itself threw, and a failure while disposing is only printed.
            if (wrapper != null ) {
                try {
                    wrapper.dispose();
                } catch (MongoDbException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
    
    /**
     * Uses the same connection steps as getMongoDbName, and dbName names the database whose
     * collections are listed. On a MongoDB failure the error is only printed, no callback is added
     * and the list comes back empty.
     */
    public List<Map<String, Object>> getMongoCollectName(String nodeDetail) {        
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TransMeta transMeta = new TransMeta();
        MongoDbInputMeta meta = new MongoDbInputMeta();
        LogChannel log = new LogChannel(meta);
        MongoClientWrapper wrapper = null;
        Set<String>  collections = new HashSet<String>() ;
        Record stepDetail = JsonUtil.jsonToObject(nodeDetail, Record.class);
        String hostname =stepDetail.getStr("hostname");
        String authenticationDatabaseName =stepDetail.getStr("authenticationDatabaseName");
        String authenticationMechanism =stepDetail.getStr("authenticationMechanism");
        String authenticationPassword =stepDetail.getStr("authenticationPassword");
        String authenticationUser =stepDetail.getStr("authenticationUser");
        String port =stepDetail.getStr("port");
        String dbName =stepDetail.getStr("dbName");
        boolean useSSLSocketFactory =stepDetail.getBoolean("useSSLSocketFactory");
        boolean useAllReplicaSetMembers =stepDetail.getBoolean("useAllReplicaSetMembers");
        boolean useKerberosAuthentication =stepDetail.getBoolean("useKerberosAuthentication");
        try {
            meta.setAuthenticationDatabaseName(authenticationDatabaseName);
            meta.setAuthenticationUser(authenticationUser);
            meta.setAuthenticationPassword(authenticationPassword);
            meta.setAuthenticationMechanism(authenticationMechanism);
            meta.setHostnames(hostname);
            meta.setPort(port);  
            meta.setUseSSLSocketFactory(useSSLSocketFactory);
            meta.setUseAllReplicaSetMembers(useAllReplicaSetMembers);
            meta.setUseKerberosAuthentication(useKerberosAuthentication);
            wrapper = MongoWrapperUtil.createMongoClientWrapper(meta, transMeta, log);
            // The HashSet created above is discarded; the loop walks whatever set the wrapper
            // returns.
            collections = wrapper.getCollectionsNames(dbName);
            for (String collectionName : collections) {
                Map<String, Object> map = new HashMap<String, Object> ();
                map.put("id", collectionName);
                map.put("text", collectionName);
                list.add(map);
            }
        } catch (MongoDbException e) {
            e.printStackTrace();
        }finally {
            if (wrapper != null ) {
                try {
                    wrapper.dispose();
                } catch (MongoDbException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
    /**
     * 获取前置输出项
     * @param stepId
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        // The transformation must already be in DxpDevelopmentCache under transGuid; if it is not,
        // an empty list is returned.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                // Clearing Kettle's DBCache for every database the transformation uses means the
                // field lookup below does not reuse cached metadata.
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Steps are matched by the string form of their object id, so stepId must be
                // exactly that text; the first match wins.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // A KettleStepException is printed and leaves row null, which yields the empty
                    // list.
                    row = meta.getPrevStepFields(localStep);
                } catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<String, Object> ();
                        // Only field names are returned, each as both id and text.
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    return fieldList;
                }
            }
            return fieldList;
        }
        else {
            return fieldList;
        }
         
    }

    
    /**
     * Returns the constant list as SelectItem objects, not as id/text maps.
     */
    public List<SelectItem> getSelectHttpMethod() {
        return EpointBoosterConstant.getSelectHttpMethod();
    }


    public List<SelectItem> getSelectApplicationTypes() {
        return EpointBoosterConstant.getSelectApplicationTypes();
    }

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

}
