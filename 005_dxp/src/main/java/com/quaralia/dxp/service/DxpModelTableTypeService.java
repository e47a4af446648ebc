/*
 * Manages the data-model module. It covers table categories in dxp_model_table_type, lists the
 * metadata tables a user may pick under rights granted per role, user or ou guid, stores and reads
 * each model's per-step wizard configuration, and builds and runs preview queries. Plain queries
 * go through the dao chosen in the constructor. The two preview methods open a separate dao on the
 * model's Presto source and close it themselves. Preview SQL is assembled from three saved steps:
 * step 1 lists the tables and the join type, step 2 the join conditions, and step 3 the selected
 * columns. getPreviewField renames columns exactly as getPreviewSql does, so the names line up.
 */
package com.quaralia.dxp.service;

import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.Parameter;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.util.ModelWhereFilterUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DxpModelTableTypeService
{

    /**
     * Used by every method except the preview queries. It stays open until close() is called, so
     * whoever creates this service owns that call.
     */
    private ICommonDao dao;

    /**
     * 构造方法。
     * 
     */
    public DxpModelTableTypeService() {
        // Uses the default instance returned by CommonDao.getInstance().
        dao = CommonDao.getInstance();
    }

    /**
     * 构造方法。
     * 
     * @param dataSource dataSource
     */
    public DxpModelTableTypeService(DataSourceConfig dataSource) {
        // Binds all plain queries of this service to the given data source config instead of the
        // default one.
        dao = CommonDao.getInstance(dataSource);
    }

    /**
     * 构造方法。
     * 
     * @param dao dao
     */
    public DxpModelTableTypeService(ICommonDao dao) {
        // close() on this service also closes the dao supplied here.
        this.dao = dao;
    }

    /**
     * 在使用子类中的jdbc方法后，需要关闭jdbc，释放jdbc资源
     * 
     */
    public void close() {
        // Only this service's own dao is closed here; the preview methods already close their dao
        // in finally blocks.
        dao.close();
    }

    /**
     * 分页获取类型
     * 
     * @param first first
     * @param pageSize pageSize
     * @param typeName
     * @return List<DxpModelTableType>
     */
    public List<DxpModelTableType> getDxpModelTableTypeList(int first, int pageSize, String typeName) {
        List<String> params = new ArrayList<>();
        // The '1=1' lets the optional filter always start with 'and', and parameters are added in
        // the same order as the placeholders.
        String sql = "select * from dxp_model_table_type where 1=1";
        if (StringUtil.isNotBlank(typeName)) {
            sql += " and typename like ?";
            // Wildcards on both sides make this a contains match: typeName 'sales' becomes
            // '%sales%'.
            params.add("%" + typeName + "%");
        }
        sql += " order by ordernum desc";

        // first and pageSize go to the dao's paged findList. getDxpModelTableTypeListCount must
        // apply the same filter so its total matches these pages.
        return this.dao.findList(sql, first, pageSize, DxpModelTableType.class, params.toArray());
    }

    /**
     * 根据表分类获取表集合
     * 
     * @param typeGuid typeGuid
     * @param searchVal searchVal
     * @param isAdmin isAdmin
     * @param userGuid userGuid
     * @param ouguid ouguid
     * @param roleguid roleguid
     */
    public List<TableBasicInfo> getTableListByTypeAndSearch(String typeGuid, String searchVal, String roleguid,
            String userGuid, String ouguid, boolean isAdmin) {
        List<Object> conditionList = new ArrayList<>();
        String sql = "select * from table_basicinfo where tableTypeGuid=?";
        conditionList.add(typeGuid);
        if (StringUtil.isNotBlank(searchVal)) {
            sql += " and tablename like ?";
            conditionList.add("%" + searchVal + "%");
        }
        // Non-admins see only tables granted in dxp_model_tableinforight: to every role through
        // allowto 'All', to one of their roles, to their user guid, or to their ou guid. Admins
        // skip the subquery entirely.
        if (!isAdmin) {
            sql += " and tableid in (select tableid from dxp_model_tableinforight where (allowtype='Role' and allowto='All') ";
            if (StringUtil.isNotBlank(roleguid)) {
                // roleguid is a semicolon-separated list. splitIn yields a placeholder fragment
                // for the IN clause plus its values, so 'r1;r2' adds two values, appended right
                // after the search term to line up with their placeholders.
                Parameter p = DbKit.splitIn(StringUtil.joinSql(roleguid.split(";")));
                sql += "or (allowtype='role' and allowto in " + p.getSql() + ")";
                conditionList.addAll(p.getParamValue());
            }
            // The closing parenthesis ends the subquery opened above, and userGuid then ouguid are
            // added in that order to match the two placeholders.
            sql += " or (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?))";
            conditionList.add(userGuid);
            conditionList.add(ouguid);
        }
        return dao.findList(sql, TableBasicInfo.class, conditionList.toArray());
    }

    /**
     * 获取类型总数量
     * 
     * @param typeName typeName
     * @return int
     */
    public int getDxpModelTableTypeListCount(String typeName) {
        List<String> params = new ArrayList<>();
        // Must keep the same filter as getDxpModelTableTypeList so paging totals agree; a blank
        // typeName counts every type.
        String sql = "select count(1) from dxp_model_table_type where 1=1";
        if (StringUtil.isNotBlank(typeName)) {
            sql += " and typename like ?";
            params.add("%" + typeName + "%");
        }
        return this.dao.queryInt(sql, params.toArray());
    }

    /**
     * 根据编号获取配置
     * 
     * @param rowguid rowguid
     */
    public DxpModelTableType findDxpModelTableType(String rowguid) {
        String sql = "select * from dxp_model_table_type where rowguid = ?";
        return this.dao.find(sql, DxpModelTableType.class, rowguid);
    }

    /**
     * 更新
     * 
     * @param <T> T
     * @param dataBean dataBean
     */
    public <T extends Record> void update(T dataBean) {
        this.dao.update(dataBean);
    }

    /**
     * 根据id删除类型
     * 
     * @param rowguid rowguid
     */
    public void delete(String rowguid) {
        String sql = "delete from dxp_model_table_type where rowguid= ?";
        // Only the type row is removed; tables referencing this guid keep their tableTypeGuid
        // unless clearTableType is called.
        dao.execute(sql, rowguid);
    }

    /**
     * 判断类型下是否关联表
     * 
     * @param rowguid rowguid
     */
    public Boolean isRelate(String rowguid) {
        String sql = "select count(1) from table_basicinfo where  tableTypeGuid =?";
        // The number of tables in table_basicinfo carrying this type guid is read through
        // queryBoolean.
        return dao.queryBoolean(sql, rowguid);
    }

    /**
     * 判断是否有同名的类型
     * 
     * @param rowguid rowguid
     */
    public boolean isHaveSameType(String rowguid, String name) {
        String sql = "select count(1) from dxp_model_table_type where rowguid!=? and typeName=?";
        // The row's own guid is excluded, so saving an existing type under its current name does
        // not match itself.
        return dao.queryBoolean(sql, rowguid, name);
    }

    /**
     * 新增配置
     * 
     * @param <T>
     * 
     * @param dataBean
     */
    public <T extends Record> void insert(T dataBean) {
        dao.insert(dataBean);
    }

    /**
     * 根据条件查找表集合
     * 
     * @param dstype dstype
     * @param tableName tableName
     * @param isAdmin isAdmin
     * @param userGuid userGuid
     * @param ouguid ouguid
     * @param roleguid roleguid
     * @return List<TableBasicInfo>
     */
    public List<TableBasicInfo> getTableList(String dstype, String tableName, String roleguid, String userGuid,
            String ouguid, boolean isAdmin) {
        // Keeps tables whose data source is of type presto, plus tables whose source type equals
        // dstype and whose dsid is listed as a hivedsid in dxp_presto_hive_relate. dstype is
        // therefore the first bound parameter.
        String sql = "select a.* from table_basicinfo a INNER JOIN datasource  b on a.DSID=b.dsid and (b.dstype ='presto' or (b.dstype=? and a.dsid in (select hivedsid from dxp_presto_hive_relate)))";
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(dstype);
        if (StringUtil.isNotBlank(tableName)) {
            // Matches the physical sql_tablename, unlike getTableListByTypeAndSearch, which
            // matches tablename.
            sql += " and a.sql_tablename like ?";
            conditionList.add("%" + tableName + "%");
        }
        if (!isAdmin) {
            // The same rights subquery as the other table lists, qualified with alias a because
            // this query joins two tables.
            sql += " and a.tableid in (select tableid from dxp_model_tableinforight where (allowtype='Role' and allowto='All') ";
            if (StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(StringUtil.joinSql(roleguid.split(";")));
                sql += "or (allowtype='role' and allowto in " + p.getSql() + ")";
                conditionList.addAll(p.getParamValue());
            }
            sql += " or (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?))";
            conditionList.add(userGuid);
            conditionList.add(ouguid);
        }

        return this.dao.findList(sql, TableBasicInfo.class, conditionList.toArray());
    }

    /**
     * 根据表分类获取表集合
     * 
     * @param typeGuid typeGuid
     * @param isAdmin isAdmin
     * @param userGuid userGuid
     * @param ouguid ouguid
     * @param roleguid roleguid
     */
    public List<TableBasicInfo> getTableListByType(String typeGuid, String roleguid, String userGuid, String ouguid,
            boolean isAdmin) {
        // The same as getTableListByTypeAndSearch without the name filter, with the rights
        // parameters bound in the same order.
        String sql = "select * from table_basicinfo where tableTypeGuid=?";
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(typeGuid);
        if (!isAdmin) {
            sql += " and tableid in (select tableid from dxp_model_tableinforight where (allowtype='Role' and allowto='All') ";
            if (StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(StringUtil.joinSql(roleguid.split(";")));
                sql += "or (allowtype='role' and allowto in " + p.getSql() + ")";
                conditionList.addAll(p.getParamValue());
            }
            sql += " or (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?))";
            conditionList.add(userGuid);
            conditionList.add(ouguid);
        }
        return dao.findList(sql, TableBasicInfo.class, conditionList.toArray());
    }

    /**
     * 根据表分类清空表分类字段
     * 
     * @param typeGuid typeGuid
     */
    public void clearTableType(String typeGuid) {
        // Sets the column to an empty string rather than NULL, so these tables no longer match any
        // type guid in the queries above.
        String sql = "update table_basicinfo set  tableTypeGuid='' where tableTypeGuid=?";
        dao.execute(sql, typeGuid);
    }

    /**
     * 修改表的分类
     * 
     * @param tableGuid tableGuid
     * @param typeGuid typeGuid
     */
    public void updateOrInsertTableType(String tableGuid, String typeGuid) {
        String sql = "select * from table_basicinfo where tableguid=?";
        TableBasicInfo basicInfo = dao.find(sql, TableBasicInfo.class, tableGuid);
        // Only an existing table row is changed; no row is inserted when tableGuid is unknown.
        if (basicInfo != null) {
            basicInfo.set("tableTypeGuid", typeGuid);
            dao.update(basicInfo);
        }
    }

    /**
     * 获取表分类集合，按排序字段排序
     * 
     * @return List<DxpModelTableType>
     */
    public List<DxpModelTableType> getTableTypeList() {
        // Uses the same ordernum order as the paged type list, so both views agree.
        String sql = "select * from dxp_model_table_type order by ordernum desc";
        return this.dao.findList(sql, DxpModelTableType.class);
    }

    /**
     * 获取表字段信息，按ORDERNUMINGRID排序
     * 
     * @param tableId tableId
     */
    public List<TableStruct> getTableStructList(String tableId) {
        String sql = "select * from table_struct where  tableid=? order by ORDERNUMINGRID desc";
        return this.dao.findList(sql, TableStruct.class, tableId);
    }

    /**
     * 获取数据模型配置
     * 
     * @param modelGuid modelGuid
     * @param stepId stepId
     * @return DxpGuideModelStep
     */
    public DxpGuideModelStep getGuidModelStep(String modelGuid, String stepId) {
        List<String> params = new ArrayList<>();
        // Steps are keyed by model and step id; the preview code reads step ids '1', '2' and '3'.
        String sql = "select * from dxp_guidemodel_step where  modelGuid=?  and stepId=?";
        params.add(modelGuid);
        params.add(stepId);

        return this.dao.find(sql, DxpGuideModelStep.class, params.toArray());
    }

    /**
     * 获取数据模型配置集合
     * 
     * @param modelGuid modelGuid
     * @param stepId stepId
     * @return List<DxpGuideModelStep>
     */
    public List<DxpGuideModelStep> getGuidModelStepList(String modelGuid, String stepId) {
        List<String> params = new ArrayList<>();
        String sql = "select * from dxp_guidemodel_step where  modelGuid=?";
        params.add(modelGuid);
        // A blank stepId returns every step of the model.
        if (StringUtil.isNotBlank(stepId)) {
            sql += " and stepId=?";
            params.add(stepId);
        }
        return this.dao.findList(sql, DxpGuideModelStep.class, params.toArray());
    }

    /**
     * 删除数据模型配置
     * 
     * @param modelGuid modelGuid
     */
    public void deleteGuidModelStep(String modelGuid) {
        // Removes every step of the model, whatever its step id.
        String sql = "delete from dxp_guidemodel_step where  modelGuid=? ";
        this.dao.execute(sql, modelGuid);
    }

    /**
     * 分页获取数据模型的预览数据（通过Presto查询）
     * 
     * @param modelGuid modelGuid
     * @param first first
     * @param pageSize pageSize
     * @return List<Record>
     */
    public List<Record> getPreviewData(String modelGuid, int first, int pageSize) {
        // This first instance is replaced once the model's source is resolved. The finally block
        // closes whichever dao the variable holds at that point.
        CommonDao previewDao = new CommonDao();
        try {

            // The source table comes from the first column group of step 3, whose title is used as
            // the table id for the metadata lookup.
            DxpGuideModelStep step3 = getGuidModelStep(modelGuid, "3");
            String step3Config = step3.getStepConfig();
            List<Record> step3List = JsonUtil.jsonToList(step3Config, Record.class);
            String dsid = "";
            String tableid = "";
            TableBasicInfo info = null;
            if (step3List != null && !step3List.isEmpty()) {
                tableid = step3List.get(0).getStr("title");
            }
            // Each lookup is guarded, so an empty step 3, an unknown table or a missing source
            // leaves dsid blank and dsfg null.
            if (StringUtil.isNotBlank(tableid)) {
                info = new TableBasicInfoService9().getTableBytableId(tableid);
            }
            if (info != null) {
                dsid = String.valueOf(info.getDsID());
            }
            DataSourceConfig dsfg = null;

            DataSource ds = new DataSourceService9().getDataSourceByID(dsid);
            if (ds != null) {
                if ("presto".equals(ds.getDsType())) {
                    dsfg = IDataSourceService.changeDsToDatasourceConfig(ds);
                }

                // For hive2, the related Presto source is looked up by the Hive dsid. The query
                // goes through that Presto source only if one is recorded; otherwise dsfg stays
                // null.
                if ("hive2".equals(ds.getDsType())) {// 如果接入Hive，则查询出对应的Presto接入信息
                    DxpPrestoHiveRelate relate = new DataSourceExtendInfoService()
                            .getPrestoHiveRelateByHiveDsid(Long.valueOf(dsid));
                    if (relate != null && StringUtil.isNotBlank(relate.getPrestodsid())) {
                        dsid = String.valueOf(relate.getPrestodsid());
                        ds = new DataSourceService9().getDataSourceByID(dsid + "");
                        dsfg = IDataSourceService.changeDsToDatasourceConfig(ds);
                    }
                }
            }
            if (dsfg != null) {
                // The resolved config is switched to the jdbc type with auto-close before the
                // preview dao is built from it.
                dsfg.setDsType("jdbc");
                dsfg.setCloseAuto(true);
            }
            previewDao = CommonDao.getInstance(dsfg);

            // The first preview field, after renaming, orders the row numbering, so the model must
            // select at least one column.
            List<Record> fields = getPreviewField(modelGuid);
            // Numbers all rows of the preview query and keeps a window by rnum. With first=20 and
            // pageSize=10 the upper bound is ((20/10)+1)*10=30, giving rows 21 to 30. Because
            // pageSize is a divisor, it must not be zero.
            String sql = "select a.* from (select row_number() over (order by " + fields.get(0).getStr("name")
                    + " desc) as rnum,t.* from (" + getPreviewSql(modelGuid, "presto") + ") t  ) a  "
                    + "where 1=1 and rnum>" + first + " and rnum<=" + ((first / pageSize) + 1) * pageSize;

            return previewDao.findList(sql, Record.class);
        }

        finally {
            // Closing in finally releases the connection even when config parsing or the query
            // throws.
            if (previewDao != null) {
                previewDao.close();
            }

        }
    }

    /**
     * 获取数据模型的预览数据总数（通过Presto查询）
     * 
     * @param modelGuid modelGuid
     * @return int
     */
    public int getPreviewDataCount(String modelGuid) {
        // Resolves the preview data source exactly as getPreviewData does, so both copies must
        // change together.
        CommonDao previewDao = new CommonDao();
        try {
            DxpGuideModelStep step3 = getGuidModelStep(modelGuid, "3");
            String step3Config = step3.getStepConfig();
            List<Record> step3List = JsonUtil.jsonToList(step3Config, Record.class);
            String dsid = "";
            String tableid = "";
            TableBasicInfo info = null;
            if (step3List != null && !step3List.isEmpty()) {
                tableid = step3List.get(0).getStr("title");
            }
            if (StringUtil.isNotBlank(tableid)) {
                info = new TableBasicInfoService9().getTableBytableId(tableid);
            }
            if (info != null) {
                dsid = String.valueOf(info.getDsID());
            }
            DataSourceConfig dsfg = null;

            DataSource ds = new DataSourceService9().getDataSourceByID(dsid);
            if (ds != null) {
                if ("presto".equals(ds.getDsType())) {
                    dsfg = IDataSourceService.changeDsToDatasourceConfig(ds);
                }

                if ("hive2".equals(ds.getDsType())) {// 如果接入Hive，则查询出对应的Presto接入信息
                    DxpPrestoHiveRelate relate = new DataSourceExtendInfoService()
                            .getPrestoHiveRelateByHiveDsid(Long.valueOf(dsid));
                    if (relate != null && StringUtil.isNotBlank(relate.getPrestodsid())) {
                        dsid = String.valueOf(relate.getPrestodsid());
                        ds = new DataSourceService9().getDataSourceByID(dsid + "");
                        dsfg = IDataSourceService.changeDsToDatasourceConfig(ds);
                    }
                }
            }

            if (dsfg != null) {
                dsfg.setDsType("jdbc");
                dsfg.setCloseAuto(true);
            }
            previewDao = CommonDao.getInstance(dsfg);
            String sql = getPreviewSql(modelGuid, "presto");
            // Wrapping the preview SQL as a derived table makes the count cover the same rows that
            // getPreviewData pages over.
            String countSql = "select count(1) from (" + sql + ") b ";
            return previewDao.queryInt(countSql);
        }

        finally {
            if (previewDao != null) {
                previewDao.close();
            }

        }
    }

    /**
     * 根据数据模型各步骤配置拼接预览查询SQL
     * 
     * @param modelGuid modelGuid
     * @param dbtype dbtype
     * @return String
     */
    public String getPreviewSql(String modelGuid, String dbtype) {
        // Builds 'select <columns> from (<table 1 filtered>) a1 <join> join (<table i filtered>)
        // ai on <conditions> ...' from the three saved steps.
        StringBuilder sqlBuilder = new StringBuilder("select ");
        DxpGuideModelStep step3 = getGuidModelStep(modelGuid, "3");
        String step3Config = step3.getStepConfig();
        List<Record> step3List = JsonUtil.jsonToList(step3Config, Record.class);

        DxpGuideModelStep step1 = getGuidModelStep(modelGuid, "1");
        Record step1Config = JsonUtil.jsonToObject(step1.getStepConfig(), Record.class);
        String tables = step1Config.getStr("tables");
        List<Record> tableList = JsonUtil.jsonToList(tables, Record.class);
        // Sets the join keyword for every joined table: the two recognised step 1 'way' values
        // pick ' inner' or ' left', and anything else falls back to 'inner'.
        String jointype = "inner";
        if ("内关联".equals(step1Config.getStr("way"))) {
            jointype = " inner";
        }
        else if ("左关联".equals(step1Config.getStr("way"))) {
            jointype = " left";
        }
        // Maps each step 1 table id to its 1-based alias number, so the first table is a1, the
        // second a2, and so on. Steps 2 and 3 refer to tables by these ids.
        Map<String, Integer> indexMap = new HashMap<>();
        for (int i = 0; i < tableList.size(); i++) {
            indexMap.put(tableList.get(i).getStr("id"), i + 1);
        }
        List<String> leftFields = new ArrayList<>();
        for (Record record : step3List) {
            // Each item is 'text;name;type'. Only the name at index 1 is selected, qualified by
            // the alias of the group's table.
            List<String> itemList = JsonUtil.jsonToList(record.getStr("item"), String.class);
            for (String field : itemList) {
                // A repeated column name gets a suffix from getReName and an alias, so a second
                // 'id' is emitted as 'a2.id as id_1'. getPreviewField makes the same choice in the
                // same order.
                String rename = getReName(leftFields, field.split(";")[1]);
                leftFields.add(rename);
                sqlBuilder.append("a").append(indexMap.get(record.getStr("title"))).append(".")
                        .append(field.split(";")[1]);
                if (!field.split(";")[1].equalsIgnoreCase(rename)) {
                    sqlBuilder.append(" as ").append(rename).append(",");
                }
                else {
                    sqlBuilder.append(",");
                }
            }
        }
        StringBuilder sqlWhere = new StringBuilder(" where 1=1 ");
        // Uses only the first tableWhereFilter entry in the first table's condition array,
        // rendered for dbtype and applied inside the a1 subquery.
        String condition = tableList.get(0).getStr("condition");
        if (StringUtil.isNotBlank(condition)) {
            JSONArray conditionArray = JSONArray.fromObject(condition);
            int size = conditionArray.size();
            for (int j = 0; j < size; j++) {
                JSONObject conditionObject = conditionArray.getJSONObject(j);
                if ("tableWhereFilter".equals(conditionObject.optString("parameterName"))) {
                    String conditionStr = ModelWhereFilterUtil.tableWhereFilter(conditionObject.optString("value"),
                            null, dbtype);
                    if (StringUtil.isNotBlank(conditionStr)) {
                        sqlWhere.append(" and").append(conditionStr);
                    }
                    break;
                }
            }
        }
        // The substring drops the trailing comma left after the last column.
        StringBuilder sql = new StringBuilder(sqlBuilder.substring(0, sqlBuilder.length() - 1) + " from (select * from "
                + getTableName(tableList.get(0).getStr("title")) + sqlWhere + ") a1 ");
        DxpGuideModelStep step2 = getGuidModelStep(modelGuid, "2");
        String step2config = step2.getStepConfig();
        List<Record> list = JsonUtil.jsonToList(step2config, Record.class);
        Map<Integer, String> whereMap = new HashMap<>();

        // Sets the type used in casts for the contains join: varchar for presto, string otherwise.
        String varcharstr = "string";
        if ("presto".equalsIgnoreCase(dbtype)) {
            varcharstr = "varchar";
        }

        // Each step 2 record joins column id2 of table id1 to column id5 of table id4, and id3
        // picks the operator. 1 means equals, 2 means the first value cast to text contains the
        // second, and 3 means not equal; any other id3 leaves the condition empty.
        for (Record record : list) {
            int table1 = indexMap.get(record.getStr("id1"));
            int table2 = indexMap.get(record.getStr("id4"));
            int id3 = record.getInt("id3");
            String where = "";
            if (id3 == 1) {
                where = new StringBuilder().append(" a").append(table1).append(".").append(record.getStr("id2"))
                        .append("=").append("a").append(table2).append(".").append(record.getStr("id5")).toString();
            }
            else if (id3 == 2) {
                where = new StringBuilder().append(" cast(a").append(table1).append(".").append(record.getStr("id2"))
                        .append(" as ").append(varcharstr).append(") like concat('%',").append("cast(a").append(table2)
                        .append(".").append(record.getStr("id5")).append(" as ").append(varcharstr).append("),'%') ")
                        .toString();
            }
            else if (id3 == 3) {
                where = new StringBuilder().append(" a").append(table1).append(".").append(record.getStr("id2"))
                        .append("!=").append("a").append(table2).append(".").append(record.getStr("id5")).toString();
            }

            // The condition is stored under the higher alias number, since it can only go in the
            // ON clause of the later of the two tables. Conditions for the same table are joined
            // with 'and', so a1.code=a3.code and a2.id=a3.pid both land under key 3.
            if (table1 > table2) {
                if (StringUtil.isNotBlank(whereMap.get(table1))) {
                    where = whereMap.get(table1) + " and " + where;
                }
                whereMap.put(table1, where);
            }
            else {
                if (StringUtil.isNotBlank(whereMap.get(table2))) {
                    where = whereMap.get(table2) + " and " + where;
                }
                whereMap.put(table2, where);
            }
        }
        // Starts at the second table, which gets alias a(i+1). It takes its conditions from
        // whereMap, or '1=1' when none were set, so the ON clause stays valid.
        for (int i = 1; i < tableList.size(); i++) {
            String onwhere = whereMap.get(i + 1);
            StringBuilder sqlOnWhere = new StringBuilder(" where 1=1 ");
            if (StringUtil.isBlank(onwhere)) {
                onwhere = "1=1 ";
            }
            String conditions = tableList.get(i).getStr("condition");
            if (StringUtil.isNotBlank(conditions)) {
                JSONArray conditionArray = JSONArray.fromObject(conditions);
                int size = conditionArray.size();
                for (int j = 0; j < size; j++) {
                    JSONObject conditionObject = conditionArray.getJSONObject(j);
                    if ("tableWhereFilter".equals(conditionObject.optString("parameterName"))) {
                        // Filters of joined tables are always rendered for presto, whatever dbtype
                        // is.
                        String conditionStr = ModelWhereFilterUtil
                                .tableWhereFilter(conditionObject.optString("value"), null, "presto");
                        if (StringUtil.isNotBlank(conditionStr)) {
                            sqlOnWhere.append(" and").append(conditionStr);
                        }
                        break;
                    }
                }
            }
            sql.append(jointype).append(" join (select * from ").append(getTableName(tableList.get(i).getStr("title")))
                    .append(sqlOnWhere).append(") a").append(i + 1).append(" on ").append(onwhere).append(" ");
        }
        return sql.toString();
    }

    /**
     * 获取预览字段集合，重名字段会被重命名
     * 
     * @param modelGuid modelGuid
     * @return List<Record>
     */
    public List<Record> getPreviewField(String modelGuid) {
        DxpGuideModelStep step3 = getGuidModelStep(modelGuid, "3");
        String step3Config = step3.getStepConfig();
        List<Record> step3List = JsonUtil.jsonToList(step3Config, Record.class);
        List<Record> frontFields = new ArrayList<>();
        List<String> leftFields = new ArrayList<>();
        // Walks step 3 in the same order as getPreviewSql, so each renamed name here matches the
        // alias in the preview SQL.
        for (int i = 0; i < step3List.size(); i++) {
            Record tableField = step3List.get(i);
            String fields = tableField.getStr("item");
            List<String> fieldList = JsonUtil.jsonToList(fields, String.class);
            for (String field : fieldList) {
                // Each item must hold at least three ';'-separated parts: display text, column
                // name and type.
                String[] fieldarray = field.split(";");
                Record fieldRecord = new Record();
                fieldRecord.put("text", fieldarray[0]);
                fieldRecord.put("name", fieldarray[1]);
                fieldRecord.put("type", fieldarray[2]);
                String rename = getReName(leftFields, fieldarray[1]);
                leftFields.add(rename);
                // name changes only when a suffix was added, using the same case-insensitive
                // comparison as getPreviewSql.
                if (!fieldarray[1].equalsIgnoreCase(rename)) {
                    fieldRecord.put("name", rename);
                }
                frontFields.add(fieldRecord);
            }
        }
        return frontFields;
    }

    /**
     * 字段名已存在时，追加"_序号"后缀生成不重复的名称
     */
    private String getReName(List<String> fields, String fieldName) {
        // Only exact matches count, because indexOf compares with equals.
        int index = fields.indexOf(fieldName);
        if (index < 0) {
            return fieldName;
        }
        // Tries suffixes _1, _2 and so on until one is unused: with 'id' and 'id_1' already taken,
        // 'id' becomes 'id_2'.
        int i = 1;
        String rename = fieldName + '_' + i;
        while (fields.indexOf(rename) >= 0) {
            i++;
            rename = fieldName + '_' + i;
        }
        return rename;
    }

    /**
     * 取出括号中的表名
     */
    private String getTableName(String tableName) {
        // Expects a title of the form 'label(table)' and returns the text between the first '('
        // and the first ')', so 'Orders(ord_t)' gives 'ord_t'. Without '(' the substring starts at
        // 0, and without ')' substring throws.
        return tableName.substring(tableName.indexOf('(') + 1, tableName.indexOf(')'));
    }
}
