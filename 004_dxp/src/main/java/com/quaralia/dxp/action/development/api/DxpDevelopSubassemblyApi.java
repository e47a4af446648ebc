package com.quaralia.dxp.action.development.api;

import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpModelSpecialSubassembly;
import com.quaralia.dxp.doman.DxpModelSpecialSubassemblyParameter;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.dxp.doman.DxpSubassemblyRight;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

/**
 * DXP开发-组件管理 api接口
 * 
 */
public interface DxpDevelopSubassemblyApi
{
    /**
     * 查询全部组件当前用户有权限的组件
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @param first
     * @param pageSize
     * @return
     */
    List<DxpSubassembly> getDxpSubassembly(String groupGuid, String name, int enable, int first,
            int pageSize);

    /**
     * 查询全部组件当前用户有权限的组件
     * 
     * @param ouguid
     * @param isAdmin
     * @param groupGuid
     * @param name
     * @param enable
     * @param first
     * @param pageSize
     * @return
     */
    List<DxpSubassembly> getDxpSubassemblyWithRight(String ouguid, boolean isAdmin, String groupGuid, String name,
            int enable, int first, int pageSize);

    /**
     * 查询全部组件当前用户有权限的组件的总数
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @return
     */
    int getDxpSubassemblyCount(String groupGuid, String name, int enable);

    /**
     * 查询全部数据处理组件当前用户有权限的组件
     * 
     * @param ouguid
     * @param isAdmin
     * @param groupGuid
     * @param name
     * @param enable
     * @param first
     * @param pageSize
     * @return
     */
    List<DxpModelSubassembly> getDxpModelSubassemblyWithRight(String ouguid, boolean isAdmin, String groupGuid,
            String name, int enable, int first, int pageSize);

    /**
     * 查询数据处理全部组件当前用户有权限的组件
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @param first
     * @param pageSize
     * @return
     */
    List<DxpModelSubassembly> getDxpModelSubassembly(String groupGuid, String name, int enable, int first,
            int pageSize);

    /**
     * 查询数据处理全部组件当前用户有权限的组件的总条数
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @return
     */
    int getDxpModelSubassemblyCount(String groupGuid, String name, int enable);

    /**
     * 查询组件分类列表
     * 
     * @param plugintype
     * @param groupName
     * @return
     */
    List<DxpSubassemblyGroup> getDxpSubassemblyGroupList(String plugintype, String groupName);

    /**
     * 查询组件分类列表
     * 
     * @param type
     * @param first
     * @param pageSize
     * @return
     */
    List<DxpSubassemblyGroup> getDxpSubassemblyGroupList(String type, int first, int pageSize);

    /**
     * 获取所有自定义函数组件
     *
     * @return
     */
    List<DxpModelSubassembly> getAllUdfSubassembly();

    /**
     * 查询组件分类总数
     * 
     * @param plugintype
     * @param groupName
     * @return
     */
    int getDxpSubassemblyGroupCount(String plugintype, String groupName);

    /**
     * 查询组件分类总数
     * 
     * @param type
     * @return
     */
    int getDxpSubassemblyGroupCount(String type);

    /**
     * 通过组件guid查询组件数据实体
     * 
     * @param subassemblyGuid
     * @return
     */
    DxpSubassembly getSubassembly(String subassemblyGuid);

    /**
     * 通过组件guid查询数据处理组件数据实体
     * 
     * @param subassemblyGuid
     * @return
     */
    DxpModelSubassembly getHiveSubassembly(String subassemblyGuid);

    /**
     * 根据介绍查询组件
     * 
     * @param introduce
     * @return
     */
    DxpModelSubassembly getHiveSubassemblyByIntroduce(String introduce);

    /**
     * 通过组件分类guid查询数据实体
     * 
     * @param groupGuid
     * @return
     */
    DxpSubassemblyGroup getSubassemblyGroup(String groupGuid);

    /**
     * 删除组件
     * 
     * @param guid
     */
    void delSel(String guid);

    /**
     * 删除组件(数据处理)
     * 
     * @param guid
     */
    void delSelHiveassembly(String guid);

    /**
     * 删除组件分类
     * 
     * @param guid
     */
    void delSelGroup(String guid);

    /**
     * 注册udf函数
     * 
     * @param hiveDatasource
     * @param hdfsDs
     * @param dxpSubassembly
     * @param hdfsPath
     */
    void registUdf(DataSource hiveDatasource, DataSource hdfsDs, DxpModelSubassembly dxpSubassembly,
            String hdfsPath);

    /**
     * 删除udf函数
     * 
     * @param hiveDatasource
     * @param oldFunctionName
     */
    void delUdf(DataSource hiveDatasource, String oldFunctionName);

    /**
     * 无权限解除所有权限
     * 
     * @param ouguid
     * @param type
     */
    void deleteRightByOuguid(String ouguid, String type);

    /**
     * 有权限添加 无权限添加"-1"来区分
     * 
     * @param ouguid
     * @param toall
     * @param rightType
     * @param ouTreeModal
     * @return
     */
    String addRight(String ouguid, String toall, String rightType, TreeModel ouTreeModal);

    /**
     * 获取组件的权限
     * 
     * @param ouguid
     * @param type
     * @return
     */
    List<DxpSubassemblyRight> getRightByOuguid(String ouguid, String type);

    /**
     * 获取组件有多大的权限
     * 
     * @param ouguid
     * @param type
     * @return
     */
    Boolean getToallRightByOuguid(String ouguid, String type);

    /**
     * 更新
     * 
     * @param record
     */
    <T extends Record> void update(T record);

    /**
     * 插入
     * 
     * @param record
     */
    <T extends Record> void insert(T record);

    /**
     * Looks up a single special subassembly by its guid. This is the single-entity counterpart of
     * getSpecialSubassemblyList, and it uses the same guid that the parameter methods below take
     * as subassemblyGuid.
     */
    DxpModelSpecialSubassembly getSpecialSubassembly(String subassemblyGuid);

    /**
     * Returns the parameter entities of the subassembly identified by subassemblyGuid. Note the
     * method name's spelling when searching for callers or implementations. The write counterpart
     * is insertOrUpdateSubassemblyParameter with the same guid.
     */
    List<DxpModelSpecialSubassemblyParameter> getParamterBySubassembly(String subassemblyGuid);

    /**
     * Parameters arrive as generic Record objects rather than as
     * DxpModelSpecialSubassemblyParameter. Field names are therefore not checked at compile time
     * and must match what the implementation reads. The subassemblyGuid links these rows to what
     * getParamterBySubassembly returns.
     */
    void insertOrUpdateSubassemblyParameter(String subassemblyGuid, List<Record> parameterList);

    /**
     * 获取特殊算子库列表
     * 
     * @param keyword
     * @param first
     * @param pageSize
     * @return
     */
    List<DxpModelSpecialSubassembly> getSpecialSubassemblyList(String keyword, int first, int pageSize);

    /**
     * 获取特殊算子库列表条数
     * 
     * @param keyword
     * @return
     */
    int getSpecialSubassemblyCount(String keyword);

    /**
     * Removes a special subassembly by guid. The signature says nothing about its parameter rows,
     * so check the implementation before assuming they are removed too.
     */
    void deleteSpecialSubAssembly(String guid);

}
