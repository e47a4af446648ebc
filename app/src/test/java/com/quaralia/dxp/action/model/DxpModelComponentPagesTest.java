/*
 * Drives the model component pages through the inherited call helper and checks the JSON they
 * return. One test creates a component group, finds its id in the manager tree by name, adds a
 * component to it and deletes the component through a grid selection. The other test parses
 * parameters out of a business-algorithm text, saves a component with its parameter list, finds it
 * by name and deletes it.
 */
package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Model components and their groups, business-algorithm components. */
class DxpModelComponentPagesTest extends WebActionTest
{
    /**
     * Builds the selection payload that the deleteSel actions read: the grid getter name mapped to
     * an object whose selectKeys holds the one row key.
     */
    private static JSONObject selected(String getter, String key) {
        JSONObject grids = new JSONObject();
        grids.put(getter, Collections.singletonMap("selectKeys", Collections.singletonList(key)));
        return grids;
    }

    @Test
    void groupsAndComponents() {
        String groupName = tag("grp");
        JSONObject group = new JSONObject();
        group.put("groupName", groupName);
        assertEquals("新增成功", msg(call("dxpmodelsubassemblygroupaddaction", "save", "assemblyGroup", group)));
        // a new group is a model group: the model pages list it
        JSONArray tree = call("dxpmodelsubassembmanageraction", "getTreeModel").getJSONArray("rows");
        String groupGuid = null;
        // The group id is found by matching each node's text against the new name; if no node
        // matches, groupGuid stays null and the next assertion prints the whole tree.
        for (Object o : tree) {
            if (groupName.equals(((JSONObject) o).getString("text"))) {
                groupGuid = ((JSONObject) o).getString("id");
            }
        }
        assertTrue(groupGuid != null, tree.toJSONString());

        String plugin = tag("comp");
        JSONObject assembly = new JSONObject();
        assembly.put("pluginName", plugin);
        // The group guid is posted with a trailing ;x, yet the lookup below by groupGuid alone
        // must find the component, so only the part before the semicolon decides the group.
        assertEquals("新增成功", msg(call("dxpmodelsubassemblyaddaction", "save", "groupGuid", groupGuid + ";x",
                "viewData", Collections.singletonMap("rowguid", tag("c")), "assembly", assembly)));
        JSONObject grid = call("dxpmodelsubassembmanageraction", "getDataGridData", "groupGuid", groupGuid);
        assertEquals(1, grid.getIntValue("rowCount"));
        JSONObject row = grid.getJSONArray("rows").getJSONObject(0);
        assertEquals(plugin, row.getString("pluginname"));
        // The grid row carries the group name joined onto the component, under lower-case keys.
        assertEquals(groupName, row.getString("groupname"));

        assertEquals("删除成功", msg(call("dxpmodelsubassembmanageraction", "deleteSel", "grids",
                selected("getDataGridData", row.getString("rowguid")))));
        assertEquals(0, call("dxpmodelsubassembmanageraction", "getDataGridData", "groupGuid", groupGuid)
                .getIntValue("rowCount"));
    }

    @Test
    void businessAlgorithmComponents() {
        // Each @{name}@ placeholder becomes one row, in order of appearance, so this text yields a
        // and then b.
        JSONArray params = call("dxpmodelspecialsubassemblyaddaction", "getParamsAuto", "params",
                Collections.singletonList("select @{a}@ from t where x = @{b}@")).getJSONArray("rows");
        assertEquals("[{\"name\":\"a\"},{\"name\":\"b\"}]", params.toJSONString());

        // pageLoad hands out the rowguid that the save below must post back in viewData; the
        // parameter grid is then read by that same guid.
        String guid = call("dxpmodelspecialsubassemblyaddaction", "pageLoad").getJSONObject("viewData")
                .getString("rowguid");
        String name = tag("special");
        JSONObject assembly = new JSONObject();
        assembly.put("name", name);
        assertEquals("新增成功", msg(call("dxpmodelspecialsubassemblyaddaction", "save", "viewData",
                Collections.singletonMap("rowguid", guid), "assembly", assembly, "parameter",
                "[{\"name\":\"a\",\"chineseName\":\"甲\"}]")));
        JSONArray saved = call("dxpmodelspecialsubassemblyaddaction", "getDataGridData", "rowguid", guid)
                .getJSONArray("rows");
        // Only a is stored, because the saved list follows the posted parameter JSON and not the
        // placeholders parsed above.
        assertEquals(1, saved.size());
        assertEquals("a", saved.getJSONObject(0).getString("name"));

        JSONObject grid = call("dxpmodelspecialsubassembmanageraction", "getDataGridData", "subassemblyName", name);
        assertEquals(1, grid.getIntValue("rowCount"));
        // Deleting through the manager grid by the same guid removes the component, so the name
        // filter then counts zero.
        assertEquals("删除成功", msg(call("dxpmodelspecialsubassembmanageraction", "deleteSel", "grids",
                selected("getDataGridData", guid))));
        assertEquals(0, call("dxpmodelspecialsubassembmanageraction", "getDataGridData", "subassemblyName", name)
                .getIntValue("rowCount"));
    }
}
