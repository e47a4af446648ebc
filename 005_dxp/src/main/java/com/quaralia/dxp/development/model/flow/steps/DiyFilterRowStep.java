/*
 * Filters upstream rows with a free-form condition from filterContent, appended verbatim as the
 * WHERE clause. The condition is applied to the single upstream step's first query, with
 * Hive-style and Presto variants.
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
 * 自定义筛选
 */
public class DiyFilterRowStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {

    /**
     * Example with alias p and filterContent cast(x as varchar) = 'a': "select p.* from
     * (<upstream>) AS p where cast(x as string) = 'a'". An empty list comes back when no upstream
     * step or non-blank first query exists.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {

        String filterContent = stepDetail.getStr("filterContent");
        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            // replaceAll swaps every lowercase varchar for string, including occurrences inside
            // quoted literals or longer names. This lets the same condition text use Presto type
            // names. Matching is case-sensitive, so VARCHAR is left as written.
            String filter = filterContent.replaceAll("varchar","string");
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            String sql = "select " + otherName + ".* from (" + fsql.get(0) + ") AS " + otherName
                    + " where " + filter;
            sqlList.add(sql);
        }

        return sqlList;
    }
    
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {

        String filterContent = stepDetail.getStr("filterContent");
        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            // The Presto variant uses the condition unchanged and double-quotes the alias.
            String filter = filterContent;
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            String sql = "select " + otherName + ".* from (" + fsql.get(0) + ") AS " + otherName
                    + " where " + filter;
            sqlList.add(sql);
        }

        return sqlList;
    }
    
}
