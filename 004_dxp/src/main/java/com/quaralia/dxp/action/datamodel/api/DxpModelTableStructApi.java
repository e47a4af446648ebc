package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.io.Serializable;
import java.util.List;

/**
 * Extends Serializable, so the state of any implementation must be serializable. table_id is
 * passed as a String.
 */
public interface DxpModelTableStructApi extends Serializable {

	/**
	 * Takes the same sqlWhere, table_id and userId as paginatorTableStruct.
	 */
	public int getTableStructCount(String sqlWhere, String table_id, String userId);

	public List<TableStruct> paginatorTableStruct(String sqlWhere, String table_id, String userId, int first,
			int pageSize, String field, String order);

	/**
	 * 分页获取结构表字段个数扩展
	 * @param sqlWhere
	 * @param table_id
	 * @param userId
	 * @return
	 */
	public int getTableStructCountExtend(String sqlWhere, String table_id, String userId);

	/**
	 * 分页获取结构表字段列表扩展
	 * @param sqlWhere
	 * @param table_id
	 * @param userId
	 * @param first
	 * @param pageSize
	 * @param field
	 * @param order
	 * @return
	 */
	public List<TableStruct> getTableStructListExtend(String sqlWhere, String table_id, String userId, int first,
			int pageSize, String field, String order);

	/**
	 * 根据tableid获取tablestruct信息
	 * @param table_id
	 * @return
	 */
	public List<TableStruct> getTableStructListByTableId(String table_id);
}
