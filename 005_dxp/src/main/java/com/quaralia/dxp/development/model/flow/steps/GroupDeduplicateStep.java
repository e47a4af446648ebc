/*
 * Builds a query that keeps one row per group of the single upstream step's output, in two
 * dialects: getSql reads the upstream step's plain SQL and getPrestoSql reads its Presto SQL. Both
 * methods build the same text. They find the upstream step and take its first query as an inner
 * subquery aliased a. They number its rows with ROW_Number inside each group of the configured
 * partition columns, then keep rank 1 in an outer select over alias m. That outer select lists the
 * upstream step's field names. Each method returns either a one-element list or an empty list.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 表组件-分组去重组件
 */
public class GroupDeduplicateStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Returns an empty list when no upstream step is found or the upstream step has no usable
     * first query; otherwise returns exactly one statement.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
    	// The direct graph lookup is trusted only when it yields exactly one predecessor; for zero
    	// or several the api lookup is asked instead, and if that throws, the trace is printed and
    	// the original list is kept.
    	if (previousList.size() != 1)
    	{//前驱节点是多个/0个
    		try {
    			previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
    		}
    		catch (Exception e) {
				e.printStackTrace();
			}
    	}
        if (previousList != null && !previousList.isEmpty())
        {
            // Only the first predecessor is used, and only the first statement of its SQL list
            // becomes the inner subquery.
            List<String> fsql = previousList.get(0).getSql();
            // A missing, empty or blank upstream query means there is nothing to wrap, so the
            // caller gets an empty list rather than a partial statement.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            String columnTableDataStr = stepDetail.getStr("columnTableData");

            // Sort columns come from a JSON array of fields/ordertype pairs, e.g.
            // [{"fields":"ts","ordertype":"desc"},{"fields":"id","ordertype":"asc"}] gives "a.ts
            // desc,a.id asc", which decides which row in each group gets rank 1.
            StringBuilder orderBy = new StringBuilder();
            if (StringUtil.isNotBlank(columnTableDataStr)) {
                List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                for (int i = 0; i < tableData.size(); i++) {
                    orderBy.append("a." + tableData.get(i).getStr("fields") + " " + tableData.get(i).getStr("ordertype"));
                    if (i < tableData.size() - 1) {
                        orderBy.append(",");
                    }
                }

            }


            //获取分组字段
            String partitionField = stepDetail.getStr("partitionField");
            // Each comma-separated partition column is prefixed with the inner alias, so "id,name"
            // first becomes "a.id,a.name," before the trailing comma is cut off below.
            String[] groupColumns=partitionField.split(",");
            String group="";
            for (String column : groupColumns) {
				group=group+"a."+column+",";
			}
            if(StringUtil.isNotBlank(group)&&group.endsWith(",")){
            	group=group.substring(0, group.length()-1);
            }

            // 添加字段
            List<Record> fields = previousList.get(0).getFields();
            // The outer select lists the upstream fields by name through alias m, so the helper
            // rank column is left out of the result; e.g. fields id and name give "m.id,m.name".
            StringBuilder filterCol = new StringBuilder();
            for (int i = 0; i < fields.size(); i++) {
                if (i == fields.size() - 1) {
                    filterCol.append("m." + fields.get(i).getStr("name"));
                } else {
                    filterCol.append("m." + fields.get(i).getStr("name") + ",");
                }
            }

            StringBuffer sql = new StringBuffer("select ").append(filterCol.toString()).append(" from ")
                    .append("(select a.*,ROW_Number() over (partition by ");
            // With no sort columns the window orders by the group columns themselves, so every row
            // in a group ties and the shown code does not choose which one survives.
            sql.append(group).append(" order by ")
                    .append(orderBy.length() > 0 ? orderBy.toString() : group).append(") rank from (")
                    .append(fsql.get(0)).append(") a ) m where m.rank=1");

            sqlList.add(sql.toString());
            return sqlList;
        }
        return sqlList;
    }


    /**
     * Same construction as getSql, but the inner subquery comes from the upstream step's Presto
     * SQL list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,List<Record> entrys, List<Record> hops)
    {

        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
    	// As in getSql, the api lookup is used when the direct lookup finds zero or several
    	// predecessors, and a failure there keeps the original list.
    	if (previousList.size() != 1)
    	{//前驱节点是多个/0个
    		try {
    			previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
    		}
    		catch (Exception e) {
				e.printStackTrace();
			}
    	}
        if (!(previousList == null || previousList.isEmpty()))
        {
            // Reads the Presto statements instead of the plain SQL, so an upstream step that has
            // only plain SQL yields an empty result here.
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            String columnTableDataStr = stepDetail.getStr("columnTableData");

            // Builds the same ordered "a.<field> <ordertype>" list as getSql, which picks the
            // surviving row in each group.
            StringBuilder orderBy = new StringBuilder();
            if (StringUtil.isNotBlank(columnTableDataStr)) {
                List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                for (int i = 0; i < tableData.size(); i++) {
                    orderBy.append("a." + tableData.get(i).getStr("fields") + " " + tableData.get(i).getStr("ordertype"));
                    if (i < tableData.size() - 1) {
                        orderBy.append(",");
                    }
                }

            }


            //获取分组字段
            String partitionField = stepDetail.getStr("partitionField");
            // Same grouping expression as getSql: "id,name" becomes "a.id,a.name" once the
            // trailing comma is removed.
            String[] groupColumns=partitionField.split(",");
            String group="";
            for (String column : groupColumns) {
				group=group+"a."+column+",";
			}
            if(StringUtil.isNotBlank(group)&&group.endsWith(",")){
            	group=group.substring(0, group.length()-1);
            }

            // 添加字段
            List<Record> fields = previousList.get(0).getFields();
            StringBuilder filterCol = new StringBuilder();
            for (int i = 0; i < fields.size(); i++) {
                if (i == fields.size() - 1) {
                    filterCol.append("m." + fields.get(i).getStr("name"));
                } else {
                    filterCol.append("m." + fields.get(i).getStr("name") + ",");
                }
            }

            StringBuffer sql = new StringBuffer("select ").append(filterCol.toString()).append(" from ")
                    .append("(select a.*,ROW_Number() over (partition by ");
            sql.append(group).append(" order by ")
                    .append(orderBy.length() > 0 ? orderBy.toString() : group).append(") rank from (")
                    .append(fsql.get(0)).append(") a ) m where m.rank=1");

            sqlList.add(sql.toString());
            return sqlList;
        }
        return sqlList;

    }

}
