/*
 * Step metadata for the watermark step in a Pentaho Data Integration transformation. It carries
 * two settings, primaryKey and markContent, and saves and restores them through XML and a
 * repository under the same attribute names. It also tells the engine which dialog, step and data
 * classes to create. The output row is the incoming row plus one String field named
 * dataWaterRowGuid.
 */
package com.quaralia.dxp.trans.step.watermark;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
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
 * 数据水印步骤的元数据<br>
 *
 */
@Step(id = "WaterMark", image = "WaterMark.svg", i18nPackageName = "com.quaralia.dxp.trans.step.watermark", name = "WaterMark.TransName", description = "WaterMark.Description", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class WaterMarkMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * Both settings stay null until they are loaded or set; getXML and saveRep skip null values,
	 * so those settings come back as absent on reload.
	 */
	private String primaryKey;
    private String markContent;
	
	/**
	 * 给字段和属性设置默认值<br>
	 */
	public void setDefault() {
	}

	/**
	 * Given as text, so it must match the dialog class's fully qualified name exactly, or the
	 * dialog cannot be found.
	 */
	public String getDialogClassName() {
		return "com.quaralia.dxp.trans.ui.step.watermark.WaterMarkDialog";
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans) {
		// The engine calls this once per step copy, and copyNr tells the copies apart.
		return new WaterMark(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	public StepDataInterface getStepData() {
		// Returns a new data object on each call, so step copies never share row metadata.
		return new WaterMarkData();
	}
	 
	
	/**
	 * Adds no remarks, so validating the transformation reports nothing for this step.
	 */
	public void check(List<CheckResultInterface> remarks, TransMeta transMeta,
	      StepMeta stepMeta, RowMetaInterface prev, String[] input,
	      String[] output, RowMetaInterface info, VariableSpace space,
	      Repository repository, IMetaStore metaStore){
	}

	
    @Override
    public void getFields( RowMetaInterface row, String origin, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space, Repository repository, IMetaStore metaStore )
            throws KettleStepException {
        // 此函数定义了此步骤的输出字段
        ValueMetaInterface fieldValueMeta = new ValueMetaString ("dataWaterRowGuid");
        // The field is appended after the incoming fields, so downstream steps see it as the last
        // column; its origin names this step as the source.
        fieldValueMeta.setOrigin( origin );
        row.addValueMeta( fieldValueMeta );
    }
    
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleXMLException {
		try {
			// getTagValue yields null for a missing tag, which matches getXML leaving null
			// settings out.
			primaryKey = XMLHandler.getTagValue(stepnode, "primaryKey");
            markContent = XMLHandler.getTagValue(stepnode, "markContent");
			
		} catch (Exception e) {
			throw new KettleXMLException(BaseMessages.getString("KafkaProducerMeta.Exception.loadXml"),
					e);
		}

	}

	public String getXML() throws KettleException {
		// Each tag is written indented by four spaces; when both settings are null, the result is
		// an empty string.
		StringBuilder retval = new StringBuilder();
		if (primaryKey != null) {
			retval.append("    ").append(XMLHandler.addTagValue("primaryKey", this.primaryKey));
		}
		
		if (markContent != null) {
			retval.append("    ").append(XMLHandler.addTagValue("markContent", this.markContent));
		}
		return retval.toString();
	}

	public void readRep(Repository rep, ObjectId stepId, List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleException {
		try {
			// Reads the same attribute names that saveRep writes, so a repository round trip keeps
			// both settings.
			primaryKey = rep.getStepAttributeString(stepId, "primaryKey");
			markContent = rep.getStepAttributeString(stepId, "markContent");
		} catch (Exception e) {
			throw new KettleException("KafkaProducerMeta.Exception.loadRep", e);
		}

	}

	public void saveRep(Repository rep, ObjectId transformationId, ObjectId stepId) throws KettleException {
		try {
			if (primaryKey != null) {
				rep.saveStepAttribute(transformationId, stepId, "primaryKey", this.primaryKey);
			}
			
			if (markContent != null) {
				rep.saveStepAttribute(transformationId, stepId, "markContent", this.markContent);
			}
		} catch (Exception e) {
			throw new KettleException("KafkaProducerMeta.Exception.saveRep", e);
		}

	}
	
	/**
	 * Counts only null and zero-length strings as empty, so a string of spaces is non-empty.
	 */
	public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getMarkContent() {
		return markContent;
	}

	public void setMarkContent(String markContent) {
		this.markContent = markContent;
	}

}
