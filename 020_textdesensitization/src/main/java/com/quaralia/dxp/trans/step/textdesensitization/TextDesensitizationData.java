/*
 * Per-copy state for the step: row metadata set on the first row, the connection and result set
 * opened in init and the word query, the resolved table name, and the loaded keywords with the
 * Patterns matcher built from them.
 */
package com.quaralia.dxp.trans.step.textdesensitization;

import com.quaralia.dxp.trans.acmation.Keyword;
import com.quaralia.dxp.trans.acmation.Patterns;

import java.sql.ResultSet;
import java.util.List;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class TextDesensitizationData extends BaseStepData implements StepDataInterface {

	/**
	 * A copy of the input metadata; rows keep their layout.
	 */
	public RowMetaInterface outputRowMeta;

	public RowMetaInterface inputRowMeta;

	public Database db;

	public ResultSet rs;

	public String tableName;

	public DatabaseMeta databaseMeta;

	public String sensitivedField;

	/**
	 * Filled from the word table on the first row; each entry holds a non-empty word.
	 */
	public List<Keyword> sensitivedWords;

	/**
	 * Null until the first row arrives; dispose relies on this.
	 */
	public Patterns patterns;

}
