/*
 * Turns a front-end node record into a job entry that evaluates a table's content. createFlowStep
 * reads the node's key and loc and drops a job entry whose object id matches the key. It then
 * parses the JSON under "id" for the connection and table settings and resolves the named data
 * source through DxpFlowInfoApi. It adds that source's DatabaseMeta to the caller's list before
 * building the entry with JobAssemblyUtil. createEasyFlowStep builds the same entry with no
 * settings and no connection.
 */
package com.quaralia.dxp.development.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;
import com.quaralia.dxp.util.JobAssemblyUtil;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.repository.StringObjectId;

/**
 * 步骤：检查某个数据表中的数据
 *
 */
public class EvaltableContentStep implements DxpBaseFlowStep
{

	@Override
	public JobEntryCopy createFlowStep(JobMeta jobMeta, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception
	{
		String stepId = stepValue.getStr("key");
		String[] locs = stepValue.getStr("loc").split(" ");
		float xDouble = Float.parseFloat(locs[0]);
		float yDouble = Float.parseFloat(locs[1]);
		// loc is "x y"; each coordinate is shifted by a fixed offset and rounded, so "12.4 30.6"
		// gives x 1500 and y 911.
		int x = Math.round(xDouble + 1488);
		int y = Math.round(yDouble + 880);
		
		List<JobEntryCopy> steps = jobMeta.getJobCopies();
		if (null != steps && !steps.isEmpty()) {
			for (int i = 0;i < steps.size();i++ ) 
			{
				// String.valueOf turns a null object id into "null", so entries without an id do
				// not match an ordinary key.
				if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)){ 
					jobMeta.removeJobEntry(i);
				}
			}
		}
		
		Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"),Record.class);
        String connection = stepDetail.getStr("dataSource");
        DxpFlowInfoApi flowInfoApi =  ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        // 获取数据库连接信息
        DataBaseApi dbApi = flowInfoApi.getDataBaseApi(connection);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();
        // The connection's DatabaseMeta is appended to the caller-owned list on every call, so a
        // data source used twice is added twice.
        dataBaseMetaList.add(dbMeta);
		String schemaname = stepDetail.getStr("schema");
		String tablename = stepDetail.getStr("tablename");
		int successCondition = stepDetail.getInt("successCondition");
		String limit = stepDetail.getStr("limit");
		boolean useCustomSQL = stepDetail.getBoolean("useCustomSQL");
		boolean useVars = stepDetail.getBoolean("useVars");
		String customSQL = stepDetail.getStr("customSQL");
		boolean addRowsResult = stepDetail.getBoolean("addRowsResult");
		boolean clearResultList = stepDetail.getBoolean("clearResultList");
		
		JobEntryCopy trans = JobAssemblyUtil.createJobEntryEvalTableContent(jobMeta, stepValue.getStr("name"),
				dbMeta, schemaname, tablename, successCondition, limit, useCustomSQL, useVars, customSQL, addRowsResult, clearResultList, x, y);
		// The object id is set to the node key after creation; the removal loop compares against
		// it on the next build of this node.
		trans.setObjectId(new StringObjectId(String.valueOf(stepId)));
		return trans;
	}

	@Override
	public JobEntryCopy createEasyFlowStep(JobMeta jobMeta, Record stepValue) throws Exception
	{
		String stepId = stepValue.getStr("key");
		String[] locs = stepValue.getStr("loc").split(" ");
		float xDouble = Float.parseFloat(locs[0]);
		float yDouble = Float.parseFloat(locs[1]);
		int x = Math.round(xDouble + 1488);
		int y = Math.round(yDouble + 880);
		
		List<JobEntryCopy> steps = jobMeta.getJobCopies();
		if (null != steps && !steps.isEmpty()) {
			for (int i = 0;i < steps.size();i++ ) 
			{
				if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)){ 
					jobMeta.removeJobEntry(i);
				}
			}
		}
		
		
		// All settings are left empty: no connection, condition 0 and both flags false. The name
		// and position come from the record.
		JobEntryCopy trans = JobAssemblyUtil.createJobEntryEvalTableContent(jobMeta, stepValue.getStr("name"), null,
				null, null, 0, null, false, false, null, false, false, x, y);
		trans.setObjectId(new StringObjectId(String.valueOf(stepId)));
		return trans;
	}

	@Override
	public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta) {
		// No settings are read back: the entry comes back as the placeholder node.
		return new ErrorEntryStep().getStepConfig(nodeGuid, stepMeta);
	}

}
