/*
 * Keeps only the upstream rows whose date column falls between a computed start and the current
 * time, with Hive-style and Presto variants. Both builders wrap the single upstream step's first
 * query as a subquery. The alias comes from the upstream step name passed through
 * StringUtil.chineseToPinyin. The start bound comes from getBeforeDay, using the pbeforetype,
 * pbeforevalue and paccurate settings. The column is compared as text, which orders correctly
 * because both bounds are zero-padded with the largest unit first.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日期筛选
 */
public class DateSubFilterStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {

    /**
     * Returns one statement, or an empty list when no upstream step or non-blank first query is
     * found. Example with alias p, column dt and start S: "select p.*  from (<upstream>) AS p
     * where cast(p.dt as string) >='S' and cast(p.dt as string)
     * <date_format(current_timestamp,'yyyy-MM-dd HH:mm:ss')".
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {

        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        // 兼容
        if (previousList.size() != 1) {
            // When the direct lookup does not yield exactly one predecessor, api resolves it from
            // entrys and hops. A failure is only printed, and the direct result is kept.
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            StringBuffer sql = new StringBuffer("select " + otherName + ".* ");
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            sql.append(" from (" + fsql.get(0) + ") AS " + otherName);
            sql.append(" where ");
            String beforetype = stepDetail.getStr("pbeforetype");
            // pbeforevalue is how many units to step back. paccurate decides whether the start
            // bound includes the time of day.
            int beforevalue = stepDetail.getInt("pbeforevalue");
            String accurate = stepDetail.getStr("paccurate");
            String datefield = stepDetail.getStr("pdatefield");
            String beforedate = getBeforeDay(beforetype, beforevalue, accurate);
            // A date-only start is a prefix of every timestamp text on that day, so it sorts
            // before all of them and the whole start day passes. The upper bound is strict, so
            // values at or after the current second are excluded.
            sql.append("cast(" + otherName + "." + datefield + " as string) >=" + "'" + beforedate + "'");
            sql.append(" and cast(" + otherName + "." + datefield
                    + " as string) <date_format(current_timestamp,'yyyy-MM-dd HH:mm:ss')");
            sqlList.add(sql.toString());
        }
        return sqlList;
    }
    
    /**
     * The Presto query is the same, except that the alias is double-quoted as an identifier and
     * the column is cast to varchar. format_datetime renders the current time in the same text
     * form as the start bound.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {

        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        // 兼容
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            StringBuffer sql = new StringBuffer("select " + otherName + ".* ");
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            sql.append(" from (" + fsql.get(0) + ") AS " + otherName);
            sql.append(" where ");
            String beforetype = stepDetail.getStr("pbeforetype");
            int beforevalue = stepDetail.getInt("pbeforevalue");
            String accurate = stepDetail.getStr("paccurate");
            String datefield = stepDetail.getStr("pdatefield");
            String beforedate = getBeforeDay(beforetype, beforevalue, accurate);
            sql.append("cast(" + otherName + "." + datefield + " as varchar) >=" + "'" + beforedate + "'");
            sql.append(" and cast(" + otherName + "." + datefield
                    + " as varchar) <format_datetime(current_timestamp,'yyyy-MM-dd HH:mm:ss')");
            sqlList.add(sql.toString());
        }
        return sqlList;
    }
    
    /**
     * 获取之前的日期
     */
    public static String getBeforeDay(String beforeType, int beforeValue, String accurate) {
        // 当前时间
        Date dNow = new Date();
        // 以当前时间为基准之前的日期
        Date dBefore = new Date();
        // Counts back from the current time in the JVM default time zone. For month and year
        // steps, Calendar keeps the day of month when the target month has it and otherwise clamps
        // to that month's last day.
        Calendar calendar = Calendar.getInstance();
        // 得到当前的时间,并赋给Calendar对象
        calendar.setTime(dNow);
        // Unit labels must match exactly. Any other beforeType leaves the time at now, and a
        // negative beforeValue moves forward instead.
        if ("天".equals(beforeType)) {
            // 日历往前推beforeValue天
            calendar.add(Calendar.DAY_OF_MONTH, beforeValue * (-1));
        }
        else if ("月".equals(beforeType)) {
            // 日历往前推beforeValue月
            calendar.add(Calendar.MONTH, beforeValue * (-1));
        }
        else if ("年".equals(beforeType)) {
            // 日历往前推beforeValue年
            calendar.add(Calendar.YEAR, beforeValue * (-1));
        }
        dBefore = calendar.getTime();
        // paccurate must be 天 for a date-only string or 秒 for date and time; any other value
        // returns the empty string.
        String defaultStartDate = "";
        if ("天".equals(accurate)) {
            defaultStartDate = EpointDateUtil.convertDate2String(dBefore, "yyyy-MM-dd");
        }
        else if ("秒".equals(accurate)) {
            defaultStartDate = EpointDateUtil.convertDate2String(dBefore, "yyyy-MM-dd HH:mm:ss");
        }
        return defaultStartDate;
    }

}
