/*
 * Supplies two grids for mapping the fields that reach a step from upstream onto the columns of a
 * database table. pageLoad copies the node key, transformation id, data source and table name from
 * the request into fields. The two grid models are built lazily and read those fields each time
 * they fetch, so pageLoad has to run first. The source grid lists the upstream fields from
 * DxpDataDevelopUtils.GetPreFields. The target grid turns each column of the named table into a
 * ColumnLink that holds only a target name and type. Both grids return every row as one page and
 * ignore the paging and sort arguments.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
import com.quaralia.sso.client.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("tableoutputfieldmapaction")
@Scope("request")
public class TableOutPutFieldMapAction extends BaseController {
    /**
     * Source grid, built on first use; the request scope gives each request its own instance.
     */
    private DataGridModel<ColumnLink> model;
    private DataGridModel<ColumnLink> targetmodel;
    private String nodeInfoKey;	
    private String transGuid;
    private String dataSource;
    private String tableName;
    /**
     * Connection handle that is assigned only when dataSource is not blank.
     */
    private DataBaseApi dbApi;
    
    @Autowired
    private DxpFlowInfoApi flowApi;

    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        transGuid = getRequestParameter("transGuid");
        dataSource = getRequestParameter("dataSource");
        tableName = getRequestParameter("tableName");
    }
    
    public DataGridModel<ColumnLink> getSourceGridData() {
        if (model == null) {
            model = new DataGridModel<ColumnLink>()
            {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                	List<ColumnLink> result = new ArrayList<ColumnLink>();
                	PageData<ColumnLink> pageData = new PageData<>();
                	
                    try {
                    	// The whole upstream list becomes the single page, because first and
                    	// pageSize are never applied: 12 upstream fields give a row count of 12
                    	// and all 12 rows are returned.
                    	result = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);                	                                       
                        pageData.setList(result);
                    } catch (KettleException e) {
                        e.printStackTrace();
                    }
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
                	List<ColumnLink> result = new ArrayList<ColumnLink>();
                	PageData<ColumnLink> pageData = new PageData<>();
                    try {
                    	if (StringUtil.isNotBlank(dataSource)) {
                    		// The lookup and getFields both run inside the try, so a failure in
                    		// either is printed and the grid falls back to what PageData already
                    		// holds.
                    		dbApi = flowApi.getDataBaseApi(dataSource);
                    	}
                    	List<DxpTableField> tableFields = dbApi.getFields(tableName);
                    	for (DxpTableField dxpTableField : tableFields) {
                    		// Each table column maps to one ColumnLink with only its target field
                    		// and target type set.
                    		ColumnLink mapper = new ColumnLink();
                    		mapper.setTargetField(dxpTableField.getField());
                    		mapper.setTargetType(dxpTableField.getDataType());

                    		result.add(mapper);
						}
                        
                        pageData.setList(result);
                    } catch (Exception e) {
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
