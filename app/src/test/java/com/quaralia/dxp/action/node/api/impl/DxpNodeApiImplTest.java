package com.quaralia.dxp.action.node.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.util.DxpEpointJobUtil;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpNodeApiImplTest
{
    @Autowired
    private DxpNodeApi api;

    private DxpNode node(String name, String app) {
        DxpNode node = new DxpNode();
        node.set("nodename", name);
        node.set("appname", app);
        node.set("nodetype", "1");
        return node;
    }

    @Test
    void nodeRegistersItsExecutorGroup() {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        DxpNode node = node("n" + tag, "app" + tag);
        assertEquals("保存成功！", api.addNode(node));
        assertEquals("节点名称已经存在!", api.addNode(node("n" + tag, "other" + tag)));
        assertNotNull(DxpEpointJobUtil.getRegistryClient().findExecutor("app" + tag).getContent());

        // an executor group without jobs may take another app name
        DxpNode edit = api.getNode(node.getRowguid());
        edit.set("appname", "app2" + tag);
        assertEquals("修改成功！", api.editNode(edit, "app" + tag));
        assertEquals("app2" + tag, api.getNode(node.getRowguid()).getAppname());

        assertTrue(api.deleteNode(Arrays.asList(node.getRowguid())).contains("删除成功！"));
        assertNull(api.getNode(node.getRowguid()));
        // the executor group goes with the node
        assertNull(DxpEpointJobUtil.getRegistryClient().findExecutor("app2" + tag).getContent());
    }
}
