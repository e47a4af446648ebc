/*
 * Backs a field-mapping page with two lazily built grid models: a source grid listing the fields
 * that reach node nodeInfoKey from earlier steps of transformation transGuid, and a target grid
 * listing columns to map onto. pageLoad copies four request parameters into fields, and both
 * fetchData methods read them, so pageLoad must run before a fetch. The target grid reads the live
 * columns of tableName through the data source's DataBaseApi when its plugin id is "zenith" or
 * "ORACLE", and otherwise uses the node's own stored fields. Request scope gives each request a
 * fresh instance, so the cached models and fields last only for one request.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("mppoutputfieldmapaction")
@Scope("request")
public class MppOutputFieldMapAction extends BaseController
{
    private DataGridModel<ColumnLink> model;
    private DataGridModel<ColumnLink> targetmodel;
    private String nodeInfoKey;
    private String transGuid;
    private String dataSource;
    private String tableName;
    /**
     * Not injected: the target grid's fetchData sets it from dataSource, so it stays null until
     * that runs and also when the lookup returns nothing.
     */
    private DataBaseApi dbApi;
    /**
     * 流程接口
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    @Override
    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        transGuid = getRequestParameter("transGuid");
        dataSource = getRequestParameter("dataSource");
        tableName = getRequestParameter("tableName");
    }

    /**
     * 源表信息
     */
    public DataGridModel<ColumnLink> getSourceGridData() {
        // Built once per instance and reused afterwards. Its fetchData ignores the paging and sort
        // arguments and returns the whole field list.
        if (model == null) {
            model = new DataGridModel<ColumnLink>()
            {

                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        result = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
                        pageData.setList(result);
                    }
                    catch (KettleException e) {
                        e.printStackTrace();
                    }
                    // The row count equals the number of fields returned, so the grid shows all of
                    // them as a single page.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    public DataGridModel<ColumnLink> getTargetGridData() {
        if (targetmodel == null) {
            targetmodel = new DataGridModel<ColumnLink>()
            {

                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        // Stays empty when dataSource is blank or no DataBaseApi is found, which
                        // sends the fetch to the getOwnFields branch.
                        String pluginId = "";

                        if (StringUtil.isNotBlank(dataSource)) {
                            dbApi = flowApi.getDataBaseApi(dataSource);
                            if (null != dbApi) {
                                pluginId = dbApi.getDatabaseMeta().getPluginId();
                            }
                        }
                        // The comparison is exact and case-sensitive. For example, a plugin id of
                        // "oracle" or a blank data source falls through to getOwnFields. Each
                        // table column becomes a ColumnLink with only its target field name and
                        // target type set.
                        if ("zenith".equals(pluginId) || "ORACLE".equals(pluginId)) {
                            if (null != dbApi) {
                                List<DxpTableField> tableFields = dbApi.getFields(tableName);
                                for (DxpTableField dxpTableField : tableFields) {
                                    ColumnLink mapper = new ColumnLink();
                                    mapper.setTargetField(dxpTableField.getField());
                                    mapper.setTargetType(dxpTableField.getDataType());
                                    result.add(mapper);
                                }
                            }
                            
                        } else {
                            result = DxpDataDevelopUtils.getOwnFields(nodeInfoKey, transGuid);
                        }
                        pageData.setList(result);
                    }
                    catch (KettleException e) {
                        // Only KettleException is caught here; any other exception thrown during
                        // the fetch leaves the method.
                        e.printStackTrace();
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }

        return targetmodel;
    }
}
