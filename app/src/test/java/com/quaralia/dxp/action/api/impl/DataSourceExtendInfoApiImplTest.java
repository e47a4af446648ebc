package com.quaralia.dxp.action.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DataSourceExtendInfoApiImplTest
{
    @Autowired
    private DataSourceExtendInfoApi dsApi;

    @Autowired
    private DxpFlowInfoApi flowApi;

    @Test
    void dataSourceOfANodeReachesItsDatabase() {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // The random suffix keeps the node guid, data source name and org name unique per run, so
        // each count below is exactly 1.
        String nodeGuid = "n" + tag;
        Map<String, String> db = new HashMap<>();
        db.put("name", "ds" + tag);
        db.put("url", "jdbc:mysql://127.0.0.1:3306/dxp");
        db.put("username", "dxp");
        db.put("password", "dxp");
        DataSource ds = dsApi.addDataSource(db, nodeGuid, "ou" + tag);
        assertNotNull(ds);

        ViewDataSource view = dsApi.getDsInfoByNodeGuidAndDsName(nodeGuid, "ds" + tag);
        assertEquals(ds.getDsID(), view.getDsID());
        assertEquals(1, dsApi.getDataSourceByNodeGuid(nodeGuid).size());
        // The second argument "1" is passed as given; the picker lists the one data source of the
        // node.
        assertEquals(1, flowApi.getDataSourceItems(nodeGuid, "1").size());

        // the "dsId;dsType" picker value gives the adaptor of that database
        DataBaseApi api = flowApi.getDataBaseApi(ds.getDsID() + ";" + ds.getDsType());
        assertTrue(api.isExistTable("dxp_flow_info"));
        assertTrue(api.getFields("dxp_flow_info").stream().anyMatch(f -> "flowname".equalsIgnoreCase(f.getField())));
        // Releases the adaptor that getDataBaseApi opened.
        flowApi.CloseDbApiDao(api);
    }
}
