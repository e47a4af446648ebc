/*
 * Builds model designs as JSON graphs of nodes and links, turns them into step metadata through
 * DxpDevelopmentModelFlowApi.createJobMeta, and checks the SQL each step would run. sourceTable
 * registers a source table in table_basicinfo and table_struct, so the input step can resolve it
 * by tableid. node shapes one graph node, carrying the step class in type and the step's config
 * JSON in id. Each test puts an eight-character random tag into every table and model name, so
 * reruns do not meet earlier rows.
 */
package com.quaralia.dxp.development.model.flow.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** J3: a model graph (table input, de-duplication, table output) becomes the SQL its output step runs. */
@SpringBootTest
class ModelDesignToSqlTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private DxpDevelopmentModelFlowApi api;

    @Test
    void modelGraphBecomesOutputSql() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // memo is registered but left out of paramField, so the input selects only id and name.
        Long tableId = sourceTable("src_" + tag, "id", "name", "memo");
        String pkg = "com.quaralia.dxp.development.model.flow.steps.";
        JSONArray nodes = new JSONArray();
        // Each step's settings travel as a JSON string in the node's id field, and type is the
        // fully qualified step class.
        nodes.add(node("i", "src", pkg + "TableInputStep", "{\"tableName\":\"src_" + tag + "\",\"tableid\":\""
                + tableId + "\",\"paramField\":\"id,name\"}"));
        nodes.add(node("d", "dedup", pkg + "DeduplicationRowsStep", "{\"filterColumn\":\"id,name\"}"));
        // An empty tableName with isSelectTable false asks for a new target named from
        // targetTableName. The asserts below show that o plus the tag becomes dxp_model_o plus the
        // tag.
        nodes.add(node("o", "out", pkg + "TableOutputStep", "{\"tableName\":\"\",\"targetTableName\":\"o" + tag
                + "\",\"isSelectTable\":false,\"isDel\":true}"));
        JSONObject design = new JSONObject();
        design.put("nodeDataArray", nodes);
        // The links chain input to dedup to output, and the output SQL nests the upstream selects
        // in that order.
        design.put("linkDataArray", JSON.parseArray("[{\"from\":\"i\",\"to\":\"d\"},{\"from\":\"d\",\"to\":\"o\"}]"));

        // The final argument "1" comes back from getModelFlowType.
        ModelTransMeta meta = api.createJobMeta(design.toJSONString(), "model" + tag, "m" + tag, null, null, "1");
        assertEquals("1", meta.getModelFlowType());
        ModelStepMeta out = meta.getStepCatch("o");
        assertEquals("output", out.getStepType());
        // Dedup wraps the input select as a subquery aliased src and selects distinct over its
        // filter columns id and name.
        String dedup = "select distinct src.id,src.name from (select id,name from src_" + tag + ") AS src";
        String table = "dxp_model_o" + tag;
        List<String> sql = out.getSql();
        // With isDel true the output yields five statements. They create an empty target from the
        // query using where 1=2, build a _copy holding the data, rename the current target to a
        // timestamped history name, rename the copy into place, and drop the history table.
        assertEquals(5, sql.size(), sql.toString());
        assertEquals("CREATE TABLE IF NOT EXISTS " + table + " row format delimited fields terminated by '\\\t'"
                + " lines terminated by '\\\n' stored as ORC as select t.* from (" + dedup + ")t where 1=2", sql.get(0));
        // The comparison is exact, including the double space before "as" in the _copy statement.
        assertEquals("CREATE TABLE IF NOT EXISTS " + table + "_copy row format delimited fields terminated by '\\\t'"
                + " lines terminated by '\\\n' stored as ORC  as " + dedup, sql.get(1));
        // @{CURRENTTIME} stays a literal placeholder in the generated text.
        assertEquals("ALTER TABLE " + table + " RENAME TO " + table + "_@{CURRENTTIME}_history", sql.get(2));
        assertEquals("ALTER TABLE " + table + "_copy RENAME TO " + table, sql.get(3));
        assertEquals(" drop table if exists " + table + "_@{CURRENTTIME}_history", sql.get(4));
        // The output's fields are the dedup columns id and name, in that order; memo never reaches
        // it.
        assertEquals("[id, name]", out.getFields().stream().map(f -> f.getStr("name")).toList().toString());
    }

    /** A registered source table with the given fields; answers its id. */
    private Long sourceTable(String name, String... fields) {
        String tableGuid = UUID.randomUUID().toString();
        jdbc.update("insert into table_basicinfo (tableguid, tablename, sql_tablename) values (?,?,?)", tableGuid,
                name, name);
        // tableid is read back by guid because the insert does not return it.
        Long tableId = jdbc.queryForObject("select tableid from table_basicinfo where tableguid=?", Long.class,
                tableGuid);
        // Every field gets type nvarchar and uses its own name as the display name.
        for (String f : fields) {
            jdbc.update("insert into table_struct (tableid, fieldname, fieldchinesename, fieldtype) values (?,?,?,?)",
                    tableId, f, f, "nvarchar");
        }
        return tableId;
    }

    private static JSONObject node(String key, String name, String type, String id) {
        JSONObject n = new JSONObject();
        n.put("key", key);
        // Every node is placed at 0 0; no test depends on position.
        n.put("loc", "0 0");
        n.put("name", name);
        n.put("type", type);
        n.put("id", id);
        return n;
    }

    /** A constant with a quote in the output's column mapping stays one literal in the Hive and Presto SQL. */
    @Test
    void outputConstantWithQuoteStaysOneLiteral() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        Long tableId = sourceTable("s" + tag, "id");
        String pkg = "com.quaralia.dxp.development.model.flow.steps.";
        JSONArray nodes = new JSONArray();
        nodes.add(node("i", "src", pkg + "TableInputStep", "{\"tableName\":\"s" + tag + "\",\"tableid\":\""
                + tableId + "\",\"paramField\":\"id\"}"));
        // columnLinkList is a JSON string inside the config. Its one link has isfield 0 and maps
        // the source value it's to target column memo.
        nodes.add(node("o", "out", pkg + "TableOutputStep", "{\"tableName\":\"t" + tag + "\",\"isSelectTable\":true,"
                + "\"isDel\":false,\"columnLinkList\":\"[{\\\"isfield\\\":\\\"0\\\",\\\"sourceField\\\":"
                + "\\\"it's\\\",\\\"targetField\\\":\\\"memo\\\"}]\"}"));
        JSONObject design = new JSONObject();
        design.put("nodeDataArray", nodes);
        design.put("linkDataArray", JSON.parseArray("[{\"from\":\"i\",\"to\":\"o\"}]"));
        ModelStepMeta out = api.createJobMeta(design.toJSONString(), "model" + tag, "m" + tag, null, null, "1")
                .getStepCatch("o");
        // The Hive SQL from getSql escapes the quote with a backslash (it\'s), while the Presto
        // SQL from getPrestosql doubles it (it''s). Either way the value remains a single literal.
        assertTrue(out.getSql().get(1).contains(" as select 'it\\'s' AS memo from ("), out.getSql().get(1));
        assertTrue(out.getPrestosql().get(1).contains(" as select 'it''s' AS memo from ("), out.getPrestosql().get(1));
    }

    /** A time difference without a day or second scope compares the two fields' plain timestamps. */
    @Test
    void timeDiffWithoutScopeComparesPlainTimestamps() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        Long tableId = sourceTable("s" + tag, "d1", "d2");
        String pkg = "com.quaralia.dxp.development.model.flow.steps.";
        JSONArray nodes = new JSONArray();
        nodes.add(node("i", "src", pkg + "TableInputStep", "{\"tableName\":\"s" + tag + "\",\"tableid\":\""
                + tableId + "\",\"paramField\":\"d1,d2\"}"));
        nodes.add(node("t", "diff", pkg + "OneTableTimeDiffStep", "{\"pdatefield1\":\"d1\",\"pdatefield2\":\"d2\","
                + "\"presultunit\":\"天\",\"columnName\":\"dd\"}"));
        String design = new JSONObject().fluentPut("nodeDataArray", nodes)
                .fluentPut("linkDataArray", JSON.parseArray("[{\"from\":\"i\",\"to\":\"t\"}]")).toJSONString();
        ModelStepMeta diff = api.createJobMeta(design, "model" + tag, "m" + tag, null, null, "1").getStepCatch("t");
        // Both dialects must contain the same date_diff('day', ...) over timestamp casts of d1 and
        // d2, aliased with the quoted column name dd.
        String expr = "date_diff('day', cast(d1 as timestamp) , cast(d2 as timestamp) ) as \"dd\"";
        assertTrue(diff.getSql().get(0).contains(expr), diff.getSql().get(0));
        assertTrue(diff.getPrestosql().get(0).contains(expr), diff.getPrestosql().get(0));
    }
}
