package com.quaralia.dxp.action.node.api;

import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeRight;

import java.util.List;

/**
 * Node maintenance and role-based node rights. deleteNode takes a list of guids, so several nodes
 * are removed in one call. deleteNode, addNode, editNode and addNodeRight return a String result
 * instead of nothing. editNode takes the guid separately from the node object.
 */
public interface DxpNodeApi
{

    /**
     * 查找所有节点
     * 
     * @param nodeName
     * @return
     */
    List<DxpNode> getNodeList(String nodeName);

    /**
     * 查找所有节点
     * 
     * @param first
     *            起始
     * @param pageSize
     *            结束
     * @param nodeName
     * @param ouguid
     * @param isAdmin
     * @return
     */
    List<DxpNode> getNodeList(int first, int pageSize, String nodeName, String ouguid, Boolean isAdmin);

    /**
     * 获得节点
     * 
     * @param guid
     * @return
     */
    DxpNode getNode(String guid);

    /**
     * 删除节点
     * 
     * @param selNodes
     * @return
     */
    String deleteNode(List<String> selNodes);

    /**
     * 添加实体
     * 
     * @param node
     */
    String addNode(DxpNode node);

    /**
     * 编辑实体
     * 
     * @param node
     * @param oldAppName
     */
    String editNode(DxpNode node, String oldAppName);

    /**
     * 查询节点中是否存在全部授权
     * 
     * @param nodeGuid
     * @return
     */
    Boolean getToallRightByNodeguid(String nodeGuid);

    /**
     * 为角色分配节点
     * 
     * @param nodeguid
     * @param toall
     * @param type
     * @param ouTreeModal
     * @return
     */
    String addNodeRight(String nodeguid, String toall, String type, LazyTreeModal9 ouTreeModal);

    /**
     * 根据节点guid和角色guid获得权限数据
     * 
     * @param nodeGuid
     * @param type
     * @return
     */
    List<DxpNodeRight> getRightByNodeguid(String nodeGuid, String type);

    /**
     * 获得节点列表根据类型
     * 
     * @param nodetype
     * @return
     */
    List<DxpNode> getNodeListByType(String nodetype);

    /**
     * 获得节点列表根据类型
     * 
     * @param nodetype
     * @param ouguid
     * @param isAdmin
     * @return
     */
    List<DxpNode> getNodeListByType(String[] nodetype, String ouguid, Boolean isAdmin);

    /**
     * 获取节点列表记录数
     * 
     * @param nodeName
     * @param ouguid
     * @param isAdmin
     * @return
     */
    int getNodeCount(String nodeName, String ouguid, Boolean isAdmin);

    /**
     * 判断是否存在已授权资源
     * 
     * @param nodeGuid
     * @param ouguid
     * @return true表示有授权，false为未授权
     */
    Boolean checkNodeRight(String nodeGuid, String ouguid);

    /**
     * Takes no arguments and returns a single node, unlike the guid and type lookups above.
     */
    DxpNode getMainNode();
}
