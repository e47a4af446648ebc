/*
 * Supplies the two grids of the field mapping dialog for the CDC-to-Elasticsearch step: the source
 * table's columns from the CDC data source and the target index's fields from Elasticsearch.
 * pageLoad reads the ES address, user, password, data source and a source;target tableName from
 * the request. Both lazily built grid models use those fields when they fetch, and each fills only
 * its own side of ColumnLink, source or target.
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
import com.quaralia.dxp.util.ESManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("epointwritetoesforcdcfieldmapaction")
@Scope("request")
public class EpointWriteToESForCdcFieldMapAction extends BaseController {

	/**
	 * 源表字段model
	 */
	private DataGridModel<ColumnLink> model;
	
	/**
	 * 新的字段模板
	 */
	private DataGridModel<ColumnLink> targetmodel;
		
	private String esAddress;
	
	private String esUsername;
	
	private String esPassword;
	
	private String cdcDataSource;
		
	/**
	 * Both names come from the same tableName request parameter, split on ';'.
	 */
	private String fromTableName;
	
	private String targetTableName;
	
	/**
	 * Looked up again from cdcDataSource on each fetch of the source grid.
	 */
	private DataBaseApi fromDbApi;
	
	@Autowired
	private DxpFlowInfoApi flowApi;
	
	@Override
	public void pageLoad() {
		
		esAddress=this.getRequestParameter("esAddress");
		
		esUsername=this.getRequestParameter("esUsername");
		
		esPassword=this.getRequestParameter("esPassword");
		
		// tableName must contain a ';'; for "orders;orders_idx" the source table is orders and the
		// target index orders_idx.
		fromTableName=this.getRequestParameter("tableName").split(";")[0];
		
		targetTableName=this.getRequestParameter("tableName").split(";")[1];
		
		cdcDataSource=this.getRequestParameter("cdcDataSource");
	}

	public DataGridModel<ColumnLink> getSourceGridData() {
		if (model == null) {
			model = new DataGridModel<ColumnLink>()
			{
				@Override
				public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
										
					List<ColumnLink> result = new ArrayList<ColumnLink>();
					PageData<ColumnLink> pageData = new PageData<ColumnLink>();
					try {
						if (StringUtil.isNotBlank(cdcDataSource)) {
							fromDbApi = flowApi.getDataBaseApi(cdcDataSource);
						}
						
						// When cdcDataSource is blank the lookup is skipped and fromDbApi is used
						// as it stands; any exception is printed and the grid is filled from
						// pageData as it is.
						List<DxpTableField> tableFields=fromDbApi.getFields(fromTableName);
						
						for (DxpTableField dxpTableField : tableFields) {
							ColumnLink mapper =new ColumnLink();
							
							// Only the source name and type are set; the target side of each
							// ColumnLink stays empty.
							mapper.setSourceField(dxpTableField.getField());
							
							mapper.setSourceType(dxpTableField.getDataType());
							
							result.add(mapper);
						}
		          	  	pageData.setList(result);
					}
					catch(Exception e) {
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
					PageData<ColumnLink> pageData = new PageData<ColumnLink>();
					try {
						// A new ESManager is built on each fetch from the address and credentials
						// read in pageLoad.
						ESManager esmanager=new ESManager(esAddress, esUsername, esPassword);
						
						List<DxpTableField> tableFields=esmanager.getStruct(targetTableName);
						
						for (DxpTableField dxpTableField : tableFields) {
							ColumnLink mapper =new ColumnLink();
							
							// Mirror of the source grid: only the target name and type are filled.
							mapper.setTargetField(dxpTableField.getField());
							
							mapper.setTargetType(dxpTableField.getDataType());
							
							result.add(mapper);
						}
		          	  	pageData.setList(result);
					}
					catch(Exception e) {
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
