package com.quaralia.dxp.action.situtaion;

import com.quaralia.core.grammar.Record;

import java.util.Date;
import java.util.List;

/**
 * 流程执行情况统计接口
 */
public interface DxpTransCountSitutaionApi {

    // 资源类型
    public static final String DATATYPE_TABLE = "01"; // 数据库

    public static final String DATATYPE_FILE = "02"; // 文件

    public static final String DATATYPE_API = "03"; // 接口

    public static final String DATATYPE_MSMQ = "04"; // 消息队列

    /**
     * Range codes reuse the same strings as the data type codes ("01" to "04"). A code only has
     * meaning together with the parameter it is passed as.
     */
    public static final String DATARANGE_TODAY = "01"; // 今日

    public static final String DATARANGE_YESTERDAY = "02"; // 昨日

    public static final String DATARANGE_WEEK = "03"; // 本周

    /**
     * Today, yesterday and week ranges go to the Date-based DayOrWeek methods. Month and year
     * ranges go to the MonthOrYear methods, which take month strings instead of dates.
     */
    public static final String DATARANGE_MONTH = "04"; // 本月

    public static final String DATARANGE_YEAR = "05"; // 本年

    /**
     * 查询按照日期查看执行情况（当日或者昨日，以及本周情况）总体情况-日期之间整体执行情况
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public Record getDayOrWeekOverallSituation(Date startTime, Date endTime, String integrationType, String baseouguid, String ouguid,
            Boolean isAdmin);

    /**
     * 查询按照月份查看执行情况（当月，以及本年情况）总体情况-日期之间整体执行情况
     * 
     * @param cycle
     * @param timeStr
     * @param integrationType
     * @param baseouguid
     * @param ouguid
     * @param isAdmin
     * @return
     */
    public Record getMonthOrYearOverallSituation(String cycle, String timeStr, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin);

    /**
     * 按照日期分组查看执行情况（当日或者昨日）总体情况-走势图
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Record> getDayOverallChart(Date startTime, Date endTime, String integrationType, String baseouguid, String ouguid,
            Boolean isAdmin);

    /**
     * 按照日期分组查看执行情况（本周情况）总体情况-走势图
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Record> getWeekOverallChart(Date startTime, Date endTime, String integrationType, String baseouguid, String ouguid,
            Boolean isAdmin);

    /**
     * 按照月份查看执行情况（当月，本年） 总体情况-走势图
     * 
     * @param cycle
     * @param timeStr
     * @param integrationType
     * @param baseouguid
     * @param ouguid
     * @param isAdmin
     * @return
     */
    public List<Record> getMonthOrYearOverallChart(String cycle, String timeStr, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin);

    /**
     * 按照日期分组查看执行情况（当日或者昨日，本周情况）异常情况Top5
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Record> getDayOrWeekErrorRateTop5(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin);

    /**
     * 按照月份查看执行情况（当月，本年）异常情况Top5
     * 
     * @param cycle
     * @param timeStr
     * @param integrationType
     * @param baseouguid
     * @param ouguid
     * @param isAdmin
     * @return
     */
    public List<Record> getMonthOrYearErrorRateTop5(String cycle, String timeStr, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin);

    /**
     * Per-node breakdown for a day, yesterday or week range. It takes the same filter arguments as
     * the other DayOrWeek queries.
     */
    public List<Record> getDayOrWeekNodeSituation(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin);

    /**
     * Month-string counterpart of getDayOrWeekNodeSituation, for month and year ranges.
     */
    public List<Record> getMonthOrYearNodeSituation(String cycle, String timeStr, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin);

    /**
     * 按照日期分组查看执行情况（当日或者昨日，本周情况）总体情况-运行情况Top
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public List<Record> getDayOrWeekFlowSituation(Date startTime, Date endTime, String nodeGuid, String nodeName,
            String type, String baseouguid, String ouguid, Boolean isAdmin);

    /**
     * 按照月份分组查看执行情况（当月，本年）总体情况-运行情况Top
     * 
     * @param cycle
     * @param timeStr
     * @return
     */
    public List<Record> getMonthOrYearFlowSituation(String cycle, String timeStr, String nodeGuid, String nodeName,
            String type, String baseouguid, String ouguid, Boolean isAdmin);

    /**
     * Same filters as the other DayOrWeek queries, narrowed to one flow by flowGuid. There is no
     * month-string counterpart.
     */
    public List<Record> getDayOrWeekTransCount(Date startTime, Date endTime, String flowGuid, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin);

    /**
     * Takes no date range, node or admin filter. The count is looked up by batch number within one
     * flow.
     */
    public Record getRunningTransCountByBatchNum(String batchNum, String flowGuid);

}
