/*
 * Turns one column conversion setting into a SELECT over the previous step's query, with one
 * builder for a Spark SQL dialect (getSql) and one for Presto (getPrestoSql). getPrevStepFields
 * reports the resulting columns and their types to later steps. Each SQL builder finds the
 * upstream step and uses its first statement as a subquery, aliased by the pinyin form of the
 * step's name. It passes through every upstream column except the source column, then appends one
 * expression chosen by converttype. The private helpers at the end quote identifiers and string
 * literals for each dialect.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.sysconf.code.service.CodeItemsService9;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.frame.service.metadata.code.entity.CodeItems;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * [一句话功能简述] 数值转换类<br>
 */
public class NumericalConversionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * 获取当前转换器请求SQL 
     * @param jobMeta
     * @param stepMeta
     * @param entrys
     * @param hops
     * @return
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops) {
        // Upstream steps are first looked up in the trans meta. When that gives anything other
        // than exactly one step, the api is asked again with the entries and hops. A failure is
        // printed and the earlier list is kept.
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        List<Record> preFieldsList = new ArrayList<Record>();
        String returnSql = "";
        if (previousList.size() != 1)
        {
            try
            {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // On failure the field list stays empty, so no pass-through columns are selected and
            // only the converted column remains.
            preFieldsList = api.getPrevStepFields(jobMeta, stepMeta, entrys,hops);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (previousList != null && !previousList.isEmpty())
        {
            // Only the first upstream step and its first statement are used. Without a usable
            // statement an empty list is returned and this step produces no SQL.
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0)))
            {
                return sqlList;
            }
            // The pinyin form of the upstream step name becomes both the subquery alias and the
            // prefix of every column reference.
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            
            String columnid = stepDetail.getStr("columnid");
            List<String> columnList = new ArrayList<String>();
            if (preFieldsList.size() > 0)
            {
                for (Record r : preFieldsList)
                {
                    // The source column is left out of the pass-through list so it appears at most
                    // once. This compares the raw name, so it must run before columnid is quoted
                    // below.
                    if (!columnid.equals(r.getStr("name")))
                    {
                        columnList.add(otherName + "." + r.getStr("name"));
                    }
                    
                }
            }
            String column = StringUtil.join(columnList, ",");
            // Quoting runs only after the raw-name comparison above. Backticks inside the name are
            // doubled, so a`b becomes `a``b`.
            columnid = sparkIdentifier(columnid);
            String newcolumnid = sparkIdentifier(stepDetail.getStr("newcolumnid")); 
            String dateformat =stepDetail.getStr("dateformat"); 
            // When a setting counts as blank it falls back to a default: targettype 0, startindex
            // 1, endindex 0.
            int targettype =(StringUtil.isBlank(stepDetail.getInt("targettype")) ? 0 : stepDetail.getInt("targettype")); 
            int startindex =(StringUtil.isBlank(stepDetail.getInt("startindex")) ? 1 : stepDetail.getInt("startindex"));
            int endindex =(StringUtil.isBlank(stepDetail.getInt("endindex")) ? 0 : stepDetail.getInt("endindex"));
            StringBuffer sql = new StringBuffer("select ");
            if (StringUtil.isNotBlank(column))
            {
                sql.append(column + ", ");
            }
            // With "false", the result is written under the source column's own name, which the
            // pass-through list left out. With any other value, the source column is kept and the
            // result is added under newcolumnid.
            if ("false".equals(stepDetail.getStr("isreplacecolumn")))
            {
                newcolumnid = columnid;
            }
            else{
                sql.append(otherName + "." + columnid + ",");
            }
            // Each case appends one expression ending in "as" and the output name. An unknown
            // converttype appends nothing, and a null converttype makes the string switch throw
            // NullPointerException.
            switch (stepDetail.getStr("converttype"))
            {
                // Types 0 and 3 produce the same cast to string, and a null input stays NULL.
                case "0":
                {
                    sql.append(" case when "+otherName+"." + columnid + " is null then NULL  ELSE cast("+otherName+"." + columnid + " as string ) end as " +newcolumnid);
                    break;
                }
                case "3":
                {
                    sql.append(" case when "+otherName+"." + columnid + " is null then NULL  ELSE cast("+otherName+"." + columnid + " as string ) end as " +newcolumnid);
                    break; 
                }
                case "2":
                {   
                    // The column is parsed with the user pattern into a timestamp.
                    sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE cast(from_unixtime(unix_timestamp("+otherName+"." + columnid +",'"+sparkLiteral(dateformat)+"')) as timestamp) end as " +newcolumnid);
                    break; 
                }
                // Type 4 goes the other way: the value is cast to timestamp and then formatted as
                // a string with the user pattern.
                case "4":
                {   
                    sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE date_format(cast("+otherName+"." + columnid +" as timestamp),'"+sparkLiteral(dateformat)+"')  end as " +newcolumnid);
                    break; 
                }
                case "1": 
                {

                    // decimalstr is the scale of a decimal with precision 28, so "2" yields
                    // decimal(28,2). It is parsed only for targettype 0 or 2, and there it must be
                    // an integer after trimming. Targettype 0 and 2 build the same cast, 1 casts
                    // to integer, and any other value appends nothing.
                    String decimalstr =stepDetail.getStr("decimalstr"); 
                    if(targettype==0){
                        sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE cast("+otherName+"." + columnid +" as decimal(28,"+Integer.parseInt(decimalstr.trim())+")) end  as " +newcolumnid);
                    }
                    else if(targettype==1){
                        sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE cast("+otherName+"." + columnid +" as integer ) end as " +newcolumnid);
                    }
                    else if(targettype==2){
                        sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE cast("+otherName+"." + columnid +" as decimal(28,"+Integer.parseInt(decimalstr.trim())+")) end as " +newcolumnid);
                    }
                    break; 
                }
                case "5":
                {   
                    // Type 5 removes surrounding spaces from the value.
                    sql.append(" trim("+otherName+"." + columnid +")  as " +newcolumnid);
                    break; 
                }
                case "6":
                {   
                    // Type 6 replaces each occurrence of one string with another. Both settings
                    // must be present, since toString is called on them, and both are escaped as
                    // Spark literals.
                    String replacestrold =sparkLiteral(stepDetail.get("replacestrold").toString()); 
                    String replacestrnew = sparkLiteral(stepDetail.get("replacestrnew").toString());
                    sql.append(" replace("+otherName+"." + columnid +",'"+replacestrold+"','"+replacestrnew+"')  as " +newcolumnid);
                    break; 
                }
                case "8":
                {
                    String codeitemname =stepDetail.getStr("codeitemname"); 
                    // Type 8 maps stored codes to their display texts, using the code items listed
                    // under codeitemname. The items are fetched through a new service instance on
                    // each call.
                    List<CodeItems> itemList = new CodeItemsService9().listCodeItemsByCodeID(codeitemname);
                    // With no code items nothing is appended, and the trailing comma is removed
                    // below. Values that match no item become NULL, because the CASE has no ELSE.
                    if (itemList.size()>0)
                    {   
                        sql.append(" (case ");
                        for(int i=0;i<itemList.size();i++)
                        {
                            sql.append(" when "+otherName+"." + columnid +" = '"+sparkLiteral(itemList.get(i).getItemValue())+"' then '"+sparkLiteral(itemList.get(i).getItemText())+"'");
                        }
                        sql.append(" end) as "+newcolumnid);
                        
                    }
                    break;
                }   
                case "9":
                {
                    // The third argument is the substring length, and positions count from 1. With
                    // the defaults 1 and 0 the result is an empty string.
                    sql.append(" substring("+otherName+"." + columnid +","+startindex+","+endindex+")  as " +newcolumnid);
                    break; 
                }
                case "10":
                {
                    String prefix =stepDetail.getStr("prefix"); 
                    String suffix =stepDetail.getStr("suffix"); 
                    // Type 10 wraps the value in prefix and suffix, and a null value counts as an
                    // empty string. For example, a null with prefix "A-" and an empty suffix gives
                    // "A-".
                    sql.append(" concat('"+sparkLiteral(prefix)+"',(case when "+otherName+"." + columnid +" is null then '' else cast("+otherName+"." + columnid + " as string) end),'"+sparkLiteral(suffix)+"')  as " +newcolumnid);
                    break; 
                }
                case "11": 
                {
                    String startinterval =stepDetail.getStr("startinterval"); 
                    String endinterval =stepDetail.getStr("endinterval"); 
                    // Type 11 keeps the value as a string when its integer cast lies in the
                    // inclusive range from startinterval to endinterval, and outputs '-'
                    // otherwise. For the range 10 to 20, 15 gives '15' and 25 gives '-'. A null
                    // value also gives '-'. Both bounds go through Integer.valueOf, so non-integer
                    // input throws before any SQL is built.
                    sql.append(" if(cast(" + otherName + "." + columnid + " as integer)>=cast(" + "'" + Integer.valueOf(startinterval) + "' as integer) "+ " and  cast(" + otherName + "." + columnid + " as integer)<=cast(" + "'" + Integer.valueOf(endinterval) + "' as integer)" +",cast("+otherName+"."+columnid+" as string ),"+" '-' "+")"+"  as "+newcolumnid);
                    break;
                }
                case "7": 
                {
                    String datadiscretization =stepDetail.getStr("datadiscretization"); 
                    // Type 7 reads a JSON array of bins, each with leftvalue, rightvalue, value
                    // and two bound flags. A flag of "0" makes that side inclusive, and any other
                    // flag makes it exclusive. The bin {leftfh "0", leftvalue 0, rightfh "1",
                    // rightvalue 10, value 1} emits "when x >= 0.0 and x < 10.0 then 1.0". Bins
                    // are tested in array order, and a value outside every bin becomes NULL.
                    JSONArray array = JSONArray.parseArray(datadiscretization);
                    sql.append(" (case ");
                    for(int i=0;i<array.size();i++)
                    {
                        JSONObject jsonObj = array.getJSONObject(i);
                        String leftfh = "";
                        String rightfh = "";
                        if("0".equals(jsonObj.getString("leftfh")))
                        {
                            leftfh = " >= ";
                        }else{
                            leftfh = " > ";
                        }

                        if("0".equals(jsonObj.getString("rightfh")))
                        {
                            rightfh = " <= ";
                        }else{
                            rightfh = " < ";
                        }
                        double leftvalue = jsonObj.getDouble("leftvalue");
                        double rightvalue = jsonObj.getDouble("rightvalue");
                        double resultvalue = jsonObj.getDouble("value");
                        sql.append(" when "+otherName+"." + columnid +leftfh+leftvalue+" and "+otherName+"." + columnid +rightfh+rightvalue+" then "+ (resultvalue) +"");
                    }
                    sql.append(" end) as "+newcolumnid);
                    break;  
                }
                case "12":
                {
                    String divisor =stepDetail.getStr("divisor"); 
                    // Type 12 gives the remainder after dividing by divisor. The divisor is parsed
                    // as a double, so "3" is written as 3.0.
                    sql.append(" mod("+otherName+"." + columnid +","+Double.parseDouble(divisor)+")  as " +newcolumnid);
                    break; 
                }      
            }
            // A trailing comma is left when no expression follows the kept source column or the
            // pass-through list, as with type 8 and no items, and it is cut here. The upstream
            // statement is then wrapped as a subquery under the alias.
            returnSql = StringUtil.trimEnd(sql.toString().trim(), ",");
            returnSql = returnSql + " from (" + fsql.get(0) + ") AS " + otherName;
            sqlList.add(returnSql);
        }
        return sqlList;
    }

    /**
     * Presto version of getSql with the same lookup, pass-through list, defaults and case numbers.
     * It differs in its double-quoted alias and identifiers, varchar casts, Presto date pattern
     * codes and quote doubling in literals.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops) {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        List<Record> preFieldsList = new ArrayList<Record>();
        String returnSql = "";
        if (previousList.size() != 1)
        {
            try
            {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            preFieldsList = api.getPrevStepFields(jobMeta, stepMeta, entrys,hops);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (previousList != null && !previousList.isEmpty())
        {
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0)))
            {
                return sqlList;
            }
            // The alias is written in double quotes, the way Presto quotes identifiers.
            String otherName ="\""+ StringUtil.chineseToPinyin(previousList.get(0).getStepName())+"\"";
            
            String columnid = stepDetail.getStr("columnid");
            List<String> columnList = new ArrayList<String>();
            if (preFieldsList.size() > 0)
            {
                for (Record r : preFieldsList)
                {
                    if (!columnid.equals(r.getStr("name")))
                    {
                        columnList.add(otherName + "." + r.getStr("name"));
                    }
                    
                }
            }
            String column = StringUtil.join(columnList, ",");
            columnid = prestoIdentifier(columnid);
            String newcolumnid = prestoIdentifier(stepDetail.getStr("newcolumnid")); 
            String dateformat =stepDetail.getStr("dateformat"); 
            int targettype =(StringUtil.isBlank(stepDetail.getInt("targettype")) ? 0 : stepDetail.getInt("targettype")); 
            int startindex =(StringUtil.isBlank(stepDetail.getInt("startindex")) ? 1 : stepDetail.getInt("startindex"));
            int endindex =(StringUtil.isBlank(stepDetail.getInt("endindex")) ? 0 : stepDetail.getInt("endindex"));
            StringBuffer sql = new StringBuffer("select ");
            if (StringUtil.isNotBlank(column))
            {
                sql.append(column + ", ");
            }
            if ("false".equals(stepDetail.getStr("isreplacecolumn")))
            {
                newcolumnid = columnid;
            }
            else{
                sql.append(otherName + "." + columnid + ",");
            }
            switch (stepDetail.getStr("converttype"))
            {
                case "0":
                {
                    // Presto casts a null input to null, so types 0 and 3 need no CASE around the
                    // cast.
                    sql.append(" cast("+otherName+"." + columnid + " as varchar ) as " +newcolumnid);
                    break;
                }
                case "3":
                {
                    sql.append(" cast("+otherName+"." + columnid + " as varchar ) as " +newcolumnid);
                    break; 
                }
                case "2":
                {   
                    // The Java-style pattern is rewritten into date_parse codes, so yyyy-MM-dd
                    // HH:mm:ss becomes %Y-%m-%d %H:%i:%s. Tokens not listed, such as yy or a
                    // single M, pass through unchanged.
                    sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE  date_parse("+otherName+"." + columnid +",'"+prestoLiteral(dateformat.replace("yyyy","%Y").replace("MM","%m").replace("dd","%d").replace("HH","%H").replace("mm","%i").replace("ss","%s").replace("SSS","%S"))+"') end as " +newcolumnid);
                    break; 
                }
                case "4":
                {   
                    sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE  date_format(cast("+otherName+"." + columnid +" as timestamp),'"+prestoLiteral(dateformat.replace("yyyy","%Y").replace("MM","%m").replace("dd","%d").replace("HH","%H").replace("mm","%i").replace("ss","%s").replace("SSS","%S"))+"') end as " +newcolumnid);
                    break; 
                }
                case "1": 
                {

                    String decimalstr =stepDetail.getStr("decimalstr"); 
                    if(targettype==0){
                        sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE  cast("+otherName+"." + columnid +" as decimal(28,"+Integer.parseInt(decimalstr.trim())+")) end as " +newcolumnid);
                    }
                    else if(targettype==1){
                        sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE  cast("+otherName+"." + columnid +" as integer ) end as " +newcolumnid);
                    }
                    else if(targettype==2){
                        sql.append(" case when "+otherName+"." + columnid +" is null then NULL  ELSE  cast("+otherName+"." + columnid +" as decimal(28,"+Integer.parseInt(decimalstr.trim())+")) end as " +newcolumnid);
                    }
                    break; 
                }
                case "5":
                {   
                    sql.append(" trim("+otherName+"." + columnid +")  as " +newcolumnid);
                    break; 
                }
                case "6":
                {   
                    // Single quotes are doubled here, the same rule prestoLiteral applies.
                    String replacestrold =stepDetail.get("replacestrold").toString().replaceAll("'", "''"); 
                    String replacestrnew = stepDetail.get("replacestrnew").toString().replaceAll("'", "''");
                    sql.append(" replace("+otherName+"." + columnid +",'"+replacestrold+"','"+replacestrnew+"')  as " +newcolumnid);
                    break; 
                }
                case "8":
                {
                    String codeitemname =stepDetail.getStr("codeitemname"); 
                    List<CodeItems> itemList = new CodeItemsService9().listCodeItemsByCodeID(codeitemname);
                    if (itemList.size()>0)
                    {   
                        sql.append(" (case ");
                        for(int i=0;i<itemList.size();i++)
                        {
                            sql.append(" when "+otherName+"." + columnid +" = '"+itemList.get(i).getItemValue().replaceAll("'", "''")+"' then '"+itemList.get(i).getItemText().replaceAll("'", "''")+"'");
                        }
                        sql.append(" end) as "+newcolumnid);
                        
                    }
                    break;
                }   
                case "9":
                {
                    // Presto's substring also takes a start position and a length, so the same
                    // defaults apply.
                    sql.append(" substring("+otherName+"." + columnid +","+startindex+","+endindex+")  as " +newcolumnid);
                    break; 
                }
                case "10":
                {
                    String prefix =stepDetail.getStr("prefix"); 
                    String suffix =stepDetail.getStr("suffix"); 
                    sql.append(" concat('"+prestoLiteral(prefix)+"',(case when "+otherName+"." + columnid +" is null then '' else cast("+otherName+"." + columnid + " as varchar) end),'"+prestoLiteral(suffix)+"')  as " +newcolumnid);
                    break; 
                }
                case "11": 
                {
                    String startinterval =stepDetail.getStr("startinterval"); 
                    String endinterval =stepDetail.getStr("endinterval"); 
                    sql.append(" if(cast(" + otherName + "." + columnid + " as integer)>=cast(" + "'" + Integer.valueOf(startinterval) + "' as integer) "+ " and  cast(" + otherName + "." + columnid + " as integer)<=cast(" + "'" + Integer.valueOf(endinterval) + "' as integer)" +",cast("+otherName+"."+columnid+" as varchar ),"+" '-' "+")"+"  as "+newcolumnid);
                    break;
                }
                case "7": 
                {
                    String datadiscretization =stepDetail.getStr("datadiscretization"); 
                    JSONArray array = JSONArray.parseArray(datadiscretization);
                    sql.append(" (case ");
                    for(int i=0;i<array.size();i++)
                    {
                        JSONObject jsonObj = array.getJSONObject(i);
                        String leftfh = "";
                        String rightfh = "";
                        if("0".equals(jsonObj.getString("leftfh")))
                        {
                            leftfh = " >= ";
                        }else{
                            leftfh = " > ";
                        }

                        if("0".equals(jsonObj.getString("rightfh")))
                        {
                            rightfh = " <= ";
                        }else{
                            rightfh = " < ";
                        }
                        double leftvalue = jsonObj.getDouble("leftvalue");
                        double rightvalue = jsonObj.getDouble("rightvalue");
                        double resultvalue = jsonObj.getDouble("value");
                        sql.append(" when "+otherName+"." + columnid +leftfh+leftvalue+" and "+otherName+"." + columnid +rightfh+rightvalue+" then "+ (resultvalue) +"");
                    }
                    sql.append(" end) as "+newcolumnid);
                    break;  
                }
                case "12":
                {
                    String divisor =stepDetail.getStr("divisor"); 
                    sql.append(" mod("+otherName+"." + columnid +","+Double.parseDouble(divisor)+")  as " +newcolumnid);
                    break; 
                }      
            }
            // The same trailing-comma trim and subquery wrap as in getSql.
            returnSql = StringUtil.trimEnd(sql.toString().trim(), ",");
            returnSql = returnSql + " from (" + fsql.get(0) + ") AS " + otherName;
            sqlList.add(returnSql);
        }
        return sqlList;
    }
    
    /**
     * 获取前置表字段
     * @param jobMeta 转换
     * @param stepMeta 组件
     * @param sql 步骤sql
     * @param hops 事件
     * @return
     * @throws Exception
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops,Record stepDetail)
        throws Exception {
        // Starts from the fields the base class reports for the upstream step. The list built here
        // describes the columns the SELECT above produces.
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys,hops,stepDetail);
        String newcolumnid = stepDetail.getStr("newcolumnid");
        String newcolumnname = stepDetail.getStr("newcolumnname");
        
        List<Record> columnList = new ArrayList<Record>();
        columnList.addAll(frontFields);
        String converttype = stepDetail.getStr("converttype");
        // With exactly "true", the converted value is listed as a new column named newcolumnid,
        // with newcolumnname as its text. Otherwise the source column's entry is retyped in place.
        if("true".equals(stepDetail.getStr("isreplacecolumn")))
        {
            Record record = new Record();
            record.put("name", newcolumnid);
            record.put("text", newcolumnname);
            // Type 2 is reported as timestamp, types 1, 7 and 12 as integer, and every other type
            // as varchar.
            if("2".equals(converttype)){
                record.put("type", "timestamp");
            }else if("1".equals(converttype)|| "7".equals(converttype)||"12".equals(converttype)){
                record.put("type", "integer");
            }
            else
                record.put("type", "varchar");
            columnList.add(record);
        }else{
           
            String columnid = stepDetail.getStr("columnid");
            for (Record record : columnList)
            {
                // Names are matched ignoring case, and each match is retyped. These are the same
                // Record objects that frontFields holds.
                if(columnid.equalsIgnoreCase(record.getStr("name")))
                {
                    if("2".equals(converttype)){
                        record.put("type", "timestamp");
                    }else if("1".equals(converttype) || "7".equals(converttype)||"12".equals(converttype))
                    {
                        record.put("type", "integer");
                    }
                    else{
                        record.put("type", "varchar");
                    }
                }
            }
        }
        return columnList;
    }

    /**
     * Escapes a value for a single-quoted Spark literal, and null stays null. Backslashes are
     * doubled before quotes get their backslash, so the added escapes are not doubled again and
     * it's becomes it\'s.
     */
    private static String sparkLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Escapes a value for a single-quoted Presto literal by doubling quotes, so it's becomes
     * it''s, and null stays null.
     */
    private static String prestoLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, and null stays null.
     */
    private static String sparkIdentifier(String name) {
        return name == null ? null : "`" + name.replace("`", "``") + "`";
    }

    /**
     * Wraps a name in double quotes and doubles any double quote inside, so a"b becomes "a""b",
     * and null stays null.
     */
    private static String prestoIdentifier(String name) {
        return name == null ? null : "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
