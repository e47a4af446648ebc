/*
 * Shared base for the transfer-count page controllers. It holds the request's data type, range and
 * derived integration type, and turns raw statistic records into ordered time buckets for charts.
 * getDayOverallChartData builds two-hour slots and getWeekOverallChartData builds seven daily
 * slots. Each fills a LinkedHashMap keyed by label and hands it to the subclass's
 * getOverallChartData, which decides what each bucket is reduced to. Subclasses fill the fields
 * from the request in their page-load step, so those values must be set before the chart or grid
 * helpers run.
 */
package com.quaralia.dxp.action.transcount;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.dxp.action.situtaion.DxpTransCountSitutaionApi;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流转统计页面后台的公共基类
 * 
 */
public abstract class DxpTransCountBaseController extends BaseController
{
    // 数据类型
    protected String dataType;
    // 数据范围（01：当天，02：昨天，03：近一周，04：本月，05：本年）
    protected String dataRange;
    // 统计数据的接入节点类型，由数据类型映射得到
    protected String integrationType;

    /**
     * Query service injected by Spring; subclasses call it for their statistics queries.
     */
    @Autowired
    protected DxpTransCountSitutaionApi situtaionService;

    /**
     * Treats size as kilobytes and divides by 1024 at most twice, so 1536 becomes 1.50MB and
     * 3145728 becomes 3.00GB. The #.00 pattern keeps two decimals but drops a leading zero, so 0.5
     * prints as .50KB.
     */
    protected String getFormatDataSize(double size) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1 * 1024) {
            return df.format(size) + "KB";
        }
        else {
            size = size / 1024;
        }
        if (size < 1024) {
            return df.format(size) + "MB";
        }
        else {
            // 否则以GB为单位，先除于1024
            size = size / 1024;
            return df.format(size) + "GB";
        }
    }

    protected List<Map<String, Object>> getDayOverallChartData(List<Record> chartList, String dataRange) {
        LinkedHashMap<String, List<Record>> timeMap = new LinkedHashMap<>();
        // 统计时间以 2 个小时为单位 0:00~2:00
        // 当日数据只显示到当前小时所在的时段
        int hour = 24;
        // Only today's chart stops at the current hour; every other range gets twelve slots, from
        // 00:00~02:00 to 22:00~23:59.
        if ("01".equals(dataRange)) {
            int currentHour = EpointDateUtil
                    .getHourOfDate24(EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")));
            hour = currentHour;
        }
        // Adding one makes the loop include the slot holding the current hour when that hour is
        // even: at 14:00, hour becomes 15, i reaches 14 and 14:00~16:00 is created; at 13:00, hour
        // becomes 14 and the last slot is 12:00~14:00.
        hour = hour < 24 ? hour + 1 : hour;
        for (int i = 0; i < hour; i += 2) {
            String startStr = "";
            String endStr = "";
            if (i < 10) {
                startStr += "0";
            }
            startStr += i + ":00";
            if (i + 2 < 10) {
                endStr += "0";
            }
            // The last slot ends at 23:59 instead of 24:00, and the labels built here must match
            // the record keys built below character for character, or records land in separate
            // buckets.
            endStr += (i + 2 == 24 ? "23:59" : (i + 2) + ":00");
            timeMap.put(startStr + "~" + endStr, new ArrayList<>());
        }
        for (Record chartRecord : chartList) {
            // 开始时间为 yyyyMMddHH 文本（概况图，批次号前 10 位）或调度日志的开始时间（流程明细），只取小时
            Date time = chartRecord.get("starttime") instanceof String
                    ? EpointDateUtil.convertString2Date(chartRecord.getStr("starttime"), "yyyyMMddHH")
                    : chartRecord.getDate("starttime");
            int dataHour = EpointDateUtil.getHourOfDate24(time);
            String key = "";
            int endHour = 0;
            // An odd hour rounds down to its slot start, so hour 13 falls in 12:00~14:00 and hour
            // 14 in 14:00~16:00.
            if (dataHour % 2 != 0) {
                endHour = dataHour + 1;
                dataHour -= 1;
            }
            else {
                endHour = dataHour + 2;
            }
            String startStr = "";
            String endStr = "";
            if (dataHour < 10) {
                startStr += "0";
            }
            startStr += dataHour + ":00";
            if (endHour < 10) {
                endStr += "0";
            }
            endStr += (endHour == 24 ? "23:59" : endHour + ":00");
            key = startStr + "~" + endStr;
            // A record whose slot was not prebuilt, such as an hour after the current one on
            // today's chart, gets a new bucket after the prebuilt ones, since LinkedHashMap keeps
            // insertion order.
            if (timeMap.containsKey(key)) {
                timeMap.get(key).add(chartRecord);
            }
            else {
                List<Record> list = new ArrayList<>();
                list.add(chartRecord);
                timeMap.put(key, list);
            }
        }
        return getOverallChartData(timeMap);
    }

    /**
     * Prebuilds seven yyyy/MM/dd buckets starting at sevenDaysAgoDate so days without records
     * still appear, then files each record by the date of starttime. Here starttime is read only
     * as a Date, not as the yyyyMMddHH text the day chart accepts. Dates outside the window become
     * extra buckets at the end.
     */
    protected List<Map<String, Object>> getWeekOverallChartData(List<Record> chartList, Date sevenDaysAgoDate) {
        LinkedHashMap<String, List<Record>> timeMap = new LinkedHashMap<>();

        for (int i = 0; i < 7; i++) {
            Date date = EpointDateUtil.addDay(sevenDaysAgoDate, i);
            timeMap.put(EpointDateUtil.convertDate2String(date, "yyyy/MM/dd"), new ArrayList<Record>());
        }

        for (Record chartRecord : chartList) {
            String date = EpointDateUtil.convertDate2String(chartRecord.getDate("starttime"), "yyyy/MM/dd");
            if (timeMap.containsKey(date)) {
                timeMap.get(date).add(chartRecord);
            }
            else {
                List<Record> list = new ArrayList<>();
                list.add(chartRecord);
                timeMap.put(date, list);
            }

        }
        return getOverallChartData(timeMap);
    }

    /**
     * Receives the buckets in insertion order; keys are the slot or date labels built above and
     * become the chart's category names.
     */
    protected abstract List<Map<String, Object>> getOverallChartData(Map<String, List<Record>> timeMap);

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataRange() {
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }
}
