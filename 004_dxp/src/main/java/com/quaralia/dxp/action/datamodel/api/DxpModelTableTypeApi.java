/*
 * Declares operations on model table types and the data linked to them: paged lookup and counting
 * of types by name, insert, update and delete, linking tables to a type, fetching tables by type
 * or search under role, user, org guids and an isAdmin flag, and reading guide-model steps and
 * preview data for a model guid.
 */
package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

public interface DxpModelTableTypeApi {
	/**
	 * Takes the same name filter as getDxpModelTableTypeListCount, so a caller pairs the two to
	 * page with first and pageSize.
	 */
	public List<DxpModelTableType> getDxpModelTableTypeList(int first, int pageSize, String name);

	public int getDxpModelTableTypeListCount(String name);
	
	public DxpModelTableType findDxpModelTableType(String GUID);
	
	/**
	 * Generic over Record, so any Record subtype can be passed, not only DxpModelTableType; the
	 * same holds for insert.
	 */
	public <T extends Record> void update(T dxpModelTableType);

	public void delete(String guid);
	
	public void deleteGuidModelStep(String modelGuid);

	public Boolean isRelate(String target_guid);
	
	public boolean isHaveSameType(String typeGuid, String typeName);

	public <T extends Record> void insert(T dxpModelType);

	/**
	 * The boolean isAdmin is passed through as given.
	 */
	public List<TableBasicInfo> getTableList(String connName, String tableName, String roleGuid, String userGuid, String ouGuid, boolean isAdmin);
	
	/***
	 * 根据类型取表信息
	 * @param type
	 * @param roleGuid
	 * @param userGuid
	 * @param ouGuid
	 * @param isAdmin
	 * @return
	 */
	public List<TableBasicInfo> getTableListByType(String type,String roleGuid, String userGuid, String ouGuid,
			boolean isAdmin);

	/***
	 * 根据标签及模糊查询取表信息
	 * @param type
	 * @param search
	 * @param roleGuid
	 * @param userGuid
	 * @param ouGuid
	 * @param isAdmin
	 * @return
	 */
	public List<TableBasicInfo> getTableListByTypeAndSearch(String type, String search, String roleGuid, String userGuid, String ouGuid,
			boolean isAdmin);

	/**
	 * Takes a table guid and a type guid, while clearTableType takes the type guid alone.
	 */
	public void updateOrInsertTableType(String tableGuid, String guid);

	public void clearTableType(String typeGuid);

	public List<DxpModelTableType> getTableTypeList();

	public List<TableStruct> getTableStructList(String tableId);

	public DxpGuideModelStep getGuidModelStep(String guidModelGuid, String step);

	public List<DxpGuideModelStep> getGuidModelStepList(String guidModelGuid);
	
	/**
	 * Paged with first and pageSize; getPreviewDataCount takes the same modelGuid for the total.
	 */
	public List<Record> getPreviewData(String modelGuid, int first, int pageSize);
	
	public int getPreviewDataCount(String modelGuid);
	
	public List<Record> getPreviewField(String modelGuid);
}
