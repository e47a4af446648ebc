/*
 * Backs the settings page of a MongoDB input step. pageLoad reads transGuid and nodeInfoKey and
 * sends the type, trim-type and format option lists as callback params on every request. On the
 * first, non-postback load it also reads the saved tableData rows for the paged grid. Two methods
 * take connection settings as JSON, open a client through MongoWrapperUtil, return database or
 * collection names as id/text maps, and always dispose the client. Field lookups use the TransMeta
 * cached under transGuid, and saveAll passes the edited node JSON to DxpDevelopmentApi. The bean
 * is request-scoped, so whatever pageLoad sets lasts for one request only.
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
 * MongoDBInput 组件
 */
@RestController("mongodbinputaction")
@Scope("request")
public class MongoDBInputAction extends BaseController
{
    /**
     * Key into DxpDevelopmentCache.transList; also passed to the save call.
     */
    private String transGuid;
    
    /**
     * Object id of the step whose incoming fields the no-argument getPreFields lists.
     */
    private String nodeInfoKey;

    /**
     * Rows from the node data's tableData entry; null unless a first load brought valid node data.
     */
    private List<Record> tableData;

    /**
     * Created on first use by getDataGridData and reused for the rest of the request.
     */
    private DataGridModel<Record> parametersModel;

    @Autowired
    private DxpDevelopmentApi api;

    public void pageLoad() {
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // These lists are sent before the postback check, so every request gets them, not only the
        // first load.
        addCallbackParam("typeList", getTypeList());
        addCallbackParam("trimTypeList", getTrimTypeList());
        addCallbackParam("formatList", getFormatList());
        if (!isPostback()) {

            // The nodeData entry of the command params is encoded; it is decoded and parsed only
            // when it is non-blank, valid JSON, otherwise tableData stays null.
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }

        }
    }

    /**
     * Turns the constant select items into maps with id and text keys; the date-format, type and
     * trim-type getters below do the same.
     */
    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    /**
     * Same conversion for date formats; pageLoad doesn't send this list.
     */
    public List<Map<String, Object>> getDateFormatList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatDate();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * Draws its items from getSelectTrimTypes.
     */
    public List<Map<String, Object>> getTrimTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectTrimTypes();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public DataGridModel<Record> getDataGridData() {
        if (parametersModel == null) {
            parametersModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is set from the whole list before paging, so the pager
                        // counts all rows; a null or empty tableData is returned as it is.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return parametersModel;
    }

    /**
     * 保存所有修改
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        // Sets nodeForm as the node record's id before saving. Any exception is printed, and its
        // message becomes msg, or its toString when the message is blank; only a blank msg adds
        // success=success and the localized success text.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }


    /**
     * 获取前几步的字段
     * 
     * @return
     */
    public List<Map<String, Object>> getPreFields() {
        // Uses nodeInfoKey from the request as the step object id.
        return getPreFields(nodeInfoKey);
    }

    /**
     * 按连接参数连接MongoDB，列出数据库名
     * 
     * @param nodeDetail
     * @return
     */
    public List<Map<String, Object>> getMongoDbName(String nodeDetail) {

        // Reads host, port, authentication database, user, password and mechanism, and the SSL,
        // all-replica-set-members and Kerberos flags from the nodeDetail JSON. The new TransMeta
        // and MongoDbInputMeta only carry these settings into MongoWrapperUtil, which builds the
        // client; no cached transformation is touched.
        List<Map<String, Object>> list = new ArrayList<>();

        TransMeta transMeta = new TransMeta();
        MongoDbInputMeta meta = new MongoDbInputMeta();
        LogChannel log = new LogChannel(meta);

        Record stepDetail = JsonUtil.jsonToObject(nodeDetail, Record.class);
        String hostname = stepDetail.getStr("hostname");
        String authenticationDatabaseName = stepDetail.getStr("authenticationDatabaseName");
        String authenticationMechanism = stepDetail.getStr("authenticationMechanism");

        String authenticationPassword = stepDetail.getStr("authenticationPassword");
        String authenticationUser = stepDetail.getStr("authenticationUser");

        String port = stepDetail.getStr("port");
        boolean useSSLSocketFactory = stepDetail.getBoolean("useSSLSocketFactory");
        boolean useAllReplicaSetMembers = stepDetail.getBoolean("useAllReplicaSetMembers");
        boolean useKerberosAuthentication = stepDetail.getBoolean("useKerberosAuthentication");

        MongoClientWrapper wrapper = null;

        List<String> dbNames = new ArrayList<>();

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

            // A MongoDbException from creating the client or listing names is printed, its message
            // goes back as callback param "fall", and the list stays empty.
            wrapper = MongoWrapperUtil.createMongoClientWrapper(meta, transMeta, log);

            dbNames = wrapper.getDatabaseNames();

            for (String dbname : dbNames) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", dbname);
                map.put("text", dbname);
                list.add(map);
            }
        }
        catch (MongoDbException e) {
            e.printStackTrace();
            addCallbackParam("fall", e.getMessage());
        }
        finally {
            // The client is disposed in finally whether listing worked or not; a failure to
            // dispose is only printed.
            if (wrapper != null) {
                try {
                    wrapper.dispose();
                }
                catch (MongoDbException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * 按连接参数连接MongoDB，列出指定数据库的集合名
     * 
     * @param nodeDetail
     * @return
     */
    public List<Map<String, Object>> getMongoCollectName(String nodeDetail) {

        // Same connection steps as getMongoDbName, plus dbName from the JSON, which picks the
        // database whose collection names are listed.
        List<Map<String, Object>> list = new ArrayList<>();

        TransMeta transMeta = new TransMeta();
        MongoDbInputMeta meta = new MongoDbInputMeta();
        LogChannel log = new LogChannel(meta);

        Record stepDetail = JsonUtil.jsonToObject(nodeDetail, Record.class);
        String hostname = stepDetail.getStr("hostname");
        String authenticationDatabaseName = stepDetail.getStr("authenticationDatabaseName");
        String authenticationMechanism = stepDetail.getStr("authenticationMechanism");

        String authenticationPassword = stepDetail.getStr("authenticationPassword");
        String authenticationUser = stepDetail.getStr("authenticationUser");

        String port = stepDetail.getStr("port");
        String dbName = stepDetail.getStr("dbName");
        boolean useSSLSocketFactory = stepDetail.getBoolean("useSSLSocketFactory");
        boolean useAllReplicaSetMembers = stepDetail.getBoolean("useAllReplicaSetMembers");
        boolean useKerberosAuthentication = stepDetail.getBoolean("useKerberosAuthentication");

        MongoClientWrapper wrapper = null;

        Set<String> collections = new HashSet<>();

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
            // Unlike getMongoDbName, a MongoDbException here is only printed, so the page gets an
            // empty list and no error param.
            collections = wrapper.getCollectionsNames(dbName);

            for (String collectionName : collections) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", collectionName);
                map.put("text", collectionName);
                list.add(map);
            }
        }
        catch (MongoDbException e) {
            e.printStackTrace();
        }
        finally {
            if (wrapper != null) {
                try {
                    wrapper.dispose();
                }
                catch (MongoDbException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * 获取前几步的字段
     * 
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        // Lists the names of the fields that reach the step whose object id equals stepId, as
        // id/text maps. An uncached transformation, an unknown id, a KettleStepException or no
        // incoming fields all give an empty list.
        List<Map<String, Object>> fieldList = new ArrayList<>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // Clears DBCache for every connection the transformation uses, so the field lookup
            // reads current table metadata instead of cached metadata.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }

            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // getPrevStepFields gives the fields that come in from the steps before
                    // localStep, not the fields localStep itself outputs.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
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

    public List<SelectItem> getSelectHttpMethod() {
        // Returns the constant items unchanged, as SelectItem objects rather than id/text maps.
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
