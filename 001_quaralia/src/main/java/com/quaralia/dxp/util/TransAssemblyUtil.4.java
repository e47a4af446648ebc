package com.quaralia.dxp.util;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.etl.trans.step.hdfsformat.HdfsFormatMeta;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputField;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputMeta;
import java.util.List;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepMeta;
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
import org.pentaho.di.trans.steps.uniquerows.UniqueRowsMeta;

/**
 * These are static factories for transformation steps. Each one fills a step meta from its
 * arguments, wraps it in a StepMeta with the given name, places it at (x, y), adds it to trans and
 * returns it. Arrays are always allocated from list sizes before they are filled, so an empty list
 * yields a step with no entries.
 */
public class TransAssemblyUtil
{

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

        meta.setIncludeFilename(false);

        // The JSON is read from the incoming row field named fieldName, not from a file. No
        // filename column is added to the output.
        meta.setInFields(true);
        meta.setFieldValue(fieldName);

        // init input fields
        EpointJsonInputField[] jsonInputField = new EpointJsonInputField[columnLinks.size()];
        for (int i = 0; i < columnLinks.size(); i++) {
            // A column link with a blank source type is read as "String".
            String type = columnLinks.get(i).getSourceType();
            if (StringUtil.isBlank(type)) {
                type = "String";
            }
            // The output field takes the link's target name, and its JSON path is the link's
            // source field. Timestamps are parsed with the link's time format.
            jsonInputField[i] = new EpointJsonInputField(columnLinks.get(i).getTargetField());
            jsonInputField[i].setName(columnLinks.get(i).getTargetField());
            jsonInputField[i].setPath(columnLinks.get(i).getSourceField());
            jsonInputField[i].setType(type);
            jsonInputField[i].setFormat(columnLinks.get(i).getTimeFormat());

        }
        meta.setInputFields(jsonInputField);

        // The plugin id is looked up from the meta class, so the step gets the type registered for
        // it. The step is drawn at (x, y) and added to trans before it is returned.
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
        // Allocation sizes the step name, copy number and required arrays, so it must come before
        // the loop writes index i.
        meta.allocate(steps.size());
        for (int i = 0; i < steps.size(); i++) {
            meta.getStepName()[i] = steps.get(i).getStr("name");
            // Only copy "0" of each named step is measured. Marking a step "N" means it is listed
            // without being required.
            meta.getStepCopyNr()[i] = "0";
            meta.getStepRequired()[i] = "N";
        }
        // These are the column names of the metrics rows. Later steps have to use exactly these
        // names to read the values.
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

        // The whole script goes into one entry named "Script 1".
        ScriptValuesScript[] jsScripts = new ScriptValuesScript[1];
        ScriptValuesScript jsScript = new ScriptValuesScript(0, "Script 1", script);
        jsScripts[0] = jsScript;
        meta.setJSScripts(jsScripts);

        // The field arrays are sized from the record list before the loop fills them by index.
        meta.allocate(record.size());
        meta.setCompatible(false);
        for (int i = 0; i < record.size(); i++) {
            meta.getFieldname()[i] = record.get(i).getStr("name");
            meta.getRename()[i] = record.get(i).getStr("rename");
            // The type name from the record is turned into a value-meta id. Each record's "type"
            // should therefore be a name the factory knows.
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
        // Each record gives the name, type id, length and precision of one field expected from the
        // previous result. The arrays are sized first so index i exists.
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
        // A null countField or errorDescription is skipped, so the meta keeps its own default
        // instead of being set to null.
        if (countField != null) {
            meta.setCountField(countField);
        }
        meta.setRejectDuplicateRow(isRejectDuplicateRow);
        if (errorDescription != null) {
            meta.setErrorDescription(errorDescription);
        }
        // Comparison fields and their case flags are stored in parallel arrays, so entry i of both
        // comes from the same record.
        meta.allocate(compareColumn.size());
        for (int i = 0; i < compareColumn.size(); i++) {
            meta.getCompareFields()[i] = compareColumn.get(i).getStr("compareFields");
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
        meta.setDelimiterRegex(isDelimiterRegex);
        meta.setNewFieldname(newFieldname);
        meta.setIncludeRowNumber(includeRowNumber);
        // A null rowNumberField is skipped, so the meta keeps its own default.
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
        // Both predecessor steps are looked up by name among the steps already in trans, so they
        // have to be added before this call. Info stream 0 is fed by firstPreStep and stream 1 by
        // secondPreStep.
        infoStreams.get(0).setStepMeta(trans.findStep(firstPreStep));
        infoStreams.get(1).setStepMeta(trans.findStep(secondPreStep));
        // The IO meta is set back after its info streams have been pointed at the two
        // predecessors.
        meta.setStepIOMeta(ioMeta);
        meta.setJoinType(joinType);
        // The key arrays are sized separately from the two lists. Keys are matched by position, so
        // keyFields1[i] is compared with keyFields2[i], and both lists should give their keys in
        // the same order.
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
        meta.setSortSize(sortSize);
        meta.setFreeMemoryLimit(freeMemoryLimit);
        meta.setCompressFiles(compressFiles);
        meta.setOnlyPassingUniqueRows(onlyPassingUniqueRows);
        // All six sort arrays are sized together and filled from the same record per index, so a
        // sort key and its flags stay aligned.
        meta.allocate(sortField.size());
        for (int i = 0; i < sortField.size(); i++) {
            meta.getFieldName()[i] = sortField.get(i).getStr("fieldName");
            meta.getAscending()[i] = sortField.get(i).getBoolean("ascending");
            meta.getCaseSensitive()[i] = sortField.get(i).getBoolean("caseSensitive");
            meta.getCollatorEnabled()[i] = sortField.get(i).getBoolean("collator_enabled");
            // The strength only matters together with the collator flag read from the same record.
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
        // Allocation sizes the file and field arrays from fileName.length and
        // jsonFieldList.size(). fileName must therefore be a non-null array; an empty array means
        // no input files.
        meta.allocate(fileName.length, jsonFieldList.size());
        meta.setInFields(inFields);
        meta.setFieldValue(fieldValue);
        meta.setIsAFile(isAFile);
        // The file name array is stored after allocation, so it replaces the array that allocation
        // created.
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
            // A blank type falls back to 0; otherwise the record's integer is used as it is.
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("type"))) {
                jsonInputField.setType(0);
            }
            else {
                jsonInputField.setType(jsonFieldList.get(i).getInt("type"));
            }
            // The format is read under the key "foramt", so records must carry it under that exact
            // key.
            jsonInputField.setFormat(jsonFieldList.get(i).getStr("foramt"));
            jsonInputField.setCurrencySymbol(jsonFieldList.get(i).getStr("currencySymbol"));
            jsonInputField.setGroupSymbol(jsonFieldList.get(i).getStr("groupSymbol"));
            jsonInputField.setDecimalSymbol(jsonFieldList.get(i).getStr("decimalSymbol"));
            // A blank length or precision becomes -1, and is otherwise taken from the record.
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
            // A blank trim type falls back to 0.
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("trimType"))) {
                jsonInputField.setTrimType(0);
            }
            else {
                jsonInputField.setTrimType(jsonFieldList.get(i).getInt("trimType"));
            }
            // A blank repeat flag becomes false, so fields are not repeated unless the record asks
            // for it.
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

    /**
     * This builds the same step as createJsonInput from the same arguments, but with
     * EpointJsonInputMeta and EpointJsonInputField instead of the stock JSON input classes.
     */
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
        EpointJsonInputMeta meta = new EpointJsonInputMeta();
        // Allocation sizes the file and field arrays from fileName.length and
        // jsonFieldList.size(), so fileName must be a non-null array.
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
            // The same defaults apply here as in createJsonInput: a blank type becomes 0, a blank
            // length or precision becomes -1, a blank trim type becomes 0 and a blank repeat flag
            // becomes false.
            if (StringUtil.isBlank(jsonFieldList.get(i).getInt("type"))) {
                jsonInputField.setType(0);
            }
            else {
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
}
