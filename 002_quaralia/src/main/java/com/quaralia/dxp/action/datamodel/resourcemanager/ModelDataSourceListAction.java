/*
 * Lists, filters, deletes and connection-tests data sources, enriching each with its extend info,
 * node and owning department. getDataGridData and getDataSourceList both fetch the filtered
 * data-source list from the service, apply the node filter, strip a prefix from the login user and
 * connection string, and mask the password. Both then page the result in memory. The grid path
 * uses the bound filter fields, while getDataSourceList reads request parameters and returns a
 * map. deleteSelect checks references and relations for each type before it removes a source and
 * its extend info.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.orga.ou.service.FrameOuService9;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datasource.DxpDataSourceBaseController;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modeldatasourcelistaction")
@Scope("request")
public class ModelDataSourceListAction extends DxpDataSourceBaseController
{
    /**
     * Filter fields bound by the setters; fetchData reads them on each call. getDataSourceList
     * overwrites nodeName from a request parameter.
     */
    private String dataSourceName;
    
    private String dataSourceType;
    
    private String nodeName;
    
    @Autowired
    private IDataSourceServiceInternal dataSourceService;
    
    @Autowired
    private DataSourceExtendInfoApi extendInfoService;
    
    @Autowired
    private DxpNodeApi nodeService;
    
    @Autowired
    private DxpFlowInfoApi flowService;
    
    @Autowired
    protected DxpKafkaTopicApi dxpTopicService;
    
    private FrameOuService9 frameOuService9 = new FrameOuService9();
    
    private DataGridModel<DataSource> model;
    
    @Override
    public void pageLoad() {
        
    }
    
    /**
     * Keys are handled in order. A blocking check on any key returns at once, so keys before it
     * remain deleted and later keys are not touched. The last "result" set is what the caller
     * sees.
     */
    public void deleteSelect() {
        List<String> select = getDataGridData().getSelectKeys();
        for (String id : select) {
            // 如果有流程在引用数据源的话，无法进行删除
            int count = flowService.getFlowCountByDsId(Long.parseLong(id));
            if (count > 0) {
                insertOperateLog("删除", "数据源管理", userSession.getDisplayName() + "删除数据源 ID号" + id + "失败，存在任务引用了该数据源");
                addCallbackParam("result", "存在任务使用了该数据源，无法删除！");
                return;
            }
            DataSource ds = dataSourceService.getDataSourceByID(id);
            // kafka数据源下注册了topic时不允许删除
            if ("kafka".equals(ds.getDsType())) {
                Boolean have = dxpTopicService.isHaveTopicListByDsId(id);
                if (have) {
                    insertOperateLog("删除", "数据源管理", userSession.getDisplayName() + "删除数据源 ID号" + id
                            + "失败，kafka数据源下注册了topic");
                    addCallbackParam("result", "数据源下存在topic，无法删除！");
                    return;
                }
            }
            else {
                if ("HadoopCluster".equals(ds.getDsType())) {
                    // For HadoopCluster, any existing relation blocks deletion, whatever its
                    // presto field holds.
                    DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByHdfsDsid(ds.getDsID());
                    if (relate != null) {
                        addCallbackParam("result", "该数据源存在已关联的hive2数据源，无法删除！");
                        return;
                    }
                }
                else {
                    if ("hive2".equals(ds.getDsType())) {
                        DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByHiveDsid(ds.getDsID());
                        // A hive2 relation that still names a presto source blocks deletion. A
                        // relation with a blank presto id is removed first, so it does not outlive
                        // the hive source.
                        if (relate != null && StringUtil.isNotBlank(relate.getPrestodsid())) {
                            addCallbackParam("result", "该数据源存在已关联的presto数据源，无法删除！");
                            return;
                        }
                        else {
                            if (relate != null && StringUtil.isBlank(relate.getPrestodsid())) {
                                extendInfoService.deletePrestoHiveRelate(null, relate.getHivedsid());
                            }
                        }
                    }
                    else {
                        if ("presto".equals(ds.getDsType())) {
                            // A presto source is never blocked. Its id is cleared from the
                            // relation, and the relation is kept so the hive-side link remains.
                            DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByPrestoDsid(ds.getDsID());
                            if (relate != null) {
                                relate.setPrestodsid(null);
                                extendInfoService.updatePrestoHiveRelate(relate);
                            }
                        }
                    }
                }
            }
            // Removes the data source first and then its extend info, which may be absent.
            dataSourceService.deleteDataSource(String.valueOf(id));
            // 删除扩展信息
            DataSourceExtendInfo extendInfo = extendInfoService.getDataSourceExtendInfoByDsId(Long.parseLong(id));
            if (extendInfo != null) {
                extendInfoService.delete(extendInfo.getRowGuid());
            }
            insertOperateLog("删除", "数据源管理", userSession.getDisplayName() + "删除数据源 ID号" + id);
            // Set after each successful key, so with several keys "success" is overwritten by any
            // later refusal message.
            addCallbackParam("result", "success");
        }
    }
    
    public DataGridModel<DataSource> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DataSource>() {
                
                @Override
                public List<DataSource> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The sort arguments are ignored. Filtering and paging happen in memory below,
                    // so the row count reflects the filtered list.
                    PageData<DataSource> page = dataSourceService.paginatorDataSource(dataSourceName, dataSourceType,
                            null, 0, -1);
                    List<DataSource> dataSourceList = page.getList();
                    List<DataSource> result = new ArrayList<>();
                    for (DataSource ds : dataSourceList) {
                        Long dsID = ds.getDsID();
                        DataSourceExtendInfo extendInfo = extendInfoService.getDataSourceExtendInfoByDsId(dsID);
                        // Stays null when a source has no extend info, so such a source passes the
                        // filter only if its type is kafka.
                        DxpNode node = null;
                        if (null != extendInfo) {
                            node = nodeService.getNode(extendInfo.getNodeGuid());
                            FrameOu belongOu = frameOuService9.getOuByOuGuid(extendInfo.getOuGuid());
                            if (belongOu != null) {
                                // 该数据源归属的部门
                                ds.put("belongOuName", belongOu.getOuname());
                            }
                        }
                        // Keeps a source that has a node or is kafka, and that either has no node
                        // filter, is kafka, or has a node whose rowguid equals nodeName. node is
                        // never dereferenced while null: a non-kafka source got past the first
                        // group only with a node, and for kafka the second group is already true.
                        if ((null != node || "kafka".equals(ds.getDsType()))
                                && (StringUtil.isBlank(nodeName) || "kafka".equals(ds.getDsType())
                                        || (StringUtil.isNotBlank(nodeName) && node.getRowguid().equals(nodeName)))) {
                            ds.put("dsid", String.valueOf(dsID));
                            // 去除加密标识
                            if(StringUtil.isNotBlank(ds.getLoginPwd())) {
                            // The prefix removed has index+1 characters taken from the start of
                            // the login user, where index is the position of the first '}' in the
                            // password. The prefix is removed wherever it appears in the user and
                            // in the connection string.
                            int index = ds.getLoginPwd().indexOf("}");
                            if (index != -1) {
                                String encrysign = ds.getLoginUser().substring(0, index + 1);
                                ds.setConnectionString(ds.getConnectionString().replace(encrysign, ""));
                                ds.setLoginUser(ds.getLoginUser().replace(encrysign, ""));
                            }}
                            
                            String connectionString = ds.getConnectionString();
                            // Masks the Password= segment up to the next ';' or to the end of the
                            // string. For example, "Server=a;Password=xyz;Db=b" becomes
                            // "Server=a;Password=******;Db=b".
                            if (connectionString.indexOf("Password=") != -1) {
                                int passwordIndex = connectionString.indexOf(';',
                                        connectionString.indexOf("Password="));
                                ds.setConnectionString(connectionString.replace(
                                        connectionString.substring(connectionString.indexOf("Password="),
                                                passwordIndex == -1 ? connectionString.length() : passwordIndex),
                                        "Password=******"));
                            }
                            if (null != node) {
                                ds.put("nodename", node.getNodename());
                            }
                            result.add(ds);
                        }
                    }
                    // The row count is the full filtered size, taken before memoryPage cuts out
                    // the requested page.
                    this.setRowCount(result.size());
                    result = MemoryUtil.memoryPage(result, first, pageSize);
                    return result;
                }
            };
        }
        return model;
    }
    
    /**
     * Unlike the grid, this skips every source without extend info, kafka ones included. The
     * filters and paging come from the request parameters keywords, type, nodename, pageIndex and
     * pageSize.
     */
    public Map<String, Object> getDataSourceList() {
        PageData<DataSource> page = dataSourceService.paginatorDataSource(getRequestParameter("keywords"),
                getRequestParameter("type"), null, 0, -1);
        List<DataSource> dataSourceList = page.getList();
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataSource dataSource : dataSourceList) {
            DataSourceExtendInfo extendInfo = extendInfoService.getDataSourceExtendInfoByDsId(dataSource.getDsID());
            if (extendInfo == null) {
                continue;
            }
            DxpNode node = nodeService.getNode(extendInfo.getNodeGuid());
            // Re-read on every iteration, and it overwrites the nodeName field bound for the grid.
            nodeName = getRequestParameter("nodename");
            if ((null != node || "kafka".equals(dataSource.getDsType()))
                    && (StringUtil.isBlank(nodeName) || "kafka".equals(dataSource.getDsType())
                            || (StringUtil.isNotBlank(nodeName) && node.getRowguid().equals(nodeName)))) {
                // 去除加密标识
                if(StringUtil.isNotBlank(dataSource.getLoginPwd())) {
                int index = dataSource.getLoginPwd().indexOf("}");
                if (index != -1) {
                    String encrysign = dataSource.getLoginUser().substring(0, index + 1);
                    dataSource.setConnectionString(dataSource.getConnectionString().replace(encrysign, ""));
                    dataSource.setLoginUser(dataSource.getLoginUser().replace(encrysign, ""));
                }}
                Map<String, Object> dataSourceMap = new HashMap<>();
                dataSourceMap.put("id", dataSource.getDsID());
                dataSourceMap.put("url", "");
                // The icon name is the lower-cased type, so "MySQL" gives "mysql.png".
                dataSourceMap.put("src", StringUtil.toLowerCase(dataSource.getDsType()) + ".png");
                dataSourceMap.put("sqlname", dataSource.getDsName());
                dataSourceMap.put("type", dataSource.getDsType());
                dataSourceMap.put("user", dataSource.getLoginUser());
                String connectionString = dataSource.getConnectionString();
                if (connectionString.indexOf("Password=") != -1) {
                    int passwordIndex = connectionString.indexOf(';', connectionString.indexOf("Password="));
                    dataSourceMap.put("sql",
                            connectionString.replace(
                                    connectionString.substring(connectionString.indexOf("Password="),
                                            passwordIndex == -1 ? connectionString.length() : passwordIndex),
                                    "Password=******"));
                }
                else {
                    dataSourceMap.put("sql", connectionString);
                }
                list.add(dataSourceMap);
            }
        }
        // The total is counted before paging, so it covers every matching source.
        result.put("total", list.size());
        // pageIndex is zero-based: pageIndex 2 with pageSize 10 starts at offset 20. A missing or
        // non-numeric parameter makes parseInt throw a NumberFormatException.
        list = MemoryUtil.memoryPage(list, Integer.parseInt(getRequestParameter("pageIndex"))
                * Integer.parseInt(getRequestParameter("pageSize")), Integer.parseInt(getRequestParameter("pageSize")));
        result.put("list", list);
        return result;
    }
    
    public void testConnection(String dsid) {
        DataSource ds = dataSourceService.getDataSourceByID(dsid);
        // A blank result means the connection succeeded. Any other text is the error, returned to
        // the caller as msg.
        String result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(ds), ds.getDsType());
        if (StringUtil.isNotBlank(result)) {
            addCallbackParam("connected", "连接失败，请检查数据库配置。");
            addCallbackParam("msg", result);
        }
        else {
            addCallbackParam("connected", "连接成功！");
        }
    }
    
    /**
     * Returns the type list from the base controller, used to fill the type filter.
     */
    public List<SelectItem> getDsTypes() {
        return super.getDataSourceTypeList();
    }
    
    public String getDataSourceName() {
        return dataSourceName;
    }
    
    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
    
    public String getDataSourceType() {
        return dataSourceType;
    }
    
    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
    
    public String getNodeName() {
        return nodeName;
    }
    
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
