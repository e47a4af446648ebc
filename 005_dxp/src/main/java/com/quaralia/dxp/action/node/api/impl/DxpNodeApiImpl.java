/*
 * Manages exchange nodes by delegating to node, right, flow and data-source services and keeping
 * each node in step with a scheduler group obtained from the container as DxpSchedulerApi. Adding
 * a node registers a scheduler group first and stores its id on the node before saving, and
 * editing updates the group before the node row. Deleting reverses this: the scheduler group is
 * removed first, and only then are the node's rows, rights, details and data sources deleted. Most
 * methods create a fresh service per call, so no state is shared between calls except the injected
 * data source service.
 */
package com.quaralia.dxp.action.node.api.impl;

import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeRight;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.node.service.DxpNodeRightService;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.service.DxpFlowService;
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpNodeApiImpl implements DxpNodeApi
{
    /**
     * Injected platform data source service, used only by deleteNode to remove the data sources
     * attached to a node.
     */
    @Autowired
    private IDataSourceServiceInternal dataSourceService;

    /**
     * The service is created per call and closed in finally, so it is released even when the query
     * throws.
     */
    @Override
    public List<DxpNode> getNodeList(String nodeName)
    {
        DxpNodeService nodeService = new DxpNodeService();
        try
        {
            return nodeService.getNodeList(nodeName);
        }
        finally
        {
            nodeService.close();
        }
    }

    @Override
    public List<DxpNode> getNodeList(int first, int pageSize, String nodeName, String ouguid, Boolean isAdmin)
    {
        DxpNodeService nodeService = new DxpNodeService();
        try
        {
            return nodeService.getNodeList(first, pageSize, nodeName, ouguid, isAdmin);
        }
        finally
        {
            nodeService.close();
        }
    }

    /**
     * Returns a JSON map with "msg" and "nodes" when the scheduler URL check passes, otherwise the
     * plain configuration message; one node's failure does not stop the others.
     */
    @Override
    public String deleteNode(List<String> selNodes)
    {
        String msg = "删除成功！";
        Map<String, String> result = new HashMap<>();
        DxpNodeService nodeService = new DxpNodeService();
        DxpNodeRightService rightService = new DxpNodeRightService();
        DxpFlowService flowService = new DxpFlowService();
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        // Looked up from the container on each call rather than injected, like in addNode and
        // editNode.
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        result.put("msg", msg);
        try
        {
            // This early return sends the bare message string, not JSON, and no node is touched.
            if (!schedulerApi.checkUrl())
            {
                msg = "epoint.job.registry.addresses配置未填写！";
                result.put("msg", msg);
                return msg;
            }
            // Collects the name of every selected node, whether or not it was actually deleted.
            StringBuilder nodes = new StringBuilder();
            for (String nodeguid : selNodes)
            {
                DxpNode node = nodeService.getNodeByGuid(nodeguid);
                nodes.append(node.getNodename() + ";");
                // 检查是否在任务节点下有作业，有则不允许删除
                int count = flowService.getFlowCountByNode(nodeguid);
                if (count > 0)
                {
                    msg = node.getNodename() + "节点下存在作业，无法删除该节点！";
                    result.put("msg", msg);
                    continue;
                }
                else
                {
                    try
                    {
                        // The scheduler group goes first; if delGroup returns false, nothing in
                        // the database is removed and no message is recorded.
                        boolean isRemove = schedulerApi.delGroup(node);
                        if (isRemove)
                        {
                            nodeService.deleteNodeByGuid(nodeguid);
                            rightService.deleteRightByNodeguid(nodeguid);
                            nodeService.deleteNodeDetailByNodeguid(nodeguid);

                            List<ViewDataSource> dataSourcesList = extendInfoService
                                    .getDataSourceByNodeGuid(nodeguid);
                            // A node with no data sources skips the cleanup loop.
                            if (dataSourcesList != null && !dataSourcesList.isEmpty())
                            {
                                for (ViewDataSource viewDataSource : dataSourcesList)
                                {
                                    // Each data source is removed from the platform service by its
                                    // id, then its extend info row is deleted.
                                    dataSourceService.deleteDataSource(String.valueOf(viewDataSource.getDsID()));
                                    DataSourceExtendInfo extendInfo = extendInfoService
                                            .getDataSourceExtendInfoByDsId(viewDataSource.getDsID());
                                    extendInfoService.delete(extendInfo.getRowGuid());
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // The exception text replaces "msg" and the loop moves on to the next
                        // node.
                        e.printStackTrace();
                        result.put("msg", e.getMessage());
                        continue;
                    }
                }
            }
            result.put("nodes", nodes.toString());
            return JsonUtil.objectToJson(result);
        }
        finally
        {
            nodeService.close();
            rightService.close();
        }
    }

    /**
     * Returns a plain message: the name-exists or node-limit text, the success text, or the
     * exception message.
     */
    @Override
    public String addNode(DxpNode node)
    {
        String msg = "";
        DxpNodeService nodeService = new DxpNodeService();
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        try
        {
            // The fresh guid is set before the name check, which receives it with the name, as
            // editNode passes the node's existing guid.
            node.setRowguid(UUID.randomUUID().toString());

            if (!nodeService.isExistsNodeName(node.getNodename(), node.getRowguid()))
            {

                String schedulerType = ConfigUtil.getConfigValue("schedulerType");
                // With the "quartz" scheduler type only one node may exist, so a second add is
                // refused once the count reaches 1.
                if ("quartz".equals(schedulerType))
                {
                    int count = nodeService.getNodeCount("", "", true);
                    if (count >= 1)
                    {
                        msg = "无法新增，单机版有且仅有一个节点！";
                        return msg;
                    }
                }
                // 获取数据建模单点登录的地址
                String loginUrl = ConfigUtil.getConfigValue("EpointSSOClient", "login_url");
                // A login URL ending in "loginga" imposes the same one-node limit as the "quartz"
                // check above.
                if (StringUtil.isNotBlank(loginUrl) && loginUrl.endsWith("loginga"))
                {
                    int count = nodeService.getNodeCount("", "", true);
                    if (count >= 1)
                    {
                        msg = "无法新增，数据建模有且仅有一个节点！";
                        return msg;
                    }
                }
                // The group id returned by the scheduler is stored on the node before it is saved,
                // so a failed registration throws before any row is written.
                String groupId = schedulerApi.registerGroup(node);
                node.setXxlgroupid(groupId);
                node.setCreateTime(new Date());
                nodeService.addNode(node);
                msg = "保存成功！";
            }
            else
            {
                msg = "节点名称已经存在!";
                return msg;
            }
        }
        catch (Exception e)
        {
            // Any failure returns its exception message instead of the success text.
            e.printStackTrace();
            msg = e.getMessage();
            return msg;
        }
        return msg;
    }

    /**
     * The name check runs outside the try block, so an exception there reaches the caller rather
     * than becoming the returned message.
     */
    @Override
    public String editNode(DxpNode node, String oldAppName)
    {
        String msg = "修改成功！";
        DxpNodeService nodeService = new DxpNodeService();
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        if (nodeService.isExistsNodeName(node.getNodename(), node.getRowguid()))
        {
            msg = "节点名称已经存在";
            return msg;
        }

        try
        {
            // The old app name lets the scheduler locate the existing group; if editGroup throws,
            // updateNode is skipped and the exception message is returned.
            String groupId = schedulerApi.editGroup(node, oldAppName);
            node.setXxlgroupid(groupId);
            nodeService.updateNode(node);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            msg = e.getMessage();
        }
        return msg;
    }

    @Override
    public DxpNode getNode(String rowguid)
    {
        DxpNodeService nodeService = new DxpNodeService();
        return nodeService.getNodeByGuid(rowguid);
    }

    @Override
    public Boolean getToallRightByNodeguid(String nodeguid)
    {
        DxpNodeRightService rightService = new DxpNodeRightService();
        return rightService.getToallRightByNodeguid(nodeguid);
    }

    /**
     * Replaces all rights of the given type for the node: either one row with ouguid "ALL" or one
     * row per selected org tree item.
     */
    @Override
    public String addNodeRight(String nodeguid, String toall, String type, LazyTreeModal9 ouTreeModal)
    {
        DxpNodeRightService rightService = new DxpNodeRightService();
        String msg = "";
        // 先删除
        rightService.deleteRightByNodeguid(nodeguid, type);
        // Only the exact string "true" grants access to all; any other value, including null, uses
        // the tree selection.
        if ("true".equals(toall))
        {
            DxpNodeRight dataexNodeRight = new DxpNodeRight();
            dataexNodeRight.setOuguid("ALL");
            dataexNodeRight.setNodeguid(nodeguid);
            dataexNodeRight.setRowguid(UUID.randomUUID().toString());
            dataexNodeRight.setRightType(type);
            rightService.addNodeRight(dataexNodeRight);
        }
        else
        {
            // An empty selection leaves the node with no rights of this type, because the old rows
            // were already deleted.
            for (SelectItem si : ouTreeModal.getSelectNode())
            {
                DxpNodeRight dxpNodeRight = new DxpNodeRight();
                if ("true".equals(toall))
                {
                    dxpNodeRight.setOuguid("ALL");
                }
                else
                {
                    dxpNodeRight.setOuguid(si.getValue().toString());
                }
                dxpNodeRight.setNodeguid(nodeguid);
                dxpNodeRight.setRightType(type);
                dxpNodeRight.setRowguid(UUID.randomUUID().toString());
                rightService.addNodeRight(dxpNodeRight);
            }
        }
        // The success message is returned in both branches; failures from the right service
        // propagate as exceptions.
        msg = "设置成功";
        return msg;
    }

    @Override
    public List<DxpNodeRight> getRightByNodeguid(String nodeguid, String type)
    {
        DxpNodeRightService rightService = new DxpNodeRightService();
        return rightService.getRightByNodeguid(nodeguid, type);
    }

    @Override
    public List<DxpNode> getNodeListByType(String type)
    {
        DxpNodeService nodeService = new DxpNodeService();
        return nodeService.getNodeListByType(type);
    }

    @Override
    public List<DxpNode> getNodeListByType(String[] type, String ouguid, Boolean isAdmin)
    {
        DxpNodeService nodeService = new DxpNodeService();
        return nodeService.getNodeListByType(type, ouguid, isAdmin);
    }

    @Override
    public int getNodeCount(String name, String ouguid, Boolean isAdmin)
    {
        DxpNodeService nodeService = new DxpNodeService();
        return nodeService.getNodeCount(name, ouguid, isAdmin);
    }

    @Override
    public Boolean checkNodeRight(String nodeGuid, String ouguid)
    {
        return new DxpNodeService().checkNodeRight(nodeGuid, ouguid);
    }

    @Override
    public DxpNode getMainNode()
    {
        DxpNodeService nodeService = new DxpNodeService();
        return nodeService.getMainNode();
    }
}
