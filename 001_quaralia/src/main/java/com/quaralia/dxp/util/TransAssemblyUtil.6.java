package com.quaralia.dxp.util;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.trans.step.sm4decrypt.Sm4DecryptMeta;
import com.quaralia.dxp.trans.step.sm4encrypt.Sm4EncryptMeta;
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputField;
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputMeta;
import java.util.ArrayList;
import java.util.List;
import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileInputMeta;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.steps.file.BaseFileField;
import org.pentaho.di.trans.steps.fileinput.text.TextFileInputMeta;
import org.pentaho.di.trans.steps.mergerows.MergeRowsMeta;
import org.pentaho.di.trans.steps.tableexists.TableExistsMeta;
import org.pentaho.di.trans.steps.textfileoutput.TextFileField;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputMeta;
import org.pentaho.di.trans.steps.userdefinedjavaclass.InfoStepDefinition;
import org.pentaho.di.trans.steps.userdefinedjavaclass.TargetStepDefinition;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UsageParameter;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassDef;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassMeta;
import org.pentaho.di.trans.steps.xmloutput.XMLField;
import org.pentaho.di.trans.steps.xmloutput.XMLOutputMeta;

/**
 * Static helpers that build Kettle step metadata and add each step to a
 * transformation.
 */
public class TransAssemblyUtil
{

    public static StepMeta createTextInputMeta(TransMeta trans, PluginRegistry plugin, String name, List<ColumnLink> list, String filepath,
            boolean acceptingFilenames, StepMeta acceptingStep, String acceptingField, String splitCharacter, String textQualifier,
            String fileField, String filePathField, int x, int y)
    {
        TextFileInputMeta meta = new TextFileInputMeta();
        // One file entry, one input field per ColumnLink and no filters. The field array must be
        // sized to list before the loop below writes it by index. A null list throws
        // NullPointerException here.
        meta.allocate(1, list.size(),0);
        // When filenames come from another step, filepath is ignored and the file arrays keep what
        // allocate left. Otherwise the file arrays below are replaced by one-element arrays, one
        // entry per file slot.
        if (acceptingFilenames == false)
        {
            String[] fileName = {filepath};
            // This mask admits only names that end in ".txt" or ".csv", matched case-sensitively
            // against the whole name, so "a.csv" is read but "a.CSV" and "a.csv.bak" are skipped.
            String[] fileMask = {"^(.*\\.txt|.*\\.csv)$"};
            String[] excludeFileMask = {""};
            String[] fileRequiredin = {"N"};
            // Subfolders under filepath are searched, unlike the Hadoop input below, which uses
            // "N".
            String[] includeSubFoldersin = {"Y"};
            meta.inputFiles.fileName=fileName;
            meta.inputFiles.fileMask=fileMask;
            meta.inputFiles.excludeFileMask=excludeFileMask;
            meta.inputFiles.fileRequired=fileRequiredin;
            meta.inputFiles.includeSubFolders=includeSubFoldersin;
        }
        else
        {
            meta.inputFiles.acceptingFilenames = acceptingFilenames;
            meta.inputFiles.acceptingField = acceptingField;
            meta.setAcceptingStep(acceptingStep);
        }

        // fileField and filePathField name extra output fields that carry each row's short file
        // name and full path.
        meta.content.separator = splitCharacter;
        meta.content.enclosure = textQualifier;
        meta.additionalOutputFields.shortFilenameField = fileField;
        meta.additionalOutputFields.pathField = filePathField;
        // 默认dos，csv，header默认true
        meta.content.fileFormat = "DOS";
        meta.content.fileType = "CSV";
        meta.content.header = true;
        meta.content.nrHeaderLines = 1;
        meta.content.noEmptyLines = true;
        for (int i = 0; i < list.size(); i++)
        {
            BaseFileField field = new BaseFileField();
            field.setName(list.get(i).getSourceField());
            String type = StringUtil.toLowerCase(list.get(i).getSourceType());
            // The substring tests run in this order, so "datetime" and "timestamp" become Date
            // before the "int" test is reached. "int" also matches "bigint", "smallint" and
            // "tinyint", which all become Integer. Any type not matched here, such as "varchar" or
            // "clob", is read as String.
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
            // diyType is the parse mask for the field, for example the date pattern of a Date
            // column.
            field.setFormat(list.get(i).getDiyType());
            meta.getInputFields()[i] = field;
        }

        // The plugin id is looked up from the meta's class. setDraw makes the step show on the
        // canvas at (x, y), and addStep appends it to trans, which the returned StepMeta now
        // belongs to.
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
        // The field array is sized to outputFields before the array itself is set. A null
        // outputFields throws NullPointerException on length.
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
        meta.setSplitEveryRows(splitEveryRows);
        meta.setEndedLine(endedLine);
        meta.setFileNameField(fileNameField);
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
        // Key and value arrays are sized here, so the loops below must not run past keylist or
        // list.
        meta.allocate(keylist.size(), list.size());
        for (int i = 0; i < keylist.size(); i++)
        {
            // Key fields come from the "fieldName" entry of each record, and value fields come
            // from the source field of each ColumnLink.
            meta.getKeyFields()[i] = keylist.get(i).getStr( "fieldName");
        }

        for (int i = 0; i < list.size(); i++)
        {
            meta.getValueFields()[i] =list.get(i).getSourceField();
        }
        // The info streams must be linked to their source steps before the step is added, because
        // this is how the two inputs are told apart.
        List<StreamInterface> infoStreams = meta.getStepIOMeta().getInfoStreams();

        // Info stream 0 is the reference (old) input and stream 1 is the compare (new) input.
        // Swapping oldStep and newStep swaps the meaning of the flag written to flagField, so rows
        // reported as new would be reported as deleted.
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
             // Only the exact, case-sensitive string "Attribute" gives an attribute. Anything
             // else, including a missing entry, is written as an element.
             XMLField.ContentType contentType = "Attribute".equals(list.get(i).getStr("contentType")) ? XMLField.ContentType.Attribute : XMLField.ContentType.Element;
             String fieldName= list.get(i).getStr("fieldName");
             String elementName=list.get(i).getStr("elementName");
             // "type" holds a Kettle value type name such as "String" or "Integer", which is
             // turned into its numeric type id here.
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
        org.pentaho.di.trans.steps.jsonoutput.JsonOutputField[] jsonOutputField = new org.pentaho.di.trans.steps.jsonoutput.JsonOutputField[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            jsonOutputField[i] = new org.pentaho.di.trans.steps.jsonoutput.JsonOutputField();
            // Only the field name and element name are set per JSON field, and all other field
            // settings keep their defaults.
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
        // tableName is the name of an incoming field, not a table name, so each row is checked
        // against the table named in that field's value.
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
        meta.setFieldInfo(fields);
        meta.setUsageParameters(usageParameters);
        meta.setInfoStepDefinitions(infoStepDefinitions);
        meta.setTargetStepDefinitions(targetStepDefinitions);
        // A blank javaCode leaves the class definitions as a new meta has them. Otherwise a single
        // transform class named "Processor" replaces them.
        if(StringUtil.isNotBlank(javaCode)) {
            final List<UserDefinedJavaClassDef> definitions = new ArrayList<>(1);
            final UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                    UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
            definitions.add(def);
            meta.replaceDefinitions(definitions);
        }
        // With clearing turned off, the output row keeps the incoming fields and the fields in
        // "fields" are added to them.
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
        // The name arrays are sized to list before they are filled by index. Each "fieldName" is
        // written out under its matching "reName".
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
            // Length and precision are set only when the record has a non-blank value. Otherwise
            // that slot keeps what allocate gave it.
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
        // Defaults are applied first, so the allocate and the settings below are not overwritten
        // by them.
        meta.setDefault();
        meta.allocate(1, list.size(), 0);
        // The bound of 1 must match the file count passed to allocate, or the index writes run
        // past the arrays.
        for (int i = 0; i < 1; i++)
        {
            meta.inputFiles.fileName[i] = filePath;
            meta.inputFiles.fileMask[i] = wildcard;
            meta.inputFiles.excludeFileMask[i] = "";
            meta.inputFiles.fileRequired[i] = "N";
            meta.inputFiles.includeSubFolders[i] = "N";
        }

        meta.content.fileType = fileType;
        meta.content.separator = separator;
        meta.content.enclosure = enclosure;
        meta.content.fileFormat = fileformat;

        // No header line is skipped, so the first line of each file is read as data.
        meta.content.header = false;
        for (int i = 0; i < list.size(); i++)
        {
            BaseFileField field = new BaseFileField();
            // Here the name, type and format are taken as given from each record, with no type
            // mapping as in createTextInputMeta.
            field.setName(list.get(i).getStr("name"));
            field.setType(list.get(i).getStr("type"));
            // 字段格式
            field.setFormat(list.get(i).getStr("format"));
            meta.getInputFields()[i] = field;

        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }


}
