/*
 * Shared base for the Kafka management page controllers. It injects the data source, extend-info,
 * topic, monitor and consumer-group services for subclasses, and defines the two-digit date-range
 * codes. It also offers two helpers. getKafkaUtil turns a data source id into a Kafka topic
 * utility. getTreeModel builds a lazily loaded tree of topic groups: the first fetch returns a
 * synthetic root together with its children, and each later fetch returns the child groups of the
 * node being expanded.
 */
package com.quaralia.dxp.action.kafka;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaMonitorApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicGroup;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * DxpKafkaTopicController基类
 * 
 *
 */
public abstract class DxpKafkaBaseController extends BaseController
{
    /**
     * datasource service
     */
    @Autowired
    protected IDataSourceServiceInternal dataSourceService;

    /**
     * ds extend service
     */
    @Autowired
    protected DataSourceExtendInfoApi dataSourceExtendInfoService;

    /**
     * topic service
     */
    @Autowired
    protected DxpKafkaTopicApi dxpTopicService;

    /**
     * monitor service
     */
    @Autowired
    protected DxpKafkaMonitorApi dxpMonitorService;

    /**
     * group service
     */
    @Autowired
    protected DxpKafkaConsumeGroupApi dxpConsumeGroupService;

    /**
     * datarange 当天
     */
    public static final String DATARANGE_TODAY = "01";
    /**
     * datarange 昨天
     */
    public static final String DATARANGE_YESTERDAY = "02";
    /**
     * datarange 本周
     */
    public static final String DATARANGE_WEEK = "03";
    /**
     * datarange 本月
     */
    public static final String DATARANGE_MONTH = "04";
    /**
     * datarange 本年
     */
    public static final String DATARANGE_YEAR = "05";

    /**
     * 获取kafka操作工具类
     * 
     * @param dsId
     * @return
     */
    protected EpointKafkaTopicUtil getKafkaUtil(String dsId)
    {
        // Built from the data source of that id: its servers, and its login user as principal.
        // Callers must close the returned utility.
        DataSource ds = dataSourceService.getDataSourceByID(dsId);
        // If the lookup yields no data source, ds is null and this dereference throws before any
        // utility is created.
        return DxpKafkaUtil.getDxpKafkaTopicUtil(ds.getServerName(), ds.getLoginUser());
    }

    /**
     * getTreeModel
     * 
     * @param hasCondition
     * @return
     */
    protected TreeModel getTreeModel(boolean hasCondition)
    {
        // Each call builds a new anonymous model with hasCondition captured, so a page that wants
        // a single tree must cache the result itself.
        TreeModel linkTreeModel = new TreeModel()
        {
            /**
             * 
             * 懒加载树
             * 
             * @param node
             *            节点
             */
            public List<TreeNode> fetch(TreeNode node)
            {
                // A null TreeData is treated as the first fetch, before any node has been
                // expanded; any other result is handled as a real node being expanded.
                TreeData treeData = TreeFunction9.getData(node);
                List<TreeNode> treeNodeList = new ArrayList<>();
                if (treeData == null) {
                    TreeNode treeRoot = new TreeNode();
                    treeRoot.setText("所有分组");
                    // 用于区分分组的标识，treeDate的objectguid
                    treeRoot.setId("all");
                    treeRoot.setPid("-1");
                    treeNodeList.add(treeRoot);
                    treeRoot.setExpanded(true);
                    // 直接加载根节点的子节点
                    List<TreeNode> list = fetch(treeRoot);
                    treeNodeList.addAll(list);
                }
                else {
                    String parentGuid = treeData.getObjectGuid();
                    List<DxpKafkaTopicGroup> list = new ArrayList<>();
                    // The node's search condition filters only the level being fetched; when
                    // hasCondition is false, no condition is passed to the lookup.
                    list = dxpTopicService.getTopicGroupByParentGuid(parentGuid,
                            hasCondition ? node.getSearchCondition() : null);
                    if (list != null && !list.isEmpty()) {
                        for (DxpKafkaTopicGroup dxpKafkaTopicGroup : list) {
                            TreeNode treeNode = new TreeNode();
                            treeNode.setText(dxpKafkaTopicGroup.getGroupName());
                            // id为group的guid
                            treeNode.setId(dxpKafkaTopicGroup.getRowGuid());
                            // pid为父分组的guid
                            treeNode.setPid(parentGuid);

                            // This second lookup never applies the search condition, so the leaf
                            // flag shows whether the group has any child group at all, not whether
                            // a matching one exists. It costs one extra query for each returned
                            // group.
                            List<DxpKafkaTopicGroup> cList = dxpTopicService
                                    .getTopicGroupByParentGuid(dxpKafkaTopicGroup.getRowGuid(), null);
                            // 没有子分组时为叶子节点
                            treeNode.setLeaf(cList.isEmpty());

                            treeNodeList.add(treeNode);
                        }
                    }

                }
                return treeNodeList;
            }
        };

        return linkTreeModel;
    }
}
