/*
 * Generates a SELECT that re-types chosen columns of the single upstream step's query. getSql
 * builds it in Hive-style SQL, getPrestoSql builds it in Presto SQL, and getPrevStepFields
 * describes the resulting fields for later steps. Both builders take the same path: find the
 * upstream step, take its field list and its first query, emit each upstream column not named in
 * fieldlist unchanged, add one cast per fieldlist entry, and wrap the upstream query as subquery
 * a. The fieldlist JSON (field, rename, convertype, decimalstr, dateformat) drives both the SQL
 * and the field metadata, so they must change together.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 类型转换
 */
public class ConvertTypeStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {
    
    /**
     * Returns one statement. It returns an empty list when no upstream step is found, or when the
     * upstream's first Hive-style query is missing or blank. Example: upstream fields id and amt
     * with fieldlist [{field:amt, convertype:2}] give " select id, cast(amt as decimal(28,2))  as
     * amt from (<upstream>) a".
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {

        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<Record> preFieldsList = new ArrayList<>();
        List<String> sqlList = new ArrayList<>();
        // 兼容
        if (previousList.size() != 1) {
            // The direct lookup is used only when it yields exactly one predecessor; otherwise api
            // resolves the predecessors from entrys and hops. If that call throws, the error is
            // only printed and the direct result is kept, so with several predecessors the first
            // one is still used.
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            // If reading the upstream fields throws, preFieldsList stays empty and only the
            // converted columns are selected.
            try {
                preFieldsList = previousList.get(0).getFields();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String fieldlist = stepDetail.getStr("fieldlist");
            List<Record> list = JsonUtil.jsonToList(fieldlist, Record.class);
            StringBuilder sql = new StringBuilder(" ");
            StringBuilder convertsql = new StringBuilder(" select ");
            // 未做转换的前序字段原样取出
            for (Record prefield : preFieldsList) {
                // Matching is exact, case-sensitive string equality between the upstream name and
                // the entry's field. A column listed in fieldlist therefore appears only through
                // its cast expression, never also as a plain column.
                boolean flag = false;
                for (Record record : list) {
                    if (prefield.getStr("name").equals(record.getStr("field"))) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    convertsql.append(prefield.getStr("name")).append(",");
                }
            }
            // 需转换的字段
            for (Record record : list) {
                int convertType = record.getInt("convertype");
                String fieldName = record.getStr("field");
                String otherName = record.getStr("rename");
                // 新字段名不填取原字段名
                if (StringUtil.isBlank(otherName)) {
                    otherName = fieldName;
                }
                // decimalstr is the scale in decimal(28, scale) and defaults to 2. dateformat is
                // used only by code 4.
                String decimalstr = record.getStr("decimalstr");
                if (StringUtil.isBlank(decimalstr)) {
                    decimalstr = "2";
                }
                String dateformat = record.getStr("dateformat");
                if (StringUtil.isBlank(dateformat)) {
                    dateformat = "yyyy-MM-dd HH:mm:ss";
                }
                // convertype chooses the target: 1 integer, 2 and 3 decimal(28, scale), 4 text
                // parsed to timestamp, 0, 5 and 6 string. Any other code only renames the column
                // without a cast.
                switch (convertType) {
                    case 1:
                        convertsql.append(" cast(").append(fieldName).append(" as integer ) ").append(" as ")
                                .append(otherName);
                        break;
                    case 2:
                    case 3:
                        // 浮点型
                        convertsql.append(" cast(").append(fieldName).append(" as decimal(28," ).append(decimalstr).append("))  as ").append(otherName);
                        break;
                    // unix_timestamp parses the text to epoch seconds and from_unixtime formats
                    // that back before the cast to timestamp, so any sub-second part is lost.
                    case 4:
                        // String转Date
                        convertsql.append(" cast(from_unixtime(unix_timestamp(").append(fieldName).append(" , '")
                                .append(dateformat).append("')) as timestamp) ").append(" as ").append(otherName);
                        break;
                    case 0:
                    case 5:
                    case 6:
                        // 字符串
                        convertsql.append(" cast(").append(fieldName).append(" as string )").append(" as ")
                                .append(otherName);
                        break;
                    default:
                        convertsql.append(fieldName).append(" as ").append(otherName);
                        break;
                }
                // A comma follows every converted column, just as one follows every pass-through
                // column. This leaves exactly one trailing comma whenever anything was selected.
                convertsql.append(",");
            }
            if (convertsql.toString().endsWith(",")) {
                convertsql = new StringBuilder(convertsql.substring(0, convertsql.length() - 1));
            }
            // The upstream query becomes derived table a, and all columns are referenced without a
            // qualifier.
            sql.append(convertsql).append(" from (").append(fsql.get(0)).append(") a");
            sqlList.add(sql.toString());
        }
        return sqlList;
    }
    
    /**
     * Mirrors getSql but reads the upstream Presto query and emits Presto syntax. It uses the same
     * integer and decimal casts, varchar in place of string for codes 0, 5 and 6, and date_parse
     * for code 4. The empty-list returns and the column order are the same as in getSql.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {

        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<Record> preFieldsList = new ArrayList<>();
        List<String> sqlList = new ArrayList<>();
        // 兼容
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            try {
                preFieldsList = previousList.get(0).getFields();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty()|| StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String fieldlist = stepDetail.getStr("fieldlist");
            List<Record> list = JsonUtil.jsonToList(fieldlist, Record.class);
            StringBuilder sql = new StringBuilder(" ");
            StringBuilder convertsql = new StringBuilder(" select ");
            // 未做转换的前序字段原样取出
            for (Record prefield : preFieldsList) {
                boolean flag = false;
                for (Record record : list) {
                    if (prefield.getStr("name").equals(record.getStr("field"))) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    convertsql.append(prefield.getStr("name")).append(",");
                }
            }
            // 需转换的字段
            for (Record record : list) {
                int convertType = record.getInt("convertype");
                String fieldName = record.getStr("field");
                String otherName = record.getStr("rename");
                // 新字段名不填取原字段名
                if (StringUtil.isBlank(otherName)) {
                    otherName = fieldName;
                }
                String decimalstr = record.getStr("decimalstr");
                if (StringUtil.isBlank(decimalstr)) {
                    decimalstr = "2";
                }
                String dateformat = record.getStr("dateformat");
                if (StringUtil.isBlank(dateformat)) {
                    dateformat = "yyyy-MM-dd HH:mm:ss";
                }
                switch (convertType) {
                    case 1:
                        convertsql.append(" cast(").append(fieldName).append(" as integer ) ").append(" as ")
                                .append(otherName);
                        break;
                    case 2:
                    case 3:
                        // 浮点型
                        convertsql.append(" cast(").append(fieldName).append(" as decimal(28," ).append(decimalstr).append("))  as ").append(otherName);
                        break;
                    // date_parse takes %-style patterns, so the Java-style dateformat is rewritten
                    // token by token; the default yyyy-MM-dd HH:mm:ss becomes %Y-%m-%d %H:%i:%s.
                    // The replacements are case-sensitive, so MM (month) and mm (minute) never
                    // collide, and any character not listed passes through as literal pattern
                    // text.
                    case 4:
                        // String转Date
                        convertsql.append(" date_parse(").append(fieldName).append(" , '").append(dateformat.replace("yyyy", "%Y")
                                .replace("MM", "%m")
                                .replace("dd", "%d")
                                .replace("HH", "%H")
                                .replace("mm", "%i")
                                .replace("ss", "%s")
                                .replace("SSS", "%S")).append("') ").append(" as ").append(otherName);
                        break;
                    case 0:
                    case 5:
                    case 6:
                        // 字符串
                        convertsql.append(" cast(").append(fieldName).append(" as varchar )").append(" as ")
                                .append(otherName);
                        break;
                    default:
                        convertsql.append(fieldName).append(" as ").append(otherName);
                        break;
                }
                convertsql.append(",");
            }
            if (convertsql.toString().endsWith(",")) {
                convertsql = new StringBuilder(convertsql.substring(0, convertsql.length() - 1));
            }
            sql.append(convertsql).append(" from (").append(fsql.get(0)).append(") a");
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * 前面步骤字段, 按convertType类型处理下
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
                                          List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception {
        // Starts from the upstream fields reported by the superclass and returns them in the same
        // order, editing a clone of each record. Each field is matched to fieldlist entries by
        // name, and unmatched fields come back unchanged. The order therefore follows the upstream
        // step, not the order in which getSql lists the columns.
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        String renamelist = stepDetail.getStr("fieldlist");
        JSONArray array = JSONArray.parseArray(renamelist);
        List<Record> frontFieldsTemp = new ArrayList<>();
        for (Record frontField : frontFields) {
            Record record = (Record) frontField.clone();
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (!record.getStr("name").equals(obj.getString("field"))) {
                    continue;
                }
                // The name becomes rename when given, otherwise it stays the field name. text
                // becomes newcolumnname when given, otherwise chinesename as stored in the entry.
                record.set("name", StringUtil.isNotBlank(obj.getString("rename")) ? obj.getString("rename") : obj.getString("field"));
                record.set("text", StringUtil.isNotBlank(obj.getString("newcolumnname")) ? obj.getString("newcolumnname") : obj.getString("chinesename"));
                // fastjson's getIntValue yields 0 when convertype is absent, which maps to
                // varchar. The type names mirror the casts the SQL emits, and codes outside 0 to 6
                // keep the upstream type, just as the SQL leaves such a column uncast.
                int convertType = array.getJSONObject(i).getIntValue("convertype");
                switch (convertType) {
                    case 6: case 5: case 0: record.put("type", "varchar"); break;//字符串类型
                    case 1: record.put("type", "integer"); break;//整型
                    case 2: case 3: record.put("type", "decimal"); break;//浮点
                    case 4: record.put("type", "timestamp"); break;//日期
                    default: break;
                }
                // Only the first matching entry is applied, so a field listed twice in fieldlist
                // is described by its first entry only.
                break;
            }
            frontFieldsTemp.add(record);
        }
        return frontFieldsTemp;
    }
}
