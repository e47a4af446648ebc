/*
 * Builds a model-flow rename step. It wraps the previous step's query in a select that gives
 * chosen columns new names and passes every other upstream column through, in a plain SQL form and
 * a Presto form. It also reports the renamed field list to later steps. Both query methods pick
 * the upstream step the same way, alias its query by the pinyin form of that step's name, and read
 * the renamelist JSON array of field, refield and refieldtitle entries from the step detail.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段重命名
 */
public class RenameFieldStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {
	
	@Override
	public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
			List<Record> entrys, List<Record> hops) {
		// Only the first previous step is used. When the job metadata does not yield exactly one,
		// the api lookup over the entries and hops is tried, and if that lookup fails the earlier
		// list is kept.
		List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
		List<String> sqlList = new ArrayList<String>();
		List<Record> preFieldsList = new ArrayList<>();
		if (previousList.size() != 1) {
			try {
				previousList = api.findPreviousSteps(jobMeta, stepMeta,
						entrys, hops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty list makes get(0) throw here. The exception is printed and preFieldsList stays
		// empty, so only the renamed columns get selected.
		try {
			preFieldsList = previousList.get(0).getFields();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previousList != null && !previousList.isEmpty()) {
			List<String> fsql = previousList.get(0).getSql();
			// Without upstream SQL there is nothing to select from, so no statement is produced.
			if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
				return sqlList;
			}
			String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
			String renamelist = stepDetail.getStr("renamelist");// 重命名字段对象
			JSONArray array = JSONArray.parseArray(renamelist);
			List<String> columnList = new ArrayList<String>();
			StringBuilder fields = new StringBuilder();
			StringBuffer sql = new StringBuffer("select ");
			// Each rename becomes "alias.field as refield, ", and the source names are also
			// gathered into a comma list for the exclusion below.
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				sql.append(otherName).append(".").append(obj.getString("field")).append(" as ")
						.append(obj.getString("refield")).append(", ");
				fields.append(obj.getString("field"));
				if (i != array.size() - 1) {
					fields.append(",");
				}
			}
			// 排除非整理步骤后，剩余未整理的字段
			String[] cblstr = (fields.toString()).split(",");
			// Removals happen on a new list, which leaves the previous step's field list as it
			// was. The i-- after a removal revisits the index the next field has moved into.
			List<Record> prefields = new ArrayList<>();
			if (!preFieldsList.isEmpty()) {
				prefields.addAll(preFieldsList);
				for (int i = 0; i < prefields.size(); i++) {
					for (String cbl1 : cblstr) {
						if (cbl1.equals(prefields.get(i).getStr("name"))) {
							prefields.remove(i);
							i--;
							break;
						}
					}
				}
			}
			for (Record r : prefields) {
				columnList.add(otherName + "." + r.getStr("name"));
			}
			String column = StringUtil.join(columnList, ",");
			sql.append(column);
			// When no columns remain, the select ends in ", " from the last rename, so it is cut
			// at the last comma. Renaming a to b with upstream fields a and c under alias t gives
			// "select t.a as b, t.c from (...) AS t", and with only a upstream gives "select t.a
			// as b from (...) AS t".
			if (StringUtil.isBlank(column)){
				sql=new StringBuffer(sql.toString().substring(0, sql.lastIndexOf(",")));
			}
			sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
			sqlList.add(sql.toString());
		}
		return sqlList;
	}
	
	@Override
	public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
			List<Record> entrys, List<Record> hops) {
		List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
		List<String> sqlList = new ArrayList<String>();
		List<Record> preFieldsList = new ArrayList<>();
		if (previousList.size() != 1) {
			try {
				previousList = api.findPreviousSteps(jobMeta, stepMeta,
						entrys, hops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			preFieldsList = previousList.get(0).getFields();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previousList != null && !previousList.isEmpty()) {
			List<String> fsql = previousList.get(0).getPrestosql();
			if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
				return sqlList;
			}
			// Works like getSql but reads the Presto query and double-quotes the alias and each
			// new name, while source column names stay unquoted, as in "t".a as "b".
			String otherName =  "\"" +StringUtil.chineseToPinyin(previousList.get(0).getStepName())+"\"";
			String renamelist = stepDetail.getStr("renamelist");// 重命名字段对象
			JSONArray array = JSONArray.parseArray(renamelist);
			List<String> columnList = new ArrayList<String>();
			StringBuilder fields = new StringBuilder();
			StringBuffer sql = new StringBuffer("select ");
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				sql.append(otherName).append(".").append(obj.getString("field")).append(" as ").append("\"")
						.append(obj.getString("refield")).append("\", ");
				fields.append(obj.getString("field"));
				if (i != array.size() - 1) {
					fields.append(",");
				}
			}
			// 排除非整理步骤后，剩余未整理的字段
			String[] cblstr = (fields.toString()).split(",");
			List<Record> prefields = new ArrayList<>();
			if (!preFieldsList.isEmpty()) {
				prefields.addAll(preFieldsList);
				for (int i = 0; i < prefields.size(); i++) {
					for (String cbl1 : cblstr) {
						if (cbl1.equals(prefields.get(i).getStr("name"))) {
							prefields.remove(i);
							i--;
							break;
						}
					}
				}
			}
			for (Record r : prefields) {
				columnList.add(otherName + "." + r.getStr("name"));
			}
			String column = StringUtil.join(columnList, ",");
			sql.append(column);
			if (StringUtil.isBlank(column)){
				sql=new StringBuffer(sql.toString().substring(0, sql.lastIndexOf(",")));
			}
			sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
			sqlList.add(sql.toString());
		}
		return sqlList;
	}

	@Override
	public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
			List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception {
		// Starts from the fields the base class resolves for the previous step and renames those
		// listed in renamelist.
		List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
		String renamelist = stepDetail.getStr("renamelist");// 重命名字段对象
		JSONArray array = JSONArray.parseArray(renamelist);
		List<Record> frontFieldsTemp = new ArrayList<>();
		for(Record frontField : frontFields) {
			// Changes go to a clone. A field matching a field entry takes its refield as name and
			// refieldtitle as text, first match only, while unmatched fields keep their values and
			// their order.
			Record record = (Record) frontField.clone();
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (record.getStr("name").equals(obj.getString("field"))) {
					record.set("name", obj.getString("refield"));
					record.set("text", obj.getString("refieldtitle"));
					break;
				}
			}
			frontFieldsTemp.add(record);
		}
		return frontFieldsTemp;
	}

}
