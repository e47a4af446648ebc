/*
 * Serves the data source list page: it lists data sources joined with their extend info, node and
 * owning unit, deletes them after reference checks, and tests connections. Both listings load the
 * full result of paginatorDataSource and drop rows whose node is missing unless the type is kafka.
 * They then apply the optional node filter against the node's rowguid, mask any Password= value in
 * the connection string, and page the remaining rows in memory. Deletion checks task references
 * and type-specific links before removing the data source and its extend info, and logs the
 * operation. The action is request scoped, so the filter fields and the cached grid model last for
 * one request.
 */
package com.quaralia.dxp.action.datasource;

import com.quaralia.basic.bizlogic.orga.ou.service.FrameOuService9;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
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

/**
 * 数据源列表页面
 */
@RestController("dxpdatasourcelistaction")
@Scope("request")
public class DxpDataSourceListAction extends DxpDataSourceBaseController
{
    /**
     * Name and type filters are handed straight to paginatorDataSource by the grid's fetchData.
     */
    private String dataSourceName;

    private String dataSourceType;

    /**
     * Despite its name, this holds a node rowguid, not a node name: rows are kept only when
     * node.getRowguid() equals it, and blank means no node filter.
     */
    private String nodeName;
    
    /**
     * Created with new rather than autowired; used only to look up the owning unit that fills the
     * grid's belongOuName column.
     */
    private FrameOuService9 frameOuService9= new FrameOuService9();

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

    /**
     * Built lazily by the first getDataGridData call and reused after that; with request scope,
     * the cache lives for one request.
     */
    private DataGridModel<DataSource> model;

    public void pageLoad() {
    }

    /**
     * 删除数据源
     */
    public void deleteSelected(String id) {

        // Task references are checked first; any count above zero aborts with a failure log and
        // message before any relation is changed or anything is deleted.
        int count = flowService.getFlowCountByDsId(Long.parseLong(id));
        if (count > 0) {
            super.insertOperateLog("删除", "数据源管理", userSession.getDisplayName() + "删除数据源 ID号" + id + "失败，存在任务引用了该数据源");
            addCallbackParam("result", "存在任务使用了该数据源，无法删除！");
            return;
        }
        //kafka数据源下存在topic时不允许删除
        DataSource ds = dataSourceService.getDataSourceByID(id);
        // Type-specific links decide whether deletion may go ahead: kafka with registered topics
        // blocks it, HadoopCluster with any relation blocks it, hive2 blocks only if its relation
        // already names a presto data source, and presto never blocks. The HadoopCluster and hive2
        // refusals write no operation log.
        if ("kafka".equals(ds.getDsType())) {
            Boolean have = dxpTopicService.isHaveTopicListByDsId(id);
            if (have) {
                super.insertOperateLog("删除", "数据源管理", userSession.getDisplayName() + "删除数据源 ID号" + id + "失败，kafka数据源下注册了topic");
                addCallbackParam("result", "数据源下存在topic，无法删除！");
                return;
            }
        } else if ("HadoopCluster".equals(ds.getDsType())) {
            DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByHdfsDsid(ds.getDsID());
            if (relate != null) {
                addCallbackParam("result", "该数据源存在已关联的hive2数据源，无法删除！");
                return;
            }
        } else if ("hive2".equals(ds.getDsType())) {
            DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByHiveDsid(ds.getDsID());
            if (relate != null && StringUtil.isNotBlank(relate.getPrestodsid())) {
                addCallbackParam("result", "该数据源存在已关联的presto数据源，无法删除！");
                return;
            }
            else if(relate != null && StringUtil.isBlank(relate.getPrestodsid())) {
            	// A hive2 relation whose presto id is blank is deleted here, keyed by the hive id
            	// alone, before the data source row is removed.
            	extendInfoService.deletePrestoHiveRelate(null, relate.getHivedsid());
            }
        } else if ("presto".equals(ds.getDsType())) {
            DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByPrestoDsid(ds.getDsID());
            if (relate != null) {
            	// For presto, the relation row is kept and only its presto id is cleared, which
            	// lets the linked hive2 data source pass the hive2 check later.
            	relate.setPrestodsid(null);
            	extendInfoService.updatePrestoHiveRelate(relate);
            }
        }
        //删除数据源
        dataSourceService.deleteDataSource(String.valueOf(id));
        // Extend info is looked up by the numeric id and removed by its row guid only after the
        // data source row is gone; if no extend info exists, this step is skipped.
        DataSourceExtendInfo extendInfo = extendInfoService.getDataSourceExtendInfoByDsId(Long.parseLong(id));
        if (extendInfo != null) {
            extendInfoService.delete(extendInfo.getRowGuid());
        }

        super.insertOperateLog("删除", "数据源管理", userSession.getDisplayName() + "删除数据源 ID号" + id);
        addCallbackParam("result", "success");
    }

    /**
     * 删除数据源
     */
    public void deleteSelect() {

        // Each selected id goes through the same checks as deleteSelected. The first blocked id
        // returns at once, so ids earlier in the selection are already deleted, later ones are
        // untouched, and the result parameter holds only the last outcome.
        List<String> select = this.getDataGridData().getSelectKeys();
        for (String id : select) {
            int count = flowService.getFlowCountByDsId(Long.parseLong(id));
            if (count > 0) {
                super.insertOperateLog("删除", "数据源管理",
                        userSession.getDisplayName() + "删除数据源 ID号" + id + "失败，存在任务引用了该数据源");
                addCallbackParam("result", "存在任务使用了该数据源，无法删除！");
                return;
            }
                
            DataSource ds = dataSourceService.getDataSourceByID(id);
            if ("kafka".equals(ds.getDsType())) {
                Boolean have = dxpTopicService.isHaveTopicListByDsId(id);
                if (have) {
                    super.insertOperateLog("删除", "数据源管理",
                            userSession.getDisplayName() + "删除数据源 ID号" + id + "失败，kafka数据源下注册了topic");
                    addCallbackParam("result", "数据源下存在topic，无法删除！");
                    return;
                }
            } else if ("HadoopCluster".equals(ds.getDsType())) {
                DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByHdfsDsid(ds.getDsID());
                if (relate != null) {
                    addCallbackParam("result", "该数据源存在已关联的hive2数据源，无法删除！");
                    return;
                }
            } else if ("hive2".equals(ds.getDsType())) {
                DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByHiveDsid(ds.getDsID());
                if (relate != null && StringUtil.isNotBlank(relate.getPrestodsid())) {
                    addCallbackParam("result", "该数据源存在已关联的presto数据源，无法删除！");
                    return;
                }
                else if(relate != null && StringUtil.isBlank(relate.getPrestodsid())) {
                	extendInfoService.deletePrestoHiveRelate(null, relate.getHivedsid());
                }
            } else if ("presto".equals(ds.getDsType())) {
                DxpPrestoHiveRelate relate = extendInfoService.getPrestoHiveRelateByPrestoDsid(ds.getDsID());
                if (relate != null) {
                	relate.setPrestodsid(null);
                	extendInfoService.updatePrestoHiveRelate(relate);
                }
            }
            //删除数据源
            dataSourceService.deleteDataSource(String.valueOf(id));
            DataSourceExtendInfo extendInfo = extendInfoService.getDataSourceExtendInfoByDsId(Long.parseLong(id));
            if (extendInfo != null) {
                extendInfoService.delete(extendInfo.getRowGuid());
            }
            super.insertOperateLog("删除", "数据源管理", userSession.getDisplayName() + "删除数据源 ID号" + id);
            addCallbackParam("result", "success");
        }
    } 

    public DataGridModel<DataSource> getDataGridData() {

        if (model == null) {
            model = new DataGridModel<DataSource>() {

                @Override
                public List<DataSource> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Every matching data source is loaded with paging arguments 0 and -1, and
                    // first, pageSize and the sort arguments are not used here; filtering and
                    // paging happen in memory below.
                    PageData<DataSource> page = dataSourceService.paginatorDataSource(dataSourceName, dataSourceType,
                            null, 0, -1);
                    List<DataSource> dataSourceList = page.getList();
                    List<DataSource> result = new ArrayList<DataSource>();
                    for (DataSource ds : dataSourceList) {
                        Long dsID = ds.getDsID();
                        // Each row costs one extend-info lookup, plus node and unit lookups when
                        // extend info exists; rows without extend info keep a null node.
                        DataSourceExtendInfo extendInfo = extendInfoService.getDataSourceExtendInfoByDsId(dsID);
                        //extendInfo可能为空
                        DxpNode node = null;
                        if(null!=extendInfo) {
                            node = nodeService.getNode(extendInfo.getNodeGuid());
                            FrameOu belongOu=frameOuService9.getOuByOuGuid(extendInfo.getOuGuid());
                            //添加所请求数据源所在单位信息
                            if(belongOu != null) {
                                ds.put("belongOuName", belongOu.getOuname());
                            }
                        }
                        // 不显示没有对应节点的数据源（kafka除外）
                        if (null != node
                                || (null == node && "kafka".equals(ds.getDsType()))) {
                            // The kafka test comes before node.getRowguid(), so a kafka row with a
                            // null node never dereferences it. Example: with nodeName set to guid
                            // A, non-kafka rows are kept only if their node rowguid is A, while
                            // kafka rows always pass.
                            if (StringUtil.isBlank(nodeName)
                                    || ("kafka".equals(ds.getDsType())
                                    || (StringUtil.isNotBlank(nodeName)
                                        && node.getRowguid().equals(nodeName)))) {
                                // dsid is added as a string form of the numeric id for the grid.
                                ds.put("dsid", String.valueOf(dsID));
                            }
                            else {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                        
                        
                        // When the password contains '}', a prefix is cut from the login user and
                        // from the connection string. Its length is taken from the password's
                        // first '}'. Example: with '}' at index 4, the first five characters of
                        // the login user are taken, and that text is removed everywhere it occurs
                        // in both fields.
                        if (StringUtil.isNotBlank(ds.getLoginPwd())) {
                            int index = ds.getLoginPwd().indexOf('}');
                            if (index != -1) {
                                String encrysign = ds.getLoginUser().substring(0, index + 1);
                                ds.setConnectionString(ds.getConnectionString().replace(encrysign, ""));
                                ds.setLoginUser(ds.getLoginUser().replace(encrysign, ""));
                            }
                        }
                        String connectionString = ds.getConnectionString();
                        // Masks the password from 'Password=' up to the next ';' or the end of the
                        // string. Example: 'Server=h;Password=abc;Db=d' finds 'Password=' at 9 and
                        // ';' at 21, so 'Password=abc' becomes 'Password=******'.
                        if (connectionString.indexOf(";Password=") != -1) {
                            int passwordIndex = connectionString.indexOf(';',
                                    connectionString.indexOf("Password="));
                            ds.setConnectionString(connectionString.replace(
                                    connectionString.substring(connectionString.indexOf("Password="),
                                            passwordIndex == -1 ? connectionString.length() : passwordIndex),
                                    "Password=******"));
                        }
                        // Kafka rows can reach this point with a null node; they get no nodename
                        // column.
                        if (null != node) {//节点不为空时设置节点名称
                            ds.put("nodename", node.getNodename());
                        }
                        result.add(ds);
                    }
                    // The row count is the filtered total and is set before memoryPage cuts out
                    // the requested page, so the pager counts only rows that passed the filters.
                    setRowCount(result.size());
                    result = MemoryUtil.memoryPage(result, first, pageSize);
                    return result;
                }
            };
        }
        return model;
    }

    /**
     * Returns the listing as JSON maps, driven by the request parameters keywords, type, nodename,
     * pageIndex and pageSize. Unlike the grid, it skips rows without extend info even for kafka
     * and adds no unit name.
     */
    public Map<String, Object> getDataSourceList() {

        PageData<DataSource> page = dataSourceService.paginatorDataSource(this.getRequestParameter("keywords"),
                this.getRequestParameter("type"), null, 0, -1);
        List<DataSource> dataSourceList = page.getList();
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataSource dataSource : dataSourceList) {
            DataSourceExtendInfo extendInfo = extendInfoService.getDataSourceExtendInfoByDsId(dataSource.getDsID());
            if (extendInfo == null) {
                continue;
            }
            DxpNode node = nodeService.getNode(extendInfo.getNodeGuid());
            // nodeName is reassigned from the request parameter on every row, replacing any value
            // set through setNodeName.
            nodeName = this.getRequestParameter("nodename");

            if (null != node
                    || ("kafka".equals(dataSource.getDsType()))) {

                // The empty body is intended: a true condition keeps the row and the else branch
                // drops it, with the same node rules as the grid.
                if (StringUtil.isBlank(nodeName)
                        || ("kafka".equals(dataSource.getDsType())
                        || (StringUtil.isNotBlank(nodeName)
                            && node.getRowguid().equals(nodeName)))) {
                }
                else {
                    continue;
                }
            }
            else {
                continue;
            }
            if (StringUtil.isNotBlank(dataSource.getLoginPwd())) {
                int index = dataSource.getLoginPwd().indexOf('}');
                if (index != -1) {
                    String encrysign = dataSource.getLoginUser().substring(0, index + 1);
                    dataSource.setConnectionString(dataSource.getConnectionString().replace(encrysign, ""));
                    dataSource.setLoginUser(dataSource.getLoginUser().replace(encrysign, ""));
                }
            }
            Map<String, Object> dataSourceMap = new HashMap<String, Object>();
            dataSourceMap.put("id", dataSource.getDsID());
            dataSourceMap.put("url", "");
            // The icon name is the type in lower case plus .png, for example hive2 gives
            // hive2.png.
            dataSourceMap.put("src", StringUtil.toLowerCase(dataSource.getDsType()) + ".png");
            dataSourceMap.put("sqlname", dataSource.getDsName());
            dataSourceMap.put("type", dataSource.getDsType());
            dataSourceMap.put("user", dataSource.getLoginUser());
            String connectionString = dataSource.getConnectionString();
            // The same password masking as the grid is applied, but the result goes into the sql
            // key; strings without ';Password=' are passed through unchanged.
            if (connectionString.indexOf(";Password=") != -1) {
                int passwordIndex = connectionString.indexOf(';', connectionString.indexOf("Password="));
                dataSourceMap.put("sql", connectionString.replace(
                        connectionString.substring(connectionString.indexOf("Password="),
                                passwordIndex == -1 ? connectionString.length() : passwordIndex),
                        "Password=******"));
            }
            else {
                dataSourceMap.put("sql", connectionString);
            }
            list.add(dataSourceMap);
        }
        // total counts every row that passed the filters, before the page is cut.
        result.put("total", list.size());
        // The offset is pageIndex times pageSize, so pageIndex counts from zero: pageIndex 2 with
        // pageSize 10 starts at row 20. A missing or non-numeric parameter makes Integer.parseInt
        // throw NumberFormatException.
        list = MemoryUtil.memoryPage(list, Integer.parseInt(this.getRequestParameter("pageIndex"))
                * Integer.parseInt(this.getRequestParameter("pageSize")), Integer.parseInt(this.getRequestParameter("pageSize")));
        result.put("list", list);
        return result;
    }

    /**
     * 测试数据源配置信息
     */
    public void testConnection(String dsid) {

        DataSource ds = dataSourceService.getDataSourceByID(dsid);
        // A blank result from DbKit.testConnection means success; any other text is treated as the
        // error and returned in msg.
        String result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(ds), ds.getDsType());
        if (StringUtil.isNotBlank(result)) {
            addCallbackParam("connected", "连接失败，请检查数据库配置。");
            addCallbackParam("msg", result);
        }
        else {
            addCallbackParam("connected", "连接成功！");
        }
    }

    public Map<String, Object> getSourceTypeList() {

        // Reshapes the base controller's type list into id/name maps under the list key for the
        // type selector.
        List<SelectItem> sourceTypeList = super.getDataSourceTypeList();
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        for (SelectItem item : sourceTypeList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", item.getValue());
            map.put("name", item.getText());
            list.add(map);
        }
        result.put("list", list);
        return result;
    }

    public Map<String, Object> getNodeNameList() {

        List<DxpNode> nodeList = nodeService.getNodeList("");
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        for (DxpNode dxpNode : nodeList) {
            Map<String, Object> map = new HashMap<String, Object>();
            // The id is the node rowguid, which is the value the nodename filter compares against.
            map.put("id", dxpNode.getRowguid());
            map.put("name", dxpNode.getNodename());
            list.add(map);
        }
        result.put("list", list);
        return result;
    }

    /**
     * 获取数据源类型列表
     * 
     * @return 数据源类型列表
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
