/*
 * Maps a front-end node record to an SFTP sync job entry and back. createFlowStep shifts loc into
 * job coordinates and removes the entry whose object id equals the node key. It reads the source
 * and target server settings, directories, overWrite and the wildcard from the JSON under "id". It
 * then builds the entry through JobAssemblyUtil with a fixed "2" argument. createEasyFlowStep
 * builds the same entry with every setting empty, and getStepConfig writes the settings back under
 * the same JSON keys.
 */
package com.quaralia.dxp.development.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseFlowStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.etl.trans.step.sftpsync.SFTPSync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.repository.StringObjectId;

/**
 * 
 * 功能描述: 转换步骤：SFTP同步 <br/>
 */
public class SFTPSyncStep implements DxpBaseFlowStep {

	@Override
	public JobEntryCopy createFlowStep(JobMeta jobMeta, Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception {
		String stepId = stepValue.getStr("key");
		String[] locs = stepValue.getStr("loc").split(" ");
		float xDouble = Float.parseFloat(locs[0]);
		float yDouble = Float.parseFloat(locs[1]);
		// Example: loc "12.4 30.6" gives (1500, 911); getStepConfig subtracts the same offsets.
		int x = Math.round(xDouble + 1488);
		int y = Math.round(yDouble + 880);
		
		List<JobEntryCopy> steps = jobMeta.getJobCopies();
		if (null != steps && !steps.isEmpty()) {
			for (int i = 0;i < steps.size();i++ ) 
			{
				// Matching compares the string form of each entry's object id with the node key.
				if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)){ 
					jobMeta.removeJobEntry(i);
				}
			}
		}
		
		// The settings live as JSON text in the record's id field, not as separate record fields.
		Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
		
		String entryName = stepDetail.get("changeName");
		String dataSource = stepDetail.get("dataSource");
		String serverName = stepDetail.get("serverName");
		String serverPort = stepDetail.get("serverPort");
		String userName = stepDetail.get("userName");
		String password = stepDetail.get("password");
		String sourceDirectory = stepDetail.get("sourceDirectory"); 
		// destinationFolder is read here but passed after the fixed "2" argument, so the argument
		// order follows createSFTPSync, not this read order.
		String destinationFolder = stepDetail.get("destinationFolder");
		String targetDataSource = stepDetail.get("targetDataSource");
		String targetServerName = stepDetail.get("targetServerName");	
		String targetServerPort = stepDetail.get("targetServerPort");
		String targetUserName = stepDetail.get("targetUserName");
		String targetPassword = stepDetail.get("targetPassword");
		String sftpDirectory = stepDetail.get("sftpDirectory");
		// Unlike the string fields, overWrite is read through getInt.
		int overWrite = stepDetail.getInt("overWrite");
		// The file filter is stored under the key wildcard, which is the key getStepConfig writes.
		String fileFilter = stepDetail.get("wildcard");
		
		JobEntryCopy trans = JobAssemblyUtil.createSFTPSync(jobMeta, entryName, dataSource, serverName, serverPort, userName, password,
				sourceDirectory, targetDataSource, targetServerName, 
				targetServerPort, targetUserName, targetPassword, sftpDirectory, overWrite, fileFilter, "2",
				destinationFolder, x, y);
		// The node key becomes the object id, so the next build for this node finds and removes
		// this entry.
		trans.setObjectId(new StringObjectId(String.valueOf(stepId)));
		return trans;
	}

	@Override
	public JobEntryCopy createEasyFlowStep(JobMeta jobMeta, Record r) throws Exception {
		String stepId = r.getStr("key");
		String[] locs = r.getStr("loc").split(" ");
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
		
		
		// A blank SFTP entry: all connection fields are null and overWrite is 0; only the name,
		// the fixed afterFTP "2" and the position are set.
		JobEntryCopy trans = JobAssemblyUtil.createSFTPSync(jobMeta, r.getStr("name"),
				null, null, null,
				null, null, null,
				null, null, null,
				null, null, null,
				0, null, "2", 
				null,
				x, y);
		
		trans.setObjectId(new StringObjectId(String.valueOf(stepId)));
		
		return trans;
	}
	
	/**
	 * 
	 * 功能描述: 获取步骤属性<br/>
	 * @return Map<String,Object>
	 */
	@Override
	public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy stepMeta) {
		// The cast requires an SFTPSync entry; another entry type throws ClassCastException.
		SFTPSync meta = (SFTPSync) stepMeta.getEntry();
		Map<String, Object> stepMap = new HashMap<String, Object>();
		
		// 文件配置信息
		Map<String, Object> idMap = new HashMap<>();
		idMap.put("changeName", stepMeta.getName()); 
		idMap.put("dataSource", meta.getDataSource());
		idMap.put("serverName", meta.getServerName());
		idMap.put("serverPort", meta.getServerPort());
		idMap.put("userName", meta.getUserName());
		// Both passwords are copied into the returned JSON exactly as the entry holds them.
		idMap.put("password", meta.getPassword());
		idMap.put("sourceDirectory", meta.getsourceDirectory());
		idMap.put("destinationFolder", meta.getDestinationFolder());
		idMap.put("targetDataSource", meta.getTargetDataSource());
		idMap.put("targetServerName", meta.getTargetServerName()); 
		idMap.put("targetServerPort", meta.getTargetServerPort());
		idMap.put("targetUserName", meta.getTargetUserName());
		idMap.put("targetPassword", meta.getTargetPassword());
		// The sftpDirectory key is filled from getScpDirectory, so the name differs between the
		// JSON and the entry.
		idMap.put("sftpDirectory", meta.getScpDirectory());
		// overWrite is returned as whatever getOverWrite gives, and createFlowStep later reads it
		// with getInt.
		idMap.put("overWrite", meta.getOverWrite()); 
		idMap.put("wildcard", meta.getWildcard());
		
		DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
		// The icon and url come from the subassembly registered for this entry's plugin id, not
		// from the entry.
		DxpSubassembly subassembly = subasseblyService
				.getSubAssemblyByType(stepMeta.getEntry().getPluginId());
		// The offsets added at build time are removed, so a node built at (1500, 911) reports loc
		// "12 31".
		stepMap.put("loc", (stepMeta.getLocation().x - 1488) + " " + (stepMeta.getLocation().y - 880));
		stepMap.put("edit", "edit");
		stepMap.put("icon", subassembly.getIcon());
		stepMap.put("url", subassembly.getUrl());
		stepMap.put("name", stepMeta.getName());
		// A fresh UUID is issued on each call instead of the entry's object id.
		stepMap.put("key", UUID.randomUUID().toString());
		stepMap.put("id", JsonUtil.objectToJson(idMap));
		stepMap.put("type", this.getClass().getName());

		return stepMap;
	}
}
