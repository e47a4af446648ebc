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
     * @param guid
     *            节点guid
     * @return
     */
    List<DxpNode> getNodeList(String guid);

    /**
     * 查找所有节点
     * 
     * @param pageIndex
     *            起始
     * @param pageSize
     *            结束
     * @param nodeName
     * @param sortField
     *            排序
     * @param isEnable
     *            启用
     * @return
     */
    List<DxpNode> getNodeList(int pageIndex, int pageSize, String nodeName, String sortField, Boolean isEnable);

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
     * @param guid
     * @return
     */
    String deleteNode(List<String> guid);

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
     * @param guid
     */
    String editNode(DxpNode node, String guid);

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
     * @param unitGuid
     * @param nodeGuid
     * @param roguid
     * @param treeModel
     * @return
     */
    String addNodeRight(String unitGuid, String nodeGuid, String roguid, LazyTreeModal9 treeModel);

    /**
     * 根据节点guid和角色guid获得权限数据
     * 
     * @param nodeGuid
     * @param roguid
     * @return
     */
    List<DxpNodeRight> getRightByNodeguid(String nodeGuid, String roguid);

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
     * @param sortField
     * @param isAsc
     * @return
     */
    List<DxpNode> getNodeListByType(String[] nodetype, String sortField, Boolean isAsc);

    /**
     * 获取节点列表记录数
     * 
     * @param nodeName
     * @param filterField
     * @param isAsc
     * @return
     */
    int getNodeCount(String nodeName, String filterField, Boolean isAsc);

    /**
     * 判断是否存在已授权资源
     * 
     * @param nodeGuid
     * @param roguid
     * @return true表示有授权，false为未授权
     */
    Boolean checkNodeRight(String nodeGuid, String roguid);

    /**
     * Takes no arguments and returns a single node, unlike the guid and type lookups above.
     */
    DxpNode getMainNode();
}
