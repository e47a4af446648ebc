/*
 * Backs the page listing the batches one flow has transferred. pageLoad reads the flow, data type
 * and range from the request, maps the data type to an integration type and returns chart points
 * of total transfer seconds per time slot. The data grid reruns the same period query on each
 * fetch. Batches with no end time get their counts and elapsed time refreshed from
 * getRunningTransCountByBatchNum before the list is paged in memory. fetchData reads the fields
 * pageLoad sets, so pageLoad must run first on the same instance.
 */
package com.quaralia.dxp.action.transcount;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.di.util.clobtofile.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 已流转流程页面对应的后台
 * 
 * 
 */
@Scope("request")
@RestController("dxptranscountmissiondetail")
public class DxpTransCountMissionDetail extends DxpTransCountBaseController
{
    /**
     * 办件流转的流程
     */
    private String flowGuid;

    /**
     * Created lazily by getDataGridData and reused for later fetches on this instance.
     */
    private DataGridModel<Record> missionDetailDataGrid;

    /**
     * Taken from the user session in pageLoad and passed unchanged, with ouguid and isAdmin, to
     * every query this class makes.
     */
    private String baseouguid;

    private String ouguid;

    private Boolean isAdmin;

    public void pageLoad() {
        flowGuid = request.getParameter("flowGuid");
        dataType = request.getParameter("dataType");
        dataRange = request.getParameter("dataRange");
        baseouguid = this.userSession.getBaseOUGuid();
        ouguid = this.userSession.getOuGuid();
        isAdmin = this.userSession.isAdmin();
        // Only codes 01 to 04 set integrationType, to 1 to 4; any other code leaves it at its
        // previous value, null on a fresh instance.
        if ("01".equals(dataType)) {
            integrationType = "1";
        }
        else if ("02".equals(dataType)) {
            integrationType = "2";
        }
        else if ("03".equals(dataType)) {
            integrationType = "3";
        }
        else if ("04".equals(dataType)) {
            integrationType = "4";
        }
        // Only ranges 01 to 03 produce a chart; any other code adds no list callback parameter.
        if ("01".equals(dataRange)) {
            Date startTime = EpointDateUtil.getBeginOfDateStr(EpointDateUtil.getCurrentDate());
            Date endTime = EpointDateUtil.getEndOfDateStr(EpointDateUtil.getCurrentDate());
            List<Record> list = situtaionService.getDayOrWeekTransCount(startTime, endTime, flowGuid, integrationType,
                    baseouguid, ouguid, isAdmin);
            // Today's chart stops at the current two-hour slot, while yesterday's (02) gets all
            // twelve slots, because getDayOverallChartData trims only for 01.
            this.addCallbackParam("list", getDayOverallChartData(list, dataRange));
        }
        else if ("02".equals(dataRange)) {
            // 以下是获取当前日期的前一天
            Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
            Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
            Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
            Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);
            List<Record> list = situtaionService.getDayOrWeekTransCount(startTime, endTime, flowGuid, integrationType,
                    baseouguid, ouguid, isAdmin);
            this.addCallbackParam("list", getDayOverallChartData(list, dataRange));
        }
        else if ("03".equals(dataRange)) {
            // 以下是获取当前日期前7天的日期
            // 当天的最后一刻
            Date currentDate = EpointDateUtil.getEndOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
            // 7 天前的零点 00:00:00
            Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -7));
            // This query runs from 00:00 seven days ago through the end of yesterday, the seven
            // days that getWeekOverallChartData prebuilds.
            List<Record> list = situtaionService.getDayOrWeekTransCount(sevenDaysAgoDate, EpointDateUtil.addDay(currentDate, -1), flowGuid,
                    integrationType, baseouguid, ouguid, isAdmin);
            // The chart's categories are the seven prebuilt dates; the seconds for each come from
            // getOverallChartData below.
            this.addCallbackParam("list", getWeekOverallChartData(list, sevenDaysAgoDate));
        }
    }

    /**
     * Returns one grid model per instance; its fetchData runs the period query again on every
     * fetch rather than reusing the list pageLoad built.
     */
    public DataGridModel<Record> getDataGridData() {
        if (missionDetailDataGrid == null) {
            missionDetailDataGrid = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> list = new ArrayList<>();
                    // 周期： 01：当天，02：昨天，03：近一周
                    // 当天
                    if ("01".equals(dataRange)) {
                        Date startTime = EpointDateUtil.getBeginOfDateStr(EpointDateUtil.getCurrentDate());
                        Date endTime = EpointDateUtil.getEndOfDateStr(EpointDateUtil.getCurrentDate());
                        list = situtaionService.getDayOrWeekTransCount(startTime, endTime, flowGuid, integrationType,
                                baseouguid, ouguid, isAdmin);
                    }
                    // 昨天
                    else if ("02".equals(dataRange)) {
                        // 以下是获取当前日期的前一天
                        Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
                        Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
                        Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
                        Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);
                        list = situtaionService.getDayOrWeekTransCount(startTime, endTime, flowGuid, integrationType,
                                baseouguid, ouguid, isAdmin);
                    }
                    // 近7天
                    else if ("03".equals(dataRange)) {
                        // 当天的零点
                        Date currentDate = EpointDateUtil
                                .getBeginOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
                        // 昨天的最后一刻
                        Date dayBeforeTodayDate = EpointDateUtil.getEndOfDate(EpointDateUtil.addDay(currentDate, -1));
                        // 7 天前的零点
                        Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -7));
                        // Begin of today is used here where pageLoad uses end of today, but both
                        // give 00:00 seven days ago through the end of yesterday, so grid and
                        // chart cover the same days.
                        list = situtaionService.getDayOrWeekTransCount(sevenDaysAgoDate, dayBeforeTodayDate, flowGuid,
                                integrationType, baseouguid, ouguid, isAdmin);
                    }

                    for (Record record : list) {
                        // 未结束的批次实时统计流转数量
                        if (StringUtil.isBlank(record.getDate("endtime"))) {
                            // A record with no end time gets live values: the six success and
                            // error counts are overwritten from the batch query, and its totalTime
                            // text is turned into whole seconds by getSecond so the row has a
                            // numeric totalseconds.
                            Record countRecord = situtaionService.getRunningTransCountByBatchNum(record.getStr("batchnum"),
                                    flowGuid);
                            record.put("successinsert", countRecord.getInt("successInsert"));
                            record.put("successupdate", countRecord.getInt("successUpdate"));
                            record.put("successdelete", countRecord.getInt("successDelete"));
                            record.put("errorinsert", countRecord.getInt("errorInsert"));
                            record.put("errorupdate", countRecord.getInt("errorUpdate"));
                            record.put("errordelete", countRecord.getInt("errorDelete"));
                            record.put("totalseconds", getSecond(countRecord.getStr("totalTime")));
                            record.put("flowguid", flowGuid);
                        }
                    }
                    // The row count is the full list size, taken before memoryPage cuts out the
                    // requested page, so the pager sees every row. Each fetch reloads the whole
                    // period and runs one extra query per running batch.
                    this.setRowCount(list.size());
                    list = MemoryUtil.memoryPage(list, first, pageSize);
                    return list;
                }
            };
        }
        return missionDetailDataGrid;
    }

    /**
     * Each bucket becomes a name/seconds pair summing totalseconds, with null records or null
     * values counted as zero, so empty prebuilt slots appear with 0. A null or empty map yields an
     * empty list.
     */
    @Override
    protected List<Map<String, Object>> getOverallChartData(Map<String, List<Record>> timeMap) {
        List<Map<String, Object>> chart = new ArrayList<>();
        if (timeMap != null && !timeMap.isEmpty()) {
            for (Map.Entry<String, List<Record>> entry : timeMap.entrySet()) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", entry.getKey());
                Long totalSeconds = (long) 0;
                for (Record chartRecord : entry.getValue()) {
                    totalSeconds = totalSeconds
                            + (chartRecord == null ? 0
                                    : chartRecord.getLong("totalseconds") == null ? 0
                                            : chartRecord.getLong("totalseconds"));
                }
                map.put("seconds", totalSeconds);
                chart.add(map);
            }
        }
        return chart;
    }

    /**
     * Parses labels such as 30秒, 1.5分钟 or 2小时 into whole seconds, truncating fractions: 1.5分钟
     * gives 90 and 2.7秒 gives 2. Text containing none of the three units gives 0.
     */
    private Long getSecond(String totalTime) {
        if (totalTime.contains("秒")) {
            Double second = Double.parseDouble(totalTime.replace("秒", ""));
            return second.longValue();
        }
        else if (totalTime.contains("分钟")) {
            Double second = Double.parseDouble(totalTime.replace("分钟", "")) * 60;
            return second.longValue();
        }
        else if (totalTime.contains("小时")) {
            Double second = Double.parseDouble(totalTime.replace("小时", "")) * 60 * 60;
            return second.longValue();
        }
        return 0L;
    }
}
