/*
 * Lets the user pick tables from one data source in a lazily loaded checkbox tree, then returns
 * the picked names qualified for that source's database type. pageLoad reads the data source and a
 * comma-separated list of names chosen earlier, looks up the DataBaseApi for the source, and on
 * first load marks the matching tables as selected. The tree model's fetch builds an "all" root
 * and lists every table, or the search hits, as leaves. onLazyNodeSelect keeps the model's
 * selection list in step with each check or uncheck. save reads that same selection list and joins
 * the names into one callback string.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ViewDataSource;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("epointcdctableconfigaction")
@Scope("request")
public class EpointCdcTableConfigAction extends BaseController
{

    /**
     * Created on the first call to getTreeModel and reused for the rest of the request. Its
     * selection list is the state shared by setSelectedTreeNode, onLazyNodeSelect and save.
     */
    private TreeModel treeModel_tables;

    private String dataSource;

    private String tableNames;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Assigned in pageLoad from the datasource parameter. Every table lookup in fetch,
     * onLazyNodeSelect, save and setSelectedTreeNode goes through it, so pageLoad must run before
     * any of them.
     */
    private DataBaseApi dbApi;

    @Override
    public void pageLoad() {
        this.dataSource = this.getRequestParameter("datasource");
        // The names arrive URL-encoded, so for example "db.t1%2Cdb.t2" becomes "db.t1,db.t2"
        // before setSelectedTreeNode splits it on commas.
        this.tableNames = URLDecoder.decode(this.getRequestParameter("tablenames"));
        dbApi = flowApi.getDataBaseApi(dataSource);
        // Preselection from tablenames happens only on the initial request, not on postbacks.
        if (!isPostback()) {
            setSelectedTreeNode();
        }
    }

    public TreeModel getTreeModel() {
        if (treeModel_tables == null) {
            treeModel_tables = new TreeModel() {

                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {

                    TreeData treeData = TreeFunction9.getData(treeNode);
                    List<TreeNode> list = new ArrayList<>();
                    // 首次加载
                    if (treeData == null) {
                        TreeNode root = new TreeNode();
                        root.setText("所有表");
                        root.setId("all");
                        root.setPid("-1");
                        root.getColumns().put("isAll", "true");
                        list.add(root);
                        root.setExpanded(true);
                        list.addAll(fetch(root));
                    }
                    else {
                        // 如果是搜索条件
                        if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                            List<String> tables = dbApi.getAllTablesByCondition(treeNode.getSearchCondition());
                            for (String table : tables) {
                                TreeNode node = new TreeNode();
                                node.setId(table);
                                node.setText(table);
                                node.getColumns().put("isAll", "false");
                                node.setPid("-1");
                                node.setLeaf(true);
                                list.add(node);
                            }
                        }
                        else {
                            // Otherwise every table becomes a leaf whose pid is the expanded
                            // node's object guid. isAll "false" tells onLazyNodeSelect that the
                            // node is a single table.
                            String objectGuid = treeData.getObjectGuid();
                            List<String> tables = dbApi.getAllTables();
                            for (String table : tables) {
                                TreeNode node = new TreeNode();
                                node.setId(table);
                                node.setText(table);
                                node.getColumns().put("isAll", "false");
                                node.setPid(objectGuid);
                                node.setLeaf(true);
                                list.add(node);
                            }
                        }
                    }
                    return list;
                }

                // 勾选或取消勾选节点时维护已选项
                @Override
                public List<SelectItem> onLazyNodeSelect(TreeNode treeNode) {
                    List<SelectItem> selectedItems = treeModel_tables.getSelectNode();
                    // 勾选
                    if (treeNode.isChecked()) {
                        // 勾选根节点
                        if ("true".equals(treeNode.getColumns().get("isAll"))) {
                            List<String> tables = dbApi.getAllTables();
                            for (int i = 0; i < tables.size(); i++) {
                                selectedItems.add(new SelectItem(tables.get(i), tables.get(i)));
                            }
                        }
                        else {
                            selectedItems.add(new SelectItem(treeNode.getId(), treeNode.getText()));
                        }
                    }
                    // 非勾选
                    else {
                        if ("true".equals(treeNode.getColumns().get("isAll"))) {
                            // Unchecking the root empties the whole selection, whatever was picked
                            // individually.
                            selectedItems.clear();
                        }
                        else {
                            // Unchecking a single table removes the selected item whose value
                            // equals the node id; the id is the table name set in fetch.
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (selectedItems.get(i).getValue().equals(treeNode.getId())) {
                                    selectedItems.remove(i);
                                }
                            }
                        }
                    }
                    return selectedItems;
                }

            };

        }
        return treeModel_tables;

    }

    /**
     * 将已选表按数据库类型拼接为带前缀的表名列表并回传
     * 
     */
    public void save() {
        // With a null or empty selection, or a database type other than the three handled below,
        // the callback "msg" is an empty string.
        StringBuffer sb = new StringBuffer();
        if (getTreeModel() != null) {
            List<SelectItem> list = getTreeModel().getSelectNode();
            ViewDataSource db = dbApi.getDs();
            String dbname = db.getDbname();
            String schemaname = db.getSchemaName();
            if (null != list && !list.isEmpty()) {
                // For mysql each name becomes "dbname.table", so dbname "shop" with tables t1 and
                // t2 gives "shop.t1,shop.t2".
                if ("mysql".equals(db.getDsType())) {
                    for (int i = 0; i < list.size(); i++) {
                        SelectItem item = list.get(i);
                        sb.append(dbname).append(".").append(item.getValue());
                        if (i < list.size() - 1) {
                            sb.append(",");
                        }
                    }
                }
                else if ("oracle".equals(db.getDsType())) {
                    for (int i = 0; i < list.size(); i++) {
                        SelectItem item = list.get(i);
                        // For oracle the database and schema names are upper-cased but the table
                        // name is kept as selected, for example "SHOP.HR.emp".
                        sb.append(dbname.toUpperCase()).append(".").append(schemaname.toUpperCase()).append(".").append(item.getValue());
                        if (i < list.size() - 1) {
                            sb.append(",");
                        }
                    }
                }
                else if ("sqlserver".equals(db.getDsType())) {
                    for (int i = 0; i < list.size(); i++) {
                        SelectItem item = list.get(i);
                        // For sqlserver only the schema prefixes the table, for example
                        // "dbo.orders".
                        sb.append(schemaname).append(".").append(item.getValue());
                        if (i < list.size() - 1) {
                            sb.append(",");
                        }
                    }
                }
            }
        }
        this.addCallbackParam("msg", sb.toString());
    }

    /**
     * 设置已选tree节点
     * 
     */
    public void setSelectedTreeNode() {
        // Reverses save's prefixing: everything up to the last dot is dropped, so "SHOP.HR.emp"
        // becomes "emp". Only names that still exist in the source are kept, in the order
        // getAllTables returns them, each at most once because of the break.
        List<SelectItem> sItem = new ArrayList<>();
        String[] tables = null;
        if (StringUtil.isNotBlank(tableNames)) {
            tables = tableNames.split(",");
            for (int i = 0; i < tables.length; i++) {
                tables[i] = tables[i].substring(tables[i].lastIndexOf(".") + 1);
            }
        }
        List<String> allTables = dbApi.getAllTables();
        for (String tableName : allTables) {
            if (tables != null) {
                for (String table : tables) {
                    if (tableName.equals(table)) {
                        sItem.add(new SelectItem(table, table));
                        break;
                    }
                }
            }
        }
        // Replaces the model's selection list, which save and onLazyNodeSelect later read.
        getTreeModel().setSelectNode(sItem);
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTableNames() {
        return tableNames;
    }

    public void setTableNames(String tableNames) {
        this.tableNames = tableNames;
    }

}
