package com.quaralia.dxp.util;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.trans.step.columnunit.ColumnUnitMeta;
import com.quaralia.dxp.trans.step.textdesensitization.TextDesensitizationMeta;
import com.quaralia.dxp.trans.step.watermark.WaterMarkMeta;
import com.quaralia.etl.trans.steps.btxawartermark.BtxaWartermarkMeta;
import com.pentaho.big.data.bundles.impl.shim.hbase.HBaseServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.pentaho.big.data.kettle.plugins.hbase.input.HBaseInputMeta;
import org.pentaho.big.data.kettle.plugins.hbase.output.HBaseOutputMeta;
import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileOutputMeta;
import org.pentaho.bigdata.api.hbase.HBaseService;
import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterface;
import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterfaceFactory;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.exceloutput.ExcelField;
import org.pentaho.di.trans.steps.exceloutput.ExcelOutputMeta;
import org.pentaho.di.trans.steps.mongodbinput.MongoDbInputMeta;
import org.pentaho.di.trans.steps.mongodboutput.MongoDbOutputMeta;
import org.pentaho.di.trans.steps.textfileoutput.TextFileField;
import org.pentaho.hadoop.shim.ConfigurationException;
import org.pentaho.mongo.wrapper.field.MongoField;

/**
 * Helper methods that build step metadata objects for transformations and register them with the given transformation.
 */
public class TransAssemblyUtil
{
    /**
     * <p>描述：创建hadoop文件输出组件</p>
     */
    public static StepMeta createHadoopFileOutputMeta(TransMeta trans, PluginRegistry plugin, String name,
            String hadoopCluster, String filePath, String extension, boolean append, String separator,
            String enclosure, String fileFormat, List<Record> list, int x, int y) {
        HadoopFileOutputMeta meta = new HadoopFileOutputMeta();
        meta.setSourceConfigurationName(hadoopCluster);
        meta.setFileName(filePath);
        meta.setExtension(extension);
        meta.setFileAppended(append);
        meta.setSeparator(separator);
        meta.setEnclosure(enclosure);
        meta.setFileFormat(fileFormat);
        // The header row is always written; no parameter controls it.
        meta.setHeaderEnabled(true);

        // The field array is sized to the record list and then replaced by outputFields. An empty
        // list gives a step with no output fields.
        meta.allocate(list.size());
        TextFileField[] outputFields = new TextFileField[list.size()];
        for (int i = 0; i < list.size(); i++) {
            outputFields[i] = new TextFileField();
            // Only name and type are copied from each record, under the keys "name" and "type".
            // Other column settings keep their defaults.
            outputFields[i].setName(list.get(i).getStr("name"));
            outputFields[i].setType(list.get(i).getStr("type"));
        }
        meta.setOutputFields(outputFields);

        // The plugin id is looked up in the registry from the meta's class. The step is placed at
        // (x, y), drawn on the canvas and added to trans before being returned. Every builder in
        // this class ends the same way.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Builds an HBase input step for one table and mapping. hadoopCluster provides the cluster
     * name, ZooKeeper host and port, HDFS user and password and the unsecure flag under the keys
     * read below. Each record in list describes one output column.
     */
    public static StepMeta createHbaseInputMeta(TransMeta trans, PluginRegistry plugin, String name,
            Record hadoopCluster, String hbaseTablename, String mappingName, List<Record> list, int x, int y) {

        HBaseInputMeta meta = new HBaseInputMeta();
        // Defaults are applied before any setter so that the values set below are not reset
        // afterwards.
        meta.setDefault();

        meta.getNamedCluster().setName(hadoopCluster.getStr("hadoopCluster"));
        meta.getNamedCluster().setZooKeeperHost(hadoopCluster.getStr("zookeeper_hosts"));
        meta.getNamedCluster().setZooKeeperPort(hadoopCluster.getStr("zookeeper_port"));
        meta.getNamedCluster().setHdfsUsername(hadoopCluster.getStr("userName"));
        meta.getNamedCluster().setHdfsPassword(hadoopCluster.getStr("passWord"));
        meta.getNamedCluster().setHbaseUnsecure(hadoopCluster.getStr("hbaseUnsecure"));
        // The Kerberos config and keytab are always taken from the bin folder under KETTLE_HOME,
        // whatever cluster record is passed in.
        meta.getNamedCluster().setKrb5Conf(
                EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "krb5.conf");
        meta.getNamedCluster().setUserKeyTab(
                EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "user.keytab");

        meta.setSourceTableName(hbaseTablename);
        meta.setSourceMappingName(mappingName);

        List<HBaseValueMetaInterface> outputFields = new ArrayList<HBaseValueMetaInterface>();
        HBaseService hBaseService = null;
        try {
            // The service is built from the named cluster filled in above, so all cluster settings
            // must be applied before this call.
            hBaseService = new HBaseServiceImpl(meta.getNamedCluster(), null);
            HBaseValueMetaInterfaceFactory hBaseValueMetaInterfaceFactory = hBaseService
                    .getHBaseValueMetaInterfaceFactory();
            for (Record rec : list) {
                HBaseValueMetaInterface vm = hBaseValueMetaInterfaceFactory.createHBaseValueMetaInterface(
                        rec.getStr("column_family"), rec.getStr("column_name"), rec.getStr("name"),
                        rec.getInt("type"), -1, -1);
                vm.setTableName(hbaseTablename);
                vm.setAlias(rec.getStr("name"));
                vm.setMappingName(mappingName);
                // A column is a key only when its "key" value is exactly "Y". Null, "y" or any
                // other value makes it a non-key column.
                vm.setKey("Y".equals(rec.getStr("key")));
                vm.setIndex(null);
                outputFields.add(vm);
            }
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        meta.setOutputFields(outputFields);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);

        return step;
    }

    /**
     * Builds an HBase output step with the same cluster settings as the input step. Only the
     * target table and mapping names are set; no per-column list is built here.
     */
    public static StepMeta createHbaseOutputMeta(TransMeta trans, PluginRegistry plugin, String name,
            Record hadoopCluster, String hbaseTablename, String mappingName, List<Record> list, int x, int y) {
        HBaseOutputMeta meta = new HBaseOutputMeta();
        // Defaults come first so that the cluster and target settings below stay in place.
        meta.setDefault();

        meta.getNamedCluster().setName(hadoopCluster.getStr("hadoopCluster"));
        meta.getNamedCluster().setZooKeeperHost(hadoopCluster.getStr("zookeeper_hosts"));
        meta.getNamedCluster().setZooKeeperPort(hadoopCluster.getStr("zookeeper_port"));
        meta.getNamedCluster().setHdfsUsername(hadoopCluster.getStr("userName"));
        meta.getNamedCluster().setHdfsPassword(hadoopCluster.getStr("passWord"));
        meta.getNamedCluster().setHbaseUnsecure(hadoopCluster.getStr("hbaseUnsecure"));
        meta.getNamedCluster().setKrb5Conf(
                EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "krb5.conf");
        meta.getNamedCluster().setUserKeyTab(
                EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "user.keytab");

        meta.setTargetTableName(hbaseTablename);
        meta.setTargetMappingName(mappingName);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createWaterMarkMeta(TransMeta trans, PluginRegistry plugin, String name, String pkField,
            String markContent, int x, int y) {
        WaterMarkMeta meta = new WaterMarkMeta();
        meta.setDefault();
        meta.setPrimaryKey(pkField);
        meta.setMarkContent(markContent);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Builds a text desensitization step bound to dataBase, schemaName and tableName. fieldName is
     * handed to the meta as given.
     */
    public static StepMeta createTextDesensitizationMeta(TransMeta trans, PluginRegistry plugin, String name,
            DatabaseMeta dataBase, String schemaName, String tableName, String sensitiveFieldName, String[] fieldName,
            int x, int y) {
        TextDesensitizationMeta meta = new TextDesensitizationMeta();
        meta.setDefault();
        meta.setFieldName(fieldName);
        meta.setDatabaseMeta(dataBase);
        meta.setSchemaName(schemaName);
        // tableName must be non-null whenever schemaName is not blank, because startsWith is
        // called on it. With a blank schema it is not touched here.
        if (StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
            // Strips the schema prefix so the table name is stored unqualified. For example,
            // schema "sales" and table "sales.orders" give "orders". replace removes every
            // occurrence, so "sales.sales.orders" also gives "orders". A blank schema leaves the
            // name as given.
            tableName = tableName.replace(schemaName + ".", "");
        }
        meta.setTableName(tableName);
        meta.setSensitiveFieldName(sensitiveFieldName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createColumnUnitMeta(TransMeta trans, PluginRegistry plugin, String name,
            String[] fieldName, String unitTargetField, String unitSplitStr, int x, int y) {
        // Builds a step that combines the given fields into unitTargetField using unitSplitStr.
        ColumnUnitMeta meta = new ColumnUnitMeta();
        meta.setDefault();
        // Sized to fieldName.length before the array itself is set, so a null fieldName throws
        // here.
        meta.allocate(fieldName.length);
        meta.setUnitFields(fieldName);
        meta.setUnitTargetField(unitTargetField);
        meta.setUnitSplitStr(unitSplitStr);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Builds a MongoDB input step. Every value, including port and the timeouts given as strings,
     * is passed to the meta unchanged, after defaults are applied.
     */
    public static StepMeta createMongdbInputMeta(TransMeta trans, PluginRegistry plugin, String name,
            String authenticationDatabaseName, String authenticationMechanism, String authenticationPassword,
            String authenticationUser, String collection, String connectTimeout, String socketTimeout,
            String fieldsName, String hostname, boolean outputJson, String port, String dbName, String jsonQuery,
            boolean useSSLSocketFactory, boolean queryIsPipeline, boolean executeForEachIncomingRow,
            List<MongoField> fields, String jsonFieldName, String preference, boolean useAllReplicaSetMembers,
            boolean useKerberosAuthentication, int x, int y) {
        MongoDbInputMeta meta = new MongoDbInputMeta();
        meta.setDefault();
        meta.setAuthenticationDatabaseName(authenticationDatabaseName);
        meta.setAuthenticationMechanism(authenticationMechanism);
        meta.setAuthenticationPassword(authenticationPassword);
        meta.setAuthenticationUser(authenticationUser);
        meta.setCollection(collection);
        meta.setConnectTimeout(connectTimeout);
        meta.setSocketTimeout(socketTimeout);
        meta.setFieldsName(fieldsName);
        meta.setHostnames(hostname);
        meta.setMongoFields(fields);
        meta.setOutputJson(outputJson);
        meta.setPort(port);
        meta.setDbName(dbName);
        meta.setJsonQuery(jsonQuery);
        meta.setUseSSLSocketFactory(useSSLSocketFactory);
        meta.setExecuteForEachIncomingRow(executeForEachIncomingRow);
        meta.setJsonFieldName(jsonFieldName);
        meta.setReadPreference(preference);
        meta.setQueryIsPipeline(queryIsPipeline);
        meta.setUseKerberosAuthentication(useKerberosAuthentication);
        meta.setUseAllReplicaSetMembers(useAllReplicaSetMembers);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Builds a MongoDB output step. Write concern, timeout, retry, retry delay and batch size
     * values are strings passed unchanged, after defaults are applied.
     */
    public static StepMeta createMongdbOutputMeta(TransMeta trans, PluginRegistry plugin, String name,
            String authenticationDatabaseName, String authenticationMechanism, String authenticationPassword,
            String authenticationUser, String collection, String connectTimeout, String hostname, String port,
            String dbName, boolean useSSLSocketFactory, String concern, String wTimeOut, boolean modifierUpdate,
            boolean multi, boolean truncate, boolean update, boolean upsert,
            List<MongoDbOutputMeta.MongoField> mongoFields, String writeRetryDelay, String writeRetries,
            boolean journal, String preference, String batchInsertSize, int x, int y) {
        MongoDbOutputMeta meta = new MongoDbOutputMeta();
        meta.setDefault();
        meta.setAuthenticationDatabaseName(authenticationDatabaseName);
        meta.setAuthenticationMechanism(authenticationMechanism);
        meta.setAuthenticationPassword(authenticationPassword);
        meta.setAuthenticationUser(authenticationUser);
        meta.setCollection(collection);
        meta.setConnectTimeout(connectTimeout);
        meta.setHostnames(hostname);
        meta.setPort(port);
        meta.setDbName(dbName);
        meta.setUseSSLSocketFactory(useSSLSocketFactory);
        meta.setBatchInsertSize(batchInsertSize);

        meta.setModifierUpdate(modifierUpdate);
        meta.setJournal(journal);
        meta.setMongoFields(mongoFields);
        meta.setMulti(multi);
        meta.setReadPreference(preference);
        meta.setWriteConcern(concern);
        meta.setWTimeout(wTimeOut);
        meta.setTruncate(truncate);
        meta.setUpdate(update);
        meta.setUpsert(upsert);
        meta.setWriteRetryDelay(writeRetryDelay);
        meta.setWriteRetries(writeRetries);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createExcelOutputMeta(TransMeta trans, PluginRegistry plugin, String name, String fileName,
            boolean createparentfolder, boolean doNotOpenNewFileInit, String extension, boolean stepNrInFilename,
            boolean dateInFilename, boolean timeInFilename, boolean specifyFormat, String date_time_format,
            boolean addToResultFilenames, boolean append, boolean headerEnabled, boolean footerEnabled, String encoding,
            int splitEveryRows, String sheetname, boolean protectsheet, String password, boolean autosizecolumns,
            boolean nullIsBlank, ExcelField[] outputFields, int x, int y) {
        ExcelOutputMeta meta = new ExcelOutputMeta();
        // No setDefault is called here. The field array is sized to outputFields and later
        // replaced by it, so the two counts always match.
        meta.allocate(outputFields.length);
        meta.setFileName(fileName);
        meta.setCreateParentFolder(createparentfolder);
        meta.setDoNotOpenNewFileInit(doNotOpenNewFileInit);
        meta.setExtension(extension);
        meta.setEncoding(encoding);
        meta.setHeaderEnabled(headerEnabled);
        meta.setFooterEnabled(footerEnabled);
        meta.setAppend(append);
        meta.setStepNrInFilename(stepNrInFilename);
        meta.setDateInFilename(dateInFilename);
        meta.setTimeInFilename(timeInFilename);
        meta.setAddToResultFiles(addToResultFilenames);
        meta.setSpecifyFormat(specifyFormat);
        meta.setDateTimeFormat(date_time_format);
        meta.setSheetname(sheetname);
        meta.setAutoSizeColumns(autosizecolumns);
        meta.setNullIsBlank(nullIsBlank);
        meta.setProtectSheet(protectsheet);
        meta.setPassword(password);
        meta.setOutputFields(outputFields);
        // splitEveryRows is passed unchanged; no range check is made here.
        meta.setSplitEvery(splitEveryRows);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Builds a BtxaWartermark step; fields holds one record per marked column. The organisation,
     * catalog, table and batch values are passed as given.
     */
    public static StepMeta createBtxaWartermarkMeta(TransMeta trans, PluginRegistry plugin, String name,
            String sourceOrg, String destOrg, String catalog, String tableName, String batchNum,
            List<Record> fields, int x, int y) {

        BtxaWartermarkMeta meta = new BtxaWartermarkMeta();
        meta.setSourceOrg(sourceOrg);
        meta.setDestOrg(destOrg);
        meta.setCatalog(catalog);
        meta.setTableName(tableName);
        meta.setBatchNum(batchNum);
        // fieldName and mark are parallel arrays: index i of both comes from the same record,
        // under the keys "fieldName" and "mark". An empty list gives two empty arrays.
        String[] fieldName = new String[fields.size()];
        String[] mark = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldName[i] = fields.get(i).getStr("fieldName");
            mark[i] = fields.get(i).getStr("mark");
        }
        meta.setFieldName(fieldName);
        meta.setMark(mark);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);

        return step;
    }

}
