/*
 * Declares node detail management: a paged node list with its count, filtered by node guid and IP,
 * and add, update, delete and lookup by row guid. It also covers a repeat check, connectivity and
 * server spec queries, properties generation, and per-node server and error counts.
 * connectedValidation, createProperties and getServerInfo share serverName, serverIP, serverPort
 * and useSSL.
 */
package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DxpNodeDetail;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Extends Serializable, so implementations and their state must be serializable.
 * findNodeDetailList pages with boxed Integer first and pageSize, so null compiles there.
 */
public interface DxpNodeDetailApi extends Serializable {
    /**
     * 返回节点列表
     */
    List<DxpNodeDetail> findNodeDetailList(Integer first, Integer pageSize, String nodeGuid, String IP);

    /**
     * 获取节点列表总数
     */
    public Integer findNodeDetailCount(String nodeGuid, String IP);

    /**
     * Add and update both take a whole DxpNodeDetail and return nothing, while delete and lookup
     * take a row guid.
     */
    public void addNodeDetail(DxpNodeDetail dxpNodeDetail);

    /**
     * 删除节点及所有节点对应的服务器
     */
    public void deleteNodeDetail(String rowGuid);

    /**
     * 查询单条节点信息
     */
    public DxpNodeDetail findNodeDetailById(String rowGuid);

    /**
     * 更新节点信息
     */
    public void updateNodeDetail(DxpNodeDetail dxpNodeDetail);

    /**
     * 重复性校验 节点名称，ip组合，必须独一无二
     */
    public boolean RepeatedValidation(String serverName, String serverIP, String serverPort, String rowGuid);

    /**
     * 校验集群连通性
     */
    public boolean connectedValidation(String serverName, String serverIP, String serverPort, boolean useSSL);

    /**
     * 添加节点时自动生成Properties文件
     */
    public String createProperties(String serverName, String serverIP, String serverPort, String nodeGuid, String serverGuid,
                                   boolean useSSL, String appName);

    /**
     * 获取指定服务器ip规格
     */
    public Map<String, Object> getServerInfo(String serverName, String serverIP, String serverPort, boolean useSSL);

    /**
     * 获取指定节点对应服务器个数
     */
    public Integer getNodeServerNum(String nodeguid);

    /**
     * 获取指定节点对应报错服务器个数
     */
    public Integer getNodeServerErrorNum(String nodeguid);

    /**
     * 整理nodedetail表
     */
    public int getNodeDetail(String nodeGuid, String serverGuid);
}
