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
     * @param keyword
     * @param groupGuid
     * @param first
     * @param pageSize
     * @param subassemblyType
     * @return
     */
    List<DxpSubassembly> getDxpSubassembly(String keyword, String groupGuid, int first, int pageSize,
            int subassemblyType);

    /**
     * 查询全部组件当前用户有权限的组件
     * 
     * @param keyword
     * @param isAdmin
     * @param userGuid
     * @param roleGuids
     * @param first
     * @param pageSize
     * @param subassemblyType
     * @return
     */
    List<DxpSubassembly> getDxpSubassemblyWithRight(String keyword, boolean isAdmin, String userGuid, String roleGuids,
            int first, int pageSize, int subassemblyType);

    /**
     * 查询全部组件当前用户有权限的组件的总数
     * 
     * @param keyword
     * @param groupGuid
     * @param subassemblyType
     * @return
     */
    int getDxpSubassemblyCount(String keyword, String groupGuid, int subassemblyType);

    /**
     * 查询全部数据处理组件当前用户有权限的组件
     * 
     * @param keyword
     * @param isAdmin
     * @param userGuid
     * @param roleGuids
     * @param first
     * @param pageSize
     * @param subassemblyType
     * @return
     */
    List<DxpModelSubassembly> getDxpModelSubassemblyWithRight(String keyword, boolean isAdmin, String userGuid,
            String roleGuids, int first, int pageSize, int subassemblyType);

    /**
     * 查询数据处理全部组件当前用户有权限的组件
     * 
     * @param keyword
     * @param groupGuid
     * @param first
     * @param pageSize
     * @param subassemblyType
     * @return
     */
    List<DxpModelSubassembly> getDxpModelSubassembly(String keyword, String groupGuid, int first, int pageSize,
            int subassemblyType);

    /**
     * 查询数据处理全部组件当前用户有权限的组件的总条数
     * 
     * @param keyword
     * @param groupGuid
     * @param subassemblyType
     * @return
     */
    int getDxpModelSubassemblyCount(String keyword, String groupGuid, int subassemblyType);

    /**
     * 查询组件分类列表
     * 
     * @param keyword
     * @param groupGuid
     * @return
     */
    List<DxpSubassemblyGroup> getDxpSubassemblyGroupList(String keyword, String groupGuid);

    /**
     * 查询组件分类列表
     * 
     * @param sort
     * @param first
     * @param pageSize
     * @return
     */
    List<DxpSubassemblyGroup> getDxpSubassemblyGroupList(String sort, int first, int pageSize);

    /**
     * 获取所有自定义函数组件
     *
     * @return
     */
    List<DxpModelSubassembly> getAllUdfSubassembly();

    /**
     * 查询组件分类总数
     * 
     * @param keyword
     * @param groupGuid
     * @return
     */
    int getDxpSubassemblyGroupCount(String keyword, String groupGuid);

    /**
     * 查询组件分类总数
     * 
     * @param keyword
     * @return
     */
    int getDxpSubassemblyGroupCount(String keyword);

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
     * @param tempDateSouce
     * @param modelSubassembly
     * @param className
     */
    void registUdf(DataSource hiveDatasource, DataSource tempDateSouce, DxpModelSubassembly modelSubassembly,
            String className);

    /**
     * 删除udf函数
     * 
     * @param hiveDatasource
     * @param uuidString
     */
    void delUdf(DataSource hiveDatasource, String uuidString);

    /**
     * 无权限解除所有权限
     * 
     * @param ouguid
     * @param subassemblyGuid
     */
    void deleteRightByOuguid(String ouguid, String subassemblyGuid);

    /**
     * 有权限添加 无权限添加"-1"来区分
     * 
     * @param subassemblyGuid
     * @param ouguid
     * @param rightType
     * @param treeModel
     * @return
     */
    String addRight(String subassemblyGuid, String ouguid, String rightType, TreeModel treeModel);

    /**
     * 获取组件的权限
     * 
     * @param subassemblyGuid
     * @param ouguid
     * @return
     */
    List<DxpSubassemblyRight> getRightByOuguid(String subassemblyGuid, String ouguid);

    /**
     * 获取组件有多大的权限
     * 
     * @param subassemblyGuid
     * @param ouguid
     * @return
     */
    Boolean getToallRightByOuguid(String subassemblyGuid, String ouguid);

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
