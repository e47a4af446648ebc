package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpModelJar;
import com.quaralia.dxp.doman.DxpModelUdf;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

/**
 * Jar packages and the UDFs registered from them. The count and list methods take the same
 * sqlWhere, event and name filters. getDxpModelUdfList has two overloads; the one taking only
 * sqlWhere has no paging arguments. registUdf, delUdf and checkUdfExist work against the
 * DataSource the caller passes in. delUdf identifies the UDF by register_name.
 */
public interface DxpModelUdfApi {
	/**
	 * 分页获取jar包列表
	 * @param sqlWhere
	 * @param first
	 * @param pageSize
	 * @return
	 */
	public List<DxpModelJar> getDxpModelJarList(String sqlWhere, int first, int pageSize);

	/**
	 * 获取jar包总数
	 * @param sqlWhere
	 * @return
	 */
	public int getDxpModelJarCount(String sqlWhere);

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
	 * @param jarName
	 * @param guid
	 * @return
	 */
	public boolean existingModelJar(String jarName, String guid);

	/**
	 * 分页获取udf列表
	 * @param sqlWhere
	 * @param event
	 * @param name
	 * @param first
	 * @param pageSize
	 * @return
	 */
	public List<DxpModelUdf> getDxpModelUdfList(String sqlWhere, String event, String name, int first, int pageSize);

	/**
	 * 用于获取udf种类及udf列表
	 * @param sqlWhere
	 * @return
	 */
	public List<DxpModelUdf> getDxpModelUdfList(String sqlWhere);

	/**
	 * 获取udf总数
	 * @param event
	 * @param name
	 * @param sqlWhere
	 * @return
	 */
	public int getDxpModelUdfCount(String event, String name, String sqlWhere);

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
	 * @param register_name
	 */
	public void delUdf(DataSource oDataSource, String register_name);

	/**
	 * 判断udf是否存在
	 * @param oDataSource
	 * @param name
	 */
	public boolean checkUdfExist(DataSource oDataSource,String name);


}
