package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The model designer (P002A-06) on a model whose center source is this MariaDB. */
class DxpModelDesignPagesTest extends WebActionTest
{
    @Test
    void openAndSaveDesign() {
        requires(DataSourceExtendInfoApi.class, DxpFlowInfoApi.class, DxpSchedulerLogApi.class,
                DxpDevelopmentModelFlowApi.class, DxpModelTableImportInfoApi.class, DxpDevelopSubassemblyApi.class);
        String ds = tag("center");
        jdbc.update("insert into datasource (dsname, dstype, conntype, connectionstring, loginuser, loginpwd)"
                + " values (?, 'mysql', '1', ?, ?, ?)", ds, ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        Integer dsid = jdbc.queryForObject("select dsid from datasource where dsname = ?", Integer.class, ds);
        String name = tag("model");
        String guid = tag("m");
        jdbc.update("insert into dxp_model_flow_info (rowguid, flowname, flowtype, nodeguid, prestodsid, publishstatus,"
                + " xms, xmx)"
                + " values (?, ?, '2', 'node-1', ?, 0, 256, 1024)", guid, name, dsid);

        JSONObject opened = call("dxpmodeldesignjobaction", "pageLoad", "flowGuid", guid).getJSONObject("callbackParams");
        assertEquals(name, opened.getString("flowName"));
        assertEquals(String.valueOf(dsid), opened.getString("prestoDsId"));

        String design = "{\"class\":\"go.GraphLinksModel\",\"nodeDataArray\":[],\"linkDataArray\":[],"
                + "\"property\":\"{\\\"changeName\\\":\\\"" + name + "x\\\"}\"}";
        JSONObject saved = call("dxpmodeldesignjobaction", "saveData", "flowGuid", guid, "params",
                Collections.singletonList(design));
        assertEquals("success", saved.getString("result"), saved.toJSONString());
        assertEquals(name + "x", jdbc.queryForObject("select flowname from dxp_model_flow_info where rowguid = ?",
                String.class, guid));
        assertEquals(design, call("dxpmodeldesignjobaction", "getDesignData", "flowGuid", guid).getString("result"));
    }
}
