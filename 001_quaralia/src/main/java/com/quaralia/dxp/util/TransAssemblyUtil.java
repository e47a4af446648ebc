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

/**
 * Static factory methods that create transformation metadata and add steps,
 * hops and error handling to a TransMeta.
 */
public class TransAssemblyUtil
{

    private static final Logger logger = LogUtil.getLog(TransAssemblyUtil.class);
    /**
     * sizeRowSet is the number of rows buffered between two connected steps.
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
        // A blank limit becomes "0", which the table input step treats as no row limit.
        if(StringUtil.isBlank(rowLimit)) {
        	rowLimit="0";
        }
        meta.setRowLimit(rowLimit);
        meta.setVariableReplacementActive(replacementActive);
        // The plugin id is looked up from the registry by meta class. Location and setDraw only
        // place the step on the canvas and do not affect execution.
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
        if(StringUtil.isNotBlank(lookupStep)) {
        	// This StepMeta carries only a name and is never added to the transformation. The step
        	// with that name in the transformation supplies the parameters, and the query runs
        	// once for each incoming row.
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
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	// Strips the schema qualifier so the table is not named twice. For example, schema
        	// "dw" and table "dw.orders" give table "orders" under schema "dw". A null tableName
        	// with a non-blank schemaName throws here, so tableName must be set whenever a schema
        	// is given.
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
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
        // Only an exactly empty schemaName becomes null. A whitespace-only schemaName is passed on
        // unchanged, and the isNotBlank check below then leaves the table name alone.
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setDatabaseMeta(dbMeta);
        meta.setCacheSize(cacheSize);
        meta.setCached(cached);
        meta.setLoadingAllDataInCache(loadingAllDataInCache);
        meta.setTablename(tableName);
        // Both lists must be non-null. allocate sizes the parallel arrays, so entry i of each list
        // fills index i of every array. Empty lists give zero-length arrays.
        meta.allocate(keycolumns.size(), valuecolumns.size());
        if(!keycolumns.isEmpty()) {
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
        		meta.getStreamKeyField1()[i] = key.getSourceField1();
        		meta.getTableKeyField()[i] = key.getTargetField();
        		meta.getKeyCondition()[i] = key.getComparator();
        		meta.getStreamKeyField2()[i] = key.getSourceField2();
        	}
        }
        if(!valuecolumns.isEmpty()) {
        	for (int i = 0; i < valuecolumns.size(); i++) {
        		ReturnValueLink value = valuecolumns.get(i);
        		meta.getReturnValueField()[i] = value.getReturnValue();
        		meta.getReturnValueNewName()[i] = value.getReturnValueNewName();
        		meta.getReturnValueDefault()[i] = value.getReturnValueDefault();
        		// The default type arrives as a type name and is stored as the numeric value-meta
        		// id that ValueMetaFactory maps it to.
        		meta.getReturnValueDefaultType()[i] = ValueMetaFactory.getIdForValueMeta(value.getReturnValueDefaultType());
        	}
        }
        meta.setFailingOnMultipleResults(false);
        meta.setEatingRowOnLookupFailure(false);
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
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        meta.setTruncateTable(truncateTable);
        meta.setSpecifyFields(specifyFields);
        meta.setUseBatchUpdate(useBatchUpdate);
        meta.setTableNameInField(tableNameInField);
        meta.setTableNameField(tableNameField);

        // Null or empty columns skip allocation entirely and leave the meta's field arrays
        // untouched. Entry i maps stream field i to database column i.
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
     * 创建MPP COPY组件
     * @param truncateTable 清除目标表数据
     */
	public static StepMeta createMppCopy(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
			String schemaName, int commitSizeInt, boolean truncateTable, boolean specifyFields, boolean useBatchUpdate,
			List<ColumnLink> columns, String tableName, int x, int y) {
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

        // Null or empty columns skip allocation, as in createTableOutput. Entry i maps stream
        // field i to database column i.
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
     * 步骤连接
     * @param from 开始组件
     * @param to 结束组件
     */
    public static TransHopMeta createTransHop(TransMeta trans,StepMeta from, StepMeta to) {
        TransHopMeta hop = new TransHopMeta();
        hop.setFromStep(from);
        hop.setToStep(to);
        // The hop is enabled so rows flow from "from" to "to".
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
        StepErrorMeta errorMeta = new StepErrorMeta(trans, from, to, nrErrorsValuename, errorDescriptionsValuename, errorFieldsValuename,
                errorCodesValuename);
        errorMeta.setEnabled(true);
        // Error handling is set on the source step only. This method adds no hop between from and
        // to.
        from.setStepErrorMeta(errorMeta);
        return errorMeta;
    }

    /**
     * 插入或更新
     */
    public static StepMeta createInsertUpdate(TransMeta trans,PluginRegistry plugin, String name, DatabaseMeta dbMeta, String schemaName, String tableName,
            String commitSizeInt, List<KeyLink> keycolumns, List<ColumnLink> columns, boolean getAllUpdateFields, int x, int y) {
        InsertUpdateMeta meta = new InsertUpdateMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        meta.setGetAllUpdateFields(getAllUpdateFields);
        // keycolumns and columns must both be non-null; their sizes fix the array lengths that the
        // loops below fill by index.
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
        		// The per-column flag decides whether that field is written on update or used only
        		// on insert.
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
		org.pentaho.di.trans.steps.insertupdate2.InsertUpdateMeta meta = new org.pentaho.di.trans.steps.insertupdate2.InsertUpdateMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        if(null != keycolumns && !keycolumns.isEmpty()) {
            // Arrays are sized only when key columns are given, and the column loop below writes
            // into this same allocation. columns must be non-null whenever keycolumns is
            // non-empty, because its size is read here.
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
        		// Every mapped column is marked for update. ColumnLink.getIsUpdate is not read
        		// here, unlike in createInsertUpdate.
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
        meta.setUseBatchUpdate(useBatchUpdate);
        meta.setSkipLookup(skipLookup);
        meta.setErrorIgnored(false);
        // Both lists must be non-null. Key entry i fills key arrays at index i, and column entry i
        // fills update arrays at index i.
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
        // Null or empty keycolumns skip allocation. Each key row pairs a table column with one or
        // two stream fields under a comparator.
        if(null != keycolumns &&!keycolumns.isEmpty()) {
        	meta.allocate(keycolumns.size());
        	for (int i = 0; i < keycolumns.size(); i++) {
        		KeyLink key = keycolumns.get(i);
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
    	EpointSynchronizeAfterMergeMeta meta = new EpointSynchronizeAfterMergeMeta();
        meta.setDatabaseMeta(dbMeta);
        meta.setSchemaName("".equals(schemaName) ? null : schemaName);
        if(StringUtil.isNotBlank(schemaName) && tableName.startsWith(schemaName + ".")) {
        	tableName = tableName.replace((schemaName + "."), "");
        }
        meta.setTableName(tableName);
        meta.setCommitSize(commitSizeInt);
        meta.setUseBatchUpdate(useBatchUpdate);
        // Both lists must be non-null, and their sizes fix the lengths of the key and update
        // arrays filled below.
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
        		meta.getUpdate()[i] = column.getIsUpdate();
        	}
        }
        // Each row's operateField value is compared with insertField, updateField and
        // deleteFieldint to choose insert, update or delete for that row.
        meta.setOperationOrderField(operateField);
        meta.setOrderInsert(insertField);
        meta.setOrderUpdate(updateField);
        meta.setOrderDelete(deleteFieldint);
        // With needSearch false the step skips looking up the existing row before acting.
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
        // values must be non-null. Targets keep list order, and each names its target step by
        // name, so the names must match steps in the transformation.
        for (Record rec : values) {
        	SwitchCaseTarget caseTarget = new SwitchCaseTarget();
        	caseTarget.caseValue = rec.getStr("caseValue");
        	caseTarget.caseTargetStepname = rec.getStr("caseTargetStepname");
        	caseTargets.add(caseTarget);
        }
        meta.setFieldname(fieldname);
        meta.setContains(isContains);
        meta.setCaseValueType(caseValueType);
        meta.setCaseTargets(caseTargets);
        // Rows whose field value matches no case go to the step with this name.
        meta.setDefaultTargetStepname(defaultTargetStepname);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }
    
}
