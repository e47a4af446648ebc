/*
 * Builds Kettle transformation metadata from plain arguments, configuration Records and link
 * objects such as ColumnLink and KeyLink. Nearly every public method takes the same path: create
 * the step's meta object, copy scalar settings and per-column parallel arrays into it, resolve the
 * plugin id through the PluginRegistry, wrap the meta in a StepMeta placed at (x, y) and drawn,
 * add that StepMeta to the TransMeta passed in, and return it. Callers then join the returned
 * steps with createTransHop and attach error routing with createStepErrorMeta. Apart from the
 * logger, the only state touched is the TransMeta each call mutates. Several text-cleaning
 * builders instead generate Java source for a user-defined-class step, framed by getHeadJavaCode
 * and getEndJavaCode, with field names and literals passed through escaping helpers. Steps that
 * bind to other steps, such as merge join or merge rows, need those steps added to the
 * transformation first.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.di.mpp.MppCopyMeta;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.assembly.domain.ReturnValueLink;
import com.quaralia.etl.trans.step.datadesensitization.DataDesensitizationMeta;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepErrorMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.databaselookup.DatabaseLookupMeta;
import org.pentaho.di.trans.steps.delete.DeleteMeta;
import org.pentaho.di.trans.steps.epointsynchronizeaftermerge.EpointSynchronizeAfterMergeMeta;
import org.pentaho.di.trans.steps.insertupdate.InsertUpdateMeta;
import org.pentaho.di.trans.steps.switchcase.SwitchCaseMeta;
import org.pentaho.di.trans.steps.switchcase.SwitchCaseTarget;
import org.pentaho.di.trans.steps.tableinput.TableInputMeta;
import org.pentaho.di.trans.steps.tableoutput.TableOutputMeta;
import org.pentaho.di.trans.steps.update.UpdateMeta;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.assembly.domain.ChangeLink;
import com.quaralia.etl.trans.step.transstatuslog.TransStatusLogMeta;
import org.pentaho.di.core.Condition;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.steps.constant.ConstantMeta;
import org.pentaho.di.trans.steps.dummytrans.DummyTransMeta;
import org.pentaho.di.trans.steps.filterrows.FilterRowsMeta;
import org.pentaho.di.trans.steps.getvariable.GetVariableMeta;
import org.pentaho.di.trans.steps.randomvalue.RandomValueMeta;
import org.pentaho.di.trans.steps.replacestring.ReplaceStringMeta;
import org.pentaho.di.trans.steps.rowgenerator.RowGeneratorMeta;
import org.pentaho.di.trans.steps.selectvalues.SelectMetadataChange;
import org.pentaho.di.trans.steps.selectvalues.SelectValuesMeta;
import org.pentaho.di.trans.steps.setvariable.SetVariableMeta;
import org.pentaho.di.trans.steps.sql.ExecSQLMeta;
import org.pentaho.di.trans.steps.stringoperations.StringOperationsMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassDef;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassMeta;
import com.quaralia.dxp.assembly.domain.ValueMapperLink;
import com.quaralia.dxp.trans.step.okhttprest.OkhttpRestMeta;
import com.quaralia.etl.trans.step.datechange.DateChangeMeta;
import com.quaralia.etl.trans.steps.rest.EpointRestMeta;
import org.pentaho.di.trans.steps.http.HTTPMeta;
import org.pentaho.di.trans.steps.rest.RestMeta;
import org.pentaho.di.trans.steps.uniquerows.UniqueRowsMeta;
import org.pentaho.di.trans.steps.valuemapper.ValueMapperMeta;
import com.quaralia.etl.trans.step.hdfsformat.HdfsFormatMeta;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputField;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputMeta;
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.steps.jsoninput.JsonInputField;
import org.pentaho.di.trans.steps.jsoninput.JsonInputMeta;
import org.pentaho.di.trans.steps.mergejoin.MergeJoinMeta;
import org.pentaho.di.trans.steps.rowsfromresult.RowsFromResultMeta;
import org.pentaho.di.trans.steps.rowstoresult.RowsToResultMeta;
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesMetaMod;
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesScript;
import org.pentaho.di.trans.steps.sort.SortRowsMeta;
import org.pentaho.di.trans.steps.splitfieldtorows.SplitFieldToRowsMeta;
import org.pentaho.di.trans.steps.stepsmetrics.StepsMetricsMeta;
import com.quaralia.dxp.trans.step.binarychange.BinaryChangeMeta;
import com.quaralia.etl.trans.step.regularexpression.RegularExpressionMeta;
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputField;
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputMeta;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import org.pentaho.di.trans.kafka.consumer.KafkaConsumerMeta;
import org.pentaho.di.trans.kafka.producer.KafkaProducerMeta;
import org.pentaho.di.trans.steps.addsequence.AddSequenceMeta;
import org.pentaho.di.trans.steps.dbproc.DBProcMeta;
import org.pentaho.di.trans.steps.excelinput.ExcelInputField;
import org.pentaho.di.trans.steps.excelinput.ExcelInputMeta;
import org.pentaho.di.trans.steps.excelinput.SpreadSheetType;
import org.pentaho.di.trans.steps.getxmldata.GetXMLDataField;
import org.pentaho.di.trans.steps.getxmldata.GetXMLDataMeta;
import org.pentaho.di.trans.steps.regexeval.RegexEvalMeta;
import org.pentaho.di.trans.steps.setvalueconstant.SetValueConstantMeta;
import org.pentaho.di.trans.steps.stringcut.StringCutMeta;
import org.pentaho.di.trans.steps.writetolog.WriteToLogMeta;
import com.quaralia.dxp.trans.step.sm4decrypt.Sm4DecryptMeta;
import com.quaralia.dxp.trans.step.sm4encrypt.Sm4EncryptMeta;
import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileInputMeta;
import org.pentaho.di.trans.steps.file.BaseFileField;
import org.pentaho.di.trans.steps.fileinput.text.TextFileInputMeta;
import org.pentaho.di.trans.steps.mergerows.MergeRowsMeta;
import org.pentaho.di.trans.steps.tableexists.TableExistsMeta;
import org.pentaho.di.trans.steps.textfileoutput.TextFileField;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputMeta;
import org.pentaho.di.trans.steps.userdefinedjavaclass.InfoStepDefinition;
import org.pentaho.di.trans.steps.userdefinedjavaclass.TargetStepDefinition;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UsageParameter;
import org.pentaho.di.trans.steps.xmloutput.XMLField;
import org.pentaho.di.trans.steps.xmloutput.XMLOutputMeta;
import com.quaralia.dxp.trans.step.columnunit.ColumnUnitMeta;
import com.quaralia.dxp.trans.step.textdesensitization.TextDesensitizationMeta;
import com.quaralia.dxp.trans.step.watermark.WaterMarkMeta;
import com.quaralia.etl.trans.steps.btxawartermark.BtxaWartermarkMeta;
import com.pentaho.big.data.bundles.impl.shim.hbase.HBaseServiceImpl;
import java.io.File;
import org.pentaho.big.data.kettle.plugins.hbase.input.HBaseInputMeta;
import org.pentaho.big.data.kettle.plugins.hbase.output.HBaseOutputMeta;
import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileOutputMeta;
import org.pentaho.bigdata.api.hbase.HBaseService;
import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterface;
import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterfaceFactory;
import org.pentaho.di.trans.steps.exceloutput.ExcelField;
import org.pentaho.di.trans.steps.exceloutput.ExcelOutputMeta;
import org.pentaho.di.trans.steps.mongodbinput.MongoDbInputMeta;
import org.pentaho.di.trans.steps.mongodboutput.MongoDbOutputMeta;
import org.pentaho.hadoop.shim.ConfigurationException;
import org.pentaho.mongo.wrapper.field.MongoField;
import com.quaralia.di.cdc.EpointCdcMeta;
import com.quaralia.di.cdc.EpointCdcSiteMeta;
import com.quaralia.di.cdc.EpointCdcWriteMeta;
import com.quaralia.dxp.trans.step.datats.EpointDatatsMeta;
import com.quaralia.etl.trans.steps.epointcdctoes.EpointCdcToESMeta;
import java.net.URI;
import javax.xml.namespace.QName;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.EpointSynchronizeAfterMergeForCdcMeta;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.FieldLink;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.TableLink;
import org.pentaho.di.trans.steps.epointwritetoes.EpointWriteToESMeta;
import org.pentaho.di.trans.steps.epointwritetoesforcdc.EpointWriteToESForCdcMeta;
import org.pentaho.di.trans.steps.groupby.GroupByMeta;
import org.pentaho.di.trans.steps.joinrows.JoinRowsMeta;
import org.pentaho.di.trans.steps.kafkaoffset.KafkaOffsetMeta;
import org.pentaho.di.trans.steps.webservices.WebServiceField;
import org.pentaho.di.trans.steps.webservices.WebServiceMeta;
import org.pentaho.di.trans.steps.webservices.wsdl.ComplexType;
import org.pentaho.di.trans.steps.webservices.wsdl.Wsdl;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOpParameter;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOpParameterContainer;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOperation;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOperationContainer;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlParamContainer;

/**
 * Static factory methods that create transformation metadata and add steps,
 * hops and error handling to a TransMeta.
 *
 * Helper methods that build Pentaho transformation steps from records and column links.
 *
 * These are static factories for transformation steps. Each one fills a step meta from its
 * arguments, wraps it in a StepMeta with the given name, places it at (x, y), adds it to trans and
 * returns it. Arrays are always allocated from list sizes before they are filled, so an empty list
 * yields a step with no entries.
 *
 * Static helpers that build transformation step metadata from configuration records and add the steps to a transformation.
 *
 * Static helpers that build Kettle step metadata and add each step to a
 * transformation.
 *
 * Helper methods that build step metadata objects for transformations and register them with the given transformation.
 */
public class TransAssemblyUtil
{

    /**
     * Used only inside createWebServiceMeta, to note a WSDL parameter whose mode fits neither the
     * input container nor the output container and is therefore left out of the step.
     */
    private static final Logger logger = LogUtil.getLog(TransAssemblyUtil.class);
    /**
     * Starts a transformation with only a name and a row set size; no steps or hops exist yet. The
     * size is passed through unchecked, and every create method below adds its step to the
     * TransMeta returned here or to another one the caller supplies.
     */
    public static TransMeta createTransMeta(String transName,int sizeRowSet) {
        TransMeta meta = new TransMeta();
        meta.setName(transName);
        meta.setSizeRowset(sizeRowSet);
        return meta;
    }

    /**
     * 创建表输入组件
     */
    public static StepMeta createTableInput(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String sql, String rowLimit, Boolean replacementActive, int x, int y) {
        TableInputMeta meta = new TableInputMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSQL(sql);
        // A blank row limit is stored as the text "0"; any other text, including a variable
        // expression, goes to the meta unparsed because the limit is kept as a string. Example:
        // null or "" becomes "0", while "500" stays "500".
        if(StringUtil.isBlank(rowLimit)) {
        	rowLimit="0";
        }
        meta.setRowLimit(rowLimit);
        meta.setVariableReplacementActive(replacementActive);
        // The plugin id is looked up in the registry from the meta's class, so the registry must
        // already know the table input plugin. The same lookup, setLocation(x, y), setDraw(true)
        // and trans.addStep sequence closes almost every builder in this class, and the returned
        // StepMeta is the object later hops and error metas must reference.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 创建表输入组件
     * @param lookupStep 提供参数的步骤名，非空时对每一输入行执行查询
     */
    public static StepMeta createTableInput(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String sql, String rowLimit, Boolean replacementActive, String lookupStep, int x, int y) {
        TableInputMeta meta = new TableInputMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSQL(sql);
        if(StringUtil.isBlank(rowLimit)) {
        	rowLimit="0";
        }
        meta.setRowLimit(rowLimit);
        meta.setVariableReplacementActive(replacementActive);
        // A non-blank lookup step turns on per-row execution: the query runs once for each
        // incoming row, with that step's row supplying the parameters. Only a bare StepMeta
        // carrying the name is attached; the named step is not searched for in trans here, so the
        // name must match a step the caller adds to the same transformation.
        if(StringUtil.isNotBlank(lookupStep)) {
        	StepMeta step = new StepMeta();
        	step.setName(lookupStep);
        	meta.setLookupFromStep(step);
        	meta.setExecuteEachInputRow(true);
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
    /**
     * 创建数据脱敏组件
     */
    public static StepMeta createDataDesensitizationMeta(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String tableName, String schemaName, int x, int y) {
        DataDesensitizationMeta meta = new DataDesensitizationMeta();
        meta.setDatabaseMeta(dbMeta);
        // A table name already qualified with the schema loses that prefix, so the schema and
        // table reach the step as separate parts. Example: schema "ods" and table "ods.orders"
        // store "orders". When the schema is blank the table name is kept whole; tableName must be
        // non-null whenever schemaName is not blank, since startsWith is called on it.
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        // Here the schema name is stored exactly as given, even when it is empty; the database
        // writer builders below turn an empty schema name into null before storing it.
        meta.setSchemaName(schemaName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
    /**
     * 创建数据库查询组件
     * @param keycolumns  设置数据库查询参数
     * @param valuecolumns  返回的数据库字段
     */
	public static StepMeta createDatabaseLookup(TransMeta trans, PluginRegistry plugin, String name, String schemaName,
			DatabaseMeta dbMeta, int cacheSize, Boolean cached, Boolean loadingAllDataInCache, String tableName,
			List<KeyLink> keycolumns, List<ReturnValueLink> valuecolumns, Boolean failingOnMultipleResults,
			Boolean eatingRowOnLookupFailure, int x, int y) {
        DatabaseLookupMeta meta = new DatabaseLookupMeta();
        // Only the exact empty string is turned into null; any other schema value, including null
        // itself, is stored unchanged. The prefix strip below then uses the original schemaName,
        // so the two steps agree on what was passed.
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setDatabaseMeta(dbMeta);
        meta.setCacheSize(cacheSize);
        meta.setCached(cached);
        meta.setLoadingAllDataInCache(loadingAllDataInCache);
        meta.setTablename(tableName);
        // allocate sizes the key arrays to keycolumns.size() and the return-value arrays to
        // valuecolumns.size() before they are filled by index. Both lists must be non-null because
        // size() is called on them before the emptiness checks; an empty list just yields
        // zero-length arrays.
        meta.allocate(keycolumns.size(), valuecolumns.size());
        if(!keycolumns.isEmpty()) {
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
        		// Each KeyLink becomes one lookup condition at the same index in four parallel
        		// arrays: stream field getSourceField1 is compared with table column
        		// getTargetField through the comparator text, and getSourceField2 fills the second
        		// stream-field array used by two-value comparators.
        		meta.getStreamKeyField1()[i] = key.getSourceField1();
        		meta.getTableKeyField()[i] = key.getTargetField();
        		meta.getKeyCondition()[i] = key.getComparator();
        		meta.getStreamKeyField2()[i] = key.getSourceField2();
        	}
        }
        if(!valuecolumns.isEmpty()) {
        	for (int i = 0; i < valuecolumns.size(); i++) {
        		ReturnValueLink value = valuecolumns.get(i);
        		// Each ReturnValueLink names a table column to return, the stream name it gets,
        		// and a default used when no row matches. Index i in all four arrays describes the
        		// same returned column.
        		meta.getReturnValueField()[i] = value.getReturnValue();
        		meta.getReturnValueNewName()[i] = value.getReturnValueNewName();
        		meta.getReturnValueDefault()[i] = value.getReturnValueDefault();
        		// The default's type arrives as a type name, such as "String" or "Integer", and
        		// ValueMetaFactory converts it to Kettle's numeric type id, which is what the meta
        		// stores.
        		meta.getReturnValueDefaultType()[i] = ValueMetaFactory.getIdForValueMeta(value.getReturnValueDefaultType());
        	}
        }
        meta.setFailingOnMultipleResults(failingOnMultipleResults);
        meta.setEatingRowOnLookupFailure(eatingRowOnLookupFailure);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
	}

    /**
     * 创建表输出组件
     * @param truncateTable 清除目标表数据
     * @param tableNameInField 是否是表字段里
     * @param tableNameField 目标表字段名
     */
    public static StepMeta createTableOutput(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String schemaName, int commitSizeInt,
            boolean truncateTable, boolean specifyFields, boolean useBatchUpdate, List<ColumnLink> columns, String tableName,
            boolean tableNameInField, String tableNameField, int x, int y) {
        TableOutputMeta meta = new TableOutputMeta();
        meta.setDatabaseMeta(dbMeta);
        // An empty schema name is stored as null rather than as empty text; the strip below still
        // compares against the argument as passed.
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        meta.setTruncateTable(truncateTable);
        meta.setSpecifyFields(specifyFields);
        meta.setUseBatchUpdate(useBatchUpdate);
        // When tableNameInField is on, the target table is read from the stream field
        // tableNameField on each row; the fixed tableName set above stays in the meta alongside
        // it.
        meta.setTableNameInField(tableNameInField);
        meta.setTableNameField(tableNameField);

        // Field arrays are allocated only for a non-null, non-empty column list; otherwise they
        // are left as the new meta created them, and which stream fields reach the table then
        // depends on specifyFields and the step's own defaults.
        if (null != columns && !columns.isEmpty()) {  
            meta.allocate(columns.size());
            for (int i = 0; i < columns.size(); i++) {
            	ColumnLink column = columns.get(i);
                // Index i pairs table column getTargetField with stream field getSourceField, so
                // the database and stream arrays always have equal length and the same order as
                // columns.
                meta.getFieldDatabase()[i] = column.getTargetField();
                meta.getFieldStream()[i] = column.getSourceField();
            }
        }

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 创建MPP COPY组件
     * @param truncateTable 清除目标表数据
     */
	public static StepMeta createMppCopy(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
			String schemaName, int commitSizeInt, boolean truncateTable, boolean specifyFields, boolean useBatchUpdate,
			List<ColumnLink> columns, String tableName, int x, int y) {
        // Same settings and steps as createTableOutput without the table-name-in-field option:
        // empty schema to null, schema prefix stripped from the table name, and column links
        // copied pairwise only when the list is non-empty.
        MppCopyMeta meta = new MppCopyMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        meta.setTruncateTable(truncateTable);
        meta.setSpecifyFields(specifyFields);
        meta.setUseBatchUpdate(useBatchUpdate);

        if (null != columns && !columns.isEmpty()) {  
            meta.allocate(columns.size());
            for (int i = 0; i < columns.size(); i++) {
            	ColumnLink column = columns.get(i);
                meta.getFieldDatabase()[i] = column.getTargetField();
                meta.getFieldStream()[i] = column.getSourceField();
            }
        }

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Refuses a step name that another step of the transformation already uses. It is called
     * before the old copy of the step with this key is taken out, so a refused save leaves the
     * step and its hops in place.
     */
    public static void checkStepName(TransMeta trans, String stepId, String stepName) {
        // Steps are matched by String.valueOf of their object id, so a step whose id is null is
        // compared as the text "null". Example: saving step "7" under the name "Sort" throws when
        // step "9" already has that name, but passes when only step "7" itself is called "Sort".
        // Steps with a null name never conflict.
        for (StepMeta other : trans.getSteps()) {
            if (!String.valueOf(other.getObjectId()).equals(stepId) && other.getName() != null
                    && other.getName().equals(stepName)) {
                // The unchecked exception carries a Chinese message saying the step name repeats
                // another step's name and must be changed before saving; it stops the caller
                // before any step is removed or added.
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
    }

    /**
     * 步骤连接
     * @param from 开始组件
     * @param to 结束组件
     */
    public static TransHopMeta createTransHop(TransMeta trans,StepMeta from, StepMeta to) {
        // The hop holds the two StepMeta objects themselves, not their names, and is enabled at
        // once; both steps should be ones already added to trans so the hop connects steps the
        // transformation knows.
        TransHopMeta hop = new TransHopMeta();
        hop.setFromStep(from);
        hop.setToStep(to);
        hop.setEnabled(true);
        trans.addTransHop(hop);
        return hop;
    }

    /**
     * 创建错误处理组件
     * @param nrErrorsValuename 导入错误条数名称
     * @param errorDescriptionsValuename 记录错误名称
     * @param errorFieldsValuename 错误字段名称
     * @param errorCodesValuename 错误编码名称
     */
    public static StepErrorMeta createStepErrorMeta(TransMeta trans,StepMeta from, StepMeta to, String nrErrorsValuename, String errorDescriptionsValuename,
            String errorFieldsValuename, String errorCodesValuename) {
        // The four value names become the extra fields added to each diverted row: the error
        // count, the error descriptions, the names of the failing fields and the error codes. Rows
        // that fail in from are sent to to.
        StepErrorMeta errorMeta = new StepErrorMeta(trans, from, to, nrErrorsValuename, errorDescriptionsValuename, errorFieldsValuename,
                errorCodesValuename);
        errorMeta.setEnabled(true);
        // The error meta is stored on the source step, which is where Kettle reads a step's error
        // handling from. No hop is added here; the caller adds the from-to hop separately, for
        // example with createTransHop.
        from.setStepErrorMeta(errorMeta);
        return errorMeta;
    }

    /**
     * 插入或更新
     */
    public static StepMeta createInsertUpdate(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String schemaName, String tableName,
            String commitSizeInt, List<KeyLink> keycolumns, List<ColumnLink> columns, boolean getAllUpdateFields, int x, int y) {
        // Insert-or-update step: rows are looked up by the key columns, inserted when absent and
        // updated when found. Schema handling matches the other database writers: empty schema to
        // null and schema prefix stripped from the table name.
        InsertUpdateMeta meta = new InsertUpdateMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        // getAllUpdateFields is passed through as given; the per-column update flags below are
        // still copied from each ColumnLink.
        meta.setGetAllUpdateFields(getAllUpdateFields);
        // Both lists must be non-null, because allocate reads their sizes before the emptiness
        // checks; an empty key or column list then yields zero-length arrays rather than leaving
        // them unset.
        meta.allocate(keycolumns.size(), columns.size());
        if(!keycolumns.isEmpty()) {
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
        		// Key row i compares table column getTargetField with stream field getSourceField1
        		// through getComparator; getSourceField2 fills the second stream array used by
        		// two-value comparators.
        		meta.getKeyLookup()[i] = key.getTargetField();
        		meta.getKeyStream()[i] = key.getSourceField1();
        		meta.getKeyStream2()[i] = key.getSourceField2();
        		meta.getKeyCondition()[i] = key.getComparator();
        	}
		}
        if(!columns.isEmpty()) {
        	for (int i = 0; i < columns.size(); i++) {
        		ColumnLink column = columns.get(i);
        		meta.getUpdateLookup()[i] = column.getTargetField();
        		meta.getUpdateStream()[i] = column.getSourceField();
        		// A column whose getIsUpdate is false is written when a row is inserted but left
        		// unchanged when an existing row is updated, so the flag decides per column
        		// whether updates touch it.
        		meta.getUpdate()[i] = column.getIsUpdate();
        	}
		}

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 插入/更新
     */
	public static StepMeta createInsertUpdateDelete(TransMeta trans, PluginRegistry plugin, String name,
			DatabaseMeta dbMeta, String schemaName, String tableName, String commitSizeInt, List<KeyLink> keycolumns,
			List<ColumnLink> columns, int x, int y) {
		// Uses the insertupdate2 step meta rather than the one createInsertUpdate builds. There is
		// no all-update-fields switch here, and the column update flags are not read from the
		// links.
		org.pentaho.di.trans.steps.insertupdate2.InsertUpdateMeta meta = new org.pentaho.di.trans.steps.insertupdate2.InsertUpdateMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        // Both key and column arrays are allocated only inside this branch, sized from keycolumns
        // and columns together, so columns must be non-null whenever keycolumns has entries.
        if(null != keycolumns && !keycolumns.isEmpty()) {
            meta.allocate(keycolumns.size(), columns.size());
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
        		meta.getKeyLookup()[i] = key.getTargetField();
        		meta.getKeyStream()[i] = key.getSourceField1();
        		meta.getKeyStream2()[i] = key.getSourceField2();
        		meta.getKeyCondition()[i] = key.getComparator();
        	}
		}
        if(null != columns && !columns.isEmpty()) {
        	for (int i = 0; i < columns.size(); i++) {
        		ColumnLink column = columns.get(i);
        		meta.getUpdateLookup()[i] = column.getTargetField();
        		meta.getUpdateStream()[i] = column.getSourceField();
        		// Every mapped column is marked for update, so each one is written both on insert
        		// and on update of an existing row.
        		meta.getUpdate()[i] = true;
        	}
		}

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
	}

    /**
     * 更新
     */
	public static StepMeta createUpdate(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
			String schemaName, String tableName, String commitSizeInt, List<KeyLink> keycolumns,
			List<ColumnLink> columns, boolean useBatchUpdate, boolean skipLookup, int x, int y) {
        UpdateMeta meta = new UpdateMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        // useBatchUpdate and skipLookup are passed through; skipLookup lets the step update
        // without first reading the matching row.
        meta.setUseBatchUpdate(useBatchUpdate);
        meta.setSkipLookup(skipLookup);
        // The error-ignored flag is always false for steps built here; callers cannot change it
        // through this method.
        meta.setErrorIgnored(false);
        // Both lists must be non-null since their sizes are read before the emptiness checks.
        // Unlike createInsertUpdate, no per-column update flag is copied: every column in columns
        // is an update column.
        meta.allocate(keycolumns.size(), columns.size());
        if(!keycolumns.isEmpty()) {
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
        		// Key row i matches table column getTargetField against stream field
        		// getSourceField1 with getComparator, and getSourceField2 is kept for two-value
        		// comparators.
        		meta.getKeyLookup()[i] = key.getTargetField();
        		meta.getKeyStream()[i] = key.getSourceField1();
        		meta.getKeyStream2()[i] = key.getSourceField2();
        		meta.getKeyCondition()[i] = key.getComparator();
        	}
		}
        if(!columns.isEmpty()) {
        	for (int i = 0; i < columns.size(); i++) {
        		ColumnLink column = columns.get(i);
        		meta.getUpdateLookup()[i] = column.getTargetField();
        		meta.getUpdateStream()[i] = column.getSourceField();
        	}
		}

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
	}

    /**
     * 删除
     */
    public static StepMeta createDelete(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String schemaName, String tableName,
            String commitSizeInt, List<KeyLink> keycolumns, int x, int y) {
        DeleteMeta meta = new DeleteMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        // A delete only needs key conditions. With a null or empty key list nothing is allocated
        // and the meta keeps the arrays it was created with.
        if(null != keycolumns &&!keycolumns.isEmpty()) {
        	meta.allocate(keycolumns.size());
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
        		// Each KeyLink becomes one delete condition at index i: table column
        		// getTargetField compared with stream field getSourceField1 through getComparator,
        		// plus getSourceField2 for two-value comparators.
        		meta.getKeyLookup()[i] = key.getTargetField();
        		meta.getKeyStream()[i] = key.getSourceField1();
        		meta.getKeyStream2()[i] = key.getSourceField2();
        		meta.getKeyCondition()[i] = key.getComparator();
        	}
		}

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 合并后同步组件
     * @param operateField 操作类型字段
     * @param insertField 表示插入的值
     * @param updateField 表示更新的值
     * @param deleteFieldint 表示删除的值
     * @param needSearch 是否执行查询
     */
    public static StepMeta createEpointSynchronizeAfterMerge(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String schemaName, String tableName,
            int commitSizeInt, Boolean useBatchUpdate, List<KeyLink> keycolumns,
            List<ColumnLink> columns, String operateField, String insertField,String updateField,String deleteFieldint,
            boolean needSearch,
            int x, int y) {
    	// Synchronize-after-merge step: each row carries its own action in a stream field, and the
    	// step inserts, updates or deletes accordingly, using the key columns to find existing
    	// rows.
    	EpointSynchronizeAfterMergeMeta meta = new EpointSynchronizeAfterMergeMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        meta.setUseBatchUpdate(useBatchUpdate);
        // keycolumns and columns must both be non-null; their sizes are read by allocate before
        // the emptiness checks, and empty lists give zero-length arrays.
        meta.allocate(keycolumns.size(), columns.size());
        if(!keycolumns.isEmpty()) {
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
        		meta.getKeyLookup()[i] = key.getTargetField();
        		meta.getKeyStream()[i] = key.getSourceField1();
        		meta.getKeyStream2()[i] = key.getSourceField2();
        		meta.getKeyCondition()[i] = key.getComparator();
        	}
        }
        if(!columns.isEmpty()) {
        	for (int i = 0; i < columns.size(); i++) {
        		ColumnLink column = columns.get(i);
        		meta.getUpdateLookup()[i] = column.getTargetField();
        		meta.getUpdateStream()[i] = column.getSourceField();
        		// The per-column update flag comes from the link, so a column flagged false is
        		// written on insert but not changed by an update.
        		meta.getUpdate()[i] = column.getIsUpdate();
        	}
        }
        // operateField names the stream column whose value selects the action; a row whose value
        // equals insertField is inserted, updateField updated and deleteFieldint deleted. Example:
        // with operateField "op" and values "I", "U", "D", a row whose op is "U" takes the update
        // path.
        meta.setOperationOrderField(operateField);
        meta.setOrderInsert(insertField);
        meta.setOrderUpdate(updateField);
        meta.setOrderDelete(deleteFieldint);
        // needSearch controls the lookup before each action;
        // createEpointSynchronizeAfterMergeForCDC further down always turns it on.
        meta.setPerformLookup(needSearch);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 切换条件
     * @param values 每条记录含 caseValue 与 caseTargetStepname
     */
    public static StepMeta createSwitchCase(TransMeta trans,PluginRegistry plugin, String name, String fieldname, int caseValueType,
            boolean isContains, String defaultTargetStepname, List<Record> values, int x, int y) {
    	SwitchCaseMeta meta = new SwitchCaseMeta();
        List<SwitchCaseTarget> caseTargets = new ArrayList<>();
        // Each record adds one case, read from its caseValue and caseTargetStepname keys, in the
        // list's order. The target is only a step name, so each named step must exist in the
        // transformation under exactly that name.
        for (Record rec : values) {
        	SwitchCaseTarget caseTarget = new SwitchCaseTarget();
        	caseTarget.caseValue = rec.getStr("caseValue");
        	caseTarget.caseTargetStepname = rec.getStr("caseTargetStepname");
        	caseTargets.add(caseTarget);
        }
        meta.setFieldname(fieldname);
        // With isContains set, a row matches a case when the field's value contains the case value
        // rather than equals it.
        meta.setContains(isContains);
        // caseValueType is a Kettle value type id; it decides how the case values, stored here as
        // text, are converted before they are compared with the field.
        meta.setCaseValueType(caseValueType);
        meta.setCaseTargets(caseTargets);
        meta.setDefaultTargetStepname(defaultTargetStepname);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    

    public static StepMeta createRandomValue(TransMeta trans, PluginRegistry plugin, String name,
                                             List<Record> fields, int x, int y) {
        RandomValueMeta meta = new RandomValueMeta();
        // Names and type ids are read from each record's fieldName and fieldType keys into two
        // arrays of equal length. getInt's Integer result is unboxed into an int array, so a
        // record whose getInt returns null for fieldType throws NullPointerException.
        String[] fieldName = new String[fields.size()];
        int[] fieldType = new int[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldName[i] = fields.get(i).getStr("fieldName");
            fieldType[i] = fields.get(i).getInt("fieldType");
        }
        meta.setFieldName(fieldName);
        meta.setFieldType(fieldType);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSystemData(TransMeta trans, PluginRegistry plugin, String name, List<Record> fields,
                                            int x, int y) {
        SystemDataMeta meta = new SystemDataMeta();
        // Both arrays are sized from the list first, so an empty list gives a step with no
        // generated fields.
        String[] fieldName = new String[fields.size()];
        SystemDataTypes[] fieldType = new SystemDataTypes[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldName[i] = fields.get(i).getStr("fieldName");
            // get returns the stored object cast to SystemDataTypes on assignment, so each record
            // must already hold the enum value; a plain string there fails with
            // ClassCastException. createSystemData_fordevelop accepts the string form instead.
            fieldType[i] = fields.get(i).get("fieldType");
        }
        meta.setFieldName(fieldName);
        meta.setFieldType(fieldType);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSystemData_fordevelop(TransMeta trans, PluginRegistry plugin, String name,
                                                       List<Record> fields, int x, int y) {
        SystemDataMeta meta = new SystemDataMeta();
        String[] fieldName = new String[fields.size()];
        SystemDataTypes[] fieldType = new SystemDataTypes[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldName[i] = fields.get(i).getStr("fieldName");
            // The fieldType text is turned into the enum with SystemDataTypes.getTypeFromString,
            // so records here can come straight from a text form where the other builder needs
            // enum values.
            fieldType[i] = SystemDataTypes.getTypeFromString(fields.get(i).get("fieldType"));
        }
        meta.setFieldName(fieldName);
        meta.setFieldType(fieldType);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createFilterRows(TransMeta trans, PluginRegistry plugin, String name, String trueStepname,
                                            String falseStepname, Condition condition, int x, int y) {
        // Rows that satisfy condition go to the step named trueStepname and the rest to
        // falseStepname; both are stored as names and resolved against the transformation's steps.
        FilterRowsMeta meta = new FilterRowsMeta();
        meta.setTrueStepname(trueStepname);
        meta.setFalseStepname(falseStepname);
        meta.setCondition(condition);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createDummyTrans(TransMeta trans, PluginRegistry plugin, String name, int x, int y) {
        // The dummy step has no settings and passes rows through unchanged, so it serves as a
        // junction or an end point for hops.
        DummyTransMeta meta = new DummyTransMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSetVariable(TransMeta trans, PluginRegistry plugin, String name,
                                             List<Record> variable, int x, int y) {
        SetVariableMeta meta = new SetVariableMeta();
        // allocate sizes the four per-variable arrays to the record count before they are filled
        // by index; an empty list gives a step that sets no variables.
        meta.allocate(variable.size());
        for (int i = 0; i < variable.size(); i++) {
            meta.getFieldName()[i] = variable.get(i).getStr("fieldName");
            meta.getVariableName()[i] = variable.get(i).getStr("variableName");
            // variableType is Kettle's integer code for the scope the variable is set in, copied
            // unchanged; getInt's result is unboxed, so each record needs this key.
            meta.getVariableType()[i] = variable.get(i).getInt("variableType");
            meta.getDefaultValue()[i] = variable.get(i).getStr("defaultValue");
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createGetVariable(TransMeta trans, PluginRegistry plugin, String name,
                                             GetVariableMeta.FieldDefinition[] variable, int x, int y) {
        GetVariableMeta meta = new GetVariableMeta();
        // allocate sizes the meta for variable.length, and the setter then installs the caller's
        // own definitions, so the step's fields are exactly the ones passed in; variable must be
        // non-null.
        meta.allocate(variable.length);
        meta.setFieldDefinitions(variable);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createGenerateRows(TransMeta trans, PluginRegistry plugin, String name, String rowLimit,
                                              List<Record> variable, int x, int y) {
        RowGeneratorMeta meta = new RowGeneratorMeta();
        // rowLimit is kept as text, so a variable expression can be passed as well as a number.
        meta.setRowLimit(rowLimit);
        // Records here use snake_case keys: field_name, field_type, field_format, field_value and
        // field_nullif, unlike most other record-driven builders in this class.
        if (null != variable && !variable.isEmpty()) {
            meta.allocate(variable.size());
            for (int i = 0; i < variable.size(); i++) {
                meta.getFieldName()[i] = variable.get(i).getStr("field_name");
                meta.getFieldType()[i] = variable.get(i).getStr("field_type");
                meta.getFieldFormat()[i] = variable.get(i).getStr("field_format");
                meta.getValue()[i] = variable.get(i).getStr("field_value");
                // field_nullif sets the empty-string flag, so a field with no value is generated
                // as an empty string rather than null.
                meta.isSetEmptyString()[i] = variable.get(i).getBoolean("field_nullif");
            }
        }
        else {
            // With no records only the name array is set, to an empty array; the step then
            // generates rows with no fields, up to rowLimit.
            meta.setFieldName(new String[] {});
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }


    public static StepMeta createConstant(TransMeta trans, PluginRegistry plugin, String name, List<Record> variable,
                                          int x, int y) {
        ConstantMeta meta = new ConstantMeta();
        // allocate sizes every per-field array to the record count first, so an empty list yields
        // a constant step that adds no fields.
        meta.allocate(variable.size());
        for (int i = 0; i < variable.size(); i++) {
            meta.getFieldName()[i] = variable.get(i).getStr("fieldName");
            meta.getFieldType()[i] = variable.get(i).getStr("fieldType");
            meta.getFieldFormat()[i] = variable.get(i).getStr("fieldFormat");
            meta.getValue()[i] = variable.get(i).getStr("value");
            // Currency, decimal and grouping symbols are blank and length and precision 0 for
            // every constant, so each value is parsed using only its type and format text.
            meta.getCurrency()[i] = "";
            meta.getDecimal()[i] = "";
            meta.getGroup()[i] = "";
            meta.getFieldLength()[i] = 0;
            meta.getFieldPrecision()[i] = 0;
            meta.isEmptyString()[i] = false;
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createExecuteSQL(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
                                            String sql, Boolean executedEachInputRow, Boolean variableReplacementActive, String[] arguments, int x, int y) {
        ExecSQLMeta meta = new ExecSQLMeta();
        // A null argument list becomes an empty array, so the meta is always given an array;
        // arguments name stream fields whose values fill the statement's parameters.
        if (null == arguments) {
            arguments = new String[0];
        }
        meta.setDatabaseMeta(dbMeta);
        meta.setSql(sql);
        // With executedEachInputRow the SQL runs once per incoming row; variableReplacementActive
        // lets variables in the statement be replaced before it runs.
        meta.setExecutedEachInputRow(executedEachInputRow);
        meta.setVariableReplacementActive(variableReplacementActive);
        meta.setArguments(arguments);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createTransSatusLog(TransMeta trans, PluginRegistry plugin, String name, String tableName,
                                               int transStatus, int operateType, List<ColumnLink> columnLinks, int x, int y) {
        TransStatusLogMeta meta = new TransStatusLogMeta();
        meta.setTablename(tableName);
        meta.setTransStatus(transStatus);
        meta.setOperateType(operateType);
        // columnLinks must be non-null; allocate sizes the field and key-flag arrays to its
        // length.
        meta.allocate(columnLinks.size());
        for (int i = 0; i < columnLinks.size(); i++) {
            meta.getFieldName()[i] = columnLinks.get(i).getSourceField();
            // The meta keeps key flags as "Y" or "N" text, so each link's boolean is converted
            // here; a link flagged as a key yields "Y". getIsPk is unboxed, so it must not return
            // null.
            meta.getIsPK()[i] = columnLinks.get(i).getIsPk() ? "Y" : "N";
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSelectValues(TransMeta trans, PluginRegistry plugin, String name,
                                               List<Record> selectVariable, List<Record> deleteVariable,
                                               List<Record> variable, int x, int y) {
        SelectValuesMeta meta = new SelectValuesMeta();
        // Each select record keeps a field by name, optionally renamed, with length and precision;
        // both numbers come from getInt and are unboxed, so records need them.
        SelectValuesMeta.SelectField[] selectFiedls = new SelectValuesMeta.SelectField[selectVariable.size()];
        int i = 0;
        for (Record record : selectVariable) {
            SelectValuesMeta.SelectField select = new SelectValuesMeta.SelectField();
            select.setName(record.getStr("name"));
            select.setRename(record.getStr("rename"));
            select.setLength(record.getInt("length"));
            select.setPrecision(record.getInt("precision"));
            selectFiedls[i] = select;
            i++;
        }
        // Removed fields are listed by name only, from each record's name key.
        String[] deleteName = new String[deleteVariable.size()];
        i = 0;
        for (Record record : deleteVariable) {
            deleteName[i] = record.getStr("name");
            i++;
        }
        // Metadata changes are built from records with lower-case keys such as conversionmask,
        // storagetype and dateformattimezone; each change is created with the parent meta passed
        // to its constructor.
        SelectMetadataChange[] changes = new SelectMetadataChange[variable.size()];
        i = 0;
        for (Record record : variable) {
            SelectMetadataChange metadataChange = new SelectMetadataChange(meta);
            metadataChange.setConversionMask(record.getStr("conversionmask"));
            metadataChange.setName(record.getStr("name"));
            metadataChange.setRename(record.getStr("rename"));
            metadataChange.setStorageType(record.getStr("storagetype"));
            metadataChange.setType(record.getInt("type"));
            // The lenient flag is set only when the record has the key, so a record without it
            // keeps the change's default instead of failing on a missing Boolean.
            if (record.containsKey("dateformatlenient")) {
                metadataChange.setDateFormatLenient(record.getBoolean("dateformatlenient"));
            }
            metadataChange.setDateFormatTimeZone(record.getStr("dateformattimezone"));
            metadataChange.setDateFormatLocale(record.getStr("dateformatlocale"));
            changes[i] = metadataChange;
            i++;
        }
        // The three setters run after allocate, so whatever allocate creates is superseded by the
        // select, delete and change arrays built above; their lengths match the sizes passed to
        // allocate.
        meta.allocate(selectVariable.size(), deleteVariable.size(), variable.size());
        meta.setSelectFields(selectFiedls);
        meta.setDeleteName(deleteName);
        meta.setMeta(changes);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createJavaCode(TransMeta trans, PluginRegistry plugin, String name, String javaCode,
                                          List<ColumnLink> columns, int x, int y) {
        UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();
        // Output fields are declared only for a non-null, non-empty column list; otherwise the
        // meta keeps the fields it was created with.
        if (columns != null && !columns.isEmpty()) {
            List<UserDefinedJavaClassMeta.FieldInfo> newFields = new ArrayList<UserDefinedJavaClassMeta.FieldInfo>(
                    columns.size());
            ColumnLink column = null;

            for (int i = 0; i < columns.size(); i++) {
                column = columns.get(i);
                String fromField = column.getSourceField();
                // Only source fields starting with special_, EPOINTSJZLI_ or EPOINTSJZLU_, or
                // ending with ilename, are declared as outputs of the generated code; the rest are
                // skipped. Example: "special_guid" and "attachfilename" are declared, "title" is
                // not.
                if (!fromField.startsWith("special_") && !fromField.startsWith("EPOINTSJZLI_")
                        && !fromField.startsWith("EPOINTSJZLU_") && !fromField.endsWith("ilename")) {
                    continue;
                }
                // The three insertdate fields are declared as dates and every other kept field as
                // a string, with -1 for length and precision. Example: "EPOINTSJZLI_insertdate"
                // becomes a Date field.
                if ("special_insertdate".equals(fromField) || "EPOINTSJZLI_insertdate".equals(fromField)
                        || "EPOINTSJZLU_insertdate".equals(fromField)) {
                    newFields.add(new UserDefinedJavaClassMeta.FieldInfo(column.getSourceField(),
                            ValueMetaInterface.TYPE_DATE, -1, -1));
                }
                else {
                    newFields.add(new UserDefinedJavaClassMeta.FieldInfo(column.getSourceField(),
                            ValueMetaInterface.TYPE_STRING, -1, -1));
                }
            }
            meta.replaceFields(newFields);
        }
        // A blank javaCode leaves the meta's class definitions untouched. Otherwise the code
        // becomes the only definition, a TRANSFORM_CLASS named "Processor", so it must define the
        // row processing itself.
        if (StringUtil.isNotBlank(javaCode)) {
            List<UserDefinedJavaClassDef> definitions = new ArrayList<UserDefinedJavaClassDef>(1);
            UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                    UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
            definitions.add(def);
            meta.replaceDefinitions(definitions);
        }
        // Every user-defined-class builder in this class sets the clearing-result-fields option to
        // false in the same way.
        meta.setClearingResultFields(false);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 去空格 type 为 1 时用自定义 java 代码去掉全部空格，否则用字符串组件去掉两头的空格 columns 需要去空格的字段
     */
    public static StepMeta createDelBlackSpace(TransMeta trans, PluginRegistry plugin, String name,
                                               List<ColumnLink> columns, String type, int x, int y) {
        UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();
        String javaCode = "";
        // Only the exact string "1" selects generated Java code; any other value, including null,
        // goes to the string operations branch below.
        if ("1".equals(type)) {

            StringBuffer str = new StringBuffer();
            str.append(getHeadJavaCode());
            for (ColumnLink item : columns) {
                // The field name is spliced into the generated code both as a variable name and
                // inside string literals, so javaIdentifier rejects anything that could not be a
                // Java identifier. Example: "order_no" passes, while "order-no" throws
                // IllegalArgumentException and no step is added.
                String field = javaIdentifier(item.getSourceField());
                // For a field "title" this emits: String title=
                // get(Fields.In,"title").getString(r); which reads the field's value from the row
                // being processed.
                str.append("String " + field + "= get(Fields.In,\"" + field
                        + "\").getString(r); \n");
                // Every space character is removed, inner ones too, so "a b c" becomes "abc";
                // blank values are skipped and written back as read.
                str.append("if(StringUtil.isNotBlank(" + field + "))\n{ " + field
                        + " = " + field + ".replace(\" \",\"\");}\n");
                // The cleaned value is written into the output row at the same field name;
                // getEndJavaCode then sends the row on.
                str.append("get(Fields.Out,\"" + field + "\").setValue(r," + field
                        + ");\n");

            }
            str.append(getEndJavaCode());

            javaCode = str.toString();
            if (StringUtil.isNotBlank(javaCode)) {
                List<UserDefinedJavaClassDef> definitions = new ArrayList<UserDefinedJavaClassDef>(1);
                UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                        UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
                definitions.add(def);
                meta.replaceDefinitions(definitions);
            }
            meta.setClearingResultFields(false);
            StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
            step.setLocation(x, y);
            step.setDraw(true);
            trans.addStep(step);
            return step;
        }
        else {

            // Other types trim both ends through the string operations step, so inner spaces
            // survive: "  a b  " becomes "a b".
            return createStringOperation(trans, plugin, name, columns, x, y);
        }
    }

    public static StepMeta createStringOperation(TransMeta trans, PluginRegistry plugin, String name,
                                                 List<ColumnLink> columns, int x, int y) {
        StringOperationsMeta meta = new StringOperationsMeta();
        // Arrays are allocated only for a non-null, non-empty list; otherwise the step has no
        // fields and passes rows through.
        if (null != columns && !columns.isEmpty()) {
            meta.allocate(columns.size());
            for (int i = 0; i < columns.size(); i++) {
                ColumnLink column = columns.get(i);
                // A null link or blank source field leaves slot i empty while later links keep
                // their own index, so the arrays stay aligned with columns.
                if (column != null && StringUtil.isNotBlank(column.getSourceField())) {
                    meta.getFieldInStream()[i] = columns.get(i).getSourceField();
                    // 两头去空格
                    meta.getTrimType()[i] = 3;
                }
            }
        }

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 字符串替换 columns 需要替换的字段 json 转换关系
     * [{"changeFileds":["阿萨斯"],"changeResult":"大"},{"changeFileds":["但是 ","个"],"changeResult":"法els"}]
     */
    public static StepMeta createStrChange(TransMeta trans, PluginRegistry plugin, String name,
                                           List<ColumnLink> columns, String json, int x, int y) {
        UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();

        // The JSON is an array of objects, each holding a list of search strings under
        // changeFileds and one replacement under changeResult, as in the example above; it is
        // mapped onto ChangeLink objects.
        List<ChangeLink> list = JSONObject.parseArray(json, ChangeLink.class);

        String javaCode = "";
        StringBuffer str = new StringBuffer();
        str.append(getHeadJavaCode());
        for (ColumnLink item : columns) {
            // The field name becomes a Java variable in the generated code, so javaIdentifier
            // validates it and throws IllegalArgumentException for a name such as "my field".
            String field = javaIdentifier(item.getSourceField());
            str.append("String " + field + "= get(Fields.In,\"" + field
                    + "\").getString(r); \n");
            // Replacements run only on non-blank values; a blank field is written back as read.
            str.append(" if(StringUtil.isNotBlank(" + field + ")){\n");
            // Rules run in JSON order and each search string in its listed order, so later rules
            // see earlier results. Example with the JSON above and value "阿萨斯但是 ": the first rule
            // gives "大但是 ", then "但是 " is replaced, giving "大法els".
            for (ChangeLink record : list) {
                String[] stringList = record.getChangeFileds();
                for (String s : stringList) {
                    // The search text and the replacement both go through javaLiteral before being
                    // placed between quotes, so quotes, backslashes and control characters in the
                    // JSON stay part of the strings in the generated code. The field is not
                    // escaped because javaIdentifier already limited it to identifier characters.
                    String search = javaLiteral(s);
                    str.append(" if(" + field + ".contains(\"" + search + "\")){\n");

                    // String.replace in the generated code swaps every occurrence of the search
                    // text, not just the first; the contains test only decides whether the replace
                    // runs.
                    str.append(field + "=" + field + ".replace(\"" + search + "\",\""
                            + javaLiteral(record.getChangeResult()) + "\");");

                    str.append("}\n");
                }
            }
            str.append("}\n");

            str.append(" get(Fields.Out,\"" + field + "\").setValue(r," + field
                    + ");\n");
        }
        str.append(getEndJavaCode());

        javaCode = str.toString();
        if (StringUtil.isNotBlank(javaCode)) {
            List<UserDefinedJavaClassDef> definitions = new ArrayList<UserDefinedJavaClassDef>(1);
            UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                    UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
            definitions.add(def);
            meta.replaceDefinitions(definitions);

        }
        meta.setClearingResultFields(false);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Returns the name unchanged when it could be a Java identifier: the first character must pass
     * Character.isJavaIdentifierStart and every later one isJavaIdentifierPart. Null, empty and
     * names such as "2col" or "a b" throw IllegalArgumentException naming the field; letters
     * outside ASCII pass, so "名称" is accepted.
     */
    private static String javaIdentifier(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            throw new IllegalArgumentException("Invalid field name: " + name);
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                throw new IllegalArgumentException("Invalid field name: " + name);
            }
        }
        return name;
    }

    /**
     * Escapes text for use between double quotes in generated Java source, without adding the
     * quotes itself. Backslash, quote, newline, carriage return and tab get their short escapes. A
     * null value becomes the four letters null through String.valueOf.
     */
    private static String javaLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        // Other characters below 0x20 get a three-digit octal escape, so char 1
                        // becomes \001. Three digits cover every such code, and a three-digit
                        // octal escape always ends there, so a digit that follows in the text is
                        // not absorbed into it.
                        sb.append(String.format("\\%03o", (int) c));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public static StepMeta createStrReplace(TransMeta trans, PluginRegistry plugin, String name, List<Record> variable,
                                            int x, int y) {
        ReplaceStringMeta meta = new ReplaceStringMeta();
        meta.allocate(variable.size());
        for (int i = 0; i < variable.size(); i++) {
            meta.getFieldInStream()[i] = variable.get(i).getStr("inputfield");
            meta.getFieldOutStream()[i] = variable.get(i).getStr("outputfield");
            // The four numeric flags are parsed from text with Integer.valueOf, so each record
            // must hold them as digit strings; a missing or non-numeric value throws
            // NumberFormatException and no step is added.
            meta.getUseRegEx()[i] = Integer.valueOf(variable.get(i).getStr("isRegularExpression"));
            meta.getReplaceString()[i] = variable.get(i).getStr("search");
            meta.getReplaceByString()[i] = variable.get(i).getStr("replacevalue");
            // Only a stored value equal to the string "1" sets the empty-string flag; get returns
            // the stored object, so an Integer 1 does not match.
            meta.isSetEmptyString()[i] = "1".equals(variable.get(i).get("isnull"));
            // replacefield names a stream field whose value is used as the replacement, alongside
            // the fixed replacevalue text.
            meta.getFieldReplaceByString()[i] = variable.get(i).getStr("replacefield");
            meta.getWholeWord()[i] = Integer.valueOf(variable.get(i).getStr("iswholewordmatching"));
            meta.getCaseSensitive()[i] = Integer.valueOf(variable.get(i).getStr("iscasesensitive"));
            meta.isUnicode()[i] = Integer.valueOf(variable.get(i).getStr("isunicode"));
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }


    /**
     * 生成字段转换步骤并加入trans
     * type:1、大写转换；2、小写转换；3、首字母大写；4、阿拉伯数字转汉字；5、汉字数字转阿拉伯数字
     * 
     * @param trans
     * @param plugin
     * @param name
     * @param columns
     * @param type
     * @param x
     * @param y
     * @return
     */
    public static StepMeta createCaseChange(TransMeta trans, PluginRegistry plugin, String name,
            List<ColumnLink> columns, String type, int x, int y) {
        // Types "1", "2" and "3" use the built-in string operations step further down; every other
        // type builds a user-defined Java class, and only "4" and "5" put code into it.
        if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type)) {
            UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();
            String javaCode = "";
            if ("4".equals(type)) {
                StringBuffer str = new StringBuffer();
                str.append(getHeadJavaCode());
                int index = 0;
                for (ColumnLink item : columns) {
                    // Variables are named field0, field1 and so on, and the field name appears
                    // only as an escaped string literal, so any field name works here, with no
                    // identifier check as in createDelBlackSpace.
                    String var = "field" + index++;
                    String field = toJavaStringLiteral(item.getSourceField());
                    str.append("String " + var + "= get(Fields.In," + field + ").getString(r); \n");
                    str.append(" if(StringUtil.isNotBlank(" + var + ")){ \n");
                    str.append("  try{ \n");
                    // Integer.valueOf in the generated code throws for non-numeric text or values
                    // beyond int range; the catch logs an error and the field keeps its original
                    // text.
                    str.append(" " + var + " = int2chineseNum(Integer.valueOf(" + var + "));\n");
                    str.append(" }catch(Exception e){ \n");
                    str.append(" logError(\"阿拉伯数字转汉字出现异常,输入值不为数字\");\n");
                    str.append(" }\n}\n");
                    str.append(" get(Fields.Out," + field + ").setValue(r," + var + ");\n");
                }
                str.append(getEndJavaCode());
                // The helper is appended after getEndJavaCode closes processRow, so it becomes a
                // separate method of the generated class rather than part of the row loop.
                str.append("public  String int2chineseNum(Integer src) { \n");
                str.append(
                        "  final String num[] = {\"零\", \"一\", \"二\", \"三\", \"四\", \"五\", \"六\", \"七\", \"八\", \"九\"};\n");
                // unit[count] is the place name for the digit count positions from the right,
                // restarting after 万 and 亿; twelve entries cover more than the ten digits an int
                // can have.
                str.append(
                        "  final String unit[] = {\"\", \"十\", \"百\", \"千\", \"万\", \"十\", \"百\", \"千\", \"亿\", \"十\", \"百\", \"千\"};\n");
                str.append("  String dst = \"\";\n");
                str.append("  int count = 0;\n");
                // A value of 0, or a negative one, skips the loop and yields an empty string
                // rather than 零.
                str.append(" while(src > 0) { \n");
                // Digits are taken from the right, each with its place name. Example: 105 builds
                // "五", then "零十五", then "一百零十五", which the cleanup below turns into "一百零五".
                str.append("  dst = (num[src % 10] + unit[count]) + dst;\n");
                str.append("  src = src / 10; \n");
                str.append("  count++;\n");
                str.append(" }\n");
                // The cleanup collapses zero places. Example: 10010 first builds "一万零千零百一十零"; 零
                // before 千, 百 or 十 becomes 零, runs of 零 shrink to one, and a trailing 零 is
                // dropped, giving "一万零一十".
                str.append(
                        " return dst.replaceAll(\"零[千百十]\", \"零\").replaceAll(\"零+万\", \"万\").replaceAll(\"零+亿\", \"亿\").replaceAll(\"亿万\", \"亿零\").replaceAll(\"零+\", \"零\").replaceAll(\"零$\", \"\");\n");
                str.append(" }\n");
                javaCode = str.toString();
            }
            else if ("5".equals(type)) {
                StringBuffer str = new StringBuffer();
                str.append(getHeadJavaCode());
                int index = 0;
                for (ColumnLink item : columns) {
                    String var = "field" + index++;
                    String field = toJavaStringLiteral(item.getSourceField());
                    // The value is read with getString, so the numeral text is parsed whatever the
                    // field's declared type.
                    str.append("String " + var + "= get(Fields.In," + field + ").getString(r); \n");
                    str.append("if(StringUtil.isNotBlank(" + var + ")){ \n");
                    // A blank input skips this block and leaves the field as read. Otherwise the
                    // field receives the parsed number as a string, not the original text.
                    str.append(" int " + var + "_num = getIntegerByNumberStr(" + var + ");\n");
                    // The parsed number is written back as text, so the field keeps a string type
                    // but now holds digits.
                    str.append(" get(Fields.Out," + field + ").setValue(r,String.valueOf(" + var + "_num));\n");
                    str.append("}\n");
                }
                str.append(getEndJavaCode());
                // Splits the text at 亿 and then at 万, converts each group below ten thousand with
                // getPart and scales the groups by 10^8 and 10^4. Example: "一万二千三百" gives
                // getPart("一") = 1 times 10000, then getPart("二千三百") = 2300, total 12300.
                str.append("public static int getIntegerByNumberStr(String numberStr) {\n");
                str.append(" int sum = 0;\n");
                str.append("if(StringUtil.isBlank(numberStr)){ \n");
                str.append("  return sum;\n");
                str.append("}\n");
                str.append("if (numberStr.indexOf(\"亿\") > 0) { \n");
                str.append(
                        " String currentNumberStr = numberStr.substring(0, numberStr.indexOf(\"亿\")); \n");
                str.append(" int currentNumber = getPart(currentNumberStr);\n");
                // sum is an int and Math.pow returns a double; the compound += narrows the result
                // back to int without a cast.
                str.append(" sum += currentNumber * Math.pow(10, 8);\n");
                str.append(" numberStr = numberStr.substring(numberStr.indexOf(\"亿\") + 1); \n");
                str.append("}\n");
                str.append("if (numberStr.indexOf(\"万\") > 0) {\n");
                str.append(
                        " String currentNumberStr = numberStr.substring(0, numberStr.indexOf(\"万\")); \n");
                str.append(" int currentNumber = getPart(currentNumberStr);\n");
                str.append(" sum += currentNumber * Math.pow(10, 4);\n");
                str.append(
                        " numberStr = numberStr.substring(numberStr.indexOf(\"万\") + 1);\n");
                str.append("} \n");
                str.append("if(StringUtil.isNotBlank(numberStr)) {\n");
                str.append(" int currentNumber = getPart(numberStr); \n");
                str.append(" sum += currentNumber;\n");
                str.append("}\n");
                str.append("return sum;\n");
                str.append("} \n");
                // Converts one group below ten thousand: 零 is removed first, then the digits
                // before 千, 百 and 十 are scaled by 1000, 100 and 10, and the remaining digit is
                // added. Example: "二千三百" gives 2000 plus 300.
                str.append("public static int getPart(String testNumber) {\n");
                str.append(" int sum = 0;\n");
                str.append("if(StringUtil.isBlank(testNumber)){ \n");
                str.append("  return sum;\n");
                str.append("}\n");
                str.append("testNumber = testNumber.replaceAll(\"零\",\"\");\n");
                str.append("if (testNumber.indexOf(\"千\") > 0) {\n");
                str.append(
                        " String currentNumberStr = testNumber.substring(0, testNumber.indexOf(\"千\"));\n");
                str.append(
                        " sum +=getBit(currentNumberStr) * Math.pow(10, 3);\n");
                str.append(
                        " testNumber = testNumber.substring(testNumber.indexOf(\"千\") + 1);\n");
                str.append("}\n");
                str.append("if (testNumber.indexOf(\"百\") > 0) {\n");
                str.append(
                        " String currentNumberStr = testNumber.substring(0, testNumber.indexOf(\"百\"));\n");
                str.append(" sum += getBit(currentNumberStr) * Math.pow(10, 2);\n");
                str.append(
                        "  testNumber = testNumber.substring(testNumber.indexOf(\"百\") + 1);\n");
                str.append("}\n");
                // A leading 十 gets an implied 一, so "十五" is read as "一十五", which gives 10 plus 5 =
                // 15.
                str.append("if (testNumber.indexOf(\"十\") == 0) {\n");
                str.append("  testNumber = \"一\" + testNumber;\n");
                str.append("}\n");
                str.append("if (testNumber.indexOf(\"十\") > 0) {\n");
                str.append(
                        " String currentNumberStr = testNumber.substring(0, testNumber.indexOf(\"十\"));\n");
                str.append(" sum += getBit(currentNumberStr) * Math.pow(10, 1);\n");
                str.append(
                        " testNumber = testNumber.substring(testNumber.indexOf(\"十\") + 1);\n");
                str.append("}\n");
                str.append("if(StringUtil.isNotBlank(testNumber)) {\n");
                // 零 is stripped at the start of getPart, so the digit after a 千 or 百 counts alone.
                // Example: "一千零五" parses to 1005.
                str.append(
                        " sum +=getBit(testNumber.replaceAll(\"零\",\"\"));\n");
                str.append("}\n");
                str.append("return sum ;\n");
                str.append("}\n");
                // Maps a single numeral character to its digit; any other text, including a
                // multi-character string or 零, returns 0, so unknown characters add nothing to the
                // sum.
                str.append("public static int getBit(String replaceNumber) {\n");
                str.append(" switch (replaceNumber) {\n");
                str.append("   case \"一\":\n");
                str.append("      return 1;\n");
                str.append("   case \"二\":\n");
                str.append("      return 2;\n");
                str.append("   case \"三\":\n");
                str.append("      return 3;\n");
                str.append("   case \"四\":\n");
                str.append("      return 4;\n");
                str.append("   case \"五\":\n");
                str.append("      return 5;\n");
                str.append("   case \"六\":\n");
                str.append("      return 6;\n");
                str.append("   case \"七\":\n");
                str.append("      return 7;\n");
                str.append("   case \"八\":\n");
                str.append("      return 8;\n");
                str.append("   case \"九\":\n");
                str.append("      return 9;\n");
                str.append("   case \"零\":\n");
                str.append("      return 0;\n");
                str.append("   default:\n");
                str.append("      return 0;\n");
                str.append("}\n");
                str.append("}\n");

                javaCode = str.toString();
            }
            // For a type other than "1" to "5", javaCode stays empty, no definition is installed
            // and the step is added with the meta's default definitions.
            if (StringUtil.isNotBlank(javaCode)) {
                List<UserDefinedJavaClassDef> definitions = new ArrayList<>(1);
                UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                        UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
                definitions.add(def);
                meta.replaceDefinitions(definitions);
            }
            meta.setClearingResultFields(false);
            StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
            step.setLocation(x, y);
            step.setDraw(true);
            trans.addStep(step);
            return step;
        }

        else {
            StringOperationsMeta meta = new StringOperationsMeta();
            if (null != columns && !columns.isEmpty()) {
                // 字符转换字段配置
                meta.allocate(columns.size());
                // 设置字段属性
                for (int i = 0; i < columns.size(); i++) {
                    ColumnLink column = columns.get(i);
                    // A null link or blank source field leaves slot i unset while later slots keep
                    // their index.
                    if (column != null && StringUtil.isNotBlank(column.getSourceField())) {
                        meta.getFieldInStream()[i] = columns.get(i).getSourceField();
                        // 解析字段转换方式 1:大写转换(upper)、2:小写转换(lower)、3:首字母大写(initcap)
                        if ("1".equals(type)) {
                            // The step's case codes differ from the type codes: type "1" stores 2
                            // and type "2" stores 1 in the lower/upper array, while type "3" uses
                            // the separate init-cap array.
                            meta.getLowerUpper()[i] = 2;
                        }
                        else if ("2".equals(type)) {
                            meta.getLowerUpper()[i] = 1;
                        }
                        else if ("3".equals(type)) {
                            meta.getInitCap()[i] = 1;
                        }
                    }
                    // 其他属性默认
                }
            }
            StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
            step.setLocation(x, y);
            step.setDraw(true);
            trans.addStep(step);
            return step;
        }
    }

    public static StepMeta createDateChange(TransMeta trans, PluginRegistry plugin, String name,
            String[] fieldName, String[] format, int x, int y) {
        // fieldName and format are parallel arrays, the format at index i applying to the field at
        // index i; their lengths are not compared here.
        DateChangeMeta meta = new DateChangeMeta();
        meta.setFormat(format);
        meta.setFieldName(fieldName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Writes the imports and the opening of processRow for generated user-defined-class steps. The
     * generated method reads one row, signals the end of output and returns false when none is
     * left, and otherwise widens the row with createOutputRow before the caller appends per-field
     * code. The StringUtil import is what the per-field code's isNotBlank calls rely on.
     */
    private static StringBuffer getHeadJavaCode() {
        StringBuffer code = new StringBuffer();
        code.append("import java.util.regex.Matcher;\n");
        code.append("import java.util.regex.Pattern;\n");
        code.append("import java.util.Date;\n");
        code.append("import java.text.DateFormat;\n");
        code.append("import java.text.SimpleDateFormat;\n");
        code.append("import java.text.ParseException;\n");
        code.append("import java.util.HashMap;\n");
        code.append("import java.util.Map;\n");
        code.append("import java.util.UUID;\n");
        code.append("import com.quaralia.core.utils.string.StringUtil;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.HTTPClientThread;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.TransStatusLogMeta;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.TransStatusLogData;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.TransStatus;\n");
        code.append("import com.quaralia.core.utils.json.JsonUtil;\n");
        code.append("import org.pentaho.di.core.util.EnvUtil;\n");
        code.append("import java.util.ArrayList; \n");
        code.append("import java.util.List; \n");
        code.append("import org.apache.commons.lang3.time.DateUtils;\n");
        code.append(
                "public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException\n");
        code.append("{\n");
        // The first-row block only clears the flag; no setup runs there in generated code.
        code.append("if (first){\n");
        code.append("first = false;\n");
        code.append("}\n");
        code.append("Object[] r = getRow();\n");
        code.append("if (r == null) {\n");
        code.append("setOutputDone();\n");
        code.append("return false;\n");
        code.append("}\n");
        // createOutputRow resizes the row to the output row meta, so fields declared for output
        // have slots that get(Fields.Out, ...).setValue can fill.
        code.append("r = createOutputRow(r, data.outputRowMeta.size());\n");
        code.append("\n");

        return code;
    }

    /**
     * Returns text as a complete quoted Java literal. Backslash and quote get a backslash, and
     * every control character below 0x20, plus DEL, becomes a three-digit octal escape, newline
     * included, so a real line break becomes \012. A null value becomes "null" in quotes.
     */
    private static String toJavaStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') {
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\%03o", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Closes processRow by sending the row on and returning true so the step asks for the next
     * row; it must follow the head and the per-field code, and helper methods may only be appended
     * after it.
     */
    private static StringBuffer getEndJavaCode() {
        StringBuffer code = new StringBuffer();
        code.append("putRow(data.outputRowMeta, r);\n");
        code.append("return true;\n");
        code.append("}\n");
        return code;
    }

    public static StepMeta createValueMapperMeta(TransMeta trans, PluginRegistry plugin, String name,
            String sourceFiledName, String targetFiledName, String nonMatchDefault,
            List<ValueMapperLink> mapperlink, int x, int y) {
        ValueMapperMeta meta = new ValueMapperMeta();
        meta.setFieldToUse(sourceFiledName);
        meta.setTargetField(targetFiledName);
        meta.setNonMatchDefault(nonMatchDefault);
        // allocate sizes the source and target value arrays to the link count; mapperlink must be
        // non-null.
        meta.allocate(mapperlink.size());
        for (int i = 0; i < mapperlink.size(); i++) {
            // Blank source values are stored as null rather than as empty text, while target
            // values are copied as given.
            meta.getSourceValue()[i] = StringUtil.isBlank(mapperlink.get(i).getSourceFieldValue())
                    ? null
                    : mapperlink.get(i).getSourceFieldValue();
            meta.getTargetValue()[i] = mapperlink.get(i).getTargetFieldValue();
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createUniqueRowsMeta(TransMeta trans, PluginRegistry plugin, String name,
            List<ColumnLink> columns, int x, int y) {
        // Every column link becomes a compare field with case-sensitive comparison;
        // createUniqueRows below offers row counting, duplicate rejection and per-field case
        // settings.
        UniqueRowsMeta meta = new UniqueRowsMeta();
        meta.allocate(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            meta.getCompareFields()[i] = columns.get(i).getSourceField();
            meta.getCaseInsensitive()[i] = false;
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createEpointRestMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String httpMethod, String bodyField,
            String applicationType, String resultFieldName, String[] headerField,
            String[] headerName, String[] parameterField, String[] parameterName,
            String pageSizeField, String indexField, int x, int y) {
        EpointRestMeta meta = new EpointRestMeta();
        // Exactly one of the fixed URL and the URL field is set, chosen by urlInField. Example:
        // urlInField true with urlField "api_url" reads each row's address from that column and
        // leaves the fixed URL unset.
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        meta.setMethod(httpMethod);
        meta.setApplicationType(applicationType);
        meta.setBodyField(bodyField);
        // The index and page-size fields are set only by this REST builder; the other REST
        // builders below take the same settings without paging.
        meta.setIndexField(indexField);
        meta.setPageSizeField(pageSizeField);
        meta.setFieldName(resultFieldName);
        // Headers and parameters are parallel arrays: headerField[i] names the stream column whose
        // value is sent under headerName[i], and parameterField and parameterName pair up the same
        // way.
        meta.setHeaderField(headerField);
        meta.setHeaderName(headerName);
        meta.setParameterField(parameterField);
        meta.setParameterName(parameterName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createOkHttpRestMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String httpMethod, String bodyField,
            String applicationType, String resultFieldName, String[] headerField,
            String[] headerName, String[] parameterField, String[] parameterName, int x, int y) {
        // Same settings as createEpointRestMeta without the paging fields, stored on the
        // OkhttpRestMeta plugin.
        OkhttpRestMeta meta = new OkhttpRestMeta();
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        meta.setMethod(httpMethod);
        meta.setApplicationType(applicationType);
        meta.setBodyField(bodyField);
        meta.setFieldName(resultFieldName);
        meta.setHeaderField(headerField);
        meta.setHeaderName(headerName);
        meta.setParameterField(parameterField);
        meta.setParameterName(parameterName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createHttpClientMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String fieldName, String[] headerField,
            String[] headerParameter, String[] argumentField, String[] argumentParameter,
            String socketTimeout, String connectionTimeout, String closeIdleConnectionsTime,
            String encoding, String proxyHost, String proxyPort, String httpLogin,
            String httpPassword, String resultCodeFieldName, String responseTimeFieldName,
            String responseHeaderFieldName, int x, int y) {
        // Kettle's HTTP client step: headers and query arguments come as parallel arrays of stream
        // fields and names, and timeouts, proxy port and idle-close time are passed as strings
        // because the meta stores them that way.
        HTTPMeta meta = new HTTPMeta();
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        // fieldName is the output field that receives the response body; the result code, response
        // time and response header field names set below add further output fields.
        meta.setFieldName(fieldName);
        meta.setHeaderField(headerField);
        meta.setHeaderParameter(headerParameter);
        meta.setArgumentField(argumentField);
        meta.setArgumentParameter(argumentParameter);
        meta.setSocketTimeout(socketTimeout);
        meta.setConnectionTimeout(connectionTimeout);
        meta.setCloseIdleConnectionsTime(closeIdleConnectionsTime);
        meta.setEncoding(encoding);
        meta.setProxyHost(proxyHost);
        meta.setProxyPort(proxyPort);
        meta.setHttpLogin(httpLogin);
        meta.setHttpPassword(httpPassword);
        meta.setResultCodeFieldName(resultCodeFieldName);
        meta.setResponseHeaderFieldName(responseHeaderFieldName);
        meta.setResponseTimeFieldName(responseTimeFieldName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createRestMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String httpMethod, String bodyField,
            String applicationType, String resultFieldName, String[] headerField,
            String[] headerName, String[] parameterField, String[] parameterName, int x, int y) {
        // Kettle's own REST step, filled with the same arguments as createOkHttpRestMeta; the URL
        // comes from a field or a fixed value, never both.
        RestMeta meta = new RestMeta();
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        meta.setMethod(httpMethod);
        meta.setBodyField(bodyField);
        meta.setApplicationType(applicationType);
        meta.setFieldName(resultFieldName);
        meta.setHeaderField(headerField);
        meta.setHeaderName(headerName);
        meta.setParameterField(parameterField);
        meta.setParameterName(parameterName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }


    /**
     * 遍历Json的输入组件
     */
    public static StepMeta createEpointJsonInputMeta(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String fieldName,
            List<ColumnLink> columnLinks,
            int x,
            int y)
    {
        // create Meta
        EpointJsonInputMeta meta = new EpointJsonInputMeta();

        // File names are not added as a field, and reading from a field makes the step parse JSON
        // held in the stream field fieldName rather than read files.
        meta.setIncludeFilename(false);

        meta.setInFields(true);
        meta.setFieldValue(fieldName);

        // init input fields
        EpointJsonInputField[] jsonInputField = new EpointJsonInputField[columnLinks.size()];
        for (int i = 0; i < columnLinks.size(); i++) {
            // A blank source type defaults to "String". The link's target field names the output
            // column and its source field holds the JSON path, for example target "city" with
            // source "$.addr.city".
            String type = columnLinks.get(i).getSourceType();
            if (StringUtil.isBlank(type)) {
                type = "String";
            }
            jsonInputField[i] = new EpointJsonInputField(columnLinks.get(i).getTargetField());
            jsonInputField[i].setName(columnLinks.get(i).getTargetField());
            jsonInputField[i].setPath(columnLinks.get(i).getSourceField());
            jsonInputField[i].setType(type);
            // The link's time format becomes the field format, used when the type is a date.
            jsonInputField[i].setFormat(columnLinks.get(i).getTimeFormat());

        }
        meta.setInputFields(jsonInputField);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);

        return step;
    }

    /**
     * 日志组件
     */
    public static StepMeta createStepsMetricsMeta(TransMeta trans,
            PluginRegistry plugin,
            String name,
            List<Record> steps,
            int x,
            int y)
    {
        // create Meta
        StepsMetricsMeta meta = new StepsMetricsMeta();
        meta.allocate(steps.size());
        for (int i = 0; i < steps.size(); i++) {
            meta.getStepName()[i] = steps.get(i).getStr("name");
            // Each listed step is monitored as copy "0" and marked not required, so only the first
            // copy of each named step is reported.
            meta.getStepCopyNr()[i] = "0";
            meta.getStepRequired()[i] = "N";
        }
        // The output column names are fixed labels, mostly in Chinese, for step name, step id,
        // input, output, read, updated, written and rejected row counts and duration; steps
        // downstream must use these exact names.
        meta.setStepNameFieldName("步骤名称");
        meta.setStepIdFieldName("Step id");
        meta.setStepLinesInputFieldName("输入行数");
        meta.setStepLinesOutputFieldName("输出行数");
        meta.setStepLinesReadFieldName("读取行数");
        meta.setStepLinesUpdatedFieldName("更新行数");
        meta.setStepLinesWrittenFieldName("写行数");
        meta.setStepLinesErrorsFieldName("舍弃行数");
        meta.setStepSecondsFieldName("持续时间");

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);

        return step;
    }

    /**
     * 脚本数值组件
     */
    public static StepMeta createScriptValuesMetaMod(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String script,
            List<Record> record,
            int x,
            int y)
    {
        // create Meta
        ScriptValuesMetaMod meta = new ScriptValuesMetaMod();

        // The whole script is held as a single entry named "Script 1"; setCompatible(false) below
        // runs it in the step's non-compatibility mode.
        ScriptValuesScript[] jsScripts = new ScriptValuesScript[1];
        ScriptValuesScript jsScript = new ScriptValuesScript(0, "Script 1", script);
        jsScripts[0] = jsScript;
        meta.setJSScripts(jsScripts);

        meta.allocate(record.size());
        meta.setCompatible(false);
        for (int i = 0; i < record.size(); i++) {
            meta.getFieldname()[i] = record.get(i).getStr("name");
            meta.getRename()[i] = record.get(i).getStr("rename");
            // Each record declares an output field: name, new name and a type name that
            // ValueMetaFactory converts to Kettle's numeric type id.
            meta.getType()[i] = ValueMetaFactory.getIdForValueMeta(record.get(i).getStr("type"));

        }

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);

        return step;
    }

    public static StepMeta createHdfsFormatMeta(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String path,
            String split,
            String newline,
            int x,
            int y)
    {
        HdfsFormatMeta meta = new HdfsFormatMeta();

        // Path, field separator and line separator are stored as given; no defaults are filled in.
        meta.setPath(path);
        meta.setSplit(split);
        meta.setNewline(newline);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);

        return step;
    }

    public static StepMeta createRowsToResult(TransMeta trans,
            PluginRegistry plugin,
            String name,
            int x,
            int y)
    {
        // No settings: the step hands its rows to the transformation's result, where a later job
        // entry or a rows-from-result step can read them.
        RowsToResultMeta meta = new RowsToResultMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createRowsFromResult(TransMeta trans,
            PluginRegistry plugin,
            String name,
            List<Record> result,
            int x,
            int y)
    {
        RowsFromResultMeta meta = new RowsFromResultMeta();
        // Declares the layout of rows read back from a previous result, using keys fieldname,
        // fieldType, fieldLength and fieldPrecision; the three numbers are unboxed, so every
        // record needs them.
        meta.allocate(result.size());
        for (int i = 0; i < result.size(); i++) {
            meta.getFieldname()[i] = result.get(i).getStr("fieldname");
            meta.getType()[i] = result.get(i).getInt("fieldType");
            meta.getLength()[i] = result.get(i).getInt("fieldLength");
            meta.getPrecision()[i] = result.get(i).getInt("fieldPrecision");

        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createUniqueRows(TransMeta trans,
            PluginRegistry plugin,
            String name,
            boolean isCountRows,
            String countField,
            boolean isRejectDuplicateRow,
            String errorDescription,
            List<Record> compareColumn,
            int x,
            int y)
    {
        UniqueRowsMeta meta = new UniqueRowsMeta();
        meta.setCountRows(isCountRows);
        // A null countField or errorDescription leaves the meta's default in place rather than
        // storing null.
        if (countField != null) {
            meta.setCountField(countField);
        }
        meta.setRejectDuplicateRow(isRejectDuplicateRow);
        if (errorDescription != null) {
            meta.setErrorDescription(errorDescription);
        }
        meta.allocate(compareColumn.size());
        for (int i = 0; i < compareColumn.size(); i++) {
            meta.getCompareFields()[i] = compareColumn.get(i).getStr("compareFields");
            // Each compare field carries its own case setting, read from the caseInsensitive key.
            meta.getCaseInsensitive()[i] = compareColumn.get(i).getBoolean("caseInsensitive");

        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSplitFieldToRows(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String splitField,
            String delimiter,
            boolean isDelimiterRegex,
            String newFieldname,
            boolean includeRowNumber,
            String rowNumberField,
            boolean resetRowNumber,
            int x,
            int y)
    {
        SplitFieldToRowsMeta meta = new SplitFieldToRowsMeta();
        meta.setSplitField(splitField);
        meta.setDelimiter(delimiter);
        // With isDelimiterRegex the delimiter is treated as a regular expression, so "[,;]" splits
        // "a,b;c" into three rows.
        meta.setDelimiterRegex(isDelimiterRegex);
        meta.setNewFieldname(newFieldname);
        meta.setIncludeRowNumber(includeRowNumber);
        // A null row number field keeps the meta's default name instead of storing null.
        if (rowNumberField != null) {
            meta.setRowNumberField(rowNumberField);
        }
        meta.setResetRowNumber(resetRowNumber);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createMergeJoin(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String joinType,
            List<Record> keyFieldsList1,
            List<Record> keyFieldsList2,
            String firstPreStep,
            String secondPreStep,
            int x,
            int y)
    {
        MergeJoinMeta meta = new MergeJoinMeta();
        StepIOMetaInterface ioMeta = meta.getStepIOMeta();
        List<StreamInterface> infoStreams = ioMeta.getInfoStreams();
        // The two inputs are bound by looking up the predecessor steps by name in trans, so both
        // must be added first; findStep gives null for an unknown name and that stream is then
        // left without a step. Stream 0 is the first input and stream 1 the second.
        infoStreams.get(0).setStepMeta(trans.findStep(firstPreStep));
        infoStreams.get(1).setStepMeta(trans.findStep(secondPreStep));
        meta.setStepIOMeta(ioMeta);
        meta.setJoinType(joinType);
        // keyFields1[i] of the first input is matched with keyFields2[i] of the second, so both
        // lists should have the same length and order, and both inputs must arrive sorted on these
        // keys.
        meta.allocate(keyFieldsList1.size(), keyFieldsList2.size());
        for (int i = 0; i < keyFieldsList1.size(); i++) {
            meta.getKeyFields1()[i] = keyFieldsList1.get(i).getStr("keyFields1");
        }
        for (int i = 0; i < keyFieldsList2.size(); i++) {
            meta.getKeyFields2()[i] = keyFieldsList2.get(i).getStr("keyFields2");
        }

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSortRows(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String prefix,
            String directory,
            String sortSize,
            String freeMemoryLimit,
            boolean compressFiles,
            boolean onlyPassingUniqueRows,
            List<Record> sortField,
            int x,
            int y)
    {
        SortRowsMeta meta = new SortRowsMeta();
        meta.setDirectory(directory);
        meta.setPrefix(prefix);
        // Sort size and free-memory limit are passed as text; directory and prefix name the
        // temporary files used when rows do not fit in memory.
        meta.setSortSize(sortSize);
        meta.setFreeMemoryLimit(freeMemoryLimit);
        meta.setCompressFiles(compressFiles);
        meta.setOnlyPassingUniqueRows(onlyPassingUniqueRows);
        // Each record gives one sort key with fieldName, ascending, caseSensitive,
        // collator_enabled, collator_strength and presorted; the boolean and int values are
        // unboxed, so records need every key.
        meta.allocate(sortField.size());
        for (int i = 0; i < sortField.size(); i++) {
            meta.getFieldName()[i] = sortField.get(i).getStr("fieldName");
            meta.getAscending()[i] = sortField.get(i).getBoolean("ascending");
            meta.getCaseSensitive()[i] = sortField.get(i).getBoolean("caseSensitive");
            meta.getCollatorEnabled()[i] = sortField.get(i).getBoolean("collator_enabled");
            meta.getCollatorStrength()[i] = sortField.get(i).getInt("collator_strength");
            meta.getPreSortedField()[i] = sortField.get(i).getBoolean("presorted");
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createJsonInput(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String fieldValue,
            boolean isAFile,
            boolean inFields,
            String[] fileName,
            boolean readurl,
            boolean removeSourceField,
            boolean isIgnoreEmptyFile,
            boolean doNotFailIfNoFile,
            boolean ignoreMissingPath,
            boolean defaultPathLeafToNull,
            boolean includeRowNumber,
            String rowNumberField,
            List<Record> jsonFieldList,
            String shortFileNameField,
            String extensionField,
            String pathField,
            String sizeField,
            String hiddenField,
            String lastModificationDateField,
            String uriField,
            String rootUriField,
            int x,
            int y)
    {
        JsonInputMeta meta = new JsonInputMeta();
        // fileName must be non-null because its length sizes the file arrays; a caller reading
        // from a field passes an empty array.
        meta.allocate(fileName.length, jsonFieldList.size());
        meta.setInFields(inFields);
        meta.setFieldValue(fieldValue);
        meta.setIsAFile(isAFile);
        meta.setFileName(fileName);
        meta.setReadUrl(readurl);
        meta.setRemoveSourceField(removeSourceField);
        meta.setIgnoreEmptyFile(isIgnoreEmptyFile);
        meta.setDoNotFailIfNoFile(doNotFailIfNoFile);
        meta.setIgnoreMissingPath(ignoreMissingPath);
        meta.setDefaultPathLeafToNull(defaultPathLeafToNull);
        meta.setIncludeRowNumber(includeRowNumber);
        meta.setRowNumberField(rowNumberField);
        JsonInputField[] inputFields = new JsonInputField[jsonFieldList.size()];
        for (int i = 0; i < jsonFieldList.size(); i++) {
            JsonInputField jsonInputField = new JsonInputField();
            jsonInputField.setName(jsonFieldList.get(i).getStr("name"));
            jsonInputField.setPath(jsonFieldList.get(i).getStr("xpath"));
            // When isBlank reports no type, type id 0 is used; length and precision default to -1,
            // trim type to 0 and repeat to false in the same way.
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("type"))) {
                jsonInputField.setType(0);
            }
            else {
                jsonInputField.setType(jsonFieldList.get(i).getInt("type"));
            }
            // The format is read from the key "foramt", so records must use that spelling.
            jsonInputField.setFormat(jsonFieldList.get(i).getStr("foramt"));
            jsonInputField.setCurrencySymbol(jsonFieldList.get(i).getStr("currencySymbol"));
            jsonInputField.setGroupSymbol(jsonFieldList.get(i).getStr("groupSymbol"));
            jsonInputField.setDecimalSymbol(jsonFieldList.get(i).getStr("decimalSymbol"));
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("length"))) {
                jsonInputField.setLength(-1);
            }
            else {
                jsonInputField.setLength(jsonFieldList.get(i).getInt("length"));
            }
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("precision"))) {
                jsonInputField.setPrecision(-1);
            }
            else {
                jsonInputField.setPrecision(jsonFieldList.get(i).getInt("precision"));
            }
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("trimType"))) {
                jsonInputField.setTrimType(0);
            }
            else {
                jsonInputField.setTrimType(jsonFieldList.get(i).getInt("trimType"));
            }
            if (StringUtil.isBlank(jsonFieldList.get(i).getBoolean("repeat"))) {
                jsonInputField.setRepeated(false);
            }
            else {
                jsonInputField.setRepeated(jsonFieldList.get(i).getBoolean("repeat"));
            }

            inputFields[i] = jsonInputField;
        }
        meta.setInputFields(inputFields);
        meta.setShortFileNameField(shortFileNameField);
        meta.setExtensionField(extensionField);
        meta.setPathField(pathField);
        meta.setSizeField(sizeField);
        meta.setIsHiddenField(hiddenField);
        meta.setLastModificationDateField(lastModificationDateField);
        meta.setUriField(uriField);
        meta.setRootUriField(rootUriField);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createJsonInputForEpoint(TransMeta trans,
            PluginRegistry plugin,
            String name,
            String fieldValue,
            boolean isAFile,
            boolean inFields,
            String[] fileName,
            boolean readurl,
            boolean removeSourceField,
            boolean isIgnoreEmptyFile,
            boolean doNotFailIfNoFile,
            boolean ignoreMissingPath,
            boolean defaultPathLeafToNull,
            boolean includeRowNumber,
            String rowNumberField,
            List<Record> jsonFieldList,
            String shortFileNameField,
            String extensionField,
            String pathField,
            String sizeField,
            String hiddenField,
            String lastModificationDateField,
            String uriField,
            String rootUriField,
            int x,
            int y)
    {
        // Same settings and per-field defaults as createJsonInput, stored in the plugin's own JSON
        // input meta with its own field class.
        EpointJsonInputMeta meta = new EpointJsonInputMeta();
        meta.allocate(fileName.length, jsonFieldList.size());
        meta.setInFields(inFields);
        meta.setFieldValue(fieldValue);
        meta.setIsAFile(isAFile);
        meta.setFileName(fileName);
        meta.setReadUrl(readurl);
        meta.setRemoveSourceField(removeSourceField);
        meta.setIgnoreEmptyFile(isIgnoreEmptyFile);
        meta.setDoNotFailIfNoFile(doNotFailIfNoFile);
        meta.setIgnoreMissingPath(ignoreMissingPath);
        meta.setDefaultPathLeafToNull(defaultPathLeafToNull);
        meta.setIncludeRowNumber(includeRowNumber);
        meta.setRowNumberField(rowNumberField);
        EpointJsonInputField[] inputFields = new EpointJsonInputField[jsonFieldList.size()];
        for (int i = 0; i < jsonFieldList.size(); i++) {
            EpointJsonInputField jsonInputField = new EpointJsonInputField();
            jsonInputField.setName(jsonFieldList.get(i).getStr("name"));
            jsonInputField.setPath(jsonFieldList.get(i).getStr("xpath"));
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("type"))) {
                jsonInputField.setType(0);
            }
            else {
                // getInt returns an Integer here, unwrapped explicitly with intValue before the
                // type is stored.
                jsonInputField.setType(jsonFieldList.get(i).getInt("type").intValue());
            }
            jsonInputField.setFormat(jsonFieldList.get(i).getStr("foramt"));
            jsonInputField.setCurrencySymbol(jsonFieldList.get(i).getStr("currencySymbol"));
            jsonInputField.setGroupSymbol(jsonFieldList.get(i).getStr("groupSymbol"));
            jsonInputField.setDecimalSymbol(jsonFieldList.get(i).getStr("decimalSymbol"));
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("length"))) {
                jsonInputField.setLength(-1);
            }
            else {
                jsonInputField.setLength(jsonFieldList.get(i).getInt("length"));
            }
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("precision"))) {
                jsonInputField.setPrecision(-1);
            }
            else {
                jsonInputField.setPrecision(jsonFieldList.get(i).getInt("precision"));
            }
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("trimType"))) {
                jsonInputField.setTrimType(0);
            }
            else {
                jsonInputField.setTrimType(jsonFieldList.get(i).getInt("trimType"));
            }
            if (StringUtil.isBlank(jsonFieldList.get(i).getBoolean("repeat"))) {
                jsonInputField.setRepeated(false);
            }
            else {
                jsonInputField.setRepeated(jsonFieldList.get(i).getBoolean("repeat"));
            }
            inputFields[i] = jsonInputField;
        }
        meta.setInputFields(inputFields);
        meta.setShortFileNameField(shortFileNameField);
        meta.setExtensionField(extensionField);
        meta.setPathField(pathField);
        meta.setSizeField(sizeField);
        meta.setIsHiddenField(hiddenField);
        meta.setLastModificationDateField(lastModificationDateField);
        meta.setUriField(uriField);
        meta.setRootUriField(rootUriField);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    // GetXMLData
    public static StepMeta createGetXMLData(TransMeta trans, PluginRegistry plugin, String name, boolean isAFile, boolean readurl, String xmlField,
	    boolean nameSpaceAware, boolean ignorecomments, boolean validating, boolean usetoken, boolean isIgnoreEmptyFile, boolean doNotFailIfNoFile,
	    boolean includeRowNumber, String rowNumberField, List<Record> xmlFieldList, String loopPath, int x, int y) {
	GetXMLDataMeta meta = new GetXMLDataMeta();
	// Input always comes from the stream field xmlField; isAFile and readurl tell the step whether
	// that field holds XML text, a file name or a URL. The file list is set to an empty array.
	meta.setInFields(true);
	meta.setReadUrl(readurl);
	meta.setXMLField(xmlField);
	meta.setIsAFile(isAFile);
	// The encoding is always UTF-8 for steps built here.
	meta.setEncoding("UTF-8");
	meta.setNamespaceAware(nameSpaceAware);
	meta.setIgnoreComments(ignorecomments);
	meta.setValidating(validating);
	meta.setuseToken(usetoken);
	meta.setIgnoreEmptyFile(isIgnoreEmptyFile);
	meta.setdoNotFailIfNoFile(doNotFailIfNoFile);
	meta.setIncludeRowNumber(includeRowNumber);
	meta.setRowNumberField(rowNumberField);
	meta.setFileName(new String[] {});

	GetXMLDataField[] inputFields = new GetXMLDataField[xmlFieldList.size()];
	for (int i = 0; i < xmlFieldList.size(); i++) {
	    GetXMLDataField xmlInputField = new GetXMLDataField();
	    xmlInputField.setName(xmlFieldList.get(i).getStr("name"));
	    xmlInputField.setXPath(xmlFieldList.get(i).getStr("xpath"));
	    // Missing values fall back to 0 for element, result and data type, -1 for length and
	    // precision, 0 for trim type and false for repeat, each chosen when isBlank reports the
	    // value blank.
	    if (StringUtil.isBlank(xmlFieldList.get(i).getInt("element_type"))) {
		xmlInputField.setElementType(0);
	    } else {
		xmlInputField.setElementType(xmlFieldList.get(i).getInt("element_type"));
	    }
	    if (StringUtil.isBlank(xmlFieldList.get(i).getInt("result_type"))) {
		xmlInputField.setResultType(0);
	    } else {
		xmlInputField.setResultType(xmlFieldList.get(i).getInt("result_type"));
	    }
	    if (StringUtil.isBlank(xmlFieldList.get(i).getInt("type"))) {
		xmlInputField.setType(0);
	    } else {
		xmlInputField.setType(xmlFieldList.get(i).getInt("type"));
	    }
	    xmlInputField.setFormat(xmlFieldList.get(i).getStr("format"));
	    xmlInputField.setCurrencySymbol(xmlFieldList.get(i).getStr("currencySymbol"));
	    xmlInputField.setGroupSymbol(xmlFieldList.get(i).getStr("groupSymbol"));
	    xmlInputField.setDecimalSymbol(xmlFieldList.get(i).getStr("decimalSymbol"));
	    if (StringUtil.isBlank(xmlFieldList.get(i).getInt("length"))) {
		xmlInputField.setLength(-1);
	    } else {
		xmlInputField.setLength(xmlFieldList.get(i).getInt("length"));
	    }

	    if (StringUtil.isBlank(xmlFieldList.get(i).getInt("precision"))) {
		xmlInputField.setPrecision(-1);
	    } else {
		xmlInputField.setPrecision(xmlFieldList.get(i).getInt("precision"));
	    }

	    if (StringUtil.isBlank(xmlFieldList.get(i).getInt("trimType"))) {
		xmlInputField.setTrimType(0);
	    } else {
		xmlInputField.setTrimType(xmlFieldList.get(i).getInt("trimType"));
	    }

	    if (StringUtil.isBlank(xmlFieldList.get(i).getBoolean("repeat"))) {
		xmlInputField.setRepeated(false);
	    } else {
		xmlInputField.setRepeated(xmlFieldList.get(i).getBoolean("repeat"));
	    }

	    inputFields[i] = xmlInputField;
	}
	meta.setInputFields(inputFields);
	// loopPath is the XPath whose matches each become one output row; the fields' XPaths are read
	// relative to each match.
	meta.setLoopXPath(loopPath);
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    // WriteToLog
    public static StepMeta createWriteToLog(TransMeta trans, PluginRegistry plugin, String name, int logLevel, boolean displayheader, boolean limitRows,
	    int limitRowsNumber, String logMessage, String[] fieldName, int x, int y) {

	WriteToLogMeta meta = new WriteToLogMeta();
	meta.setLogLevel(logLevel);
	meta.setDisplayHeader(displayheader);
	meta.setLimitRows(limitRows);
	// The row limit is stored only when limiting is on; otherwise the meta keeps its default
	// count.
	if (limitRows) {
	    meta.setLimitRowsNumber(limitRowsNumber);
	}
	meta.setLogMessage(logMessage);
	// fieldName lists the fields written to the log for each row; logMessage is written along with
	// them.
	meta.setFieldName(fieldName);
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    // 字符串截取
    /**
     * 创建字符串截取组件
     */
    public static StepMeta createStringCutMeta(TransMeta trans, PluginRegistry plugin, String name, String[] fieldInStream, String[] fieldOutStream, String[] cutFrom,
	    String[] cutTo, int x, int y) {
	StringCutMeta meta = new StringCutMeta();
	// Four parallel arrays: the field at index i is cut between positions cutFrom[i] and cutTo[i]
	// and written to fieldOutStream[i]; positions are passed as text.
	meta.setFieldInStream(fieldInStream);
	meta.setFieldOutStream(fieldOutStream);
	meta.setCutFrom(cutFrom);
	meta.setCutTo(cutTo);
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    public static StepMeta createSetValueConstant(TransMeta trans, PluginRegistry plugin, String name, boolean useVars, List<SetValueConstantMeta.Field> fields, int x, int y) {
	SetValueConstantMeta meta = new SetValueConstantMeta();
	// With useVars the constant values may contain variables, which are resolved when the step
	// runs.
	meta.setUseVars(useVars);
	meta.setFields(fields);
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    /**
     * 创建字符串操作组件
     */
    public static StepMeta createStringOperations_fordevelop(TransMeta trans, PluginRegistry plugin, String name, List<Record> records, int x, int y) {

	StringOperationsMeta meta = new StringOperationsMeta();

	if (null != records && !records.isEmpty()) {
	    meta.allocate(records.size());
	    for (int i = 0; i < records.size(); i++) {
		Record record = records.get(i);
		// A null record leaves slot i unset while later records keep their index.
		if (null != record) {
		    // get returns the stored object cast to the array's String type, so fieldInStream,
		    // fieldOutStream, padChar and padLen must be held as strings; the int settings come
		    // from getInt and are unboxed.
		    meta.getFieldInStream()[i] = record.get("fieldInStream");
		    meta.getFieldOutStream()[i] = record.get("fieldOutStream");
		    meta.getTrimType()[i] = record.getInt("trimType");
		    meta.getLowerUpper()[i] = record.getInt("lowerUpper");
		    meta.getPaddingType()[i] = record.getInt("paddingType");
		    meta.getPadChar()[i] = record.get("padChar");
		    meta.getPadLen()[i] = record.get("padLen");
		    meta.getInitCap()[i] = record.getInt("initCap");
		    // The record key "escape" feeds the mask-XML setting.
		    meta.getMaskXML()[i] = record.getInt("escape");
		    meta.getDigits()[i] = record.getInt("digits");
		    meta.getRemoveSpecialCharacters()[i] = record.getInt("removeSpecialCharacters");
		}
	    }
	}

	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    /**
     * 创建执行存储过程组件
     */

    public static StepMeta createDBProcMeta(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta, List<Record> records, String procedure,
	    String resultName, int resultType, boolean autoCommit, int x, int y) {
	// 执行存储过程组件
	DBProcMeta meta = new DBProcMeta();
	meta.setProcedure(procedure);
	// resultName and resultType describe the procedure's return value; argument arrays are set
	// only for a non-empty record list.
	meta.setResultName(resultName);
	meta.setResultType(resultType);

	meta.setAutoCommit(autoCommit);
	meta.setDatabase(dbMeta);
	if (null != records && !records.isEmpty()) {
	    meta.allocate(records.size());
	    for (int i = 0; i < records.size(); i++) {
		Record record = records.get(i);
		if (null != record) {
		    meta.getArgument()[i] = record.getStr("argument");
		    meta.getArgumentDirection()[i] = record.getStr("argumentDirection");
		    // argumentType is Kettle's numeric value type id for the argument; argumentDirection
		    // is stored as given text.
		    meta.getArgumentType()[i] = record.getInt("argumentType");

		}
	    }
	}
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    /**
     * jsonoutput
     * 
     * @param columnLinks
     * @param x
     * @param y
     * @return
     */
    public static StepMeta createEpointJsonOutPutMeta(TransMeta trans, PluginRegistry plugin, String name, String nrRowsInBloc, String outputValue,
	    String jsonBloc, int operationType, List<ColumnLink> columnLinks, int x, int y) {
	JsonOutputMeta meta = new JsonOutputMeta();
	// nrRowsInBloc is kept as text; operationType and jsonBloc are passed through as given.
	meta.setNrRowsInBloc(nrRowsInBloc);
	meta.setOperationType(operationType);
	meta.setOutputValue(outputValue);
	meta.setJsonBloc(jsonBloc);
	JsonOutputField[] jsonOutputField = new JsonOutputField[columnLinks.size()];
	for (int i = 0; i < columnLinks.size(); i++) {

	    jsonOutputField[i] = new JsonOutputField();
	    // Each output element is named after its source field, so the JSON keys equal the stream
	    // field names.
	    jsonOutputField[i].setFieldName(columnLinks.get(i).getSourceField());
	    jsonOutputField[i].setElementName(columnLinks.get(i).getSourceField());

	}
	meta.setOutputFields(jsonOutputField);

	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    // kafka 生产者 KafkaProducerOutput
    /**
     * kafka 生产者 KafkaProducerOutput, kafkaProperties 对应 option 描述的key 和 value
     * 
     * @param trans
     * @param plugin
     * @param name
     * @param topic
     * @param kerberospath
     * @param keyField
     * @param messageField
     * @param kafkaProperties
     * @param x
     * @param y
     * @return
     */
    public static StepMeta createKafkaProducerMeta(TransMeta trans, PluginRegistry plugin, String name, String topic, String topicUser, String kerberospath,
	    String keyField, String messageField, Map<String, String> kafkaProperties, int x, int y) {

	KafkaProducerMeta meta = new KafkaProducerMeta();
	meta.setTopic(topic);
	meta.setTopicUser(topicUser);
	meta.setKeyField(keyField);
	// The Kerberos path goes through setKeberosPath, with the name spelled as the meta defines it.
	meta.setKeberosPath(kerberospath);
	meta.setMessageField(messageField);
	// Defaults are copied first and the caller's entries afterwards, so a caller value replaces
	// the default for the same key while other defaults stay. kafkaProperties must be non-null.
	meta.getKafkaProperties().putAll(KafkaProducerMeta.KAFKA_PROPERTIES_DEFAULTS);

	for (Map.Entry<String, String> entry : kafkaProperties.entrySet()) {
	    meta.getKafkaProperties().put(entry.getKey(), entry.getValue());
	}
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    // Kafka消费者 KafkaConsumerInput
    /**
     * Kafka消费者 KafkaConsumerInput
     * 
     * @param trans
     * @param plugin
     * @param name
     * @param topic
     * @param kerberospath
     * @param keyField
     * @param messageField
     * @param timeout
     * @param limit
     * @param offset
     * @param stopOnEmptyTopic
     * @param kafkaProperties
     *            和option 对应的k v 对
     * @param x
     * @param y
     * @return
     */
    public static StepMeta createKafkaConsumerMeta(TransMeta trans, PluginRegistry plugin, String name, String topic, String topicUser, String kerberospath,
	    String keyField, String messageField, String timeout, String limit, String offset, boolean stopOnEmptyTopic, Properties kafkaProperties, int x, int y) {

	KafkaConsumerMeta meta = new KafkaConsumerMeta();
	meta.setTopic(topic);
	meta.setTopicUser(topicUser);
	meta.setKeyField(keyField);
	meta.setKeberosPath(kerberospath);
	meta.setField(messageField);
	// Timeout, limit and offset are passed as strings; stopOnEmptyTopic lets the step end when the
	// topic has no messages.
	meta.setTimeout(timeout);
	meta.setLimit(limit);
	meta.setOffset(offset);
	meta.setStopOnEmptyTopic(stopOnEmptyTopic);
	// As for the producer, defaults go in first and the caller's Properties entries override them
	// key by key.
	meta.getKafkaProperties().putAll(KafkaConsumerMeta.KAFKA_PROPERTIES_DEFAULTS);

	for (Iterator<Map.Entry<Object, Object>> it = kafkaProperties.entrySet().iterator(); it.hasNext();) {
	    Map.Entry<Object, Object> entry = it.next();
	    meta.getKafkaProperties().put(entry.getKey(), entry.getValue());
	}
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    /**
     * 创建正则表达式组件 RegexEval
     */

    public static StepMeta createRegexEvalMeta(TransMeta trans, PluginRegistry plugin, String name, String resultfieldname, String script, String matcher,
	    boolean usevar, boolean allowcapturegroups, boolean replacefields, boolean canoneq, boolean caseinsensitive, boolean comment, boolean dotall,
	    boolean multiline, boolean unicode, boolean unix, List<Record> list, int x, int y) {
	RegexEvalMeta meta = new RegexEvalMeta();
	// script holds the regular expression and matcher the stream field it is applied to;
	// resultfieldname receives the match result.
	meta.setScript(script);
	meta.setMatcher(matcher);
	meta.setResultFieldName(resultfieldname);
	// These flags correspond to the regular expression options: variable use, capture groups,
	// field replacement, canonical equality, case insensitivity, comments, dot-all, multi-line,
	// Unicode case and Unix line endings.
	meta.setUseVariableInterpolationFlag(usevar);
	meta.setAllowCaptureGroupsFlag(allowcapturegroups);
	meta.setReplacefields(replacefields);
	meta.setCanonicalEqualityFlag(canoneq);
	meta.setCaseInsensitiveFlag(caseinsensitive);
	meta.setCommentFlag(comment);
	meta.setDotAllFlag(dotall);
	meta.setMultilineFlag(multiline);
	meta.setUnicodeFlag(unicode);
	meta.setUnixLineEndingsFlag(unix);
	meta.allocate(list.size());

	// Each record describes one capture-group output field; type, length, precision and trim type
	// come from getInt and are unboxed, so records need all four keys.
	for (int i = 0; i < list.size(); i++) {
	    meta.getFieldName()[i] = list.get(i).getStr("fieldName");
	    meta.getFieldFormat()[i] = list.get(i).getStr("fieldFormat");
	    meta.getFieldGroup()[i] = list.get(i).getStr("fieldGroup");
	    meta.getFieldDecimal()[i] = list.get(i).getStr("fieldDecimal");
	    meta.getFieldCurrency()[i] = list.get(i).getStr("fieldCurrency");
	    meta.getFieldNullIf()[i] = list.get(i).getStr("fieldNullIf");
	    meta.getFieldIfNull()[i] = list.get(i).getStr("fieldIfNull");
	    meta.getFieldType()[i] = list.get(i).getInt("fieldType");
	    meta.getFieldLength()[i] = list.get(i).getInt("fieldLength");
	    meta.getFieldPrecision()[i] = list.get(i).getInt("fieldPrecision");
	    meta.getFieldTrimType()[i] = list.get(i).getInt("fieldTrimType");

	}
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    /**
     * 创建正则表达式提取 RegularExpression
     */
    public static StepMeta createRegularExpressionMeta(TransMeta trans, PluginRegistry plugin, String name, List<Record> list, int x, int y) {
	RegularExpressionMeta meta = new RegularExpressionMeta();
	meta.allocate(list.size());
	// Each record pairs a field name with the regular expression stored for it under the key
	// regular.
	for (int i = 0; i < list.size(); i++) {
	    meta.getFieldName()[i] = list.get(i).getStr("fieldName");
	    meta.getRegular()[i] = list.get(i).getStr("regular");
	}
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    /**
     * 创建自增序列或者计数器 AddSequence
     */
    public static StepMeta createSquenceMeta(TransMeta trans, PluginRegistry plugin, String name, String valuename, boolean useDatabase, DatabaseMeta database,
	    String schemaName, String sequenceName, boolean useCounter, String counterName, String startAt, String incrementBy, String maxValue, int x, int y) {
	AddSequenceMeta meta = new AddSequenceMeta();
	// Both the database-sequence and counter settings are stored; useDatabase and useCounter
	// decide which one the step uses, and start, increment and maximum are kept as text.
	meta.setValuename(valuename);
	meta.setUseCounter(useCounter);
	meta.setUseDatabase(useDatabase);
	meta.setDatabase(database);
	meta.setSchemaName(schemaName);
	meta.setSequenceName(sequenceName);
	meta.setCounterName(counterName);
	meta.setStartAt(startAt);
	meta.setMaxValue(maxValue);
	meta.setIncrementBy(incrementBy);

	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;
    }

    /**
     * 创建二进制转字符串组件 BinaryChange
     */

    public static StepMeta createBinaryChangeMeta(TransMeta trans, PluginRegistry plugin, String name, List<Record> list, int x, int y) {
	BinaryChangeMeta meta = new BinaryChangeMeta();
	// Only field names are read from the records, under the key fieldName.
	meta.allocate(list.size());
	for (int i = 0; i < list.size(); i++) {
	    meta.getFieldName()[i] = list.get(i).getStr("fieldName");
	}
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;

    }

    /**
     * 创建Excel文件输入组件 excel_input
     * 
     * @param list
     * @param x
     * @param y
     * @return
     */
    public static StepMeta createExcelInputMeta(TransMeta trans, PluginRegistry plugin, String name, List<ColumnLink> list, String filepath,
	    boolean acceptingFilenames, StepMeta acceptingStep, String acceptingField, String fileField, int x, int y) {
	ExcelInputMeta meta = new ExcelInputMeta();
	// One file entry, no sheets and one field per link are allocated; list must be non-null.
	meta.allocate(1, 0, list.size());
	meta.setStartsWithHeader(false);
	// A fixed file is configured only when file names are not accepted from another step; in that
	// mode the mask keeps names ending in .xlsx or .xls, subfolders are searched and the file is
	// not required.
	if (!acceptingFilenames) {
	    String[] fileName = { filepath };
	    String[] fileMask = { "^(.*\\.xlsx|.*\\.xls)$" };
	    String[] excludeFileMask = { "" };
	    String[] fileRequiredin = { "N" };
	    String[] includeSubFoldersin = { "Y" };
	    meta.setFileName(fileName);
	    meta.setFileMask(fileMask);
	    meta.setExcludeFileMask(excludeFileMask);
	    meta.setFileRequired(fileRequiredin);
	    meta.setIncludeSubFolders(includeSubFoldersin);
	}
	// The spreadsheet type is always SAX_POI, and empty rows are skipped.
	meta.setSpreadSheetType(SpreadSheetType.SAX_POI);
	meta.setIgnoreEmptyRows(true);
	meta.setStartsWithHeader(false);
	meta.setAcceptingFilenames(acceptingFilenames);
	// When accepting file names, acceptingStep and acceptingField name the step and field that
	// supply them.
	meta.setAcceptingStep(acceptingStep);
	meta.setAcceptingField(acceptingField);
	meta.setFileField(fileField);
	ExcelInputField[] inputField = new ExcelInputField[list.size()];
	for (int i = 0; i < list.size(); i++) {

	    inputField[i] = new ExcelInputField();
	    inputField[i].setName(list.get(i).getSourceField());
	    // The source type is matched by substring in this order: date types first, then integer,
	    // then number, else string. Example: "datetime" gives Date, "bigint" Integer,
	    // "decimal(10,2)" Number and "varchar" String.
	    String type = StringUtil.toLowerCase(list.get(i).getSourceType());
	    if (type.contains("timestamp") || type.contains("date")) {
		inputField[i].setType("Date");
	    }
	    else if (type.contains("int") || type.contains("integer")) {
		inputField[i].setType("Integer");
	    }
	    else if (type.contains("number") || type.contains("decimal") || type.contains("double") || type.contains("float")) {
		inputField[i].setType("Number");
	    }
	    else {

		inputField[i].setType("String");
	    }
	    // The link's getDiyType value becomes the field's format, such as a date pattern.
	    inputField[i].setFormat(list.get(i).getDiyType());
	}
	meta.setField(inputField);
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;

    }


    public static StepMeta createTextInputMeta(TransMeta trans, PluginRegistry plugin, String name, List<ColumnLink> list, String filepath,
            boolean acceptingFilenames, StepMeta acceptingStep, String acceptingField, String splitCharacter, String textQualifier,
            String fileField, String filePathField, int x, int y)
    {
        TextFileInputMeta meta = new TextFileInputMeta();
        // One file entry and one field per link are allocated.
        meta.allocate(1, list.size(),0);
        // A fixed file with a .txt or .csv mask, searched in subfolders and not required, is
        // configured only when file names are not accepted from another step.
        if (acceptingFilenames == false)
        {
            String[] fileName = {filepath};
            String[] fileMask = {"^(.*\\.txt|.*\\.csv)$"};
            String[] excludeFileMask = {""};
            String[] fileRequiredin = {"N"};
            String[] includeSubFoldersin = {"Y"};
            meta.inputFiles.fileName=fileName;
            meta.inputFiles.fileMask=fileMask;
            meta.inputFiles.excludeFileMask=excludeFileMask;
            meta.inputFiles.fileRequired=fileRequiredin;
            meta.inputFiles.includeSubFolders=includeSubFoldersin;
        }
        else
        {
            // In accepting mode the file names come from acceptingField of acceptingStep, and no
            // fixed file is set.
            meta.inputFiles.acceptingFilenames = acceptingFilenames;
            meta.inputFiles.acceptingField = acceptingField;
            meta.setAcceptingStep(acceptingStep);
        }

        meta.content.separator = splitCharacter;
        meta.content.enclosure = textQualifier;
        // fileField and filePathField name output fields that receive each row's short file name
        // and path.
        meta.additionalOutputFields.shortFilenameField = fileField;
        meta.additionalOutputFields.pathField = filePathField;
        // 默认dos，csv，header默认true
        meta.content.fileFormat = "DOS";
        meta.content.fileType = "CSV";
        meta.content.header = true;
        // Exactly one header line is skipped and empty lines are dropped.
        meta.content.nrHeaderLines = 1;
        meta.content.noEmptyLines = true;
        for (int i = 0; i < list.size(); i++)
        {
            BaseFileField field = new BaseFileField();
            field.setName(list.get(i).getSourceField());
            String type = StringUtil.toLowerCase(list.get(i).getSourceType());
            // Same substring type mapping as createExcelInputMeta: date types first, then integer,
            // then number, else string.
            if (type.contains("timestamp")|| type.contains("date"))
            {
                field.setType("Date");
            }
            else if(type.contains("int")||type.contains("integer")) {
                field.setType("Integer");
            }
            else if(type.contains("number")||type.contains("decimal")||type.contains("double")||type.contains("float")) {
                field.setType("Number");
            }
            else
            {
                field.setType("String");
            }
            field.setFormat(list.get(i).getDiyType());
            meta.getInputFields()[i] = field;
        }

        StepMeta step = new StepMeta(
                plugin.getPluginId(StepPluginType.class, meta),
                name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 文本文件输出
     * 
     * @param endedLine 行分隔符
     * @param fileNameInField 文件名定义在字段中
     * @param fileNameField 文件名字段名
     * @param addToResultFilenames 添加文件到结果文件名
     * @param doNotOpenNewFileInit 不打开新文件在初始化
     */
    public static StepMeta createTextOutputMeta(TransMeta trans, PluginRegistry plugin, String name, boolean stepNrInFilename,
            boolean partNrInFilename, boolean dateInFilename, boolean timeInFilename, String extension, String fileName,
            String fileCompression,boolean specifyingFormat,String dateTimeFormat, boolean servletOutput, boolean createparentfolder,
            String separator,String enclosure, boolean enclosureForced,boolean disableEnclosureFix,boolean headerEnabled,
            boolean footerEnabled,String fileFormat, String splitEveryRows,boolean fileAppended,boolean padded, boolean fastDump,
            TextFileField[] outputFields,String encoding,String endedLine,boolean fileNameInField,String fileNameField,boolean  addToResultFilenames,boolean  doNotOpenNewFileInit,  int x,int y)
    {
        TextFileOutputMeta meta = new TextFileOutputMeta();
        // outputFields must be non-null; its length sizes the meta before the array itself is
        // installed further down.
        meta.allocate(outputFields.length);
        meta.setFileName(fileName);
        meta.setServletOutput(servletOutput);
        meta.setCreateParentFolder(createparentfolder);
        meta.setDoNotOpenNewFileInit(doNotOpenNewFileInit);
        meta.setFileFormat(fileFormat);
        meta.setFileCompression(fileCompression);
        meta.setEncoding(encoding);
        meta.setSeparator(separator);
        meta.setEnclosure(enclosure);
        meta.setExtension(extension);
        // splitEveryRows is text, so it can hold a variable as well as a row count.
        meta.setSplitEveryRows(splitEveryRows);
        meta.setEndedLine(endedLine);
        meta.setFileNameField(fileNameField);
        // With fileNameInField on, each row's output file name is read from fileNameField.
        meta.setFileNameInField(fileNameInField);
        meta.setEnclosureForced(enclosureForced);
        meta.setEnclosureFixDisabled(disableEnclosureFix);
        meta.setHeaderEnabled(headerEnabled);
        meta.setFooterEnabled(footerEnabled);
        meta.setFileAppended(fileAppended);
        meta.setStepNrInFilename(stepNrInFilename);
        meta.setPartNrInFilename(partNrInFilename);
        meta.setDateInFilename(dateInFilename);
        meta.setTimeInFilename(timeInFilename);
        meta.setDateTimeFormat(dateTimeFormat);
        meta.setSpecifyingFormat(specifyingFormat);
        meta.setPadded(padded);
        meta.setAddToResultFiles(addToResultFilenames);
        meta.setFastDump(fastDump);
         meta.setOutputFields(outputFields);
        StepMeta step = new StepMeta(
                plugin.getPluginId(StepPluginType.class, meta),
                name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
    /**
     * 合并流
     * 
     * @param keylist key主键字段
     * @param list 输出字段
     * @param flagField 标识符字段名
     * @param oldStep 旧数据来源步骤
     * @param newStep 新数据来源步骤
     */
    public static StepMeta createMergeRowsMeta(TransMeta trans, PluginRegistry plugin, String name,List<Record> keylist,List<ColumnLink> list,String flagField , StepMeta oldStep, StepMeta newStep ,int x, int y)
    {
        MergeRowsMeta meta = new MergeRowsMeta();
        // 标识符
        meta.setFlagField(flagField);
        // allocate sizes the key and value arrays from keylist and list; both must be non-null.
        meta.allocate(keylist.size(), list.size());
        for (int i = 0; i < keylist.size(); i++)
        {
            // Key fields come from each record's fieldName key and decide which rows of the two
            // inputs are the same row.
            meta.getKeyFields()[i] = keylist.get(i).getStr( "fieldName");
        }

        for (int i = 0; i < list.size(); i++)
        {
            // Value fields come from the links' source fields and are compared to tell an
            // unchanged row from a changed one.
            meta.getValueFields()[i] =list.get(i).getSourceField();
        }
        List<StreamInterface> infoStreams = meta.getStepIOMeta().getInfoStreams();

        // Info stream 0 takes the old data and stream 1 the new data, matching oldStep and
        // newStep; both inputs must be sorted on the key fields.
        infoStreams.get( 0 ).setStepMeta( oldStep );
        infoStreams.get( 1 ).setStepMeta( newStep );
        StepMeta step = new StepMeta( plugin.getPluginId( StepPluginType.class, meta ), name, meta );
        step.setLocation( x, y );
        step.setDraw( true );
        trans.addStep( step );
        return step;

    }
    /**
     * create xml out put step.
     * 
     * @param plugin
     *            registry.
     * @param name
     *            step name.
     * @param fileName
     *            file name.
     * @param doNotOpenNewFileInit
     *            not open a new file at initialization.
     * @param servletOutput
     *            servlet output.
     * @param extension
     *            extension.
     * @param stepNrInFilename
     *            include step number in file name.
     * @param dateInFilename
     *            include date in file name.
     * @param timeInFilename
     *            include time in file name.
     * @param SpecifyFormat
     *            specify format.
     * @param date_time_format
     *            date time format.
     * @param addtoresultfilenamesin
     *            add to result filenames.
     * @param zipped
     *            zip the file(s).
     * @param encoding
     *            encoding.
     * @param nameSpace
     *            namespace.
     * @param mainElement
     *            main element.
     * @param repeatElement
     *            repeat element.
     * @param splitEvery
     *            split every.
     * @param omitNullValues
     *            omit null value.
     * @param list
     *            output fields.
     * @param x
     *            location x.
     * @param y
     *            location y.
     * @return step meta.
     */
    public static StepMeta createXmlOutPutMeta(TransMeta trans, PluginRegistry plugin, String name, String fileName,
            Boolean doNotOpenNewFileInit,Boolean servletOutput, String extension,Boolean stepNrInFilename,Boolean dateInFilename,Boolean timeInFilename,Boolean SpecifyFormat,
            String date_time_format,Boolean addtoresultfilenamesin,Boolean zipped,String encoding,String nameSpace,String mainElement
            ,String repeatElement,int splitEvery,Boolean omitNullValues,List<Record> list,int x, int y)
    {
        // XmlOutPut
        XMLOutputMeta meta = new XMLOutputMeta();
        meta.setFileName(fileName);
        // The Boolean parameters are passed straight to the setters; no defaults are filled in for
        // null.
        meta.setDoNotOpenNewFileInit(doNotOpenNewFileInit);
        meta.setServletOutput(servletOutput);
        meta.setExtension(extension);
        meta.setStepNrInFilename(stepNrInFilename);
        meta.setDateInFilename(dateInFilename);
        meta.setTimeInFilename(timeInFilename);
        meta.setSpecifyFormat(SpecifyFormat);
        meta.setDateTimeFormat(date_time_format);
        meta.setAddToResultFiles(addtoresultfilenamesin);
        meta.setZipped(zipped);
        meta.setEncoding(encoding);
        meta.setMainElement(mainElement);
        meta.setRepeatElement(repeatElement);
        meta.setSplitEvery(splitEvery);
        meta.setNameSpace(nameSpace);
        meta.setOmitNullValues(omitNullValues);
        // XMLField
        XMLField[] outputFields = new XMLField[list.size()];
        meta.setOutputFields(outputFields);
        for (int i = 0; i < list.size(); i++)
        {
             // Only the exact text "Attribute" makes an attribute; any other value, or none, gives
             // an element.
             XMLField.ContentType contentType = "Attribute".equals(list.get(i).getStr("contentType")) ? XMLField.ContentType.Attribute : XMLField.ContentType.Element;
             String fieldName= list.get(i).getStr("fieldName");
             String elementName=list.get(i).getStr("elementName");
             // The type name is converted to Kettle's numeric type id; length and precision come
             // from getInt and are unboxed, so records need them.
             int type=ValueMetaFactory.getIdForValueMeta(list.get(i).getStr("type"));
             String format = list.get(i).getStr("format");
             int length =list.get(i).getInt("length");
             int precision =list.get(i).getInt("precision");
             String currencySymbol = list.get(i).getStr("currencySymbol");
             String decimalSymbol =list.get(i).getStr("decimalSymbol");
             String groupSymbol =list.get(i).getStr("groupSymbol");
             String nullString =list.get(i).getStr("nullString");
            XMLField outputField = new XMLField(contentType,fieldName,elementName,type,format,length,precision,currencySymbol,decimalSymbol,groupSymbol,nullString);
            outputFields[i] = outputField;
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;

    }

    public static StepMeta createJsonOutPutMeta(TransMeta trans, PluginRegistry plugin, String name, String fileName,
            int operationType,Boolean doNotOpenNewFileInit,Boolean servletOutput,
            String extension,Boolean dateInFilename,Boolean timeInFilename,Boolean compatibilityMode, String jsonBloc,
            Boolean addtoresult,Boolean fileAppended,String encoding,String nrRowsInBloc,String outputValue,Boolean createparentfolder,List<Record> list,int x, int y)
    {
        // Kettle 自带的 JsonOutput
        org.pentaho.di.trans.steps.jsonoutput.JsonOutputMeta meta = new org.pentaho.di.trans.steps.jsonoutput.JsonOutputMeta();
        // Kettle's own JSON output step; the settings match createJsonOutPutForEpoint except for
        // the meta class.
        meta.setNrRowsInBloc(nrRowsInBloc);
        meta.setOperationType(operationType);
        // 输出值名称
        meta.setOutputValue(outputValue);
        meta.setJsonBloc(jsonBloc);
        meta.setFileAppended(fileAppended);
        meta.setFileName(fileName);
        meta.setTimeInFilename(timeInFilename);
        meta.setDateInFilename(dateInFilename);
        meta.setDoNotOpenNewFileInit(doNotOpenNewFileInit);
        meta.setEncoding(encoding);
        meta.setAddToResult(addtoresult);
        meta.setServletOutput(servletOutput);
        meta.setExtension(extension);
        meta.setCompatibilityMode(compatibilityMode);
        meta.setCreateParentFolder(createparentfolder);
        // Each record gives the stream field name and, under elementName, the JSON key it is
        // written as.
        org.pentaho.di.trans.steps.jsonoutput.JsonOutputField[] jsonOutputField = new org.pentaho.di.trans.steps.jsonoutput.JsonOutputField[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            jsonOutputField[i] = new org.pentaho.di.trans.steps.jsonoutput.JsonOutputField();
            jsonOutputField[i].setFieldName(list.get(i).getStr("fieldName"));
            jsonOutputField[i].setElementName(list.get(i).getStr("elementName"));
        }
        meta.setOutputFields(jsonOutputField);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    /**
     *  输出json
     * 
     * @param plugin
     *            registry.
     * @param name
     *            step name.
     * @param fileName
     *            file name.
     * @param doNotOpenNewFileInit
     *            no new file open at start.
     * @param operationType
     *            type of the operation.
     * @param servletOutput
     *            servlet output.
     * @param extension
     *            extension.
     * @param timeInFilename
     *            time in filename.
     * @param compatibilityMode
     *            compatibility mode.
     * @param jsonBloc json块
     * @param addtoresult
     *            add the file to the result.
     * @param encoding
     *            encoding.
     * @param nrRowsInBloc
     *            nr row in bloc.
     * @param list
     *            output fields.
     * @param x
     *            location x.
     * @param y
     *            location y.
     * @return step meta.
     */
    public static StepMeta createJsonOutPutForEpoint(TransMeta trans, PluginRegistry plugin, String name, String fileName,
            int operationType, Boolean doNotOpenNewFileInit,Boolean servletOutput,
            String extension,Boolean dateInFilename,Boolean timeInFilename,Boolean compatibilityMode, String jsonBloc,
            Boolean addtoresult,Boolean fileAppended,String encoding, String nrRowsInBloc,String outputValue,Boolean createparentfolder,List<Record> list,int x, int y)
    {
        // This takes the same settings as createJsonOutPutMeta, but it builds the com.quaralia.etl
        // JsonOutputMeta imported above instead of Kettle's own step.
        JsonOutputMeta meta = new JsonOutputMeta();
        meta.setNrRowsInBloc(nrRowsInBloc);
        meta.setOperationType(operationType);
        // 输出值名称
        meta.setOutputValue(outputValue);
        meta.setJsonBloc(jsonBloc);
        meta.setFileAppended(fileAppended);
        meta.setFileName(fileName);
        meta.setTimeInFilename(timeInFilename);
        meta.setDateInFilename(dateInFilename);
        meta.setDoNotOpenNewFileInit(doNotOpenNewFileInit);
        meta.setEncoding(encoding);
        meta.setAddToResult(addtoresult);
        meta.setServletOutput(servletOutput);
        meta.setExtension(extension);
        meta.setCompatibilityMode(compatibilityMode);
        meta.setCreateParentFolder(createparentfolder);
        // Output fields are read from the same fieldName and elementName keys as in
        // createJsonOutPutMeta.
        JsonOutputField[] jsonOutputField = new JsonOutputField[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            jsonOutputField[i] = new JsonOutputField();
            jsonOutputField[i].setFieldName(list.get(i).getStr("fieldName"));
            jsonOutputField[i].setElementName(list.get(i).getStr("elementName"));
        }
        meta.setOutputFields(jsonOutputField);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
    
    /**
     * 检查表是否存在
     * 
     * @param tableName 表名字段
     * @param resultName 结果字段名称
     */
    public static StepMeta createTableExists(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta, String schemaname,
            String tableName,String resultName , int x, int y)
    {
        TableExistsMeta meta = new TableExistsMeta();
        meta.setDatabase(dbMeta);
        // 结果字段名称
        meta.setResultFieldName(resultName);
        // tableName here is the stream field holding a table name, not a table name; the step
        // checks each row's table and writes the result into resultName.
        meta.setDynamicTablenameField(tableName);
        meta.setSchemaname(schemaname);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
    /**
     * 自定义java代码
     */
    public static StepMeta createExecJavaCode_develop(TransMeta trans, PluginRegistry plugin, String name,
            List<UserDefinedJavaClassMeta.FieldInfo> fields,
            List<UsageParameter> usageParameters,List<InfoStepDefinition> infoStepDefinitions,List<TargetStepDefinition> targetStepDefinitions,
            String javaCode,
            int x, int y)
    {
        UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();
        // Unlike createJavaCode, fields, usage parameters and info and target step definitions are
        // installed as given; the code is still set as the "Processor" transform class only when
        // non-blank.
        meta.setFieldInfo(fields);
        meta.setUsageParameters(usageParameters);
        meta.setInfoStepDefinitions(infoStepDefinitions);
        meta.setTargetStepDefinitions(targetStepDefinitions);
        if(StringUtil.isNotBlank(javaCode)) {
            final List<UserDefinedJavaClassDef> definitions = new ArrayList<>(1);
            final UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                    UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
            definitions.add(def);
            meta.replaceDefinitions(definitions);
        }
        meta.setClearingResultFields(false);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
    public static StepMeta createSm4EncryptMeta(TransMeta trans, PluginRegistry plugin, String name,
            String publicKey,String privateKey,
            List<Record> list,
            int x, int y)
    {
        Sm4EncryptMeta meta = new Sm4EncryptMeta();
        meta.setPublicKey(publicKey);
        meta.setPrivateKey(privateKey);
        // allocate sizes the field and rename arrays to the record count, and each record supplies
        // fieldName and reName.
        meta.allocate(list.size());
        for (int i = 0; i < list.size(); i++)
        {
            meta.getFieldName()[i] = list.get(i).getStr("fieldName") ;
            meta.getReName()[i] = list.get(i).getStr("reName");
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
    public static StepMeta createSm4DecryptMeta(TransMeta trans, PluginRegistry plugin, String name,
            String publicKey,String privateKey,
            List<Record> list,
            int x, int y)
    {
        Sm4DecryptMeta meta = new Sm4DecryptMeta();
        meta.setPublicKey(publicKey);
        meta.setPrivateKey(privateKey);
        meta.allocate(list.size());
        for (int i = 0; i < list.size(); i++)
        {
            meta.getFieldName()[i] = list.get(i).getStr("fieldName") ;
            meta.getReName()[i] = list.get(i).getStr("reName");
            meta.getFieldType()[i] = list.get(i).getStr("fieldType");
            // Length and precision are set only when the record's text value is not blank, so
            // missing values keep the allocated defaults instead of failing on unboxing.
            if(StringUtil.isNotBlank(list.get(i).getStr("fieldLength"))) {
                meta.getFieldLength()[i] = list.get(i).getInt("fieldLength");
            }
            if(StringUtil.isNotBlank(list.get(i).getStr("fieldPrecision"))) {
                meta.getFieldPrecision()[i] = list.get(i).getInt("fieldPrecision");
            }
            meta.getFieldFormat()[i] = list.get(i).getStr("fieldFormat");
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    public static StepMeta createHadoopFileInputMeta(TransMeta trans, PluginRegistry plugin, String name, String hadoopCluster,
            String filePath, String wildcard, String fileType, String separator, String enclosure, String fileformat,
            List<Record> list, int x, int y)
    {
        HadoopFileInputMeta meta = new HadoopFileInputMeta();
        // setDefault runs before allocate, so the arrays allocate creates are the ones filled
        // below.
        meta.setDefault();
        meta.allocate(1, list.size(), 0);
        // The loop runs once, for the single file slot allocated above; the cluster name is
        // registered against the file path.
        for (int i = 0; i < 1; i++)
        {
            meta.inputFiles.fileName[i] = filePath;
            meta.setClusterName(filePath, hadoopCluster);
            meta.inputFiles.fileMask[i] = wildcard;
            meta.inputFiles.excludeFileMask[i] = "";
            meta.inputFiles.fileRequired[i] = "N";
            meta.inputFiles.includeSubFolders[i] = "N";
        }

        meta.content.fileType = fileType;
        meta.content.separator = separator;
        meta.content.enclosure = enclosure;
        meta.content.fileFormat = fileformat;

        // No header line is expected in the input files.
        meta.content.header = false;
        for (int i = 0; i < list.size(); i++)
        {
            BaseFileField field = new BaseFileField();
            // Name, type id and format ("foramt") are read as the step editor stores them, with no
            // type mapping as in createTextInputMeta.
            field.setName(list.get(i).getStr("name"));
            field.setType(ValueMetaFactory.getValueMetaName(list.get(i).getInt("type")));
            // 字段格式
            field.setFormat(list.get(i).getStr("foramt"));
            meta.getInputFields()[i] = field;

        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }


    /**
     * <p>描述：创建hadoop文件输出组件</p>
     */
    public static StepMeta createHadoopFileOutputMeta(TransMeta trans, PluginRegistry plugin, String name,
            String hadoopCluster, String filePath, String extension, boolean append, String separator,
            String enclosure, String fileFormat, List<Record> list, int x, int y) {
        HadoopFileOutputMeta meta = new HadoopFileOutputMeta();
        // hadoopCluster is stored as the source configuration name, and the output file gets a
        // header line.
        meta.setSourceConfigurationName(hadoopCluster);
        meta.setFileName(filePath);
        meta.setExtension(extension);
        meta.setFileAppended(append);
        meta.setSeparator(separator);
        meta.setEnclosure(enclosure);
        meta.setFileFormat(fileFormat);
        meta.setHeaderEnabled(true);

        // allocate sizes the meta for the record count before the field array built below is
        // installed.
        meta.allocate(list.size());
        TextFileField[] outputFields = new TextFileField[list.size()];
        for (int i = 0; i < list.size(); i++) {
            outputFields[i] = new TextFileField();
            // Only name and type id are copied from each record, under the keys "name" and "type".
            // Other column settings keep their defaults.
            outputFields[i].setName(list.get(i).getStr("name"));
            outputFields[i].setType(ValueMetaFactory.getValueMetaName(list.get(i).getInt("type")));
        }
        meta.setOutputFields(outputFields);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createHbaseInputMeta(TransMeta trans, PluginRegistry plugin, String name,
            Record hadoopCluster, String hbaseTablename, String mappingName, List<Record> list, int x, int y) {

        HBaseInputMeta meta = new HBaseInputMeta();
        meta.setDefault();

        // Cluster settings come from the record's hadoopCluster, zookeeper_hosts, zookeeper_port,
        // userName, passWord and hbaseUnsecure keys.
        meta.getNamedCluster().setName(hadoopCluster.getStr("hadoopCluster"));
        meta.getNamedCluster().setZooKeeperHost(hadoopCluster.getStr("zookeeper_hosts"));
        meta.getNamedCluster().setZooKeeperPort(hadoopCluster.getStr("zookeeper_port"));
        meta.getNamedCluster().setHdfsUsername(hadoopCluster.getStr("userName"));
        meta.getNamedCluster().setHdfsPassword(hadoopCluster.getStr("passWord"));
        meta.getNamedCluster().setHbaseUnsecure(hadoopCluster.getStr("hbaseUnsecure"));
        // The Kerberos configuration and keytab paths are fixed under the bin folder of
        // KETTLE_HOME, for example KETTLE_HOME/bin/krb5.conf; the files are expected there.
        meta.getNamedCluster().setKrb5Conf(
                EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "krb5.conf");
        meta.getNamedCluster().setUserKeyTab(
                EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator + "user.keytab");

        meta.setSourceTableName(hbaseTablename);
        meta.setSourceMappingName(mappingName);

        List<HBaseValueMetaInterface> outputFields = new ArrayList<HBaseValueMetaInterface>();
        HBaseService hBaseService = null;
        try {
            // The HBase service is created from the named cluster to obtain the factory that
            // builds column metadata for the mapping.
            hBaseService = new HBaseServiceImpl(meta.getNamedCluster(), null);
            HBaseValueMetaInterfaceFactory hBaseValueMetaInterfaceFactory = hBaseService
                    .getHBaseValueMetaInterfaceFactory();
            for (Record rec : list) {
                // Each record gives column family, column name, alias and numeric type; length and
                // precision are -1.
                HBaseValueMetaInterface vm = hBaseValueMetaInterfaceFactory.createHBaseValueMetaInterface(
                        rec.getStr("column_family"), rec.getStr("column_name"), rec.getStr("name"),
                        rec.getInt("type"), -1, -1);
                vm.setTableName(hbaseTablename);
                vm.setAlias(rec.getStr("name"));
                vm.setMappingName(mappingName);
                // A column is the key only when the record's key value is "Y".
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

    public static StepMeta createHbaseOutputMeta(TransMeta trans, PluginRegistry plugin, String name,
            Record hadoopCluster, String hbaseTablename, String mappingName, List<Record> list, int x, int y) {
        HBaseOutputMeta meta = new HBaseOutputMeta();
        meta.setDefault();

        // Same cluster settings and Kerberos paths as createHbaseInputMeta; the output step then
        // gets only the target table and mapping name.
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
        // setDefault runs first, then the primary key field and mark content are set.
        meta.setDefault();
        meta.setPrimaryKey(pkField);
        meta.setMarkContent(markContent);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createTextDesensitizationMeta(TransMeta trans, PluginRegistry plugin, String name,
            DatabaseMeta dataBase, String schemaName, String tableName, String sensitiveFieldName, String[] fieldName,
            int x, int y) {
        TextDesensitizationMeta meta = new TextDesensitizationMeta();
        meta.setDefault();
        meta.setFieldName(fieldName);
        meta.setDatabaseMeta(dataBase);
        meta.setSchemaName(schemaName);
        // The schema prefix is stripped from the table name as in the database writers, while the
        // schema name is stored as given.
        if (StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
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
        ColumnUnitMeta meta = new ColumnUnitMeta();
        meta.setDefault();
        // allocate sizes the meta for fieldName.length before the array is installed; target field
        // and separator string are stored as given.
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

    public static StepMeta createMongdbInputMeta(TransMeta trans, PluginRegistry plugin, String name,
            String authenticationDatabaseName, String authenticationMechanism, String authenticationPassword,
            String authenticationUser, String collection, String connectTimeout, String socketTimeout,
            String fieldsName, String hostname, boolean outputJson, String port, String dbName, String jsonQuery,
            boolean useSSLSocketFactory, boolean queryIsPipeline, boolean executeForEachIncomingRow,
            List<MongoField> fields, String jsonFieldName, String preference, boolean useAllReplicaSetMembers,
            boolean useKerberosAuthentication, int x, int y) {
        MongoDbInputMeta meta = new MongoDbInputMeta();
        // setDefault runs first so settings not passed here keep the plugin's defaults; the rest
        // are copied one to one, ports and timeouts as strings.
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
        // fields is the caller's list of Mongo fields, installed as given.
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

    public static StepMeta createMongdbOutputMeta(TransMeta trans, PluginRegistry plugin, String name,
            String authenticationDatabaseName, String authenticationMechanism, String authenticationPassword,
            String authenticationUser, String collection, String connectTimeout, String hostname, String port,
            String dbName, boolean useSSLSocketFactory, String concern, String wTimeOut, boolean modifierUpdate,
            boolean multi, boolean truncate, boolean update, boolean upsert,
            List<MongoDbOutputMeta.MongoField> mongoFields, String writeRetryDelay, String writeRetries,
            boolean journal, String preference, String batchInsertSize, int x, int y) {
        MongoDbOutputMeta meta = new MongoDbOutputMeta();
        // As for the input step, setDefault runs first and every setting below overrides one
        // default.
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
        // The truncate, update, upsert, multi and modifierUpdate flags are stored independently of
        // one another.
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
        // outputFields must be non-null; its length sizes the meta before the array itself is
        // installed.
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
        // protectsheet turns sheet protection on and password is stored with it.
        meta.setPassword(password);
        meta.setOutputFields(outputFields);
        meta.setSplitEvery(splitEveryRows);

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createBtxaWartermarkMeta(TransMeta trans, PluginRegistry plugin, String name,
            String sourceOrg, String destOrg, String catalog, String tableName, String batchNum,
            List<Record> fields, int x, int y) {

        BtxaWartermarkMeta meta = new BtxaWartermarkMeta();
        meta.setSourceOrg(sourceOrg);
        meta.setDestOrg(destOrg);
        meta.setCatalog(catalog);
        meta.setTableName(tableName);
        meta.setBatchNum(batchNum);
        // Field names and marks are read from each record's fieldName and mark keys into two
        // arrays of equal length.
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



	/**
	 * create WebService meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param url
	 *            url
	 * @param operationName
	 *            operationName
	 * @param operationRequestName
	 *            operationRequestName
	 * @param callStep
	 *            callStep
	 * @param passDataToServletOutput
	 *            passDataToServletOutput
	 * @param compatible
	 *            compatible
	 * @param repeatingElementName
	 *            repeatingElementName
	 * @param returningReplyAsString
	 *            returningReplyAsString
	 * @param httpLogin
	 *            httpLogin
	 * @param httpPassword
	 *            httpPassword
	 * @param proxyHost
	 *            proxyHost
	 * @param proxyPort
	 *            proxyPort
	 * @param fieldsIn
	 *            fieldsIn
	 * @param fieldsOut
	 *            fieldsOut
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createWebServiceMeta(TransMeta trans, PluginRegistry plugin, String name, String url,
			String operationName, String operationRequestName, int callStep, boolean passDataToServletOutput,
			boolean compatible, String repeatingElementName, boolean returningReplyAsString, String httpLogin,
			String httpPassword, String proxyHost, String proxyPort, List<WebServiceField> fieldsIn,
			List<WebServiceField> fieldsOut, int x, int y) {
		// 开始WebService 步骤
		WebServiceMeta meta = new WebServiceMeta();
		// setDefault runs first; the servlet-output and compatibility flags below are only ever
		// set to true, so false keeps the defaults.
		meta.setDefault();

		meta.setUrl(url);
		meta.setOperationName(operationName);
		meta.setOperationRequestName(operationRequestName);
		meta.setCallStep(callStep);
		if (passDataToServletOutput) {
			meta.setPassingToServletOutput(true);
		}
		if (compatible) {
			meta.setCompatible(compatible);
		}
		meta.setRepeatingElementName(repeatingElementName);
		meta.setReturningReplyAsString(returningReplyAsString);
		meta.setHttpLogin(httpLogin);
		meta.setHttpPassword(httpPassword);
		meta.setProxyHost(proxyHost);
		meta.setProxyPort(proxyPort);
		meta.setFieldsIn(fieldsIn);
		meta.setFieldsOut(fieldsOut);
		try {

			// The WSDL is read and parsed from url with the HTTP login. Any failure in this block,
			// including the bare RuntimeExceptions thrown below, is printed and not rethrown, so
			// the step is still added with only the settings above and without container names or
			// namespace.
			Wsdl wsdl = new Wsdl(new URI(url), null, null, httpLogin, httpPassword);
			WsdlOperation wsdlOperation = null;
			WsdlParamContainer wsdlParamContainer = null;
			WsdlParamContainer wsdlOperationContainer = null;
			if (wsdl != null) {
				Iterator<WsdlOperation> vItOperation = wsdl.getOperations().iterator();
				// The first operation whose local name equals operationName is used; with no match
				// wsdlOperation stays null and no container names are derived.
				while (vItOperation.hasNext() && wsdlOperation == null) {
					WsdlOperation vCurrentOperation = vItOperation.next();
					if (vCurrentOperation.getOperationQName().getLocalPart().equals(operationName)) {
						wsdlOperation = vCurrentOperation;
					}
				}

			}
			WsdlOpParameter param;
			if (wsdlOperation != null) {
				for (int cpt = 0; cpt < wsdlOperation.getParameters().size(); cpt++) {
					param = wsdlOperation.getParameters().get(cpt);
					// Array parameters are handled only when their item type is known, and each
					// becomes a parameter container.
					if (param.isArray()) {

						if (param.getItemXmlType() != null) {
							// Because INOUT and UNDEFINED already pass this input test, only OUT
							// parameters reach the output branch.
							if (WsdlOpParameter.ParameterMode.IN.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {

								// A second array input parameter throws, so an operation may have
								// at most one array input container.
								if (wsdlParamContainer != null) {
									throw new RuntimeException();
								}

								wsdlParamContainer = new WsdlOpParameterContainer(param);
							} else if (WsdlOpParameter.ParameterMode.OUT.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {

								if (wsdlOperationContainer != null) {
									throw new RuntimeException();
								}

								wsdlOperationContainer = new WsdlOpParameterContainer(param);
							}
						}
					} else {
						if (WsdlOpParameter.ParameterMode.IN.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {
							// Scalar input parameters may repeat: each one builds a new operation
							// container that replaces the last, and only an existing array
							// container causes an exception.
							if (wsdlParamContainer != null && (!(wsdlParamContainer instanceof WsdlOperationContainer))) {
								throw new RuntimeException();
							}
							wsdlParamContainer = new WsdlOperationContainer(wsdlOperation, param.getMode());

						} else if (WsdlOpParameter.ParameterMode.OUT.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {

							if (wsdlOperationContainer != null
									&& (!(wsdlOperationContainer instanceof WsdlOperationContainer))) {
								throw new RuntimeException();
							}

							wsdlOperationContainer = new WsdlOperationContainer(wsdlOperation, param.getMode());

						} else {
							// Parameters whose mode fits neither branch are only logged and left
							// out of the step.
							logger.info("Parameter : " + param.getName().getLocalPart() + ", mode=" + param.getMode().toString()
									+ ", is not considered");
						}
					}
				}

				// A return type always becomes the output container, replacing any container built
				// from OUT parameters.
				if (wsdlOperation.getReturnType() != null) {

					wsdlOperationContainer = new WsdlOpParameterContainer(wsdlOperation.getReturnType());

					if (wsdlOperation.getReturnType().isArray()) {
						if (wsdlOperation.getReturnType().getItemXmlType() != null) {

							// every element of the returned complex type must be an XML Schema type
							ComplexType type = wsdlOperation.getReturnType().getItemComplexType();
							if (type != null) {
								String attributeName;
								QName attributeType;
								Iterator<String> itrType = type.getElementNames().iterator();
								while (itrType.hasNext()) {
									attributeName = itrType.next();
									attributeType = type.getElementType(attributeName);
									// Every element of an array return's complex item type must be
									// typed in the XML Schema namespace; otherwise an exception
									// ends the scan.
									if (!"http://www.w3.org/2001/XMLSchema".equals(attributeType.getNamespaceURI())) {
										throw new RuntimeException();
									}
								}

							}

						}
					}

				}
			}
			// Container names and the operation namespace are stored only when the scan found
			// them.
			if (wsdlOperationContainer != null) {
				meta.setOutFieldContainerName(wsdlOperationContainer.getContainerName());
			}
			if (wsdlParamContainer != null) {
				meta.setInFieldContainerName(wsdlParamContainer.getContainerName());
			}
			if (wsdlOperation != null) {
				meta.setOperationNamespace(wsdlOperation.getOperationQName().getNamespaceURI());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointCdc meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param dbMeta
	 *            dbMeta
	 * @param tableNames
	 *            tableNames
	 * @param tryTimes
	 *            tryTimes
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdc(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
			String tableNames, String tryTimes, int x, int y) {
		EpointCdcMeta meta = new EpointCdcMeta();
		// tableNames is one string and tryTimes text; both are stored as given.
		meta.setDatabaseMeta(dbMeta);
		meta.setTableNames(tableNames);
		meta.setTryTimes(tryTimes);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointCdcWrite meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param dbMeta
	 *            dbMeta
	 * @param tableNames
	 *            tableNames
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdcWrite(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
			String tableNames, int x, int y) {
		EpointCdcWriteMeta meta = new EpointCdcWriteMeta();
		// tableNames is stored as one string, as for createEpointCdc.
		meta.setDatabaseMeta(dbMeta);
		meta.setTableNames(tableNames);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointCdcSite meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param siteType
	 *            siteType
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdcSite(TransMeta trans, PluginRegistry plugin, String name, String siteType,
			int x, int y) {
		EpointCdcSiteMeta meta = new EpointCdcSiteMeta();
		// siteType is the step's only setting.
		meta.setSiteType(siteType);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointDatats meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param operateIndex
	 *            operateIndex
	 * @param operateTypeInField
	 *            operateTypeInField
	 * @param operateTypeField
	 *            operateTypeField
	 * @param level
	 *            level
	 * @param url
	 *            url
	 * @param flowNum
	 *            flowNum
	 * @param stepNum
	 *            stepNum
	 * @param ouName
	 *            ouName
	 * @param ouGuid
	 *            ouGuid
	 * @param fromTable
	 *            fromTable
	 * @param chineseFromTable
	 *            chineseFromTable
	 * @param targetTable
	 *            targetTable
	 * @param chineseTargetTable
	 *            chineseTargetTable
	 * @param operateDescribe
	 *            operateDescribe
	 * @param custom
	 *            custom
	 * @param columnLinks
	 *            columnLinks
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointDatats(TransMeta trans, PluginRegistry plugin, String name, int operateIndex,
			boolean operateTypeInField, String operateTypeField, int level, String url, String flowNum, String stepNum,
			String ouName, String ouGuid, String fromTable, String chineseFromTable, String targetTable,
			String chineseTargetTable, String operateDescribe, String custom, List<ColumnLink> columnLinks, int x,
			int y) {
		EpointDatatsMeta meta = new EpointDatatsMeta();
		meta.setOperateType(operateIndex);
		meta.setOperateTypeInField(operateTypeInField);
		meta.setOperateTypeField(operateTypeField);
		meta.setLevel(level);
		meta.setDatatsUrl(url);
		meta.setFlowNum(flowNum);
		meta.setStepNum(stepNum);
		meta.setOuName(ouName);
		meta.setOuGuid(ouGuid);
		meta.setFromTable(fromTable);
		meta.setChineseFromTable(chineseFromTable);
		meta.setTargetTable(targetTable);
		meta.setChineseTargetTable(chineseTargetTable);
		meta.setOperateDescribe(operateDescribe);
		meta.setCustom(custom);
		// allocate sizes the field and key-flag arrays to columnLinks, which must be non-null.
		meta.allocate(columnLinks.size());
		for (int i = 0; i < columnLinks.size(); i++) {
			meta.getFieldName()[i] = columnLinks.get(i).getSourceField();
			// Key flags are stored as "Y" or "N" text from each link's boolean.
			meta.getIsPK()[i] = columnLinks.get(i).getIsPk() ? "Y" : "N";
		}
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create groupByMeta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param passAllRows
	 *            passAllRows
	 * @param directory
	 *            directory
	 * @param prefix
	 *            prefix
	 * @param addingLineNrInGroup
	 *            addingLineNrInGroup
	 * @param lineNrInGroupField
	 *            lineNrInGroupField
	 * @param groupFields
	 *            groupFields
	 * @param aggregateFields
	 *            aggregateFields
	 * @param alwaysGivingBackOneRow
	 *            alwaysGivingBackOneRow
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createGroupByMeta(TransMeta trans, PluginRegistry plugin, String name, boolean passAllRows,
			String directory, String prefix, boolean addingLineNrInGroup, String lineNrInGroupField,
			List<String> groupFields, List<Record> aggregateFields, boolean alwaysGivingBackOneRow, int x, int y) {
		GroupByMeta meta = new GroupByMeta();
		meta.setPassAllRows(passAllRows);
		meta.setDirectory(directory);
		meta.setPrefix(prefix);
		meta.setAddingLineNrInGroup(addingLineNrInGroup);
		meta.setLineNrInGroupField(lineNrInGroupField);
		meta.setAlwaysGivingBackOneRow(alwaysGivingBackOneRow);
		// Group fields are copied from the list into the array the meta takes.
		String[] groupField = new String[groupFields.size()];
		for (int i = 0; i < groupFields.size(); i++) {
			groupField[i] = groupFields.get(i);
		}
		int size = aggregateFields.size();

		String[] aggregateField = new String[size];
		String[] subjectField = new String[size];
		int[] aggregateType = new int[size];
		String[] valueField = new String[size];
		int i = 0;
		// Each aggregate record gives the new field name, the subject field it is computed from,
		// the aggregation code under opType and an optional value; opType is unboxed, so records
		// need it.
		for (Record record : aggregateFields) {
			aggregateField[i] = record.getStr("fieldname");
			subjectField[i] = record.getStr("subject");
			aggregateType[i] = record.getInt("opType");
			valueField[i] = record.getStr("value");
			i++;
		}
		meta.setGroupField(groupField);
		meta.setAggregateField(aggregateField);
		meta.setSubjectField(subjectField);
		meta.setAggregateType(aggregateType);
		meta.setValueField(valueField);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create joinRowsMeta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param directory
	 *            directory
	 * @param prefix
	 *            prefix
	 * @param cacheSize
	 *            cacheSize
	 * @param mainStepname
	 *            mainStepname
	 * @param condition
	 *            condition
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createJoinRowsMeta(TransMeta trans, PluginRegistry plugin, String name, String directory,
			String prefix, int cacheSize, String mainStepname, Condition condition, int x, int y) {
		JoinRowsMeta meta = new JoinRowsMeta();
		meta.setCacheSize(cacheSize);
		meta.setDirectory(directory);
		meta.setPrefix(prefix);
		// mainStepname names the input that is streamed while other inputs are cached; cacheSize,
		// directory and prefix control that cache and its temporary files.
		meta.setMainStepname(mainStepname);
		meta.setCondition(condition);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create createEpointCdcToES
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param esRestIpConfig
	 *            esRestIpConfig
	 * @param username
	 *            username
	 * @param password
	 *            password
	 * @param dsguid
	 *            dsguid
	 * @param indexName
	 *            indexName
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdcToES(TransMeta trans, PluginRegistry plugin, String name, String esRestIpConfig,
			String username, String password, String dsguid, String indexName, int x, int y) {
		EpointCdcToESMeta meta = new EpointCdcToESMeta();
		// ES address, credentials, dsguid and index name are stored as given.
		meta.setEsRestIpConfig(esRestIpConfig);
		meta.setUsername(username);
		meta.setPassword(password);
		meta.setDsguid(dsguid);
		meta.setIndexName(indexName);
		// Commit interval 5000 and commit size 100 are fixed here and not taken from the caller.
		meta.setCommitInterval(5000);
		meta.setCommitSize(100);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * 增量跟随
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param dbMeta
	 *            dbMeta
	 * @param schemaName
	 *            schemaName
	 * @param tableNameField
	 *            tableNameField
	 * @param commitSizeInt
	 *            commitSizeInt
	 * @param commitInterval
	 *            commitInterval
	 * @param tableLinks
	 *            tableLinks
	 * @param operateField
	 *            operateField
	 * @param insertField
	 *            insertField
	 * @param updateField
	 *            updateField
	 * @param deleteFieldint
	 *            deleteFieldint
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointSynchronizeAfterMergeForCDC(TransMeta trans, PluginRegistry plugin, String name,
			DatabaseMeta dbMeta, String schemaName, String tableNameField, int commitSizeInt, int commitInterval,
			TableLink[] tableLinks, String operateField, String insertField, String updateField, String deleteFieldint,
			int x, int y) {
		EpointSynchronizeAfterMergeForCdcMeta meta = new EpointSynchronizeAfterMergeForCdcMeta();
		meta.setDatabaseMeta(dbMeta);
		// An empty schema name is stored as null.
		meta.setSchemaName("".equals(schemaName) ? null : schemaName);
		// The table name always comes per row from tableNameField, batch updates are off and
		// lookup is on, whatever the caller passes; tableLinks are installed as given.
		meta.settablenameInField(true);
		meta.settablenameField(tableNameField);
		meta.setCommitSize(commitSizeInt);
		meta.setCommitInterval(commitInterval);
		meta.setUseBatchUpdate(false);
		// As in createEpointSynchronizeAfterMerge, the value of operateField selects insert,
		// update or delete by matching insertField, updateField or deleteFieldint.
		meta.setOperationOrderField(operateField);
		meta.setOrderInsert(insertField);
		meta.setOrderUpdate(updateField);
		meta.setOrderDelete(deleteFieldint);
		meta.setPerformLookup(true);
		meta.setTableLink(tableLinks);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * 增量跟随to es
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param esAddress
	 *            esAddress
	 * @param esUsername
	 *            esUsername
	 * @param esPassword
	 *            esPassword
	 * @param tableNameField
	 *            tableNameField
	 * @param commitSizeInt
	 *            commitSizeInt
	 * @param commitInterval
	 *            commitInterval
	 * @param tableLinks
	 *            tableLinks
	 * @param operateField
	 *            operateField
	 * @param insertField
	 *            insertField
	 * @param updateField
	 *            updateField
	 * @param deleteFieldint
	 *            deleteFieldint
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointWriteToESForCDC(TransMeta trans, PluginRegistry plugin, String name, String esAddress,
			String esUsername, String esPassword, String tableNameField, int commitSizeInt, int commitInterval,
			TableLink[] tableLinks, String operateField, String insertField, String updateField, String deleteFieldint,
			int x, int y) {
		EpointWriteToESForCdcMeta meta = new EpointWriteToESForCdcMeta();
		meta.setEsAddress(esAddress);
		meta.setEsUsername(esUsername);
		meta.setEsPassword(esPassword);
		// The table name always comes per row from tableNameField, batch updates are off and
		// lookup is on.
		meta.settablenameInField(true);
		meta.settablenameField(tableNameField);
		meta.setCommitSize(commitSizeInt);
		meta.setCommitInterval(commitInterval);
		meta.setUseBatchUpdate(false);
		// Each row's operateField value selects the action by matching insertField, updateField or
		// deleteFieldint.
		meta.setOperationOrderField(operateField);
		meta.setOrderInsert(insertField);
		meta.setOrderUpdate(updateField);
		meta.setOrderDelete(deleteFieldint);
		meta.setPerformLookup(true);
		meta.setTableLink(tableLinks);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * kafka消息偏移量步骤
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param topic
	 *            topic
	 * @param group
	 *            group
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createKafkaOffset(TransMeta trans, PluginRegistry plugin, String name, String topic,
			String group, int x, int y) {
		KafkaOffsetMeta meta = new KafkaOffsetMeta();
		// Topic and group are the step's only settings.
		meta.setTopic(topic);
		meta.setGroup(group);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * 写入到ES
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param esAddress
	 *            esAddress
	 * @param esUsername
	 *            esUsername
	 * @param esPassword
	 *            esPassword
	 * @param indexName
	 *            indexName
	 * @param commitSize
	 *            commitSize
	 * @param columnLinks
	 *            columnLinks
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointWriteToES(TransMeta trans, PluginRegistry plugin, String name, String esAddress,
			String esUsername, String esPassword, String indexName, int commitSize, List<ColumnLink> columnLinks, int x,
			int y) {
		EpointWriteToESMeta meta = new EpointWriteToESMeta();
		meta.setEsAddress(esAddress);
		meta.setEsUsername(esUsername);
		meta.setEsPassword(esPassword);
		// The index name is stored through setTableName.
		meta.setTableName(indexName);
		meta.setCommitSize(commitSize);
		// allocate sizes the meta for columnLinks, which must be non-null, before the link array
		// built below is installed.
		meta.allocate(columnLinks.size());
		FieldLink[] fieldLink = new FieldLink[columnLinks.size()];
		for (int i = 0; i < columnLinks.size(); i++) {
			FieldLink link = new FieldLink();
			link.setFromField(columnLinks.get(i).getSourceField());
			link.setTargetField(columnLinks.get(i).getTargetField());
			// Each link carries its source and target field and whether it is a key.
			link.setIsPk(columnLinks.get(i).getIsPk());
			fieldLink[i] = link;
		}
		meta.setFieldLink(fieldLink);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

}
