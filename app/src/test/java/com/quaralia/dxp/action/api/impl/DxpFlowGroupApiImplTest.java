/*
 * Builds a two-level flow group tree under "f9root" through the group API, checking duplicate
 * names, leaf flags, child lookup and name lookup. A flow inserted with the flow service and moved
 * into the child group blocks deleting the parent. Once the flow's publish status is -2, the
 * parent is deleted and a search by the tag finds no group. The service is created by hand and
 * closed at the end.
 */
package com.quaralia.dxp.action.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.action.api.DxpFlowGroupApi;
import com.quaralia.dxp.doman.DxpFlowGroup;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.service.DxpFlowInfoService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpFlowGroupApiImplTest
{
    @Autowired
    private DxpFlowGroupApi api;

    private DxpFlowGroup group(String name, String parent) {
        DxpFlowGroup g = new DxpFlowGroup();
        g.setGroupName(name);
        g.setParentGuid(parent);
        return g;
    }

    @Test
    void groupTreeMoveAndDelete() {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        DxpFlowGroup parent = group("p" + tag, "f9root");
        // addFlowGroup fills in the rowguid of the object passed, which the child then uses as its
        // parent.
        assertEquals("新增分组成功！", api.addFlowGroup(parent));
        // The same name under the same parent is refused, with no second group added.
        assertEquals("新增分组失败！名称重复", api.addFlowGroup(group("p" + tag, "f9root")));
        DxpFlowGroup child = group("c" + tag, parent.getRowGuid());
        api.addFlowGroup(child);
        assertFalse(api.isLeaf(parent.getRowGuid()));
        assertTrue(api.isLeaf(child.getRowGuid()));
        // With null, null and true passed as given, the parent has exactly its one child.
        assertEquals(1, api.findListByParentGuid(parent.getRowGuid(), null, null, true).size());
        assertEquals("c" + tag, api.getFlowGroupName(child.getRowGuid()));

        // a flow moved into the child group keeps the whole branch
        DxpFlowInfo flow = new DxpFlowInfo();
        flow.setRowGuid(UUID.randomUUID().toString());
        flow.setFlowName("f" + tag);
        DxpFlowInfoService service = new DxpFlowInfoService();
        service.insert(flow);
        // The flow sits in the child group, yet it is deleting the parent that is refused.
        api.updateFlowGroup(flow.getRowGuid(), child.getRowGuid());
        assertEquals("分组下存在流程或模型，无法删除", api.deleteFlowGroup(parent.getRowGuid()));

        // a soft-deleted flow no longer counts
        flow.setPublishStatus(-2);
        service.update(flow);
        assertEquals("删除成功", api.deleteFlowGroup(parent.getRowGuid()));
        // Both group names contain the tag, so an empty result shows that the child went with its
        // parent.
        assertTrue(api.findListByName(tag, null, null, true).isEmpty());
        service.close();
    }
}
