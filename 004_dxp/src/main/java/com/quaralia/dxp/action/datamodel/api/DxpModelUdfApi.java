package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpModelJar;
import com.quaralia.dxp.doman.DxpModelUdf;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

/**
 * Jar packages and the UDFs registered from them. The count and list methods take the same
 * name, enable and type filters. getDxpModelUdfList has two overloads; the one taking only
 * type has no paging arguments. registUdf, delUdf and checkUdfExist work against the
 * DataSource the caller passes in. delUdf identifies the UDF by oldFunctionName.
 */
public interface DxpModelUdfApi {
	/**
	 * 分页获取jar包列表
	 * @param name
	 * @param first
	 * @param pageSize
	 * @return
	 */
	public List<DxpModelJar> getDxpModelJarList(String name, int first, int pageSize);

	/**
	 * 获取jar包总数
	 * @param name
	 * @return
	 */
	public int getDxpModelJarCount(String name);

	/**
	 * 根据guid获取jar包
	 * @param jarGuid
	 * @return
	 */
	public DxpModelJar getDxpModelJar(String jarGuid);

	/**
	 * 根据guid删除jar包
	 * @param guid
	 */
	public void deleteDxpModelJar(String guid);

	/**
	 * 保存jar包时检索重复
	 * @param rowguid
	 * @param jarname
	 * @return
	 */
	public boolean existingModelJar(String rowguid, String jarname);

	/**
	 * 分页获取udf列表
	 * @param name
	 * @param enable
	 * @param type
	 * @param first
	 * @param pageSize
	 * @return
	 */
	public List<DxpModelUdf> getDxpModelUdfList(String name, String enable, String type, int first, int pageSize);

	/**
	 * 用于获取udf种类及udf列表
	 * @param type
	 * @return
	 */
	public List<DxpModelUdf> getDxpModelUdfList(String type);

	/**
	 * 获取udf总数
	 * @param name
	 * @param enable
	 * @param type
	 * @return
	 */
	public int getDxpModelUdfCount(String name, String enable, String type);

	/**
	 * 根据guid获取udf
	 * @param guid
	 * @return
	 */
	public DxpModelUdf getDxpModelUdf(String guid);

	/**
	 * 根据JarGuid获取udf
	 * @param jarGuid
	 * @return
	 */
	public List<DxpModelUdf> getDxpModelUdfListByJarguid(String jarGuid);

	/**
	 * 根据guid删除udf
	 * @param udfGuid
	 */
	public void deleteDxpModelUdf(String udfGuid);

	/**
	 * 更新pojo
	 * @param record
	 */
	public <T extends Record> void update(T record);

	/**
	 * 新建pojo
	 * @param record
	 */
	public <T extends Record> void insert(T record);

	/**
	 * 注册udf到数据源
	 * @param oDataSource
	 * @param oModelJar
	 * @param udf
	 */
	public void registUdf(DataSource oDataSource, DxpModelJar oModelJar, DxpModelUdf udf);

	/**
	 * 数据源删除udf
	 * @param oDataSource
	 * @param oldFunctionName
	 */
	public void delUdf(DataSource oDataSource, String oldFunctionName);

	/**
	 * 判断udf是否存在
	 * @param oDataSource
	 * @param name
	 */
	public boolean checkUdfExist(DataSource oDataSource,String name);


}
