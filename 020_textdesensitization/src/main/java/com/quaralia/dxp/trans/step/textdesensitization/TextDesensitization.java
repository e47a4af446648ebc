package com.quaralia.dxp.trans.step.textdesensitization;

import com.quaralia.dxp.trans.acmation.Keyword;
import com.quaralia.dxp.trans.acmation.Patterns;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseInterface;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class TextDesensitization extends BaseStep implements StepInterface {

	private static Class<?> PKG = TextDesensitization.class;

	private TextDesensitizationMeta meta;
	private TextDesensitizationData data;

	public TextDesensitization(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		meta = (TextDesensitizationMeta) smi;
		data = (TextDesensitizationData) sdi;

		Object[] r = getRow();

		if (r == null) {
			// no more output
			setOutputDone();
			return false;
		}

		// Runs once on the first row. It loads the word list from the database and builds the
		// matcher. Later rows reuse data.patterns.
		if (first) {
			first = false;
			data.inputRowMeta = getInputRowMeta();
			data.outputRowMeta = data.inputRowMeta.clone();
			doQuery(data.tableName, meta.getSensitiveFieldName());
			data.patterns = new Patterns(data.sensitivedWords);
		}

		String[] fieldName = meta.getFieldName();
		for (String item : fieldName) {
			// Every configured field name must exist in the input row, or the index lookup gives
			// no valid position.
			Object dataObj = r[data.inputRowMeta.indexOfValue(item)];
			String dataStr = "";
			if (dataObj != null) {
				dataStr = dataObj.toString();
			}
			// A null field is searched as "" and so finds no matches. The row keeps null.
			List<Keyword> result = data.patterns.searchKeyword(dataStr, null);
			for (Keyword key : result) {
				// Each match is replaced by "***" whatever its length. The cell becomes a String
				// only when at least one word matched; otherwise the original value and type stay.
				dataStr = dataStr.replace(key.getWord(), "***");
				r[data.inputRowMeta.indexOfValue(item)] = dataStr;
			}
		}

		putRow(data.outputRowMeta, r);

		return true;
	}

	private boolean doQuery(String tableName, String sensitivedField) throws KettleDatabaseException {
		boolean success = true;
		// Only rows whose state column equals '1' supply sensitive words.
		String sql = "SELECT " + sensitivedField + " FROM " + tableName + " " + "WHERE state = '1'";

		if (log.isDetailed()) {
			logDetailed("SQL query : " + sql);
		}

		data.rs = data.db.openQuery(sql, null, null, ResultSet.FETCH_FORWARD);
		if (data.rs == null) {
			logError("Couldn't open Query [" + sql + "]");
			setErrors(1);
			stopAll();
			success = false;
		} else {
			try {
				List<Keyword> sensitiveWords = new ArrayList<>();
				while (data.rs.next()) {
					// Null or empty values are skipped so they never become keywords.
					if (!Utils.isEmpty(data.rs.getString(sensitivedField))) {
						Keyword keyword = new Keyword();
						keyword.setWord(data.rs.getString(sensitivedField));
						sensitiveWords.add(keyword);
					}
				}
				data.sensitivedWords = sensitiveWords;
			} catch (SQLException e) {
				e.printStackTrace();
				logError("get sensitiveWords failed");
				setErrors(1);
				stopAll();
				success = false;
			}
		}
		// The connection serves only this one lookup. It is closed and disconnected here, after
		// either outcome.
		closePreviousQuery();
		data.db.disconnect();

		return success;
	}

	private void closePreviousQuery() throws KettleDatabaseException {
		if (data.db != null)
			data.db.closeQuery(data.rs);
	}

	/**
	 * Closes the connection that init opened when no row came to use and close it.
	 */
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		TextDesensitizationData d = (TextDesensitizationData) sdi;
		if (d.db != null && d.patterns == null) {
			d.db.disconnect();
		}
		super.dispose(smi, sdi);
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (TextDesensitizationMeta) smi;
		data = (TextDesensitizationData) sdi;

		if (super.init(smi, sdi)) {

			try {
				data.databaseMeta = meta.getDatabaseMeta();
				DatabaseInterface dbInterface = data.databaseMeta == null ? null
						: data.databaseMeta.getDatabaseInterface();

				if (dbInterface != null && getStepMeta().isDoingErrorHandling()
						&& !dbInterface.supportsErrorHandlingOnBatchUpdates()) {
					log.logMinimal(BaseMessages.getString(PKG,
							"DataDesensitization.Warning.ErrorHandlingIsNotFullySupportedWithBatchProcessing"));
				}

				if (meta.getDatabaseMeta() == null) {
					throw new KettleException(
							BaseMessages.getString(PKG, "DataDesensitization.Exception.DatabaseNeedsToBeSelected"));
				}

				if (meta.getDatabaseMeta() == null) {
					logError(BaseMessages.getString(PKG, "DataDesensitization.Init.ConnectionMissing", getStepname()));
					return false;
				}
				// The connection opens during init, so a bad connection fails the step before any
				// row is read.
				data.db = new Database(this, meta.getDatabaseMeta());
				data.db.shareVariablesWith(this);

				if (getTransMeta().isUsingUniqueConnections()) {
					// With unique connections, all steps share one transaction. Connecting under
					// the Trans lock serializes that setup.
					synchronized (getTrans()) {
						data.db.connect(getTrans().getTransactionId(), getPartitionID());
					}
				} else {
					data.db.connect(getPartitionID());
				}

				if (log.isBasic())
					logBasic("Connected to database [" + meta.getDatabaseMeta() + "] ");

				// The name is stored after variable substitution, qualified by the schema when one is set.
				data.tableName = environmentSubstitute(meta.getTableName());
				if (!Utils.isEmpty(meta.getSchemaName())) {
					data.tableName = environmentSubstitute(meta.getSchemaName()) + "." + data.tableName;
				}

				return true;
			} catch (KettleException e) {
				logError("An error occurred intialising this step: " + e.getMessage());
				stopAll();
				setErrors(1);
				return false;
			}

		}
		return false;
	}
}
