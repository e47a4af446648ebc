/*
 * Adds a new column to the single upstream step's output by calling the get_KeyWordExtraction
 * function on a chosen column, in a plain SQL and a Presto form. Both forms wrap the upstream
 * step's first query as a subquery. They alias it with the pinyin form of the upstream step name
 * and select all its columns plus the function result under the configured new column id.
 * getPrevStepFields reports that extra column as varchar after the upstream fields, so the field
 * list matches the generated select.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义组件(提取关键字)
 */
public class KeyWordExtrationStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    
    @SuppressWarnings("unchecked")
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
    	// The api lookup replaces the direct one when the direct lookup does not find exactly one
    	// predecessor; if it throws, the original list is kept.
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
            List<String> fsql = previousList.get(0).getSql();
            // A missing or blank upstream query gives an empty list instead of a statement with an
            // empty subquery.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            
            String fieldName = stepDetail.getStr("addid");
            String selectfield = stepDetail.getStr("selectfield");
            String count = stepDetail.getStr("count");
            String type = stepDetail.getStr("type");
            
            // A blank count is sent as '0'. With selectfield content, type t and count blank, the
            // call reads get_KeyWordExtraction(content,'t','0').
            if (StringUtil.isBlank(count)) {
                count = "0";
            }
            // Type and count go in as quoted literals with single quotes doubled, while
            // selectfield is inserted unquoted as a column expression.
            String udf = "get_KeyWordExtraction("+selectfield+",'"+escapeLiteral(type)+"','"+escapeLiteral(count)+"')";
            
            // The alias is the pinyin of the upstream step's name, used both for the subquery and
            // for the "<alias>.*" column list.
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            StringBuffer sql = new StringBuffer("select ");
            sql.append(otherName).append(".").append("*").append(", ").append(udf).append(" as ").append(fieldName);
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            
            sqlList.add(sql.toString());
            return sqlList;
        }
        
        return sqlList;
    }
    
    /**
     * Differs from getSql in reading the upstream Presto SQL, double-quoting the alias and
     * qualifying the input column with that alias.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
                               List<Record> entrys, List<Record> hops)
    {
		List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
		List<String> sqlList = new ArrayList<>();
    	if (previousList.size() != 1)
    	{//前驱节点是多个/0个
    		try {
    			previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
    		}
    		catch (Exception e) {
				e.printStackTrace();
			}
    	}
        // Returns an empty list when there is no predecessor or its first Presto query is blank.
        if (!(previousList == null || previousList.isEmpty()))
        {
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            
            String fieldName = stepDetail.getStr("addid");
            String selectfield = stepDetail.getStr("selectfield");
            String count = stepDetail.getStr("count");
			if (StringUtil.isBlank(count)) {
				count = "0";
			}
            String type = stepDetail.getStr("type");
            
            // Double quotes make the pinyin alias a quoted identifier in Presto, and the same
            // quoted text is reused in the function argument and the column list.
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            String udf = "get_KeyWordExtraction("+otherName+"."+selectfield+",'"+escapeLiteral(type)+"','"+escapeLiteral(count)+"')";
            
            StringBuffer sql = new StringBuffer("select ");
            sql.append(otherName).append(".").append("*").append(", ").append(udf).append(" as ").append(fieldName);
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            
            sqlList.add(sql.toString());
            return sqlList;
        }
        return sqlList;
    
    }
    
    /**
     * Appends the new column described by addid (name) and addname (text), always typed varchar,
     * after the fields returned by the base lookup for the upstream step.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail)
        throws Exception
    {
        
        String chinesename = stepDetail.getStr("addname");
        String fieldName = stepDetail.getStr("addid");
        Record fieldRecord = new Record();
        fieldRecord.put("name", fieldName);
        fieldRecord.put("text", chinesename);
        fieldRecord.put("type", "varchar");
        List<Record> fields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        fields.add(fieldRecord);
        return fields;
    }
    
    /**
     * Doubles single quotes so the value can sit inside a '...' literal; a null value becomes the
     * text "null" through String.valueOf.
     */
    private static String escapeLiteral(String value)
    {
        return String.valueOf(value).replace("'", "''");
    }
}
