package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

/**
 * Table type records, their links to guide model steps, and table preview data.
 */
public interface DxpModelTableTypeApi {
	/**
	 * Pairs with getDxpModelTableTypeListCount, which takes the same name filter.
	 */
	public List<DxpModelTableType> getDxpModelTableTypeList(int first, int pageSize, String name);

	public int getDxpModelTableTypeListCount(String name);
	
	public DxpModelTableType findDxpModelTableType(String GUID);
	
	public <T extends Record> void update(T dxpModelTableType);

	public void delete(String guid);
	
	public void deleteGuidModelStep(String target_guid);

	/**
	 * Returns a boxed Boolean, while isHaveSameType returns a primitive.
	 */
	public Boolean isRelate(String target_guid);
	
	public boolean isHaveSameType(String name, String tableState);

	/**
	 * Accepts any Record subtype.
	 */
	public <T extends Record> void insert(T dxpModelType);

	/**
	 * The boolean f is passed through as given.
	 */
	public List<TableBasicInfo> getTableList(String type, String dsType, String tableName, String tableType, String userGuid, boolean f);
	
	/***
	 * 根据类型取表信息
	 * @param type
	 * @param dsType
	 * @param nameCondition
	 * @param userGuid
	 * @param f
	 * @return
	 */
	public List<TableBasicInfo> getTableListByType(String type,String dsType, String nameCondition, String userGuid,
			boolean f);

	/***
	 * 根据标签及模糊查询取表信息
	 * @param type
	 * @param dsType
	 * @param nameCondition
	 * @param tableType
	 * @param userGuid
	 * @param f
	 * @return
	 */
	public List<TableBasicInfo> getTableListByTypeAndSearch(String type, String dsType, String nameCondition, String tableType, String userGuid,
			boolean f);

	public void updateOrInsertTableType(String tableCode, String table_type);

	public void clearTableType(String tableCode);

	public List<DxpModelTableType> getTableTypeList();

	public List<TableStruct> getTableStructList(String id);

	public DxpGuideModelStep getGuidModelStep(String guidModelCondition, String step);

	public List<DxpGuideModelStep> getGuidModelStepList(String value);
	
	/**
	 * Pairs with getPreviewDataCount for the same tableName.
	 */
	public List<Record> getPreviewData(String tableName, int first, int pageSize);
	
	public int getPreviewDataCount(String tableName);
	
	public List<Record> getPreviewField(String tableName);
}
