/*
 * Inserts an integration flow on a made-up node through a hand-built flow service, finds it
 * through the list and count API by its tag, then imports it onto another node. The import
 * rewrites the stored config: transModels IU becomes IUD, and isTruncate takes the last argument
 * passed in. A second import without a target node is refused with a prompt. The service is closed
 * at the end because it was created with new, not injected.
 */
package com.quaralia.dxp.action.update.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.update.api.DxpUpdateFlowApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.service.DxpFlowInfoService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpUpdateFlowApiImplTest
{
    @Autowired
    private DxpUpdateFlowApi api;

    @Test
    void listsIntegrationFlowsAndBringsThemOntoANode() {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        DxpFlowInfo flow = new DxpFlowInfo();
        flow.setRowGuid(UUID.randomUUID().toString());
        flow.setFlowName("u" + tag);
        flow.setFlowType("01");
        flow.setNodeGuid("old" + tag);
        flow.setFlowConfig("{\"transModels\":\"IU\"}");
        DxpFlowInfoService service = new DxpFlowInfoService();
        service.insert(flow);

        // The tag is the search text and 0, 10 the paging; the flow is found under integrate and
        // counted once, but not under dev.
        List<Record> list = api.getFlowInfoList("integrate", tag, null, 0, 10);
        assertEquals(1, list.size());
        assertEquals(1, api.getFlowInfoCount("integrate", tag, null));
        assertEquals(0, api.getFlowInfoCount("dev", tag, null));

        // The arguments are the flow guids, the target node guid, "1" and "N"; the "N" is read
        // back as isTruncate in the rewritten config.
        assertEquals("成功引入1个流程", api.importFlowDelHis(Arrays.asList(flow.getRowGuid()), "new" + tag, "1", "N"));
        DxpFlowInfo moved = service.getFlowInfoByGuid(flow.getRowGuid());
        assertEquals("new" + tag, moved.getNodeGuid());
        // The config is stored as JSON text, so it is parsed into a Record before its keys are
        // read.
        Record config = JsonUtil.jsonToObject(moved.getFlowConfig(), Record.class);
        assertEquals("IUD", config.getStr("transModels"));
        assertEquals("N", config.getStr("isTruncate"));
        assertTrue(api.importFlow(Arrays.asList(flow.getRowGuid()), null, "1", "N").startsWith("请选择"));
        service.close();
    }
}
