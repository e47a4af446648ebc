/*
 * Seeds an HDFS datasource, a jar row naming it and a UDF row naming the jar, all by SQL, then
 * drives the jar and UDF manager grids. The order matters: the jar delete is tried while the UDF
 * still references it and must be refused, and only then is the UDF removed through its own grid.
 * The jar grid resolves hdfsdsid to the datasource name and saves a new order, both checked
 * against the seeded values.
 */
package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * UDF jars and UDFs: listing, order and the deletes that need no cluster.
 * Uploading or removing a jar (HDFS) and registering a function (Presto, Hive) are not run here.
 */
class DxpModelUdfPagesTest extends WebActionTest
{
    /**
     * Builds the grids payload that deleteSel reads: one rowguid under selectKeys, keyed by the
     * grid method getDataGridData, which both manager actions use.
     */
    private static JSONObject selected(String key) {
        JSONObject grids = new JSONObject();
        grids.put("getDataGridData", Collections.singletonMap("selectKeys", Collections.singletonList(key)));
        return grids;
    }

    @Test
    void jarsAndFunctions() {
        String hdfs = tag("hdfs");
        // The datasource needs only a name, type hdfs and a server address for the jar grid to
        // resolve it.
        jdbc.update("insert into datasource (dsname, dstype, servername) values (?, 'hdfs', '127.0.0.1:8020')", hdfs);
        Long dsid = jdbc.queryForObject("select dsid from datasource where dsname = ?", Long.class, hdfs);
        String jar = tag("jar");
        String jarGuid = tag("j");
        // hdfsdsid stores the dsid just read back, which is how the jar grid can report hdfsName
        // equal to the datasource name.
        jdbc.update("insert into dxp_model_jar (rowguid, jarname, hdfsdsid, targetpath, ordernum) values (?, ?, ?, ?, 0)",
                jarGuid, jar + ".jar", dsid, "/epoint/udfjar/");
        String udf = tag("udf");
        String udfGuid = tag("u");
        // jarguid links the UDF to the jar; this is the reference that makes the jar delete below
        // fail.
        jdbc.update("insert into dxp_model_udf (rowguid, udfname, functionname, jarguid, type, enable, ordernum)"
                + " values (?, ?, ?, ?, 1, 1, 0)", udfGuid, udf, udf, jarGuid);

        JSONObject jars = call("dxpmodeljarmanageraction", "getDataGridData", "jarName", jar);
        assertEquals(1, jars.getIntValue("rowCount"));
        JSONObject row = jars.getJSONArray("rows").getJSONObject(0);
        assertEquals(hdfs, row.getString("hdfsName"));

        // ordernum goes from 0 to 7 in the row sent to saveOrder, and the SQL read must then see
        // 7.
        row.put("ordernum", 7);
        JSONObject grids = new JSONObject();
        grids.put("getDataGridData", Collections.singletonMap("wrappedData", Collections.singletonList(row)));
        assertEquals("保存排序成功", msg(call("dxpmodeljarmanageraction", "saveOrder", "grids", grids)));
        assertEquals(7, jdbc.queryForObject("select ordernum from dxp_model_jar where rowguid = ?", Integer.class,
                jarGuid));

        // a jar that a function uses stays
        assertEquals("删除失败！存在UDF函数引用了该JAR，请先删除其对应的函数。",
                msg(call("dxpmodeljarmanageraction", "deleteSel", "grids", selected(jarGuid))));

        // The jarName parameter is given the UDF's own name, and one row must match.
        JSONObject udfs = call("dxpmodeludfmanageraction", "getDataGridData", "jarName", udf);
        assertEquals(1, udfs.getIntValue("rowCount"));
        // a Presto function (type 1) is only a row; removing it needs no Hive
        assertEquals("删除成功", msg(call("dxpmodeludfmanageraction", "deleteSel", "grids", selected(udfGuid))));
        assertEquals(0, call("dxpmodeludfmanageraction", "getDataGridData", "jarName", udf).getIntValue("rowCount"));
    }
}
