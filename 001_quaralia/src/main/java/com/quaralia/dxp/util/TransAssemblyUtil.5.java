package com.quaralia.dxp.util;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.trans.step.binarychange.BinaryChangeMeta;
import com.quaralia.etl.trans.step.regularexpression.RegularExpressionMeta;
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputField;
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputMeta;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.kafka.consumer.KafkaConsumerMeta;
import org.pentaho.di.trans.kafka.producer.KafkaProducerMeta;
import org.pentaho.di.trans.step.StepMeta;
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
import org.pentaho.di.trans.steps.stringoperations.StringOperationsMeta;
import org.pentaho.di.trans.steps.writetolog.WriteToLogMeta;

/**
 * Static helpers that build transformation step metadata from configuration records and add the steps to a transformation.
 */
public class TransAssemblyUtil {

    // GetXMLData
    public static StepMeta createGetXMLData(TransMeta trans, PluginRegistry plugin, String name, boolean isAFile, boolean readurl, String xmlField,
	    boolean nameSpaceAware, boolean ignorecomments, boolean validating, boolean usetoken, boolean isIgnoreEmptyFile, boolean doNotFailIfNoFile,
	    boolean includeRowNumber, String rowNumberField, List<Record> xmlFieldList, String loopPath, int x, int y) {
	GetXMLDataMeta meta = new GetXMLDataMeta();
	// The XML is taken from a field of the incoming rows (xmlField), so the file name list is left
	// empty below.
	meta.setInFields(true);
	meta.setReadUrl(readurl);
	meta.setXMLField(xmlField);
	meta.setIsAFile(isAFile);
	meta.setEncoding("UTF-8");
	meta.setNamespaceAware(nameSpaceAware);
	meta.setIgnoreComments(ignorecomments);
	meta.setValidating(validating);
	meta.setuseToken(usetoken);
	meta.setIgnoreEmptyFile(isIgnoreEmptyFile);
	meta.setdoNotFailIfNoFile(doNotFailIfNoFile);
	meta.setIncludeRowNumber(includeRowNumber);
	meta.setRowNumberField(rowNumberField);
	// No file names are set, since the input comes from a field.
	meta.setFileName(new String[] {});

	// One input field is built per record, keeping the list order. An empty list gives a step with
	// no fields, and a null list fails here.
	GetXMLDataField[] inputFields = new GetXMLDataField[xmlFieldList.size()];
	for (int i = 0; i < xmlFieldList.size(); i++) {
	    GetXMLDataField xmlInputField = new GetXMLDataField();
	    xmlInputField.setName(xmlFieldList.get(i).getStr("name"));
	    xmlInputField.setXPath(xmlFieldList.get(i).getStr("xpath"));
	    // Element type, result type and value type each fall back to 0 when the record holds no
	    // value.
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
		// A missing length falls back to -1, not 0, so the field stays unsized instead of getting
		// a zero width.
		xmlInputField.setLength(-1);
	    } else {
		xmlInputField.setLength(xmlFieldList.get(i).getInt("length"));
	    }

	    // A missing precision also falls back to -1, for the same reason as length.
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

	    // A missing repeat flag means the field is not repeated.
	    if (StringUtil.isBlank(xmlFieldList.get(i).getBoolean("repeat"))) {
		xmlInputField.setRepeated(false);
	    } else {
		xmlInputField.setRepeated(xmlFieldList.get(i).getBoolean("repeat"));
	    }

	    inputFields[i] = xmlInputField;
	}
	meta.setInputFields(inputFields);
	meta.setLoopXPath(loopPath);
	// The plugin id is looked up from the meta's class. The step is then positioned, marked to be
	// drawn, and added to trans before it is returned.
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
	// The row limit is copied only when limiting is on. Otherwise the meta keeps its own default
	// count.
	if (limitRows) {
	    meta.setLimitRowsNumber(limitRowsNumber);
	}
	meta.setLogMessage(logMessage);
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
	// The four arrays are parallel, so entry i of each describes one cut. Lengths are not checked
	// here.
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

	// With null or empty records, allocate is never called and the meta keeps its constructor
	// state. A null record leaves its slot as allocated, so indexes stay aligned with the records
	// list.
	if (null != records && !records.isEmpty()) {
	    meta.allocate(records.size());
	    for (int i = 0; i < records.size(); i++) {
		Record record = records.get(i);
		if (null != record) {
		    // padChar and padLen are stored as raw strings, and the other columns are read as
		    // ints.
		    meta.getFieldInStream()[i] = (String) record.get("fieldInStream");
		    meta.getFieldOutStream()[i] = (String) record.get("fieldOutStream");
		    meta.getTrimType()[i] = record.getInt("trimType");
		    meta.getLowerUpper()[i] = record.getInt("lowerUpper");
		    meta.getPaddingType()[i] = record.getInt("paddingType");
		    meta.getPadChar()[i] = (String) record.get("padChar");
		    meta.getPadLen()[i] = (String) record.get("padLen");
		    meta.getInitCap()[i] = record.getInt("initCap");
		    // The "escape" column feeds the XML masking setting.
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
	meta.setResultName(resultName);
	meta.setResultType(resultType);

	meta.setAutoCommit(autoCommit);
	meta.setDatabase(dbMeta);
	// Arguments are filled only when records exist. A null entry leaves that argument slot as
	// allocated, and position i matches the record order.
	if (null != records && !records.isEmpty()) {
	    meta.allocate(records.size());
	    for (int i = 0; i < records.size(); i++) {
		Record record = records.get(i);
		if (null != record) {
		    meta.getArgument()[i] = record.getStr("argument");
		    meta.getArgumentDirection()[i] = record.getStr("argumentDirection");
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
	meta.setNrRowsInBloc(nrRowsInBloc);
	meta.setOperationType(operationType);
	meta.setOutputValue(outputValue);
	meta.setJsonBloc(jsonBloc);
	// Each column's source field is used as both the row field and the JSON element name, so JSON
	// keys equal the input field names.
	JsonOutputField[] jsonOutputField = new JsonOutputField[columnLinks.size()];
	for (int i = 0; i < columnLinks.size(); i++) {

	    jsonOutputField[i] = new JsonOutputField();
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
	meta.setKeberosPath(kerberospath);
	meta.setMessageField(messageField);
	// The defaults are copied first so that caller entries with the same key overwrite them.
	// Reversing the order would let the defaults replace the caller's settings.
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
	meta.setTimeout(timeout);
	meta.setLimit(limit);
	meta.setOffset(offset);
	meta.setStopOnEmptyTopic(stopOnEmptyTopic);
	// The defaults go in before the caller's Properties, so a caller key replaces the default of
	// the same name. Keys and values are copied as Objects, without conversion.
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
	meta.setScript(script);
	meta.setMatcher(matcher);
	meta.setResultFieldName(resultfieldname);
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
	// Arrays are sized before filling. Unlike the string operations builder, there is no null
	// check here, so a null list or null entry fails.
	meta.allocate(list.size());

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
	// Field names and expressions are parallel arrays indexed by list position.
	meta.allocate(list.size());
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
	meta.setValuename(valuename);
	// Both the counter and database flags are copied as given. Start, increment and maximum stay
	// strings for the step to interpret.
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
	// One slot per record. Only the field name is taken from each record.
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
	// This reserves one file slot, no sheet entries and one field slot per column link, matching
	// the single-entry file arrays set below.
	meta.allocate(1, 0, list.size());
	// The first sheet row is read as data, not as a header.
	meta.setStartsWithHeader(false);
	// The file list is set only when names do not come from a previous step. The mask accepts
	// names ending in ".xlsx" or ".xls", for example "a.xls" but not "a.csv". Java regex matching
	// is case sensitive, so "A.XLS" is rejected.
	if (!acceptingFilenames) {
	    String[] fileName = { filepath };
	    String[] fileMask = { "^(.*\\.xlsx|.*\\.xls)$" };
	    String[] excludeFileMask = { "" };
	    String[] fileRequiredin = { "N" };
	    String[] includeSubFoldersin = { "是" };
	    meta.setFileName(fileName);
	    meta.setFileMask(fileMask);
	    meta.setExcludeFileMask(excludeFileMask);
	    meta.setFileRequired(fileRequiredin);
	    meta.setIncludeSubFolders(includeSubFoldersin);
	}
	// The streaming SAX-based POI reader is selected, and empty rows are skipped.
	meta.setSpreadSheetType(SpreadSheetType.SAX_POI);
	meta.setIgnoreEmptyRows(true);
	meta.setStartsWithHeader(false);
	meta.setAcceptingFilenames(acceptingFilenames);
	meta.setAcceptingStep(acceptingStep);
	meta.setAcceptingField(acceptingField);
	meta.setFileField(fileField);
	ExcelInputField[] inputField = new ExcelInputField[list.size()];
	for (int i = 0; i < list.size(); i++) {

	    inputField[i] = new ExcelInputField();
	    inputField[i].setName(list.get(i).getSourceField());
	    // Substring checks run in this order, so the first match wins. "DATETIME" becomes Date,
	    // "BIGINT" becomes Integer, "DECIMAL(10,2)" becomes Number and "VARCHAR" becomes String.
	    // Any type containing "int" already matches the first Integer test, so "integer" never
	    // decides on its own.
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
	    // The custom type string is used as the format for every field type, including String.
	    inputField[i].setFormat(list.get(i).getDiyType());
	}
	meta.setField(inputField);
	StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
	step.setLocation(x, y);
	step.setDraw(true);
	trans.addStep(step);
	return step;

    }

}
