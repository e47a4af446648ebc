package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.io.Serializable;
import java.util.List;

/**
 * Extends Serializable, so the state of any implementation must be serializable. tableid is
 * passed as a String.
 */
public interface DxpModelTableStructApi extends Serializable {

	/**
	 * Takes the same tableid, fieldname and fieldchinesename as paginatorTableStruct.
	 */
	public int getTableStructCount(String tableid, String fieldname, String fieldchinesename);

	public List<TableStruct> paginatorTableStruct(String tableID, String fieldName, String fieldChineseName, int first,
			int pageSize, String field, String order);

	/**
	 * 分页获取结构表字段个数扩展
	 * @param tableid
	 * @param fieldname
	 * @param fieldchinesename
	 * @return
	 */
	public int getTableStructCountExtend(String tableid, String fieldname, String fieldchinesename);

	/**
	 * 分页获取结构表字段列表扩展
	 * @param tableID
	 * @param fieldName
	 * @param fieldChineseName
	 * @param first
	 * @param pageSize
	 * @param field
	 * @param order
	 * @return
	 */
	public List<TableStruct> getTableStructListExtend(String tableID, String fieldName, String fieldChineseName, int first,
			int pageSize, String field, String order);

	/**
	 * 根据tableid获取tablestruct信息
	 * @param tableid
	 * @return
	 */
	public List<TableStruct> getTableStructListByTableId(String tableid);
}
