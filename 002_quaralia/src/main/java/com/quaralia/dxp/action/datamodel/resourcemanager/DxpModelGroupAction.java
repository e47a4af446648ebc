/*
 * Backs a request-scoped page for managing model groups: a lazily built tree of groups, adding and
 * deleting a group, and moving selected models into a group, each step delegating to the injected
 * group service. Tree queries and new groups are scoped by the session's base unit, unit and admin
 * flag, which pageLoad and getTreeModel copy into fields before fetch reads them. The page binds
 * dataBean and groupGuid through their accessors; save and deleteSel read dataBean, while moveFlow
 * reads groupGuid and a comma-separated request parameter. Each outcome is sent back to the page
 * as a msg callback parameter, and saves and deletes are also written to the operation log.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowGroupApi;
import com.quaralia.dxp.doman.DxpFlowGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型分组
 * 
 */
@RestController("dxpmodelgroupaction")
@Scope("request")
public class DxpModelGroupAction extends BaseController
{
    private final DxpFlowGroupApi flowGroupService;

    /**
     * Group the page edits; save and deleteSel dereference it directly, so it must be bound by the
     * page or created in pageLoad before they run.
     */
    private DxpFlowGroup dataBean;

    private TreeModel treeModel;

    private String groupGuid;

    private String ouGuid;

    private String baseOuGuid;

    private Boolean isAdmin;

    public DxpModelGroupAction(DxpFlowGroupApi flowGroupService) {
        this.flowGroupService = flowGroupService;
    }

    public void pageLoad() {
        ouGuid = userSession.getOuGuid();
        baseOuGuid = userSession.getBaseOUGuid();
        isAdmin = userSession.isAdmin();
        // Only a bean created here gets the session's unit values; a bean bound by the page keeps
        // whatever unit values it carries.
        if (dataBean == null) {
            dataBean = new DxpFlowGroup();
            dataBean.setBaseOuGuid(baseOuGuid);
            dataBean.setOuGuid(ouGuid);
        }
    }

    /**
     * 保存修改
     * 
     */
    public void save() {
        String msg = "";
        // A blank name ends the call before any write or log entry, with only the message sent
        // back.
        if (StringUtil.isBlank(dataBean.getGroupName())) {
            addCallbackParam("msg", "请填写分类名称");
            return;
        }
        // A group without a parent is placed under the tree's root id, the same id fetch uses for
        // its top node, so the group shows as first level.
        if (StringUtil.isBlank(dataBean.getParentGuid())) {
            dataBean.setParentGuid("f9root");
        }

        // The service's returned text is both written into the log entry and echoed to the page as
        // the result.
        msg = flowGroupService.addFlowGroup(dataBean);
        insertOperateLog("增加",
                "分组管理",
                userSession.getDisplayName() + "新增了分组,分组名称名称:" + dataBean.getGroupName() + ",结果：" + msg,
                "dxp_flowinfo");
        addCallbackParam("msg", msg);
    }

    /**
     * 删除选中的
     * 
     */
    public void deleteSel() {
        // The bean's parent guid is what gets passed to the service; when it is blank nothing is
        // deleted or logged and the page is asked to make a selection.
        if (StringUtil.isNotBlank(dataBean.getParentGuid())) {
            String msg = flowGroupService.deleteFlowGroup(dataBean.getParentGuid());
            insertOperateLog("删除",
                    "分组管理",
                    userSession.getDisplayName() + "删除了分组,分组名称名称:" + dataBean.getGroupName() + ",结果：" + msg,
                    "dxp_flowinfo");
            addCallbackParam("msg", msg);
        }
        else {
            addCallbackParam("msg", "请选择要删除的");
        }
    }

    /**
     * 自定义Page事件
     * 
     */
    public void moveFlow() {
        // 需要修改分组的模型的guid
        String flowGuid = getRequestParameter("guid");
        // The target group is checked first, so a blank target ends with a message before any
        // model is read or changed.
        if (StringUtil.isBlank(groupGuid)) {
            addCallbackParam("msg", "请选择需要移入的分组！");
            return;
        }
        // An empty guid parameter returns without any change or callback message.
        if (StringUtil.isNotBlank(flowGuid)) {
            // Example: "a,b" yields two guids; their model names are fetched so that two selected
            // models sharing a name are refused before anything moves.
            String[] flowList = flowGuid.split(",");
            // 检测所选模型是否在同名模型作业是否有重复
            List<String> nameList = flowGroupService.getFlowNameList(flowList);
            String repeatName = getRepeatName(nameList);
            if (StringUtil.isNotBlank(repeatName)) {
                addCallbackParam("msg", "勾选的作业中存在重复名称的模型：" + repeatName + "，无法移入同一个分组");
                return;
            }
            // 检测移入分组是否已存在与新增模型名称相同的模型
            for (String guid : flowList) {
                // Models are checked and moved one at a time; on the first name clash in the
                // target group the service message is returned and the data source is rolled back,
                // after earlier guids in this loop may already have been updated.
                String msg = flowGroupService.checkTargetGroupFlowName(groupGuid, guid);
                if (StringUtil.isNotBlank(msg)) {
                    addCallbackParam("msg", msg);
                    EpointFrameDsManager.rollback();
                    return;
                }
                flowGroupService.updateModelGroup(guid, groupGuid);
            }
        }
    }

    /**
     * Counts each name in a map, then returns a name seen more than once, or an empty string when
     * all differ. Example: [x, y, x] gives x=2, y=1 and returns x; with several duplicates, the
     * one returned depends on HashMap iteration order.
     */
    private String getRepeatName(List<String> list) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        String result = "";
        for (String i : list) {
            if (map.containsKey(i)) {
                Integer times = map.get(i);
                map.put(i, ++times);// 重复记录+1并覆盖放入
            }
            else {
                map.put(i, 1);
            }
        }
        for (Map.Entry<String, Integer> res : map.entrySet()) {
            if (res.getValue() > 1) {// 大于1表示有重复
                result = res.getKey();
                break;
            }
        }
        return result;
    }

    public TreeModel getTreeModel() {
        // Built once per instance; the session values are copied here too, so fetch has them even
        // when pageLoad has not run.
        if (treeModel == null) {
            ouGuid = userSession.getOuGuid();
            baseOuGuid = userSession.getBaseOUGuid();
            isAdmin = userSession.isAdmin();
            treeModel = new TreeModel()
            {
                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    List<TreeNode> nodeList = new ArrayList<TreeNode>();

                    // A null node means the first load: the expanded root node is returned
                    // followed by its direct children in the same list, each pointing back to the
                    // root through its pid.
                    if (treeNode == null) {
                        treeNode = new TreeNode();
                        treeNode.setText("所有分组");
                        treeNode.setId("f9root");
                        treeNode.setExpanded(true);
                        nodeList.add(treeNode);
                        List<DxpFlowGroup> firstLevel = flowGroupService.findListByParentGuid("f9root",
                                baseOuGuid,
                                ouGuid,
                                isAdmin);
                        // 如果没有子级节点，设置为叶子节点
                        if (firstLevel.isEmpty()) {
                            treeNode.setLeaf(true);
                        }

                        dealTreeNode("f9root", firstLevel, nodeList);
                    }
                    else {
                        // A search returns matching groups from any level, all placed under the
                        // root id instead of their real parents.
                        if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                            List<DxpFlowGroup> searchList = flowGroupService.findListByName(
                                    treeNode.getSearchCondition(),
                                    baseOuGuid,
                                    ouGuid,
                                    isAdmin);

                            dealTreeNode("f9root", searchList, nodeList);
                        }
                        else {
                            // Otherwise the node is being expanded, and only its direct children
                            // are loaded.
                            String pid = treeNode.getId();
                            List<DxpFlowGroup> otherLevel = flowGroupService.findListByParentGuid(pid,
                                    baseOuGuid,
                                    ouGuid,
                                    isAdmin);
                            dealTreeNode(pid, otherLevel, nodeList);
                        }
                    }

                    return nodeList;
                }

                // Turns groups into nodes under parentGuid; each leaf flag comes from its own
                // service call, so n groups cost n extra lookups.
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
