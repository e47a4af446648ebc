/*
 * Request-scoped controller that manages flow groups as a tree. pageLoad prepares an empty group
 * bean stamped with the session's organisation identifiers. save and deleteSel write through the
 * group api, log the operation and return the api's message to the page. moveFlow reassigns a
 * comma-separated list of flows to one group. getTreeModel builds a lazily loaded tree whose fetch
 * callback returns a synthetic "f9root" root on the first call, flat search matches when a search
 * condition is set, and otherwise the children of the expanded node. A blank parent or target
 * group is replaced by "f9root" before the api is called.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowGroupApi;
import com.quaralia.dxp.doman.DxpFlowGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程分组
 *
 */
@RestController("dxpflowgroupaction")
@Scope("request")
public class DxpFlowGroupAction extends BaseController
{
    /**
     * 分组api
     */
    private final DxpFlowGroupApi flowGroupService;
    /**
     * Group being edited or deleted; one already supplied through setDataBean is kept by pageLoad
     * instead of being replaced.
     */
    private DxpFlowGroup dataBean;
    private TreeModel treeModel;
    /**
     * Target group for moveFlow; a blank value means the top level "f9root".
     */
    private String groupGuid;              //分组唯一标识
    private String ouGuid;
    private String baseOuGuid;
    private Boolean isAdmin;

    public DxpFlowGroupAction(DxpFlowGroupApi flowGroupService) {
        this.flowGroupService = flowGroupService;
    }

    @Override
    public void pageLoad() {
        ouGuid = userSession.getOuGuid();
        baseOuGuid = userSession.getBaseOUGuid();
        isAdmin = userSession.isAdmin();
        // The bean is created only when none was supplied, so the organisation identifiers are
        // stamped only on new beans.
        if (dataBean == null) {
            dataBean = new DxpFlowGroup();
            dataBean.setBaseOuGuid(baseOuGuid);
            dataBean.setOuGuid(ouGuid);
        }
    }

    //新增
    public void save() {
        String msg = "";
        // A blank name returns at once, so no api call and no operation log happen.
        if (StringUtil.isBlank(dataBean.getGroupName())) {
            addCallbackParam("msg", "请填写分类名称");
            return;
        }
        //未选中顶级分组
        if (StringUtil.isBlank(dataBean.getParentGuid())) {
            // No parent chosen means the new group hangs directly under the synthetic root.
            dataBean.setParentGuid("f9root");
        }
        // The api's message is both written to the operation log and returned to the page, so a
        // failed add is logged too.
        msg = flowGroupService.addFlowGroup(dataBean);
        insertOperateLog("增加", "分组管理", userSession.getDisplayName() + "新增了分组,分组名称名称:" + dataBean.getGroupName() + ",结果：" + msg, "dxp_flowinfo");
        addCallbackParam("msg", msg);
    }

    //根据父节点删除
    public void deleteSel() {
        // The identifier handed to deleteFlowGroup is the bean's parentGuid; when it is blank, no
        // api call or log is made and only a prompt is returned.
        if (StringUtil.isNotBlank(dataBean.getParentGuid())) {
            String msg = flowGroupService.deleteFlowGroup(dataBean.getParentGuid());
            insertOperateLog("删除", "分组管理", userSession.getDisplayName() + "删除了分组,分组名称名称:" + dataBean.getGroupName() + ",结果：" + msg, "dxp_flowinfo");
            addCallbackParam("msg", msg);
        } else {
            addCallbackParam("msg", "请选择要删除的");
        }
    }

    //批量移动分类
    public void moveFlow() {
        // The "guid" parameter is a comma-separated list, e.g. "a,b" gives two updateFlowGroup
        // calls, each with groupGuid; a blank list does nothing and sends no message back.
        String flowGuid = this.getRequestParameter("guid");
        if (StringUtil.isBlank(groupGuid)) {
            groupGuid = "f9root";
        }
        if (StringUtil.isNotBlank(flowGuid)) {
            String[] split = flowGuid.split(",");
            //修改分组
            for (String guid : split) {
                flowGroupService.updateFlowGroup(guid, groupGuid);
            }
        }
    }

    //所有流程分组
    public TreeModel getTreeModel() {
        // The model is built once and cached in the field, so later calls in the same request
        // reuse it.
        if (treeModel == null) {
            // The anonymous model reads these outer fields when fetch runs, so they are filled
            // here as well as in pageLoad.
            ouGuid = userSession.getOuGuid();
            baseOuGuid = userSession.getBaseOUGuid();
            isAdmin = userSession.isAdmin();
            treeModel = new TreeModel() {
                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    List<TreeNode> nodeList = new ArrayList<>();
                    // 根节点
                    if (treeNode == null) {
                        treeNode = new TreeNode();
                        treeNode.setText("所有分组");
                        treeNode.setId("f9root");
                        treeNode.setExpanded(true);
                        nodeList.add(treeNode);
                        List<DxpFlowGroup> firstLevel = flowGroupService.findListByParentGuid("f9root", baseOuGuid, ouGuid, isAdmin);
                        // With no first-level groups, the root is marked as a leaf so it shows no
                        // expander.
                        if (firstLevel.isEmpty()) {
                            treeNode.setLeaf(true);
                        }
                        dealTreeNode("f9root", firstLevel, nodeList);
                    }
                    // 搜索
                    else if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                        // Search results are flat, and each node's pid comes from the group's own
                        // parentGuid rather than from the requested node.
                        List<DxpFlowGroup> searchList = flowGroupService.findListByName(treeNode.getSearchCondition(), baseOuGuid, ouGuid, isAdmin);
                        for (DxpFlowGroup group : searchList) {
                            TreeNode node = new TreeNode();
                            node.setText(group.getGroupName());
                            node.setPid(group.getParentGuid());
                            node.setId(group.getRowGuid());
                            // isLeaf is asked once per returned node, so a list of n groups costs
                            // n extra service calls.
                            node.setLeaf(flowGroupService.isLeaf(group.getRowGuid()));
                            nodeList.add(node);
                        }
                    }
                    // 其他层级
                    else {
                        String pid = treeNode.getId();
                        List<DxpFlowGroup> otherLevel = flowGroupService.findListByParentGuid(pid, baseOuGuid, ouGuid, isAdmin);
                        dealTreeNode(pid, otherLevel, nodeList);
                    }
                    return nodeList;
                }

                // Every child gets the passed parentGuid as pid, for example "f9root" for
                // first-level groups.
                private void dealTreeNode(String parentGuid, List<DxpFlowGroup> groupList, List<TreeNode> nodeList) {
                    for (DxpFlowGroup flowGroup : groupList) {
                        TreeNode node = new TreeNode();
                        node.setText(flowGroup.getGroupName());
                        node.setPid(parentGuid);
                        node.setId(flowGroup.getRowGuid());
                        node.setLeaf(flowGroupService.isLeaf(flowGroup.getRowGuid()));
                        nodeList.add(node);
                    }
                }
            };
        }
        return treeModel;
    }

    public DxpFlowGroup getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpFlowGroup dataBean) {
        this.dataBean = dataBean;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

}
