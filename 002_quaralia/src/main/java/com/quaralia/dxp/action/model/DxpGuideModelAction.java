/*
 * Serves a three-step guided model wizard through client callbacks. Step 1 picks a table type and
 * tables, step 2 defines join rows between those tables, and step 3 chooses the fields to show.
 * Each step's configuration is stored as a JSON string in a DxpGuideModelStep row, keyed by the
 * model guid in rowGuid and the step id "1", "2" or "3", and is read and written through
 * DxpModelTableTypeApi. The init methods rebuild UI lists from the saved JSON and from live table
 * structures, while saveStep checks steps 2 and 3 before an insert or update. Steps 2 and 3 also
 * get a JSON object in the id request parameter whose tables array has the same shape as the
 * step-1 config.
 */
package com.quaralia.dxp.action.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each request its own instance. rowGuid is assigned only in pageLoad, so the
 * methods that read it see a value only if pageLoad ran on the same instance.
 */
@RestController("dxpguidemodelaction")
@Scope("request")
public class DxpGuideModelAction extends BaseController
{
    /**
     * This API is the source of table types, table lists, table structures and stored step rows,
     * and the target of step inserts and updates.
     */
    @Autowired
    private DxpModelTableTypeApi typeApi;

    /**
     * 当前页model的guid
     */
    private String rowGuid;

    /**
     * Copies the model guid from the rowguid parameter into rowGuid, which the step lookups and
     * saves key on, and echoes it to the client along with the admin flag.
     */
    public void pageLoad() {
        rowGuid = getRequestParameter("rowguid");

        addCallbackParam("rowguid", rowGuid);
        addCallbackParam("isAdmin", userSession.isAdmin());
    }

    /**
     * Adds a feature gate on top of the base check. The modelcenterclass setting is read only when
     * the base result is blank, and any value other than both or guide turns the result into a
     * refusal message. A non-blank base result is returned unchanged.
     */
    @Override
    public String authorize(String cmd) {

        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String modelcenterclass = ConfigUtil.getConfigValue("modelcenterclass");
            if (!"both".equals(modelcenterclass) && !"guide".equals(modelcenterclass)) {
                return "当前系统版本不支持该功能，请联系管理员！";
            }
        }

        return result;
    }

    /**
     * 获取表类型列表
     *
     * @return record
     */
    public Record getTableTypeList() {
        List<DxpModelTableType> list = typeApi.getTableTypeList();
        List<Record> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Record record = new Record();
            record.put("id", list.get(i).getRowguid());
            record.put("title", list.get(i).getTypeName());
            // Only index 0 is marked active, so the first type the API returns is preselected.
            // Every other entry carries an empty string rather than no key, and an empty type list
            // gives an empty list.
            if (i == 0) {
                record.put("active", "active");
            }
            else {
                record.put("active", "");
            }
            result.add(record);
        }
        Record resultRecord = new Record();
        resultRecord.put("list", result);
        return resultRecord;
    }

    /**
     * 获取指定类型的表名称列表
     *
     * @return Record
     */
    public Record getTableByType() {
        String tableTypeGuid = getRequestParameter("id");
        String searchValue = getRequestParameter("searchVal");
        //默认第一类的第一个
        if ("1".equals(tableTypeGuid)) {
            // The id "1" stands for the default type and is replaced by the first type's guid. If
            // there are no types it stays "1" and is passed on as is.
            List<DxpModelTableType> list = typeApi.getTableTypeList();
            if (list != null && !list.isEmpty()) {
                tableTypeGuid = list.get(0).getRowguid();
            }
        }
        List<Record> result = new ArrayList<>();
        // The search text and the session's roles, user guid, org guid and admin flag all go to
        // the API, which decides which tables come back. This method only shapes each result into
        // a card.
        List<TableBasicInfo> list = typeApi.getTableListByTypeAndSearch(tableTypeGuid, searchValue, userSession.getUserRoles(), userSession.getUserGuid(), userSession.getOuGuid(), userSession.isAdmin());
        for (TableBasicInfo tableBasicInfo : list) {
            Record record = new Record();
            record.put("id", tableBasicInfo.getTableID());
            // The title joins the display name and the SQL name, for example Orders(t_order).
            record.put("title", tableBasicInfo.getTableName() + "(" + tableBasicInfo.getSqlTableName() + ")");
            // Each card gets a fresh random guid, which no stored table has, so its condition is
            // the default input definition (a blank guid), before and after step 1 is saved.
            record.put("guid", UUID.randomUUID().toString());
            // Concatenating with an empty string turns the table id into the string key that the
            // field lookups take.
            record.put("condition", getFieldJsonByTableId(tableBasicInfo.getTableID() + "", "").toString());
            record.put("src", "./images/icon/move-item-icon.png");
            result.add(record);
        }
        Record resultRecord = new Record();
        resultRecord.put("list", result);
        return resultRecord;
    }

    /**
     * 根据表id取表字段
     *
     * @param tableId
     * @return
     */
    public Record getTableFieldByTable(String tableId) {
        // An explicit tableId takes precedence; a blank one falls back to the id request
        // parameter.
        if (StringUtil.isBlank(tableId)) {
            tableId = getRequestParameter("id");
        }
        List<TableStruct> structs = typeApi.getTableStructList(tableId);
        List<Record> result = new ArrayList<>();
        for (TableStruct tableStruct : structs) {
            Record record = new Record();
            // Only display names are returned here, whereas getRelevanceLink also returns the
            // field names as ids.
            record.put("text", tableStruct.getFieldchinesename());
            result.add(record);
        }
        Record resultRecord = new Record();
        resultRecord.put("list", result);
        return resultRecord;
    }

    /**
     * 初始化page1
     *
     * @return
     */
    public Record getInitStep1() {
        Record resultRecord = new Record();
        // If step 1 has not been saved, the client gets only an empty list, with no kind, detail
        // or way keys.
        DxpGuideModelStep step = typeApi.getGuidModelStep(rowGuid, "1");
        if (step == null) {
            resultRecord.put("list", new ArrayList<Record>());
        }
        else {
            // The saved step-1 JSON is an object with three optional keys: kind (a type guid),
            // tables (a JSON array string of chosen tables with id, title, guid and condition) and
            // way. Each key is handled independently below.
            Record config = JsonUtil.jsonToObject(step.getStepConfig(), Record.class);
            List<DxpModelTableType> list = typeApi.getTableTypeList();
            List<Record> kindlist = new ArrayList<>();
            String kind = config.getStr("kind");
            if (StringUtil.isNotBlank(kind)) {
                for (DxpModelTableType eiaTableType : list) {
                    Record record = new Record();
                    record.put("id", eiaTableType.getRowguid());
                    record.put("title", eiaTableType.getTypeName());
                    // The saved kind marks its own type active; if it matches no type, no tab is
                    // active.
                    if (kind.equals(eiaTableType.getRowguid())) {
                        record.put("active", "active");
                    }
                    else {
                        record.put("active", "");
                    }
                    kindlist.add(record);
                }
                resultRecord.put("kind", kindlist);

                List<Record> result = new ArrayList<>();
                // Unlike getTableByType, no search text is applied here. Each candidate gets a
                // fresh guid and the default condition, as in getTableByType.
                List<TableBasicInfo> tableList = typeApi.getTableListByType(kind, userSession.getUserRoles(), userSession.getUserGuid(), userSession.getOuGuid(), userSession.isAdmin());
                for (TableBasicInfo tableBasicInfo : tableList) {
                    Record record = new Record();
                    record.put("id", tableBasicInfo.getTableID());
                    record.put("title", tableBasicInfo.getTableName() + "(" + tableBasicInfo.getSqlTableName() + ")");
                    record.put("guid", UUID.randomUUID().toString());
                    record.put("condition", getFieldJsonByTableId(tableBasicInfo.getTableID() + "", "").toString());
                    record.put("src", "./images/icon/move-item-icon.png");
                    result.add(record);
                }
                resultRecord.put("detail", result);
            }
            String tables = config.getStr("tables");
            if (StringUtil.isNotBlank(tables)) {
                // Chosen tables keep the guid and condition saved in step 1, so a saved condition
                // comes back as stored, while their field lists are fetched live.
                List<Record> tableList = JsonUtil.jsonToList(tables, Record.class);
                List<Record> tableRecordList = new ArrayList<>();
                for (Record record : tableList) {
                    Record tableRecord = new Record();
                    String id = record.getStr("id");
                    String title = record.getStr("title");
                    List<TableStruct> structs = typeApi.getTableStructList(id);
                    List<Record> result = new ArrayList<>();
                    for (TableStruct tableStruct : structs) {
                        Record fieldRecord = new Record();
                        fieldRecord.put("text", tableStruct.getFieldchinesename());
                        result.add(fieldRecord);
                    }
                    // Here the table id goes under name, not id, unlike in the candidate cards.
                    tableRecord.put("name", id);
                    tableRecord.put("title", title);
                    tableRecord.put("guid", record.getStr("guid"));
                    tableRecord.put("condition", record.getStr("condition"));
                    tableRecord.put("item", result);
                    tableRecordList.add(tableRecord);
                }
                resultRecord.put("list", tableRecordList);
            }
            // way is passed to the client without being read here.
            resultRecord.put("way", config.getStr("way"));

        }
        return resultRecord;
    }

    /**
     * 保存步骤
     *
     * @param data
     * @param stepId
     */
    public void saveStep(String data, String stepId) {
        // Step 2 data is a JSON array of join rows. id1 and id4 are table ids, id2 and id5 are
        // field names, and id3 is the operator; title2 and title5 appear only in the type error
        // text.
        if ("2".equals(stepId)) {
            DxpGuideModelStep step = typeApi.getGuidModelStep(rowGuid, "1");
            // Join rows can only be checked against the step-1 table list, so step 2 is refused
            // until step 1 is stored.
            if (step == null) {
                addCallbackParam("msg", "请先保存第一步！");
                return;
            }
            List<Record> list = JsonUtil.jsonToList(data, Record.class);
            if (list.size() == 0) {
                addCallbackParam("msg", "至少配置一个关联条件！");
                return;
            }
            String step1config = step.getStepConfig();
            // The tables array of the step-1 config supplies the allowed table ids for both sides
            // of every join.
            JSONObject step1Record = JsonUtil.jsonToObject(step1config, JSONObject.class);
            List<String> tableid = new ArrayList<>();
            JSONArray tablearr = step1Record.getJSONArray("tables");
            for (int i = 0; i < tablearr.size(); i++) {
                tableid.add(tablearr.getJSONObject(i).getString("id"));
            }

            // Rows are checked in order, and the first failure returns with its message, so
            // nothing is saved if any row fails.
            for (Record record : list) {
                //判断字段全部已选
                if (StringUtil.isBlank(record.getStr("id1")) || StringUtil.isBlank(record.getStr("id2")) || StringUtil.isBlank(record.getStr("id3")) || StringUtil.isBlank(record.getStr("id4")) || StringUtil.isBlank(record.getStr("id5"))) {
                    addCallbackParam("msg", "存在未选择的选项，请先选择！");
                    return;
                }
                //暂时不允许同表自关联
                if (record.getStr("id1").equals(record.getStr("id4"))) {
                    addCallbackParam("msg", "不能同表关联！");
                    return;
                }
                //判断选择的表是否是在第一步中选择的
                if (!tableid.contains(record.getStr("id1"))) {
                    addCallbackParam("msg", "请选择正确的关联表1");
                    return;
                }
                if (!tableid.contains(record.getStr("id4"))) {
                    addCallbackParam("msg", "请选择正确的关联表2");
                    return;
                }
                //判断字段类型是否一致
                Map<String, String> field1 = getFieldType(record.getStr("id1"));
                Map<String, String> field2 = getFieldType(record.getStr("id4"));
                if (!field1.get(record.getStr("id2")).toString().equals(field2.get(record.getStr("id5")).toString())) {
                    addCallbackParam("msg", record.getStr("title2") + "(" + field1.get(record.getStr("id2")) + ");" + record.getStr("title5") + "(" + field2.get(record.getStr("id5")) + ")" + "两个字段类型不同！不能关联");
                    return;
                }
            }
        }
        else if ("3".equals(stepId)) {
            // Step 3 data is a JSON array of per-table records whose item value is a JSON array
            // string of selected field ids. Only the exact literal [] counts as an empty
            // selection.
            List<Record> list = JsonUtil.jsonToList(data, Record.class);
            Boolean isEmpty = true;
            for (Record record : list) {
                if (!"[]".equals(record.getStr("item"))) {
                    isEmpty = false;
                    break;
                }
            }
            // An empty data array also ends up here, because isEmpty starts as true.
            if (isEmpty) {
                addCallbackParam("msg", "请选择要查询的字段！");
                return;
            }
        }
        // The step is inserted or updated by model guid and step id. A first save creates a row
        // with a new random guid, and later saves overwrite its config. Step 1, and any step id
        // other than 2 or 3, is stored without checks.
        DxpGuideModelStep step = typeApi.getGuidModelStep(rowGuid, stepId);
        if (step == null) {
            step = new DxpGuideModelStep();
            step.setRowguid(UUID.randomUUID().toString());
            step.setModelguid(rowGuid);
            step.setStepConfig(data);
            step.setStepId(stepId);
            typeApi.insert(step);
        }
        else {
            step.setStepConfig(data);
            typeApi.update(step);
        }
        // The log names the step row's guid, which exists in both branches because a new row's
        // guid is set before the insert.
        insertOperateLog("增加", "模型开发", userSession.getDisplayName() + "保存步骤，步骤id：" + step.getRowguid(), "dxp_guidemodel_step");
        addCallbackParam("msg", "保存成功");
    }

    /**
     * 初始化step2
     *
     * @return
     */
    public Record getRelevanceInit() {
        Record resultRecord = new Record();
        // The flag tells the client whether step 2 has already been saved.
        DxpGuideModelStep step = typeApi.getGuidModelStep(rowGuid, "2");
        List<Record> list = new ArrayList<>();
        if (step == null) {
            Record row = new Record();
            // With nothing saved, one blank join row is offered, and its table choices come from
            // the tables array in the id parameter, which must carry that JSON here.
            String pre = getRequestParameter("id");
            JSONObject preObj = JsonUtil.jsonToObject(pre, JSONObject.class);
            JSONArray tables = preObj.getJSONArray("tables");
            List<Record> items1 = new ArrayList<>();
            for (Object object : tables) {
                JSONObject tableObj = (JSONObject) object;
                Record item1 = new Record();
                item1.put("text", tableObj.getString("title"));
                item1.put("id", tableObj.getString("id"));
                items1.add(item1);
            }
            row.put("item1", items1);
            row.put("title1", "请选择比对表");
            row.put("title2", "请选择比对字段");
            row.put("title3", "等于");
            // The operator is preset to id 1 with its matching title, so a new row starts with an
            // operator while the table and field slots hold prompt text.
            row.put("id3", "1");
            row.put("title4", "请选择比对表");
            row.put("title5", "请选择比对字段");
            list.add(row);
            resultRecord.put("flag", false);
        }
        else {
            resultRecord.put("flag", true);
            String pre = getRequestParameter("id");
            List<Record> items1 = new ArrayList<>();
            // When id is blank, the saved rows are still returned, but with an empty table choice
            // list.
            if (StringUtil.isNotBlank(pre)) {
                JSONObject preObj = JsonUtil.jsonToObject(pre, JSONObject.class);
                JSONArray tables = preObj.getJSONArray("tables");
                for (Object object : tables) {
                    JSONObject tableObj = (JSONObject) object;
                    Record item1 = new Record();
                    item1.put("text", tableObj.getString("title"));
                    item1.put("id", tableObj.getString("id"));
                    items1.add(item1);
                }
            }
            List<Record> config = JsonUtil.jsonToList(step.getStepConfig(), Record.class);
            for (Record row : config) {
                // Each saved row is enriched in place with the table options, a valid marker, and
                // the field options of both chosen tables: item2 for id1 and item3 for id4. This
                // lets the saved selections show pre-filled.
                row.put("item1", items1);
                row.put("valid", "valid");
                //item2
                List<TableStruct> structs = typeApi.getTableStructList(row.getStr("id1"));
                List<Record> result = new ArrayList<>();
                for (TableStruct tableStruct : structs) {
                    Record fieldRecord = new Record();
                    fieldRecord.put("text", tableStruct.getFieldchinesename());
                    fieldRecord.put("id", tableStruct.getFieldname());
                    result.add(fieldRecord);
                }
                row.put("item2", result);
                //item3
                List<TableStruct> structs1 = typeApi.getTableStructList(row.getStr("id4"));
                List<Record> result1 = new ArrayList<>();
                for (TableStruct tableStruct1 : structs1) {
                    Record fieldRecord = new Record();
                    fieldRecord.put("text", tableStruct1.getFieldchinesename());
                    fieldRecord.put("id", tableStruct1.getFieldname());
                    result1.add(fieldRecord);
                }
                row.put("item3", result1);
            }
            // The saved rows replace the list, which is still empty at this point.
            list.clear();
            list.addAll(config);
        }
        resultRecord.put("list", list);
        return resultRecord;
    }

    /**
     * 添加关联
     *
     * @return
     */
    public Record getRelevanceAdd() {
        // Builds the same single blank join row as the unsaved branch of getRelevanceInit, so the
        // client can append another join. It reads nothing stored.
        Record resultRecord = new Record();
        List<Record> list = new ArrayList<>();
        Record row = new Record();
        String pre = getRequestParameter("id");
        JSONObject preObj = JsonUtil.jsonToObject(pre, JSONObject.class);
        JSONArray tables = preObj.getJSONArray("tables");
        List<Record> items1 = new ArrayList<>();
        for (Object object : tables) {
            JSONObject tableObj = (JSONObject) object;
            Record item1 = new Record();
            item1.put("text", tableObj.getString("title"));
            item1.put("id", tableObj.getString("id"));
            items1.add(item1);
        }
        row.put("item1", items1);
        row.put("title1", "请选择比对表");
        row.put("title2", "请选择比对字段");
        row.put("title3", "等于");
        row.put("id3", "1");
        row.put("title4", "请选择比对表");
        row.put("title5", "请选择比对字段");
        list.add(row);

        resultRecord.put("list", list);
        return resultRecord;
    }

    /**
     * 选择步骤二关联选项
     *
     * @return
     */
    public Record getRelevanceLink() {
        // Returns the field options for a table picked in a join row. text is the display name and
        // id is the field name, the key that saveStep later uses to look up field types.
        String tableId = getRequestParameter("id");
        Record resultRecord = new Record();
        List<TableStruct> structs = typeApi.getTableStructList(tableId);
        List<Record> result = new ArrayList<>();
        for (TableStruct tableStruct : structs) {
            Record fieldRecord = new Record();
            fieldRecord.put("text", tableStruct.getFieldchinesename());
            fieldRecord.put("id", tableStruct.getFieldname());
            result.add(fieldRecord);
        }
        resultRecord.put("list", result);
        return resultRecord;
    }

    /**
     * 初始化步骤3
     *
     * @return
     */
    public Record getShowList() {
        Record resultRecord = new Record();
        // The table list in the id parameter is compared with the saved step 3 by getShowIsInit. A
        // saved config is reused only if it covers the same tables; otherwise a fresh, empty
        // selection is built.
        DxpGuideModelStep step = typeApi.getGuidModelStep(rowGuid, "3");
        String pre = getRequestParameter("id");
        JSONObject preObj = JsonUtil.jsonToObject(pre, JSONObject.class);
        JSONArray tables = preObj.getJSONArray("tables");

        boolean isInit = getShowIsInit(step, tables);
        if (isInit) {//是否初始化
            resultRecord.put("flag", true);
            List<Record> list = JsonUtil.jsonToList(step.getStepConfig(), Record.class);
            List<Record> resultList = new ArrayList<>();
            for (Record record : list) {
                Record record1 = new Record();
                // item holds the selected field ids, each of the form
                // displayName;fieldName;fieldType.
                List<String> selectItems = JsonUtil.jsonToList(record.getStr("item"), String.class);
                for (Object object : tables) {
                    JSONObject tableObj = (JSONObject) object;
                    // Saved step-3 records store the table id under title, so matching is against
                    // the table's id, not its title.
                    if (!record.getStr("title").equals(tableObj.getString("id"))) {
                        continue;
                    }
                    List<TableStruct> structs = typeApi.getTableStructList(tableObj.getString("id"));
                    List<Record> result = new ArrayList<>();
                    List<Record> item1s = new ArrayList<>();
                    for (TableStruct tableStruct : structs) {
                        Record item2 = new Record();
                        // For example, a field shown as Name, with column name and type varchar,
                        // gets the id Name;name;varchar. That is the same string step 3 saves, so
                        // a match marks the field disabled and lists it in item1.
                        String id = tableStruct.getFieldchinesename() + ";" + tableStruct.getFieldname() + ";" + tableStruct.getFieldtype();
                        item2.put("text", tableStruct.getFieldchinesename());
                        item2.put("id", id);

                        if (selectItems.contains(id)) {
                            item2.put("disabled", "disabled");
                        }
                        else {
                            item2.put("disabled", "");
                        }
                        result.add(item2);
                        // item1 follows the table's field order, not the saved order, and a field
                        // listed twice in selectItems appears twice.
                        for (String selectItem : selectItems) {
                            if (id.equals(selectItem)) {
                                Record item1 = new Record();
                                item1.put("id", selectItem);
                                item1.put("text", tableStruct.getFieldchinesename());
                                item1s.add(item1);
                            }
                        }
                    }
                    record1.put("title", tableObj.getString("title"));
                    record1.put("id", tableObj.getString("id"));
                    record1.put("item", result);
                    record1.put("item1", item1s);
                    break;
                }
                // If no table matches the record's title, an empty record is still added, so there
                // is one entry per saved record.
                resultList.add(record1);
            }
            resultRecord.put("list", resultList);
        }
        else {
            resultRecord.put("flag", false);
            //生成空的
            List<Record> resultList = new ArrayList<>();
            // Builds one entry per table, with every field enabled and nothing selected.
            for (Object object : tables) {
                Record tableRecord = new Record();
                JSONObject tableObj = (JSONObject) object;
                List<TableStruct> structs = typeApi.getTableStructList(tableObj.getString("id"));
                List<Record> result = new ArrayList<>();
                for (TableStruct tableStruct : structs) {
                    String id = tableStruct.getFieldchinesename() + ";" + tableStruct.getFieldname() + ";" + tableStruct.getFieldtype();
                    Record item2 = new Record();
                    item2.put("text", tableStruct.getFieldchinesename());
                    item2.put("disabled", "");
                    item2.put("id", id);
                    result.add(item2);
                }
                tableRecord.put("item", result);
                tableRecord.put("item1", new ArrayList<Record>());
                tableRecord.put("title", tableObj.getString("title"));
                tableRecord.put("id", tableObj.getString("id"));
                resultList.add(tableRecord);
            }
            resultRecord.put("list", resultList);
        }
        return resultRecord;
    }

    /**
     * 判断列表是否初始化过
     *
     * @param step
     * @param tables
     * @return
     */
    private boolean getShowIsInit(DxpGuideModelStep step, JSONArray tables) {
        // With no saved step 3 there is nothing to reuse.
        if (step == null) {
            return false;
        }
        List<Record> list = JsonUtil.jsonToList(step.getStepConfig(), Record.class);
        // The counts must match first; then each table id must appear as some saved record's
        // title. This is a membership check, not a one-to-one pairing: saved titles [A, B] against
        // tables [A, A] pass, while [A, A] against [A, B] fail. Two empty lists pass.
        if (list.size() != tables.size()) {
            return false;
        }
        else {
            for (Object object : tables) {
                // isSameTable ends as true only if the inner loop breaks on a match; missing on
                // the last record leaves it false.
                boolean isSameTable = true;
                JSONObject tableObj = (JSONObject) object;
                String id = tableObj.getString("id");
                for (Record record : list) {
                    if (record.getStr("title").equals(id)) {
                        isSameTable = true;
                        break;
                    }
                    else {
                        isSameTable = false;
                    }
                }
                if (!isSameTable) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 通过表id获取字段名称和类型
     *
     * @param tableId
     * @return
     */
    private Map<String, String> getFieldType(String tableId) {
        // Maps each field name to its normalized type. If two structures share a field name, the
        // later one wins.
        List<TableStruct> structs = typeApi.getTableStructList(tableId);
        Map<String, String> map = new HashMap<>();
        for (TableStruct tableStruct : structs) {
            map.put(tableStruct.getFieldname(), getType(tableStruct.getFieldtype()));
        }
        return map;
    }

    /**
     * 获取类型
     *
     * @param type
     * @return
     */
    private String getType(String type) {
        // Types are normalized by substring on the lowercased value, with time checked first. For
        // example, DATETIME becomes timestamp, VARCHAR2 becomes string, and INT stays int.
        String finalType = "";
        type = StringUtil.toLowerCase(type);
        if (type.contains("time")) {
            finalType = "timestamp";
        }
        else if (type.contains("varchar")) {
            finalType = "string";
        }
        else {
            finalType = type;
        }
        return finalType;
    }

    /**
     * Returns a JSON array string for a table card's condition. With a blank rowGuid it is an
     * empty array. If step 1 is unsaved or guid is blank, it holds one read-only input-source
     * entry whose data lists the table's fields with display name, field name and raw type.
     * Otherwise it is the saved condition of the step-1 table with that guid, or an empty array if
     * none matches.
     */
    public String getFieldJsonByTableId(String tableId, String guid) {
        JSONArray array = new JSONArray();
        if (StringUtil.isNotBlank(rowGuid)) {
            DxpGuideModelStep step = typeApi.getGuidModelStep(rowGuid, "1");
            if (step == null || StringUtil.isBlank(guid)) {
                List<TableStruct> structs = typeApi.getTableStructList(tableId);
                JSONObject object = new JSONObject();
                object.put("parameterType", "input");
                object.put("readonly", true);
                object.put("defaultValue", "");
                object.put("parameterName", "inputds");
                object.put("text", "");
                object.put("value", "");
                object.put("desc", "输入源");
                object.put("hastext", true);
                JSONArray dataArray = new JSONArray();
                for (TableStruct tableStruct : structs) {
                    JSONObject fieldObject = new JSONObject();
                    fieldObject.put("text", tableStruct.getFieldchinesename());
                    fieldObject.put("id", tableStruct.getFieldname());
                    fieldObject.put("type", tableStruct.getFieldtype());
                    dataArray.add(fieldObject);
                }
                object.put("data", dataArray);
                array.add(object);
            }
            else {//存在则直接从第一步的配置中获取
                String config = step.getStepConfig();
                // In this branch tableId is not used. The first step-1 table whose guid matches
                // returns its stored condition, which replaces the default definition entirely.
                JSONArray tableArray = JSONArray.parseObject(config).getJSONArray("tables");
                for (int i = 0; i < tableArray.size(); i++) {
                    JSONObject object = tableArray.getJSONObject(i);
                    if (guid.equals(object.getString("guid"))) {
                        array = object.getJSONArray("condition");
                        return array.toString();
                    }
                }
            }
        }
        return array.toString();
    }
}
