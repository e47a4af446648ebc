/*
 * Placeholder flow step. Both create methods return an empty JobEntryCopy and leave the job and
 * the database list untouched. getStepConfig builds the front-end node map for an existing entry
 * from a stop icon, an empty url and the entry's name.
 */
package com.quaralia.dxp.development.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;

public class ErrorEntryStep implements DxpBaseFlowStep
{

	@Override
	public JobEntryCopy createFlowStep(JobMeta jobMeta, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
			throws Exception
	{
		return new JobEntryCopy();
	}

	@Override
	public JobEntryCopy createEasyFlowStep(JobMeta jobMeta, Record r) throws Exception
	{
		return new JobEntryCopy();
	}

	@Override
	public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta)
	{
		Map<String, Object> stepMap = new HashMap<String, Object>();
		// loc is the entry's raw x and y joined by a space, with no offset removed; for example,
		// (300, 120) gives "300 120".
		stepMap.put("loc", stepMeta.getLocation().x + " " + stepMeta.getLocation().y);
		stepMap.put("edit", "edit");
		stepMap.put("icon", "images/icon/stop.png");
		stepMap.put("url", "");
		stepMap.put("name", stepMeta.getName());
		// A new random key is made on every call, so two calls for the same entry return different
		// keys.
		stepMap.put("key", UUID.randomUUID().toString());
		stepMap.put("type", this.getClass().getName());

		return stepMap;
	}

}
