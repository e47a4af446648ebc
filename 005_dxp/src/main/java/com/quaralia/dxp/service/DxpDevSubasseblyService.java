/*
 * Reads and deletes rows in the plugin tables: dev components (dxp_subassembly), model components
 * (dxp_model_subassembly), their groups, and the special functions with their parameters. Every
 * query goes through the one dao picked at construction, either the default or one built from a
 * DataSourceConfig, and close hands it back. The list and count methods start from a base query
 * ending in "where 1=1" and append " and ..." clauses. Each clause pushes its bind value onto a
 * list in the same order as its placeholder, so a count and its list for the same filters look at
 * the same rows. Paged lists pass first and pageSize straight to the dao and sort by orderNum
 * descending. The WithRight variants also limit rows to what a department may see, unless the
 * caller is an admin.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.doman.DxpModelSpecialSubassembly;
import com.quaralia.dxp.doman.DxpModelSpecialSubassemblyParameter;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.ArrayList;
import java.util.List;

public class DxpDevSubasseblyService
{

    /**
     * 公用dao
     */
    protected ICommonDao dao;

    /**
     * 无参构造函数，使用默认的dao配置
     */
    public DxpDevSubasseblyService() {
        // Uses the dao with its default data source configuration.
        dao = CommonDao.getInstance();
    }

    /**
     * 有参构造，根据传入值确定dao所需配置
     * 
     * @param config
     */
    public DxpDevSubasseblyService(DataSourceConfig config) {
        // Uses a dao built for the given data source, so every query of this instance goes to that
        // source.
        dao = CommonDao.getInstance(config);
    }

    /**
     * Every method of this service shares this dao, so call this only when the service is no
     * longer needed.
     */
    public void close() {
        dao.close();
    }

    /**
     * 根据条件查找组件列表
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @param first
     * @param pageSize
     * @return
     *         List<DxpSubassembly>
     */
    public List<DxpSubassembly> getDxpSubassembly(String groupGuid, String name, int enable, int first, int pageSize) {
        // "where 1=1" lets each optional filter below begin with " and", whichever of them apply.
        String sql = "select * from dxp_subassembly where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupGuid)) {
            // "trans" and "job" are taken as plugin types, not group rowguids. For example,
            // groupGuid "job" matches every group whose plugintype is "job", and "job" is bound to
            // that placeholder. Any other non-blank value must equal the groupGuid column. Both
            // branches bind exactly one value.
            if ("trans".equals(groupGuid) || "job".equals(groupGuid)) {
                sql += " and groupGuid in (select rowguid from dxp_subassembly_group where plugintype=?)";
            }
            else {
                sql += " and groupGuid=?";
            }
            param.add(groupGuid);
        }
        if (StringUtil.isNotBlank(name)) {
            sql += " and pluginname like ?";
            // Wraps the name for a substring match: name "csv" binds "%csv%". A blank name adds no
            // filter.
            param.add("%" + name + "%");
        }
        // -1 skips the enable filter. Any other value, 0 included, must match enable exactly.
        if (enable != -1) {
            sql += " and enable=?";
            param.add(enable);
        }
        sql += " order by orderNum desc ";
        // param.toArray() keeps insertion order, which matches the order of the placeholders in
        // sql.
        return dao.findList(sql, first, pageSize, DxpSubassembly.class, param.toArray());
    }

    /**
     * 根据条件及部门权限查找组件列表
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
    public List<DxpSubassembly> getDxpSubassemblyWithRight(String ouguid, boolean isAdmin, String groupGuid,
            String name, int enable, int first, int pageSize) {
        String sql = "select ds.* from dxp_subassembly ds ";
        List<Object> param = new ArrayList<Object>();
        // A non-admin sees a row in either of two cases: the right table grants that rowguid to
        // ouguid with plugintype 'dev', or the right table has an 'ALL' row for ouguid and 'dev'.
        // A single 'ALL' row therefore opens every dev component.
        if (!isAdmin) {//不是系统管理员
            sql += " where (ds.rowguid in (select pluginguid from dxp_subassembly_right where ouguid = ? and plugintype = 'dev') "
                    + " or exists(select 1 from dxp_subassembly_right  where ouguid  = ? and pluginguid  = 'ALL' and plugintype = 'dev'))";
            // ouguid is bound twice, before any filter value, because both of its placeholders
            // come first in the SQL.
            param.add(ouguid);
            param.add(ouguid);
        }
        else {
            // Admins get no right check. The "where 1=1" still lets the " and" clauses below
            // follow.
            sql += "where 1=1 ";
        }
        if (StringUtil.isNotBlank(groupGuid)) {
            if ("trans".equals(groupGuid) || "job".equals(groupGuid)) {
                sql += " and groupGuid in (select rowguid from dxp_subassembly_group where plugintype=?)";
            }
            else {
                sql += " and groupGuid=?";
            }
            param.add(groupGuid);
        }
        if (StringUtil.isNotBlank(name)) {
            sql += " and pluginname like ?";
            param.add("%" + name + "%");
        }
        if (enable != -1) {
            sql += " and enable=?";
            param.add(enable);
        }
        sql += " order by orderNum desc ";
        return dao.findList(sql, first, pageSize, DxpSubassembly.class, param.toArray());
    }

    /**
     * 根据条件查找组件总数
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @return
     *         int
     */
    public int getDxpSubassemblyCount(String groupGuid, String name, int enable) {
        // Uses the same filters and binding as getDxpSubassembly, without sorting or paging, so
        // the count matches the rows that list can page through.
        String sql = "select count(*) from dxp_subassembly where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupGuid)) {
            if ("trans".equals(groupGuid) || "job".equals(groupGuid)) {
                sql += " and groupGuid in (select rowguid from dxp_subassembly_group where plugintype=?)";
            }
            else {
                sql += " and groupGuid=?";
            }
            param.add(groupGuid);
        }
        if (StringUtil.isNotBlank(name)) {
            sql += " and pluginname like ?";
            param.add("%" + name + "%");
        }
        if (enable != -1) {
            sql += " and enable=?";
            param.add(enable);
        }
        return dao.queryInt(sql, param.toArray());
    }

    /**
     * 根据条件查找云组件列表
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @param first
     * @param pageSize
     * @return
     *         List<DxpModelSubassembly>
     */
    public List<DxpModelSubassembly> getDxpModelSubassembly(String groupGuid, String name, int enable, int first,
            int pageSize) {
        String sql = "select * from dxp_model_subassembly where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupGuid)) {
            // For model components the plugin-type shortcuts are "udf" and "function" in place of
            // "trans" and "job". Any other non-blank value is matched as a group rowguid.
            if ("udf".equals(groupGuid) || "function".equals(groupGuid)) {
                sql += " and groupGuid in (select rowguid from dxp_subassembly_group where plugintype=?)";
            }
            else {
                sql += " and groupGuid=?";
            }
            param.add(groupGuid);
        }
        if (StringUtil.isNotBlank(name)) {
            sql += " and pluginname like ?";
            param.add("%" + name + "%");
        }
        if (enable != -1) {
            sql += " and enable=?";
            param.add(enable);
        }
        sql += " order by orderNum desc ";
        return dao.findList(sql, first, pageSize, DxpModelSubassembly.class, param.toArray());
    }

    /**
     * 根据条件及部门权限查找云组件列表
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
    public List<DxpModelSubassembly> getDxpModelSubassemblyWithRight(String ouguid, boolean isAdmin, String groupGuid,
            String name, int enable, int first, int pageSize) {
        String sql = "select ds.* from dxp_model_subassembly ds ";
        List<Object> param = new ArrayList<Object>();
        if (!isAdmin) {//不是系统管理员
            // Same right check as the dev list, but against plugintype 'model', including the
            // 'ALL' row.
            sql += " where (ds.rowguid in (select pluginguid from dxp_subassembly_right where ouguid = ? and plugintype = 'model') "
                    + " or exists(select 1 from dxp_subassembly_right  where ouguid  = ? and pluginguid  = 'ALL' and plugintype = 'model'))";
            param.add(ouguid);
            param.add(ouguid);
        }
        else {
            sql += "where 1=1 ";
        }
        if (StringUtil.isNotBlank(groupGuid)) {
            // As in the unfiltered model list and count, "udf" and "function" are read as plugin
            // types.
            if ("udf".equals(groupGuid) || "function".equals(groupGuid)) {
                sql += " and groupGuid in (select rowguid from dxp_subassembly_group where plugintype=?)";
            }
            else {
                sql += " and groupGuid=?";
            }
            param.add(groupGuid);
        }
        if (StringUtil.isNotBlank(name)) {
            sql += " and pluginname like ?";
            param.add("%" + name + "%");
        }
        if (enable != -1) {
            sql += " and enable=?";
            param.add(enable);
        }
        sql += " order by orderNum desc ";
        return dao.findList(sql, first, pageSize, DxpModelSubassembly.class, param.toArray());
    }

    /**
     * 根据条件查找云组件总数
     * 
     * @param groupGuid
     * @param name
     * @param enable
     * @return
     *         int
     */
    public int getDxpModelSubassemblyCount(String groupGuid, String name, int enable) {
        // Counts model components with the filters of getDxpModelSubassembly, with no right check.
        String sql = "select count(*) from dxp_model_subassembly where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupGuid)) {
            if ("udf".equals(groupGuid) || "function".equals(groupGuid)) {
                sql += " and groupGuid in (select rowguid from dxp_subassembly_group where plugintype=?)";
            }
            else {
                sql += " and groupGuid=?";
            }
            param.add(groupGuid);
        }
        // Here enable is appended before name, unlike the list. Each value is still added right
        // after its own clause, so enable=1 with name "x" binds [1, "%x%"] in placeholder order.
        if (enable != -1) {
            sql += " and enable=?";
            param.add(enable);
        }
        if (StringUtil.isNotBlank(name)) {
            sql += " and pluginname like ?";
            param.add("%" + name + "%");
        }
        return dao.queryInt(sql, param.toArray());
    }

    /**
     * 获取分类列表
     * 
     * @param plugintype
     * @param groupName
     * @param type
     * @param first
     * @param pageSize
     * @return
     *         List<DxpSubassemblyGroup>
     */
    public List<DxpSubassemblyGroup> getDxpSubassemblyGroupList(String plugintype, String groupName, String type,
            int first, int pageSize) {
        String sql = "select * from dxp_subassembly_group where 1=1";
        List<Object> param = new ArrayList<Object>();
        // plugintype is matched exactly and bound as a parameter.
        if (StringUtil.isNotBlank(plugintype)) {
            sql += " and plugintype=?";
            param.add(plugintype);
        }
        if (StringUtil.isNotBlank(groupName)) {
            sql += " and groupName like ?";
            param.add("%" + groupName + "%");
        }
        // type is only looked at when plugintype is blank. "model" keeps model groups, and any
        // other non-blank type, such as "dev", keeps trans and job groups. These values are
        // literals in the SQL, so nothing is bound.
        if (StringUtil.isBlank(plugintype) && StringUtil.isNotBlank(type)) {
            if ("model".equals(type)) {
                sql += " and plugintype ='model'";
            }
            else {
                sql += " and plugintype in ('trans','job')";
            }
        }
        sql += " order by orderNum desc ";
        return dao.findList(sql, first, pageSize, DxpSubassemblyGroup.class, param.toArray());
    }

    /**
     * 获取分类总数
     * 
     * @param plugintype
     * @param groupName
     * @param type
     * @return
     *         int
     */
    public int getDxpSubassemblyGroupCount(String plugintype, String groupName, String type) {
        String sql = "select count(*) from dxp_subassembly_group where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(plugintype)) {
            sql += " and plugintype=?";
            param.add(plugintype);
        }
        if (StringUtil.isNotBlank(groupName)) {
            sql += " and groupName like  ?";
            param.add("%" + groupName + "%");
        }
        // Same type fallback as getDxpSubassemblyGroupList, so the count matches the filtered
        // group list.
        if (StringUtil.isBlank(plugintype) && StringUtil.isNotBlank(type)) {
            if ("model".equals(type)) {
                sql += " and plugintype ='model'";
            }
            else {
                sql += " and plugintype in ('trans','job')";
            }
        }
        return dao.queryInt(sql, param.toArray());
    }

    /**
     * 获取组件详情
     * 
     * @param guid
     * @return
     *         DxpSubassembly
     */
    public DxpSubassembly getSubassembly(String guid) {
        // Looks up one dev component by its rowguid.
        String sql = "select * from dxp_subassembly where rowguid=?";
        return dao.find(sql, DxpSubassembly.class, guid);
    }

    /**
     * 获取组件详情
     * 
     * @param guid
     * @return
     *         DxpModelSubassembly
     */
    public DxpModelSubassembly getHiveSubassembly(String guid) {
        String sql = "select * from dxp_model_subassembly where rowguid=?";
        return dao.find(sql, DxpModelSubassembly.class, guid);
    }

    /**
     * 获取组件详情
     * 
     * @param introduce
     * @return
     *         DxpModelSubassembly
     */
    public DxpModelSubassembly getHiveSubassemblyByIntroduce(String introduce) {
        // Looks up a model component by its introduce column instead of rowguid.
        String sql = "select * from dxp_model_subassembly where introduce=?";
        return dao.find(sql, DxpModelSubassembly.class, introduce);
    }

    /**
     * 根据组件类型返回类名
     * 
     * @param stepType
     * @return
     *         String
     */
    public String getSubAssemblyClass(String stepType) {
        // Only enabled components are considered. The method returns just the classpath column for
        // that step type.
        String sql = "select classpath from dxp_subassembly where steptype=? and enable=1";
        return dao.queryString(sql, stepType);
    }

    public DxpSubassembly getSubAssemblyByType(String stepType) {
        // Unlike getSubAssemblyClass, there is no enable filter, and the whole row is mapped.
        String sql = "select * from dxp_subassembly where steptype=?";
        return dao.find(sql, DxpSubassembly.class, stepType);
    }

    public List<DxpModelSubassembly> getUdfSubAssembly() {
        // Returns every model component whose group has plugintype 'udf', without paging or
        // sorting.
        String sql = "select * from dxp_model_subassembly where groupguid in (select rowguid from dxp_subassembly_group where plugintype='udf')";
        return dao.findList(sql, DxpModelSubassembly.class);
    }

    /**
     * 删除组件
     * 
     * @param guid
     */
    public void delete(String guid) {
        // Deletes only the component row. Group and right rows are left as they are.
        String sql = "delete from dxp_subassembly where rowguid=?";
        dao.execute(sql, guid);
    }

    /**
     * 删除分类
     * 
     * @param guid
     */
    public void deleteGroup(String guid) {
        // Deletes only the group row. Components that point to it through groupGuid are not
        // touched here.
        String sql = "delete from dxp_subassembly_group where rowguid=?";
        dao.execute(sql, guid);
    }

    /**
     * 删除云组件
     * 
     * @param guid
     */
    public void deleteHiveAssembly(String guid) {
        String sql = "delete from dxp_model_subassembly where rowguid=?";
        dao.execute(sql, guid);
    }

    /**
     * 删除自定义函数
     * 
     * @param guid
     */
    public void deleteSpecialSubAssembly(String guid) {
        // Removes only the function row. Its parameter rows live in a separate table and are
        // removed by deleteSpecialParameter.
        String sql = "delete from dxp_model_special_subassembly where rowguid=?";
        dao.execute(sql, guid);
    }

    /**
     * 删除参数
     * 
     * @param assemblyGuid
     */
    public void deleteSpecialParameter(String assemblyGuid) {
        // Deletes every parameter row whose assemblyguid equals the given value.
        String sql = "delete from dxp_model_special_subassembly_parameter where assemblyguid=?";
        dao.execute(sql, assemblyGuid);
    }

    /**
     * 获取自定义函数参数列表
     * 
     * @param assemblyGuid
     * @return
     */
    public List<DxpModelSpecialSubassemblyParameter> getParamterBySubassembly(String assemblyGuid) {
        // Parameters are returned with the highest ordernum first.
        String sql = "select * from dxp_model_special_subassembly_parameter where assemblyguid=? order by ordernum desc";
        return dao.findList(sql, DxpModelSpecialSubassemblyParameter.class, assemblyGuid);
    }

    /**
     * 获取自定义函数详情
     * 
     * @param rowguid
     * @return
     */
    public DxpModelSpecialSubassembly getSpecialSubassembly(String rowguid) {
        String sql = "select * from dxp_model_special_subassembly where rowguid=?";
        return dao.find(sql, DxpModelSpecialSubassembly.class, rowguid);
    }

    /**
     * 获取自定义函数列表
     * 
     * @param name
     * @param first
     * @param pageSize
     * @return
     */
    public List<DxpModelSpecialSubassembly> getSpecialSubassemblyList(String name, int first, int pageSize) {
        List<Object> params = new ArrayList<Object>();
        // Filters by a substring of name only. There is no order by, so row order is left to the
        // database.
        String sql = "select * from dxp_model_special_subassembly where 1=1";
        if (StringUtil.isNotBlank(name)) {
            sql += " and name like ?";
            params.add("%" + name + "%");
        }
        return dao.findList(sql, first, pageSize, DxpModelSpecialSubassembly.class, params.toArray());
    }

    /**
     * 获取自定义函数总条数
     * 
     * @param name
     * @return
     */
    public int getSpecialSubassemblyCount(String name) {
        List<Object> params = new ArrayList<Object>();
        // count(1) counts rows just like count(*). It uses the same name filter as
        // getSpecialSubassemblyList, so the total agrees with that list.
        String sql = "select count(1) from dxp_model_special_subassembly where 1=1";
        if (StringUtil.isNotBlank(name)) {
            sql += " and name like ?";
            params.add("%" + name + "%");
        }
        return dao.queryInt(sql, params.toArray());
    }

}
