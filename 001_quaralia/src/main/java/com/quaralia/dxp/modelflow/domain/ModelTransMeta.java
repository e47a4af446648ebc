/*
 * Holds a model flow as a list of steps and a list of directed hops, and answers graph questions
 * about it: predecessors (cached per step), successors, ancestors, and terminal, input and output
 * steps. Starting from the terminal step, it builds either the SQL to run or a JSON DAG
 * description for the algorithm service. Run and result calls for that service are forwarded to
 * AlgorithmModelUtil. The constructor resolves the result data source into a shared dao, which the
 * query helpers use to read field metadata, rows, strings and counts. Every add or remove of a
 * step or hop drops the predecessor cache, so later lookups rebuild it from the current hops.
 */
package com.quaralia.dxp.modelflow.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.AlgorithmStep;
import com.quaralia.dxp.util.AlgorithmModelUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.rowset.RowSetMetaDataImpl;

public class ModelTransMeta
{
    /**
     * 名称
     */
    private String transName;
    /**
     * Stored as given and exposed only through the getter and setter.
     */
    private String transId;
    // hive的数据源ID
    private String hivedsId;
    // 结果表数据源ID
    private String prestodsId;
    // 结果数据源类型
    private String centerDsType;
    // 结果数据源的数据库访问对象
    private ICommonDao dao;
    /**
     * 节点对象列表
     */
    private List<ModelStepMeta> stepList;
    /**
     * 线条对象列表
     */
    private List<ModelTransHopMeta> hopList;

    private String modelType;

    // 流程类型 ： 0 流程模型；1 分析模型
    private String modelFlowType;

    // 是否为hive
    private boolean ishive = false;

    /**
     * Predecessor lists keyed by getStepMetaCacheKey. findPreviousSteps fills this map, and
     * clear() replaces it whenever a step or hop is added or removed.
     */
    protected Map<String, List<ModelStepMeta>> previousStepCache = new HashMap<>();

    /**
     * Step lookups filled through putStepCatch and read through getStepCatch. Only clearStep()
     * resets it.
     */
    protected Map<String, ModelStepMeta> stepCache = new HashMap<>();

    protected IDataSourceService dsService;

    /**
     * dsService is fetched first because both data source lookups below depend on it. When
     * prestodsId is blank, dao stays null, and the query helpers then build their own dao on
     * demand.
     */
    public ModelTransMeta(String transName, String transId, String hivedsId, String prestodsId, String modelType) {
        dsService = ContainerFactory.getContainInfo().getComponent(IDataSourceService.class);
        this.transName = transName;
        this.transId = transId;
        this.hivedsId = hivedsId;
        this.modelType = modelType;
        this.setPrestodsId(prestodsId);
        stepList = new ArrayList<>();
        hopList = new ArrayList<>();

        if (StringUtil.isNotBlank(prestodsId)) {
            DataSource ds = dsService.getDataSourceByID(prestodsId);
            DataSourceConfig config = IDataSourceService.changeDsToDatasourceConfig(ds);
            dao = CommonDao.getInstance(config);
            centerDsType = ds.getDsType();
        }
        // Of the hive data source, only its type is read here. ishive becomes true only when the
        // source exists and its type is exactly "hive2"; otherwise it keeps its default false.
        if (StringUtil.isNotBlank(hivedsId)) {
            DataSource ds = dsService.getDataSourceByID(hivedsId);
            // 判断hive数据源类型 hive2使用明细
            if (ds != null && "hive2".equals(ds.getDsType())) {
                ishive = true;
            }
        }
        // Both caches already start empty from their field initializers, so these calls only reset
        // them.
        clearStep();
        clear();
    }

    /**
     * Matches by equals() on both ends and returns the first hop that fits. Hops with a null end
     * are skipped, and null is returned when nothing matches.
     */
    public ModelTransHopMeta findTransHopMeta(ModelStepMeta fromStep, ModelStepMeta toStep) {
        for (ModelTransHopMeta hiveTransHopMeta : hopList) {
            if (hiveTransHopMeta.getFromStep() != null && hiveTransHopMeta.getToStep() != null) {
                if (hiveTransHopMeta.getFromStep().equals(fromStep)
                        && hiveTransHopMeta.getToStep().equals(toStep)) {
                    return hiveTransHopMeta;
                }
            }
        }
        return null;
    }

    /**
     * Find previous transformation steps for a certain step.
     * 
     * @param stepMeta
     *            The step to look for previous steps of
     * @return A list of all the previous transformation steps.
     */
    public List<ModelStepMeta> findPreviousSteps(ModelStepMeta stepMeta) {
        if (stepMeta == null) {
            return new ArrayList<ModelStepMeta>();
        }
        // The key mixes the step id with the step's toString(), so an id "s1" gives "true-s1-"
        // followed by that text.
        String cacheKey = this.getStepMetaCacheKey(stepMeta);
        List<ModelStepMeta> previousSteps = previousStepCache.get(cacheKey);
        // An empty cached list is treated like a miss, so a step without incoming hops is searched
        // again on every call.
        if (previousSteps == null || previousSteps.isEmpty()) {
            previousSteps = new ArrayList<>();
            for (ModelTransHopMeta hi : hopList) {
                // Hops are matched by the target's step id rather than by object identity. The
                // result keeps hop order, and a source step appears once for each hop it sends to
                // this step.
                if (hi.getToStep() != null && hi.getToStep().getStepId().equals(stepMeta.getStepId())) {
                    if (hi.getFromStep() != null) {
                        previousSteps.add(hi.getFromStep());
                    }
                }
            }
            previousStepCache.put(cacheKey, previousSteps);
        }
        return previousSteps;
    }

    /**
     * Returns null when the key is absent. The key must be built the same way as
     * getStepMetaCacheKey for it to hit entries stored by findPreviousSteps.
     */
    public List<ModelStepMeta> findPreviousStepsFromCache(String cacheKey) {
        return previousStepCache.get(cacheKey);
    }

    public void putPreviousStepsCache(String cacheKey, List<ModelStepMeta> stepMetaList) {
        previousStepCache.put(cacheKey, stepMetaList);
    }

    /**
     * A step counts as terminal when its toGuid is blank, judged from the step's own field and not
     * from the hop list. The result keeps step-list order.
     */
    public List<ModelStepMeta> findLastStep() {
        List<ModelStepMeta> list = new ArrayList<ModelStepMeta>();
        for (ModelStepMeta stepMeta : stepList) {
            if (StringUtil.isBlank(stepMeta.getToGuid())) {
                list.add(stepMeta);
            }
        }
        return list;
    }

    public List<ModelStepMeta> findOutStep() {
        List<ModelStepMeta> list = new ArrayList<ModelStepMeta>();
        for (ModelStepMeta stepMeta : stepList) {
            if ("output".equals(stepMeta.getStepType())) {
                list.add(stepMeta);
            }
        }
        return list;
    }

    public List<ModelStepMeta> findInputStep() {
        List<ModelStepMeta> list = new ArrayList<ModelStepMeta>();
        for (ModelStepMeta stepMeta : stepList) {
            // Matches on the implementing class path suffix and not on stepType. A step with a
            // null class path would throw here.
            if (stepMeta.getStepClassPath().endsWith("TableInputStep")) {
                list.add(stepMeta);
            }
        }
        return list;
    }

    /**
     * Only the first terminal step is used. With no terminal step, the caller gets a one-element
     * list holding an empty string, not an empty list.
     */
    public List<String> getFinalSQL() {
        List<ModelStepMeta> list = findLastStep();
        if (list != null && list.size() != 0) {
            return list.get(0).getSql();

        }
        else {
            List<String> sqlList = new ArrayList<String>();
            sqlList.add("");
            return sqlList;
        }
    }

    /**
     * 获取hive to presto版本的sql
     * 
     * @return
     */
    public List<String> getFinalPrestoSQL() {
        List<ModelStepMeta> list = findLastStep();
        if (list != null && list.size() != 0) {
            return list.get(0).getPrestosql();
        }
        else {
            // Unlike getFinalSQL, the no-terminal-step case here returns an empty list.
            return new ArrayList<String>();
        }
    }

    /**
     * 生成算法模型运行用的json
     * 
     * @param dagName
     *            调用接口的dag名
     * @param hiveDsid
     *            hive库数据源ID
     * @param isPreview
     *            是否是预览模式
     * @return
     */
    public String getFinalJson(String dagName, String hiveDsid, boolean isPreview) {
        // The first terminal step is the output. Its stepType picks the shape of the result:
        // "transAlgorithm" gives a two-step DAG with the step itself as the algorithm,
        // "DIYAlgorithm" returns that step's own JSON as is, and any other type gives a three-step
        // DAG.
        List<ModelStepMeta> list = findLastStep();
        ModelStepMeta algorithmStep = new ModelStepMeta();
        ModelStepMeta outputStep = new ModelStepMeta();
        boolean isTransModel = false;

        if (list != null && !list.isEmpty()) {
            outputStep = list.get(0);
            // 如果是转换组件 分两步执行
            if ("transAlgorithm".equals(outputStep.getStepType())) {
                algorithmStep = outputStep;// 设置algorithmStep值
                isTransModel = true;
            }
            else {
                if ("DIYAlgorithm".equals(outputStep.getStepType())) {
                    if (outputStep.getAlgorithmJson() != null) {
                        return outputStep.getAlgorithmJson().toJSONString();
                    }
                    else {
                        return "";
                    }
                }

                // When several direct predecessors are "commonAlgorithm" steps, the loop keeps the
                // last one in hop order.
                List<ModelStepMeta> previousSteps = findPreviousSteps(list.get(0));
                for (ModelStepMeta step : previousSteps) {
                    if ("commonAlgorithm".equals(step.getStepType())) {
                        algorithmStep = step;
                    }
                }
            }

            IDataSourceService datasourceService = ContainerFactory.getContainInfo()
                    .getComponent(IDataSourceService.class);
            DataSource ds = datasourceService.getDataSourceByID(hiveDsid);
            // The SQL feeding the algorithm comes from the step named by the algorithm step's
            // fromGuid, looked up by id.
            ModelStepMeta sqlStepMeta = findStepById(algorithmStep.getFromGuid());

            JSONObject sqlJsonparams = new JSONObject();
            String url = "";
            // connType "1" uses the stored connection string as it is. Any other value builds the
            // URL from the type, server name and database name.
            if ("1".equals(ds.getConnType())) {
                url = ds.getConnectionString();
            }
            else {
                url = DataSourceConfig.getUrl(ds.getDsType(), ds.getServerName(), ds.getDbname());
            }

            // The URL, login user and password are joined into one string with ★ between them, for
            // example url★user★pwd. Only the first SQL statement of the feeding step is sent.
            sqlJsonparams.put("jdbcUrl", url + "★" + ds.getLoginUser() + "★" + ds.getLoginPwd());
            sqlJsonparams.put("customsqlstr", sqlStepMeta.getSql().get(0));

            // 生成步骤1sql步骤
            AlgorithmStep sqlstep = new AlgorithmStep("customSQL", "0", sqlStepMeta.getStepName(),
                    sqlStepMeta.getStepId(), sqlStepMeta.getFromGuid(), sqlJsonparams);

            JSONObject sqlObject = sqlstep.getAlgorithmStepJson();

            // 算法步骤
            JSONObject algorithmObj = algorithmStep.getAlgorithmJson();

            // 最终输出json
            JSONObject finalObject = null;

            // params-dagstepjson
            JSONArray dagstepjson = new JSONArray();
            // The order of the DAG array is fixed: index 0 is the SQL step and index 1 is the
            // algorithm step. Index 2 is added only for non-transform models.
            dagstepjson.add(0, sqlObject);
            dagstepjson.add(1, algorithmObj);

            // 非转换步骤再加一个步骤
            if (!isTransModel) {
                if (isPreview) {
                    // 输出生成为预览步骤
                    JSONObject previewJsonparams = new JSONObject();
                    // In preview mode the third step is a generated preview step that returns 20
                    // rows. It gets a fresh random id, and its parent id is the algorithm step's
                    // id.
                    previewJsonparams.put("rowNumber", 20);
                    AlgorithmStep previewstep = new AlgorithmStep("dataPreviewWithCount", "0", "数据预览",
                            UUID.randomUUID().toString(), algorithmStep.getStepId(), previewJsonparams);

                    finalObject = previewstep.getAlgorithmStepJson();
                }
                else {
                    // 输出生成为输出组件
                    finalObject = outputStep.getAlgorithmJson();
                }
                dagstepjson.add(2, finalObject);
            }

            // 最终输出json
            JSONObject paramObj = new JSONObject();
            paramObj.put("dagname", dagName);
            paramObj.put("dagstepjson", dagstepjson);
            JSONObject param = new JSONObject();
            param.put("params", paramObj);
            return param.toJSONString();
        }
        else {
            return "";
        }

    }

    /**
     * Find next steps for a certain step. This looks at all transformation steps that are specified in the
     * previous hops from all other steps in the transformation.
     * 
     * @param stepMeta
     *            The step to look for next steps of
     * @return A list of the next transformation steps.
     */
    public List<ModelStepMeta> findNextStep(ModelStepMeta stepMeta) {
        List<ModelStepMeta> list = new ArrayList<>();
        if (stepMeta != null) {
            for (ModelTransHopMeta hi : hopList) {
                if (hi.getFromStep() != null && hi.getFromStep().getStepId().equals(stepMeta.getStepId())) {
                    list.add(hi.getToStep());
                }
            }
        }
        return list;
    }

    /**
     * Collects all ancestors through findPreStep, then keeps only "input" steps that have a blank
     * fromGuid, which are the roots of the flow feeding this step.
     */
    public List<ModelStepMeta> findTopStep(ModelStepMeta stepMeta) {
        List<ModelStepMeta> list = findPreStep(stepMeta);
        List<ModelStepMeta> preList = new ArrayList<ModelStepMeta>();
        for (ModelStepMeta modelStepMeta : list) {
            if ("input".equals(modelStepMeta.getStepType()) && StringUtil.isBlank(modelStepMeta.getFromGuid())) {
                preList.add(modelStepMeta);
            }
        }
        return preList;
    }

    /**
     * Depth-first walk: the direct predecessors are added first, then the ancestors of each one. A
     * step reachable along two paths appears once per path.
     */
    private List<ModelStepMeta> findPreStep(ModelStepMeta stepMeta) {
        List<ModelStepMeta> list = new ArrayList<ModelStepMeta>();
        List<ModelStepMeta> prelist = findPreviousSteps(stepMeta);
        list.addAll(prelist);
        for (ModelStepMeta modelStepMeta : prelist) {
            list.addAll(findPreStep(modelStepMeta));
        }
        return list;
    }

    /**
     * Returns an empty list for blank SQL. Otherwise it returns one record per result column,
     * holding its name and type name. The shared dao is closed in the finally block after every
     * call, including the blank-SQL return.
     */
    public List<Record> findFieldBySQL(String sql)
            throws SQLException {
        List<Record> fieldList = new ArrayList<>();
        try {
            if (StringUtil.isBlank(sql)) {
                return fieldList;
            }
            ResultSetMetaData row = getQueryFields(sql);
            // If getQueryFields returned null after a failure, this call throws, and the exception
            // is rewrapped below with the SQL in its message.
            int columnCount = row.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                Record record = new Record();
                record.put("name", row.getColumnName(i));
                record.put("type", row.getColumnTypeName(i));
                fieldList.add(record);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(sql + "获取字段异常", e);
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
        return fieldList;
    }

    /**
     * Fetches at most one row and only keeps the metadata. Exceptions are printed and null is
     * returned instead of being thrown.
     */
    public ResultSetMetaData getQueryFields(String sql) {
        Statement preparedStatement = null;

        try {
            preparedStatement = dao.getConnection().createStatement();
            preparedStatement.setMaxRows(1);
            ResultSet result = preparedStatement.executeQuery(sql);

            ResultSetMetaData meta = result.getMetaData();
            // Closing the statement in finally also closes its result set, so the column name,
            // label and type name are copied into a standalone RowSetMetaDataImpl that stays
            // readable afterwards.
            RowSetMetaDataImpl copy = new RowSetMetaDataImpl();
            int columnCount = meta.getColumnCount();
            // RowSetMetaDataImpl.setColumnCount rejects zero, so an empty result leaves the copy
            // without a count.
            if (columnCount > 0) {
                copy.setColumnCount(columnCount);
            }
            for (int i = 1; i <= columnCount; i++) {
                copy.setColumnName(i, meta.getColumnName(i));
                copy.setColumnLabel(i, meta.getColumnLabel(i));
                copy.setColumnTypeName(i, meta.getColumnTypeName(i));
            }
            return copy;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public int executeSQL(String sql)
            throws SQLException {
        int result = 0;
        try {

            // The statement is closed by try-with-resources. Any failure, including a null dao, is
            // rethrown as an unchecked RuntimeException.
            try (Statement preparedStatement = dao.getConnection().createStatement()) {
                preparedStatement.executeUpdate(sql);
            }
            return result;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads the first column of the first row as text and parses it, so "42" gives 42. No row
     * gives 0. A null or non-numeric value fails parsing and is rethrown as a RuntimeException.
     */
    public int queryInt(String sql)
            throws SQLException {
        Statement preparedStatement = null;
        try {
            // With no shared dao, one is built from prestodsId for this call only and is not kept
            // in the field.
            if (dao == null) {
                ICommonDao presqlDao = null;

                DataSource ds = dsService.getDataSourceByID(prestodsId);
                DataSourceConfig config = IDataSourceService.changeDsToDatasourceConfig(ds);
                presqlDao = CommonDao.getInstance(config);
                preparedStatement = presqlDao.getConnection().createStatement();
            }
            else {
                preparedStatement = dao.getConnection().createStatement();
            }

            ResultSet row = preparedStatement.executeQuery(sql);
            if (!row.next()) {
                return 0;
            }
            String count = row.getString(1);
            return Integer.parseInt(count);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }

    }

    /**
     * Same flow as queryInt but parses a long, so "3000000000" gives 3000000000. The 0 at the end
     * is reached only when the query returns no row.
     */
    public Long queryLong(String sql)
            throws SQLException {
        Statement preparedStatement = null;
        try {
            if (dao == null) {
                ICommonDao presqlDao = null;

                DataSource ds = dsService.getDataSourceByID(prestodsId);
                DataSourceConfig config = IDataSourceService.changeDsToDatasourceConfig(ds);
                presqlDao = CommonDao.getInstance(config);
                preparedStatement = presqlDao.getConnection().createStatement();
            }
            else {
                preparedStatement = dao.getConnection().createStatement();
            }
            ResultSet row = preparedStatement.executeQuery(sql);
            if (row.next()) {
                String count = row.getString(1);
                return Long.parseLong(count);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
        return 0l;

    }

    /**
     * 流程图模型运行接口
     * 
     * @throws Exception
     */
    public Record runModelJson(String json, String batchNum)
            throws Exception {
        return AlgorithmModelUtil.startDAG(json, batchNum);
    }

    /**
     * 查询算法运行结果
     * 
     * @throws Exception
     */
    public Record getModelRestult(String runGuid)
            throws Exception {
        return AlgorithmModelUtil.queryDagResult(runGuid);
    }

    /**
     * Remove a hop from the transformation.
     */
    public void removeJobHop(ModelTransHopMeta hop) {
        // Any change to the hops makes cached predecessor lists stale, so the cache is dropped.
        hopList.remove(hop);
        clear();
    }

    /**
     * Remove a hop from the transformation.
     */
    public void removeJobHop(int index) {
        hopList.remove(index);
        clear();
    }

    /**
     * Remove a job entry from the transformation.
     */
    public void removeJobEntry(int index) {
        // Removing a step invalidates both the predecessor cache and the step cache.
        stepList.remove(index);
        clear();
        clearStep();
    }

    /**
     * Remove a step from the transformation.
     * 
     * @param stepMeta
     *            The step to be removed.
     */
    public void removeJobEntry(ModelStepMeta stepMeta) {

        stepList.remove(stepMeta);
        clearStep();
        clear();
    }

    public void addHop(ModelTransHopMeta hop) {
        hopList.add(hop);
        clear();
    }

    public void addJobEntry(ModelStepMeta step) {
        // Only the predecessor cache is reset here. stepCache keeps its entries.
        stepList.add(step);
        clear();
    }

    /**
     * Resolves the step by name first. An unknown or null name gives null rather than an empty
     * list.
     */
    public List<Record> getPrevStepFields(String stepname) {
        return getPrevStepFields(findStep(stepname));
    }

    /**
     * Linear scan that compares names ignoring case. With duplicate names the earliest step in the
     * list wins.
     */
    public ModelStepMeta findStep(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < nrSteps(); i++) {
            ModelStepMeta stepMeta = getStep(i);
            if (stepMeta.getStepName().equalsIgnoreCase(name)) {
                return stepMeta;
            }
        }
        return null;
    }

    /**
     * Like findStep, but compares step ids ignoring case. A null id returns null without scanning.
     */
    public ModelStepMeta findStepById(String stepId) {
        if (stepId == null) {
            return null;
        }
        for (int i = 0; i < nrSteps(); i++) {
            ModelStepMeta stepMeta = getStep(i);
            if (stepMeta.getStepId().equalsIgnoreCase(stepId)) {
                return stepMeta;
            }
        }
        return null;
    }

    public List<Record> getPrevStepFields(ModelStepMeta stepMeta) {
        if (stepMeta == null) {
            return null;
        }
        List<Record> prevStepsList = new ArrayList<Record>();
        // Only direct predecessors contribute fields, in hop order. Predecessors whose field list
        // is null are skipped.
        List<ModelStepMeta> prevSteps = findPreviousSteps(stepMeta);
        int nrPrevSteps = prevSteps.size();
        ModelStepMeta prevStepMeta = null;
        for (int i = 0; i < nrPrevSteps; i++) {
            prevStepMeta = prevSteps.get(i);
            if (prevStepMeta.getFields() != null) {
                prevStepsList.addAll(prevStepMeta.getFields());
            }
        }
        // 复制字段记录，否则对值的修改会更改前一步的值
        List<Record> prevStepsListTemp = new ArrayList<Record>();
        for (Record record : prevStepsList) {
            prevStepsListTemp.add((Record) record.clone());
        }
        return prevStepsListTemp;
    }

    public List<Record> findList(String sql) {
        List<Record> list = new ArrayList<>();
        try {

            // Each row becomes one record through getResultToRecord. The statement and result set
            // are closed automatically, and any failure is rethrown unchecked.
            try (Statement preparedStatement = dao.getConnection().createStatement();
                    ResultSet row = preparedStatement.executeQuery(sql)) {
                while (row.next()) {
                    list.add(getResultToRecord(row));
                }
            }
            return list;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Flattens every column of every row into one list, row by row, so 2 rows of 3 columns give 6
     * strings in reading order.
     */
    public List<String> findStringList(String sql) {
        List<String> list = new ArrayList<>();
        try {

            try (Statement preparedStatement = dao.getConnection().createStatement();
                    ResultSet row = preparedStatement.executeQuery(sql)) {
                while (row.next()) {
                    ResultSetMetaData rsmd = row.getMetaData();
                    int count = rsmd.getColumnCount();

                    for (int i = 1; i <= count; i++) {
                        String value = row.getString(i);
                        list.add(value);
                    }
                }
            }
            return list;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    private Record getResultToRecord(ResultSet rs)
            throws SQLException {
        Record r = new Record();
        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();

        for (int i = 1; i <= count; i++) {
            // Keys use the lowercased column label, which honours SQL aliases, and every value is
            // read as a string.
            String key = StringUtil.toLowerCase(rsmd.getColumnLabel(i));
            String value = rs.getString(i);
            r.put(key, value);
        }
        return r;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void clear() {
        // A new map is assigned instead of clearing the old one, so a map obtained earlier keeps
        // its old entries.
        previousStepCache = new HashMap<>();
    }

    public void clearStep() {
        stepCache = new HashMap<>();
    }

    public int nrSteps() {
        return stepList.size();
    }

    public int nrTransHops() {
        return hopList.size();
    }

    /* 步骤结构缓存 */
    public void putStepCatch(String key, ModelStepMeta value) {
        stepCache.put(key, value);
    }

    public ModelStepMeta getStepCatch(String key) {
        return stepCache.get(key);
    }

    public String getStepMetaCacheKey(ModelStepMeta stepMeta) {
        // Format %1$b prints the literal true, so every key starts with "true-".
        return String.format("%1$b-%2$s-%3$s", true, stepMeta.getStepId(), stepMeta.toString());
    }

    public ModelStepMeta getStep(int i) {
        return stepList.get(i);
    }

    public String getTransName() {
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public List<ModelStepMeta> getStepList() {
        return stepList;
    }

    public void setStepList(List<ModelStepMeta> stepList) {
        this.stepList = stepList;
    }

    public List<ModelTransHopMeta> getHopList() {
        return hopList;
    }

    public void setHopList(List<ModelTransHopMeta> hopList) {
        this.hopList = hopList;
    }

    public String getHivedsId() {
        return hivedsId;
    }

    public void setHivedsId(String hivedsId) {
        this.hivedsId = hivedsId;
    }

    public String getPrestodsId() {
        return prestodsId;
    }

    public void setPrestodsId(String prestodsId) {
        this.prestodsId = prestodsId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public boolean isIshive() {
        return ishive;
    }

    public void setIshive(boolean ishive) {
        this.ishive = ishive;
    }

    public String getModelFlowType() {
        return modelFlowType;
    }

    public void setModelFlowType(String modelFlowType) {
        this.modelFlowType = modelFlowType;
    }

    public String getCenterDsType() {
        return centerDsType;
    }

    public void setCenterDsType(String centerDsType) {
        this.centerDsType = centerDsType;
    }

}
