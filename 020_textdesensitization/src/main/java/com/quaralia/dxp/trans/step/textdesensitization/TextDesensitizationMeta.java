/*
 * Describes the text-desensitization step to the Kettle engine: a database connection, schema,
 * table and the column that holds the sensitive words, plus the list of fields to process. loadXML
 * and getXML use the same tags. The connection is saved by its name and looked up again among the
 * transformation's connections on load. getUsedDatabaseConnections reports that connection to the
 * engine, and getStep and getStepData supply the runtime step and its state.
 */
package com.quaralia.dxp.trans.step.textdesensitization;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * 文本脱敏：敏感词取自数据库表（state='1' 的行），所选字段中的敏感词替换为 ***
 */
@Step(id = "TextDesensitization", image = "TransStatusLog.svg", i18nPackageName = "com.quaralia.dxp.trans.step.textdesensitization", name = "TextDesensitization.TransName", description = "TextDesensitization.TransDescription", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class TextDesensitizationMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * Starts empty, so getXML works before loadXML or setDefault has run.
     */
    private String[] fieldName = new String[0];
    private DatabaseMeta databaseMeta;
    private String schemaName;
    private String tableName;
    // 敏感词所在列
    private String sensitiveFieldName;

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        try {
            // The connection is found by name among the transformation's connections; a name that
            // matches none leaves databaseMeta null.
            databaseMeta = DatabaseMeta.findDatabase(databases, XMLHandler.getTagValue(stepnode, "connection"));
            schemaName = XMLHandler.getTagValue(stepnode, "schema");
            tableName = XMLHandler.getTagValue(stepnode, "table");
            sensitiveFieldName = XMLHandler.getTagValue(stepnode, "sensitiveField");
            Node fields = XMLHandler.getSubNode(stepnode, "fields");
            int nrfields = XMLHandler.countNodes(fields, "field");
            // Sized exactly to the number of field elements; each entry holds only the name tag.
            fieldName = new String[nrfields];
            for (int i = 0; i < nrfields; i++) {
                fieldName[i] = XMLHandler.getTagValue(XMLHandler.getSubNodeByNr(fields, "field", i), "name");
            }
        } catch (Exception e) {
            // Any failure while reading is rethrown as the XML exception the engine expects.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    @Override
    public String getXML() {
        StringBuilder retval = new StringBuilder();
        // With no connection an empty name is written, so the connection tag is always present.
        retval.append("    ").append(XMLHandler.addTagValue("connection", databaseMeta == null ? "" : databaseMeta.getName()));
        retval.append("    ").append(XMLHandler.addTagValue("schema", schemaName));
        retval.append("    ").append(XMLHandler.addTagValue("table", tableName));
        retval.append("    ").append(XMLHandler.addTagValue("sensitiveField", sensitiveFieldName));
        retval.append("    <fields>").append(Const.CR);
        for (String name : fieldName) {
            // Each field element holds just its name tag on one line, matching what loadXML reads.
            retval.append("      <field>").append(XMLHandler.addTagValue("name", name)).append("</field>").append(Const.CR);
        }
        retval.append("    </fields>").append(Const.CR);
        return retval.toString();
    }

    @Override
    public void setDefault() {
        // Clears only the field list; connection, schema, table and column stay as they were.
        fieldName = new String[0];
    }

    /**
     * Gives the engine the one connection this step uses, or an empty array when none is set,
     * never null.
     */
    public DatabaseMeta[] getUsedDatabaseConnections() {
        return databaseMeta == null ? new DatabaseMeta[0] : new DatabaseMeta[] { databaseMeta };
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        // Builds a new runtime step for each step copy the engine starts.
        return new TextDesensitization(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new TextDesensitizationData();
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public void setFieldName(String[] fieldName) {
        // Stores the array as given, without copying.
        this.fieldName = fieldName;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public void setDatabaseMeta(DatabaseMeta databaseMeta) {
        this.databaseMeta = databaseMeta;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSensitiveFieldName() {
        return sensitiveFieldName;
    }

    public void setSensitiveFieldName(String sensitiveFieldName) {
        this.sensitiveFieldName = sensitiveFieldName;
    }
}
