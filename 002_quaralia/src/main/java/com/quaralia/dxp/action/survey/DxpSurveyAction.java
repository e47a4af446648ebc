/*
 * Serves the home-page dashboard statistics as a request-scoped Spring controller, so each HTTP
 * request gets a fresh instance whose currentTime is captured when that instance is built.
 * pageLoad copies the time-range code (default "01") and the session's two organisation guids and
 * admin flag into fields, and every later query passes those values to the count API to scope its
 * results. getSituationData assembles the headline counters and the node list,
 * getExecuteSituationData dispatches on the range code to one of five chart paths, and
 * getServerInfo reports one node's resource usage. Chart rows are maps with name, fail and success
 * keys, and missing counts become 0.
 */
package com.quaralia.dxp.action.survey;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpExecutecountApi;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.doman.DxpNodeDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 首页统计接口类
 */
@RestController("dxpsurveyaction")
@Scope("request")
public class DxpSurveyAction extends BaseController
{
    /**
     * Supplies the execution counts, the monthly history totals and the node list used throughout
     * this controller.
     */
    @Autowired
    DxpExecutecountApi dxpExecutecountApi;

    /**
     * Looks up a single node by guid and fetches its live CPU, memory and storage readings.
     */
    @Autowired
    DxpNodeDetailApi nodeDetailService;

    /**
     * 时间范围，01今天、02昨天、03近一周、04近一月、05近一年
     */
    protected String datePick;

    /**
     * 记录当前时间
     */
    Calendar currentTime = Calendar.getInstance();

    /**
     * 当前单位Guid
     */
    private String ouguid = "";

    /**
     * 当前用户的单位baseouguid
     */
    private String baseouguid = "";

    /**
     * 标识是否为系统用户
     */
    private Boolean isAdmin = false;

    /**
     * The query methods read ouguid, baseouguid and isAdmin set here; before this runs they hold
     * "" and false.
     */
    @Override
    public void pageLoad() {
        // 默认查询今日
        datePick = this.getRequestParameter("datePick");
        // A blank or missing parameter falls back to "01", the today range.
        datePick = StringUtil.isBlank(datePick) ? "01" : datePick;
        // 用户登录单位
        ouguid = userSession.getOuGuid();
        // 用户的单位
        baseouguid = userSession.getBaseOUGuid();
        // 是否为系统用户
        isAdmin = userSession.isAdmin();
    }

    /**
     * 获取顶部数据统计
     */
    public Map<String, Object> getSituationData() {
        Map<String, Object> result = new HashMap<>();
        // 今日起止时间
        Date startTime = EpointDateUtil.getBeginOfDate(currentTime.getTime());
        Date endTime = EpointDateUtil.getEndOfDate(currentTime.getTime());
        // Day of month of currentTime, used below as the divisor for the month-to-date daily
        // averages.
        int day = EpointDateUtil.getDayOfDate(currentTime.getTime());
        // 定时任务 失败 总量
        result.put("failnum",
                dxpExecutecountApi.findExecuteCount(null, 1, startTime, endTime, ouguid, baseouguid, isAdmin));
        // 定时任务 失败 已处理
        result.put("faildeal",
                dxpExecutecountApi.findExecuteCount(1, 1, startTime, endTime, ouguid, baseouguid, isAdmin));
        // 定时任务 失败 待处理
        result.put("failwait",
                dxpExecutecountApi.findExecuteCount(0, 1, startTime, endTime, ouguid, baseouguid, isAdmin));
        // 推送任务 成功 总量
        result.put("implement",
                dxpExecutecountApi.findExecuteCount(1, 2, startTime, endTime, ouguid, baseouguid, isAdmin));
        // 推送任务 失败 总量
        result.put("losenum",
                dxpExecutecountApi.findExecuteCount(0, 2, startTime, endTime, ouguid, baseouguid, isAdmin));
        // 本月第一天
        String temp = EpointDateUtil
                .getBeginDateOfMonth(EpointDateUtil.convertDate2String(currentTime.getTime()));
        // The first-of-month string from getBeginDateOfMonth is parsed back to a Date, so the
        // month range runs from it to the end of today.
        Date start = EpointDateUtil.convertString2DateAuto(temp);
        // 推送任务 成功 月总量
        long monthSuccessCount = dxpExecutecountApi
                .findExecuteCount(1, 2, start, endTime, ouguid, baseouguid, isAdmin).intValue();
        // The Number returned by the API is narrowed with intValue before being stored as a long.
        result.put("implementtotal", monthSuccessCount);
        // 推送任务 失败 月总量
        long monthFailureCount = dxpExecutecountApi
                .findExecuteCount(0, 2, start, endTime, ouguid, baseouguid, isAdmin).intValue();
        // The two averages below divide these totals by the day of month with integer division, so
        // 95 successes on day 10 give 9 and the remainder is dropped.
        result.put("losetotal", monthFailureCount);
        // 一个月内推送任务成功日平均量
        result.put("implementaverage", monthSuccessCount / day);
        // 一个月内推送任务失败日平均量
        result.put("loseaverage", monthFailureCount / day);
        // 获取服务器列表
        result.put("nodelist", getNodeList());
        return result;
    }

    /**
     * 获取统计图表数据
     */
    public Map<String, Object> getExecuteSituationData() {
        // The range code is read again here without the "01" default, so a missing or unrecognised
        // code returns an empty map with no surveyData key.
        datePick = this.getRequestParameter("datePick");
        Map<String, Object> result = new HashMap<>();
        // 今日
        if ("01".equals(datePick)) {
            // Today's chart stops at the slot holding the current hour; see
            // getDayOverallChartData.
            result.put("surveyData", getDayOverallChartData(datePick, currentTime.getTime()));
        }
        // 昨日
        if ("02".equals(datePick)) {
            // Yesterday is the day before currentTime and is charted across all 24 hours.
            result.put("surveyData",
                    getDayOverallChartData(datePick, EpointDateUtil.getDateBefore(currentTime.getTime(), 1)));
        }
        // 近一周
        if ("03".equals(datePick)) {
            // The week, month and year builders take no arguments and derive their ranges from
            // currentTime or from the system clock.
            result.put("surveyData", getWeekOverallChartData());
        }
        // 近一月
        if ("04".equals(datePick)) {
            result.put("surveyData", getMonthOverallChartData());
        }
        // 近一年
        if ("05".equals(datePick)) {
            result.put("surveyData", getYearOverallChartData());
        }
        return result;
    }

    /**
     * 获取服务器列表
     * 
     * @return 服务器地址、标识及状态列表
     */
    private List<Map<String, Object>> getNodeList() {
        // When the API returns null or no nodes, the result is an empty list.
        List<Map<String, Object>> chart = new ArrayList<>();
        List<DxpNodeDetail> nodeList = dxpExecutecountApi.findNodeDetailByNodetype(ouguid, isAdmin);
        if (nodeList != null && !nodeList.isEmpty()) {
            for (DxpNodeDetail nodeDetail : nodeList) {
                Map<String, Object> nodeMap = new HashMap<>();
                // A node without an IP gets the Long 0 as its address; otherwise the address is
                // the string "ip:port".
                nodeMap.put("address",
                        nodeDetail.getServerIP() == null ? Long.valueOf(0L) : nodeDetail.getServerIP() + ":" + nodeDetail.getServerPort());
                nodeMap.put("serverguid", nodeDetail.getRowGuid());
                // Status is widened to long and reported as 0 when null.
                nodeMap.put("state", nodeDetail.getStatus() == null ? 0L : (long) nodeDetail.getStatus().intValue());
                chart.add(nodeMap);
            }
        }
        return chart;
    }

    /**
     * 获取服务器资源使用情况
     * 
     * @return CPU、内存及存储使用率
     */
    public Map<String, Object> getServerInfo() {
        // Looks up the node named by the serverGuid parameter; if none is found the map comes back
        // empty.
        Map<String, Object> timeMap = new HashMap<>();
        String serverGuid = this.getRequestParameter("serverGuid");
        DxpNodeDetail nodeDetail = nodeDetailService.findNodeDetailById(serverGuid);
        if (nodeDetail != null) {
            Map<String, Object> serverInfo = nodeDetailService.getServerInfo(nodeDetail.getServerName(),
                    nodeDetail.getServerIP(), nodeDetail.getServerPort(), nodeDetail.getUseSSL());
            // Each reading gets a "%" suffix, so a CPU value of 37 becomes "37%"; it stays null if
            // the whole result or that key is missing.
            timeMap.put("cpu", serverInfo == null ? null
                    : serverInfo.get("CPU") == null ? null : serverInfo.get("CPU") + "%");
            timeMap.put("memory", serverInfo == null ? null
                    : serverInfo.get("memory") == null ? null : serverInfo.get("memory") + "%");
            timeMap.put("storage", serverInfo == null ? null
                    : serverInfo.get("storage") == null ? null : serverInfo.get("storage") + "%");
        }
        return timeMap;
    }

    /**
     * 获取日维度详细统计
     * 
     * @param dataRange 数据范围 01为今日，02为昨日
     * @param date 选择的日期
     */
    private List<Map<String, Object>> getDayOverallChartData(String dataRange, Date date) {
        List<Map<String, Object>> chart = new ArrayList<>();
        // Yesterday covers all 24 hours; for today the limit is the current hour, read from the
        // system clock rather than from currentTime.
        int hour = 24;
        if ("01".equals(dataRange)) {
            // 今日只统计到当前小时
            int currentHour = EpointDateUtil
                    .getHourOfDate24(EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")));
            hour = currentHour;
        }
        String currentDate = EpointDateUtil.convertDate2String(date);
        // Adding one makes the loop reach the slot holding the current hour: at 14:xx the limit
        // becomes 15, i reaches 14 and the last slot is 14:00~16:00, while at 13:xx it becomes 14
        // and the last slot is 12:00~14:00. Yesterday keeps 24, giving 12 slots.
        hour = hour < 24 ? hour + 1 : hour;
        // 每两个小时为一个时间区间
        for (int i = 0; i < hour; i += 2) {
            Map<String, Object> timeMap = new HashMap<>();
            String startStr = "";
            String endStr = "";
            // Hours under 10 get a leading zero, so i = 8 yields "08:00" with the end "10:00".
            if (i < 10) {
                startStr += "0";
            }
            startStr += i + ":00";
            if ((i + 2) < 10) {
                endStr += "0";
            }
            // The last slot of a full day ends at "23:59" rather than "24:00", giving the label
            // 22:00~23:59.
            endStr += (i + 2) == 24 ? "23:59" : ((i + 2) + ":00");
            // Each slot time is appended to the chosen day's date string and parsed back into a
            // Date for the range query.
            Date beginDate = EpointDateUtil.convertString2DateAuto(currentDate + " " + startStr);
            Date endDate = EpointDateUtil.convertString2DateAuto(currentDate + " " + endStr);
            DxpExecuteCount dxpExecuteCount = dxpExecutecountApi.statisticsFromSchedule(beginDate, endDate, ouguid,
                    baseouguid, isAdmin);
            timeMap.put("name", startStr + "~" + endStr);
            // A null result or a null counter is charted as 0.
            timeMap.put("fail", dxpExecuteCount == null ? 0L
                    : dxpExecuteCount.getFailureCount() == null ? 0L : dxpExecuteCount.getFailureCount().longValue());
            timeMap.put("success", dxpExecuteCount == null ? 0L
                    : dxpExecuteCount.getSuccessCount() == null ? 0L : dxpExecuteCount.getSuccessCount().longValue());
            chart.add(timeMap);
        }
        return chart;
    }

    /**
     * 获取周维度详细统计
     * 
     * @return 近七天每日统计
     */
    private List<Map<String, Object>> getWeekOverallChartData() {
        List<Map<String, Object>> chart = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            Map<String, Object> timeMap = new HashMap<>();
            // The start is the beginning of today minus seven days, the same on every pass, so i =
            // 0..6 covers the seven days before today and leaves today out; on the 15th the rows
            // run from the 8th to the 14th.
            Date sevenDaysAgoDate = EpointDateUtil.getDateBefore(
                    EpointDateUtil.getBeginOfDate(currentTime.getTime()), 7);
            Date date = EpointDateUtil.addDay(sevenDaysAgoDate, i);
            // Each row is labelled yyyy/MM/dd and counted from the start to the end of that day.
            timeMap.put("name", EpointDateUtil.convertDate2String(date, "yyyy/MM/dd"));
            Date startTime = EpointDateUtil.getBeginOfDate(date);
            Date endTime = EpointDateUtil.getEndOfDate(date);
            DxpExecuteCount dxpExecuteCount = dxpExecutecountApi.statisticsFromSchedule(startTime, endTime, ouguid,
                    baseouguid, isAdmin);
            timeMap.put("fail", dxpExecuteCount == null ? 0L
                    : dxpExecuteCount.getFailureCount() == null ? 0L : dxpExecuteCount.getFailureCount().longValue());
            timeMap.put("success", dxpExecuteCount == null ? 0L
                    : dxpExecuteCount.getSuccessCount() == null ? 0L : dxpExecuteCount.getSuccessCount().longValue());
            chart.add(timeMap);
        }
        return chart;
    }

    /**
     * 获取月维度详细统计
     * 
     * @return 本月统计
     */
    private List<Map<String, Object>> getMonthOverallChartData() {
        List<Map<String, Object>> chart = new ArrayList<>();
        Map<String, Object> timeMap = new HashMap<>();
        // 当前月次
        String recordTime = EpointDateUtil.convertDate2String(currentTime.getTime(), "yyyyMM");
        // The single row is named yyyyMM, the same key later passed to the history lookup.
        timeMap.put("name", recordTime);
        // 统计本月数据
        String temp = EpointDateUtil
                .getBeginDateOfMonth(EpointDateUtil.convertDate2String(currentTime.getTime()));
        Date monthStart = EpointDateUtil.convertString2DateAuto(temp);
        // The live range runs from the first day of the month to the end of today.
        Date monthEnd = EpointDateUtil.getEndOfDate(currentTime.getTime());
        DxpExecuteCount toMonthCount = dxpExecutecountApi.statisticsFromSchedule(monthStart, monthEnd, ouguid,
                baseouguid, isAdmin);
        long monthFailureCount = toMonthCount == null ? 0
                : toMonthCount.getFailureCount() == null ? 0 : toMonthCount.getFailureCount();
        long monthSuccessCount = toMonthCount == null ? 0
                : toMonthCount.getSuccessCount() == null ? 0 : toMonthCount.getSuccessCount();
        // 是否为月初
        if (EpointDateUtil.getDayOfDate(currentTime.getTime()) <= 7) {
            // On days 1 to 7 of the month only the live month-to-date counts are charted.
            timeMap.put("fail", monthFailureCount);
            timeMap.put("success", monthSuccessCount);
            chart.add(timeMap);
        }
        else {
            // From day 8 onward the stored history total for this yyyyMM key is added to the live
            // month-to-date counts.
            DxpExecuteCount monthExecuteCount = dxpExecutecountApi.getExecuteHistoryCount(recordTime, ouguid,
                    baseouguid, isAdmin);
            long monthHistorySuccessCount = monthExecuteCount == null ? 0
                    : monthExecuteCount.getSuccessCount() == null ? 0 : monthExecuteCount.getSuccessCount();
            long monthHistoryFailureCount = monthExecuteCount == null ? 0
                    : monthExecuteCount.getFailureCount() == null ? 0 : monthExecuteCount.getFailureCount();
            timeMap.put("fail", monthFailureCount + monthHistoryFailureCount);
            timeMap.put("success", monthSuccessCount + monthHistorySuccessCount);
            chart.add(timeMap);
        }
        return chart;
    }

    /**
     * 获取年维度详细统计
     * 
     * @return 本年各月统计
     */
    private List<Map<String, Object>> getYearOverallChartData() {
        // Rows cover indexes 1 through currentMonth + 1; the last index is handled as the current
        // month with live counts, and every earlier one reads stored history keyed by year and
        // two-digit month.
        List<Map<String, Object>> chart = new ArrayList<>();
        // 当前年份
        String currentYearStr = EpointDateUtil.getCurrentDate("yyyy");
        // 当前月份
        int currentMonth = EpointDateUtil
                .getMonthOfDate(EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate(), "yyyy-MM"));
        // 获取1至当前月份的统计
        for (int i = 1; i <= (currentMonth + 1); i++) {
            Map<String, Object> timeMap = new HashMap<>();
            // 每月的日期时间
            String recordTime = currentYearStr + (i < 10 ? "0" + i : i);
            // This branch repeats the getMonthOverallChartData logic: live counts from the start
            // of the month to the end of today, plus the history total once the day of month
            // passes 7.
            if (i == (currentMonth + 1)) {
                timeMap.put("name", recordTime);
                // 统计本月数据
                String temp = EpointDateUtil
                        .getBeginDateOfMonth(EpointDateUtil.convertDate2String(currentTime.getTime()));
                Date monthStart = EpointDateUtil.convertString2DateAuto(temp);
                Date monthEnd = EpointDateUtil.getEndOfDate(currentTime.getTime());
                DxpExecuteCount toMonthCount = dxpExecutecountApi.statisticsFromSchedule(monthStart, monthEnd, ouguid,
                        baseouguid, isAdmin);
                long monthFailureCount = toMonthCount == null ? 0
                        : toMonthCount.getFailureCount() == null ? 0 : toMonthCount.getFailureCount();
                long monthSuccessCount = toMonthCount == null ? 0
                        : toMonthCount.getSuccessCount() == null ? 0 : toMonthCount.getSuccessCount();
                // 是否为月初
                if (EpointDateUtil.getDayOfDate(currentTime.getTime()) <= 7) {
                    timeMap.put("fail", monthFailureCount);
                    timeMap.put("success", monthSuccessCount);
                    chart.add(timeMap);
                }
                else {
                    DxpExecuteCount monthExecuteCount = dxpExecutecountApi.getExecuteHistoryCount(recordTime, ouguid,
                            baseouguid, isAdmin);
                    long monthHistorySuccessCount = monthExecuteCount == null ? 0
                            : monthExecuteCount.getSuccessCount() == null ? 0 : monthExecuteCount.getSuccessCount();
                    long monthHistoryFailureCount = monthExecuteCount == null ? 0
                            : monthExecuteCount.getFailureCount() == null ? 0 : monthExecuteCount.getFailureCount();
                    timeMap.put("fail", monthFailureCount + monthHistoryFailureCount);
                    timeMap.put("success", monthSuccessCount + monthHistorySuccessCount);
                    chart.add(timeMap);
                }
            }
            else {
                // Earlier months take their counts only from the stored history, with a null
                // result or counter shown as 0.
                DxpExecuteCount dxpExecuteCount = dxpExecutecountApi.getExecuteHistoryCount(recordTime, ouguid,
                        baseouguid, isAdmin);
                timeMap.put("name", recordTime);
                timeMap.put("fail", dxpExecuteCount == null ? 0L
                        : dxpExecuteCount.getFailureCount() == null ? 0L : dxpExecuteCount.getFailureCount().longValue());
                timeMap.put("success", dxpExecuteCount == null ? 0L
                        : dxpExecuteCount.getSuccessCount() == null ? 0L : dxpExecuteCount.getSuccessCount().longValue());
                chart.add(timeMap);
            }
        }
        return chart;
    }

    public String getDatePick() {
        return datePick;
    }

    public void setDatePick(String datePick) {
        this.datePick = datePick;
    }
}
