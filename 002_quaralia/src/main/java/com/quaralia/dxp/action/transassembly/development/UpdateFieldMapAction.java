/*
 * Supplies the two grids of a field-mapping page. One grid lists the fields that reach a step from
 * earlier steps. The other lists the columns of the chosen table together with their data types.
 * pageLoad reads the node key, transformation, data source and table name from the request, and
 * each grid's fetchData uses those values when the grid asks for rows. Errors are printed rather
 * than thrown.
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

/**
 * 增删改组件通用
 * 
 */
@RestController("updatefieldmapaction")
@Scope("request")
public class UpdateFieldMapAction extends BaseController
{
	/**
	 * 表格渲染结果
	 */
	private DataGridModel<ColumnLink> model;
	/**
	 * This is the grid of the target table's columns, built lazily by getTargetGridData.
	 */
	private DataGridModel<ColumnLink> targetmodel;
	/**
	 * This identifies the step whose upstream fields are read; it is passed to GetPreFields
	 * together with transGuid.
	 */
	private String nodeInfoKey;
	private String transGuid;

	private String dataSource;

	private String tableName;

	private DataBaseApi dbApi;

	@Autowired
	private DxpFlowInfoApi flowApi;

	@Override
	public void pageLoad() {
		nodeInfoKey = this.getRequestParameter("nodeInfoKey");
		transGuid = this.getRequestParameter("transGuid");
		dataSource = this.getRequestParameter("dataSource");
		tableName = this.getRequestParameter("tableName");
	}

	/**
	 * 获取记录渲染结果
	 * 
	 * @return
	 */
	public DataGridModel<ColumnLink> getSourceGridData() {
		// The model is created once and reused. Its fetchData reads the upstream fields again on
		// each call, ignores the paging arguments and returns every entry.
		if (model == null) {
			model = new DataGridModel<ColumnLink>() {
				@Override
				public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
					List<ColumnLink> result = new ArrayList<ColumnLink>();
					PageData<ColumnLink> pageData = new PageData<ColumnLink>();

					try {
						// The upstream fields arrive as ColumnLink entries.
						result = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
						pageData.setList(result);

					}
					catch (KettleException e) {
						e.printStackTrace();
					}
					// The row count equals the number of entries returned, because no paging is
					// applied.
					this.setRowCount(pageData.getList().size());
					return pageData.getList();
				}
			};
		}
		return model;
	}

	public DataGridModel<ColumnLink> getTargetGridData() {
		if (targetmodel == null) {
			targetmodel = new DataGridModel<ColumnLink>() {
				@Override
				public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
					List<ColumnLink> result = new ArrayList<ColumnLink>();
					PageData<ColumnLink> pageData = new PageData<ColumnLink>();

					try {
						if (StringUtil.isNotBlank(dataSource)) {
							// A new DataBaseApi is fetched only when dataSource is set; otherwise
							// dbApi keeps whatever it held before.
							dbApi = flowApi.getDataBaseApi(dataSource);

						}
						List<DxpTableField> tableFields = dbApi.getFields(tableName);
						for (DxpTableField dxpTableField : tableFields) {
							ColumnLink mapper = new ColumnLink();
							// Only the target name and type are filled in; the source side of each
							// ColumnLink stays unset.
							mapper.setTargetField(dxpTableField.getField());
							mapper.setTargetType(dxpTableField.getDataType());
							result.add(mapper);
						}

						pageData.setList(result);

					}
					catch (Exception e) {
						// Any failure is printed and not thrown.
						e.printStackTrace();
					}
					this.setRowCount(pageData.getList().size());
					return pageData.getList();
				}
			};
		}
		return targetmodel;
	}

}
