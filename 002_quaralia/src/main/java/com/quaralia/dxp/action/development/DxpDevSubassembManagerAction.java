/*
 * Backs a component management page: a tree of component groups on the left and a paged grid of
 * components on the right, both loaded through DxpDevelopSubassemblyApi. The tree has a fixed root
 * with two fixed children, "job" and "trans", and the groups of each type appear as leaves under
 * them. Searching the tree queries groups by text, and expanding a node queries groups by that
 * node's id. The grid reads groupGuid and subassemblyName, set through the setters, on every
 * fetch, so changing either and reloading filters the rows. saveOrder and deleteSel work on the
 * grid model's wrapped rows and selected keys, so that model must exist in the same request.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组件管理页后台
 * 
 */
@RestController("dxpdevsubassembmanageraction")
@Scope("request")
public class DxpDevSubassembManagerAction extends BaseController
{
    /**
     * Grid model, built on the first call to getDataGridData (or supplied through setModel) and
     * reused for the rest of the request; saveOrder and deleteSel read rows and selections from
     * it.
     */
    private DataGridModel<DxpSubassembly> model;

    /**
     * Tree model, built once by getTreeModel and then returned unchanged on later calls.
     */
    private TreeModel treeModel;

    @Autowired
    private DxpDevelopSubassemblyApi api;

    // 当前查询分组
    private String groupGuid;

    // 当前查询组件名称
    private String subassemblyName;

    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {

    }

    /**
     * 组件树(左侧树节点信息)
     * 
     * @return
     */
    public TreeModel getTreeModel() {
        // The controller is request scoped, so the anonymous model is created at most once per
        // request and holds no state between requests.
        if (treeModel == null) {
            treeModel = new TreeModel() {

                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    List<TreeNode> nodeList = new ArrayList<TreeNode>();
                    // A null node means the initial load, which returns the root, the two type
                    // nodes, and every group of each type as a leaf under its type node, all in
                    // one list.
                    if (treeNode == null) {
                        // 根节点信息
                        treeNode = new TreeNode();
                        treeNode.setText("所有分组");
                        // The other nodes use "f9root" as their parent id, and search results hang
                        // under it too.
                        treeNode.setId("f9root");
                        treeNode.setExpanded(true);
                        nodeList.add(treeNode);
                        // 子节点--流程
                        treeNode = new TreeNode();
                        treeNode.setText("流程");
                        treeNode.setPid("f9root");
                        // The id "job" is also the type key that is passed to
                        // getDxpSubassemblyGroupList, so the groups of that type end up under this
                        // node with pid "job".
                        treeNode.setId("job");
                        treeNode.setExpanded(true);
                        nodeList.add(treeNode);
                        // 子节点--转换
                        treeNode = new TreeNode();
                        treeNode.setText("转换");
                        treeNode.setPid("f9root");
                        treeNode.setId("trans");
                        treeNode.setExpanded(true);
                        nodeList.add(treeNode);
                        // 获取流程分组
                        List<DxpSubassemblyGroup> otherLevel = api.getDxpSubassemblyGroupList("job", "");
                        dealTreeNode("job", otherLevel, nodeList);
                        // 获取转换分组
                        otherLevel = api.getDxpSubassemblyGroupList("trans", "");
                        dealTreeNode("trans", otherLevel, nodeList);
                    }
                    else if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                        // 根据搜索内容取结果
                        List<DxpSubassemblyGroup> searchList = api.getDxpSubassemblyGroupList("", treeNode.getSearchCondition());
                        // With an empty type and the search text as the second argument, matches
                        // of any type are placed directly under the root rather than under "job"
                        // or "trans".
                        dealTreeNode("f9root", searchList, nodeList);
                    }
                    else {
                        // 展开节点
                        String pid = treeNode.getId();
                        // 根据上一级的父节点取其子节点
                        List<DxpSubassemblyGroup> otherLevel = api.getDxpSubassemblyGroupList(pid, "");
                        // The expanded node's id is passed as the first argument, the same way
                        // "job" and "trans" are passed on the initial load, and the returned
                        // groups become its children.
                        dealTreeNode(pid, otherLevel, nodeList);
                    }
                    return nodeList;
                }

                /**
                 * 处理分组对象到treenode对象的转换
                 * 
                 * @param parentGuid
                 * 父级目录guid
                 * @param groupList
                 * 查询数据
                 * @param nodeList
                 * treenode对象
                 */
                private void dealTreeNode(String parentGuid, List<DxpSubassemblyGroup> groupList, List<TreeNode> nodeList) {
                    // Each group becomes a leaf whose id is the group's rowGuid. An empty list
                    // adds nothing, so a type with no groups shows only its fixed node.
                    for (DxpSubassemblyGroup subassemblyGroup : groupList) {
                        TreeNode node = new TreeNode();
                        node.setText(subassemblyGroup.getGroupName());
                        node.setPid(parentGuid);
                        node.setId(subassemblyGroup.getRowGuid());
                        node.setLeaf(true);
                        nodeList.add(node);
                    }
                }

            };
        }
        return treeModel;
    }

    /**
     * 右侧表格数据
     * 
     * @return
     */
    public DataGridModel<DxpSubassembly> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpSubassembly>() {

                @Override
                public List<DxpSubassembly> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The same groupGuid, subassemblyName and -1 go to both the page query and the
                    // count query, so the total passed to setRowCount matches the filter used for
                    // the page rows.
                    List<DxpSubassembly> list = api.getDxpSubassembly(groupGuid, subassemblyName, -1, first, pageSize);
                    int count = api.getDxpSubassemblyCount(groupGuid, subassemblyName, -1);
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * 初始化组件数据
     */
    public void initSub() {

        // Only groups of type "trans" are seeded. A JSON record adds components to a group only
        // when its "name" equals the group name exactly, and each call inserts new rows with fresh
        // random guids.
        List<DxpSubassemblyGroup> groupList = api.getDxpSubassemblyGroupList("trans", "");
        String trans = FileManagerUtil.getContentFromProject("trans.json");
        // The project file is expected to be a JSON array of records, each with a "name" and a
        // "list" of component objects.
        List<JSONObject> list = JsonUtil.jsonToList(trans, JSONObject.class);
        for (DxpSubassemblyGroup dxpSubassemblyGroup : groupList) {
            for (JSONObject record : list) {
                if (record.getString("name").equals(dxpSubassemblyGroup.getGroupName())) {
                    JSONArray subList = record.getJSONArray("list");
                    for (Object subcord : subList) {
                        DxpSubassembly sub = new DxpSubassembly();
                        sub.setRowGuid(UUID.randomUUID().toString());
                        sub.setPluginName(((JSONObject) subcord).getString("name"));
                        sub.setIcon(((JSONObject) subcord).getString("icon"));
                        sub.setIconSmall(((JSONObject) subcord).getString("iconsmall"));
                        sub.setUrl(((JSONObject) subcord).getString("url"));
                        sub.setIntroduce(((JSONObject) subcord).getString("introduce"));
                        String classpath = ((JSONObject) subcord).getString("type");
                        sub.setClassPath(classpath);
                        // The step type is taken from the seventh dot-separated segment of "type",
                        // with "Step" removed. For example, a.b.c.d.e.f.TableInputStep gives
                        // TableInput. A path with fewer than seven segments throws
                        // ArrayIndexOutOfBoundsException.
                        sub.setStepType(classpath.split("\\.")[6].replace("Step", ""));
                        // The flag is true when "banwrong" is present and not blank, and false
                        // when it is absent or blank.
                        sub.setBanwrong(StringUtil.isNotBlank(((JSONObject) subcord).get("banwrong")));
                        sub.setGroupguid(dxpSubassemblyGroup.getRowGuid());
                        api.insert(sub);
                    }

                }

            }
        }
        addCallbackParam("msg", "初始化成功");
    }

    /**
     * 保存排序
     */
    public void saveOrder() {
        // Each row currently wrapped in the grid, including any order edited on the page, is
        // written back with one update and one log entry per row.
        List<DxpSubassembly> list = model.getWrappedData();
        for (DxpSubassembly dxpSubassembly : list) {
            api.update(dxpSubassembly);
            insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "保存了组件排序，组件名："
                    + dxpSubassembly.getPluginName(), "dxp_subassembly");
        }
        addCallbackParam("msg", "保存排序成功");
    }

    /**
     * 删除选择的组件
     */
    public void deleteSel() {
        // For each selected key, the component is read first so its name can go into the log, and
        // then it is deleted.
        List<String> list = model.getSelectKeys();
        // An exception on any key stops the loop and reports failure, but the rows deleted before
        // it stay deleted.
        try {
            for (String rowguid : list) {
                DxpSubassembly dxpSubassembly = api.getSubassembly(rowguid);
                api.delSel(rowguid);
                insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "删除了组件，组件名："
                        + dxpSubassembly.getPluginName(), "dxp_subassembly");
            }
            addCallbackParam("msg", "删除成功");
        }
        catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "删除失败");
        }
    }

    /**
     * Lets the page bind a grid model, which then takes the place of the one getDataGridData would
     * build.
     */
    public void setModel(DataGridModel<DxpSubassembly> model) {
        this.model = model;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getSubassemblyName() {
        return subassemblyName;
    }

    public void setSubassemblyName(String subassemblyName) {
        this.subassemblyName = subassemblyName;
    }

}
