/*
 * Serves the hub usage overview page: each public method queries the transfer-count, node and
 * node-detail services and hands the results to the page through addCallbackParam under fixed
 * keys. pageLoad copies the user's department, base department and admin flag from the session
 * into fields that the later methods pass to every query, so it has to run first in the request;
 * apart from pageLoad, only getPiePercent reads the session directly. Counts are grouped by
 * integration type codes "1" to "4", which the callback keys label stor, file, api and kafka.
 * getInfo fills the whole top section in one call. getStorageInfo, getFileInfo, getApiInfo and
 * getKafkaInfo each refill one type's share of those same keys, and getLineInfo and getLineInfoMY
 * replace the four line-chart series for a chosen day range or month view.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.dxp.action.api.DxpNodeDetailApi;
import com.quaralia.dxp.action.api.DxpTranscountApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 枢纽使用情况总览页面对应的后台
 */
@RestController("dxpnodegeneralaction")
@Scope("request")
public class DxpNodeGeneralAction extends BaseController
{
    /**
     * Supplies success counts per day range, per month and overall, always called with the
     * department, base department and admin flag.
     */
    @Autowired
    private DxpTranscountApi dxpTranscountApi;
    /**
     * Lists hub nodes filtered by type codes, department and admin flag; only getNodeList uses it.
     */
    @Autowired
    private DxpNodeApi dxpNodeApi;
    /**
     * Gives the per-node server total and error count shown on each node card.
     */
    @Autowired
    private DxpNodeDetailApi dxpNodeDetailApi;

    // 百分比格式
    private DecimalFormat df = new DecimalFormat("0.00%");

    /**
     * Department id copied from the session in pageLoad; it stays an empty string if pageLoad has
     * not run. Spring's request scope gives each HTTP request its own instance, so these fields
     * hold only the current request's values.
     */
    private String ouguid = "";
    /**
     * Base department id, sent beside ouguid in every transfer-count query except getPiePercent's,
     * which reads the session itself.
     */
    private String baseouguid = "";
    /**
     * Admin flag forwarded with each query; how it changes the result set is decided inside the
     * services.
     */
    private Boolean isAdmin = false;

    @Override
    public void pageLoad() {
        // 当前用户所在部门及管理员标识
        this.ouguid = userSession.getOuGuid();
        this.baseouguid = userSession.getBaseOUGuid();
        this.isAdmin = userSession.isAdmin();
    }

    /**
     * 获取节点概览
     */
    public void getNodeList() {
        // Builds node cards in two buckets so that nodes with errors are listed first; within each
        // bucket nodes keep the order the service returned them in.
        List<Map<String, Object>> templateList = new ArrayList<>();
        List<Map<String, Object>> noramlList = new ArrayList<>();
        List<Map<String, Object>> errorList = new ArrayList<>();
        // Only nodes with type codes "1" and "3" are requested; the codes go to the service
        // unchanged.
        String[] nodeType = { "1", "3" };
        List<DxpNode> nodeList = dxpNodeApi.getNodeListByType(nodeType, ouguid, isAdmin);
        // nodesize counts every returned node, so it always equals the length of the mods list
        // sent at the end.
        addCallbackParam("nodesize", nodeList.size());
        for (DxpNode dxpNode : nodeList) {
            Map<String, Object> templateMap = new HashMap<>();
            String nodeGuid = dxpNode.getRowguid();
            templateMap.put("nodeguid", nodeGuid);
            templateMap.put("templateName", dxpNode.getNodename());
            // Each node costs two detail lookups, error count and server total, so N nodes mean 2
            // × N calls.
            int errorCount = dxpNodeDetailApi.getNodeServerErrorNum(dxpNode.getRowguid());
            templateMap.put("errorCount", errorCount);
            int totalCount = dxpNodeDetailApi.getNodeServerNum(dxpNode.getRowguid());
            templateMap.put("totalCount", totalCount);
            // Example: a node with errorCount 2 and totalCount 5 goes to errorList tagged "
            // wrong-item", while one with errorCount 0 goes to the normal list with an empty class
            // string.
            if (errorCount >= 1) {
                // The class value keeps its leading space and is sent to the page as is.
                templateMap.put("classTemple", " wrong-item");
                errorList.add(templateMap);
            }
            else {
                templateMap.put("classTemple", "");
                noramlList.add(templateMap);
            }
        }
        // 按问题项优先到前
        templateList.addAll(errorList);
        templateList.addAll(noramlList);
        addCallbackParam("mods", templateList);
    }

    /**
     * 上半部分 近期统计
     */
    public void getInfo() {
        // Fetches yesterday and today in one query and splits the rows by day and type. From them
        // it derives the day-over-day change, month totals, a daily average and a one-point line
        // chart for each type.
        Date nowDate = new Date(); // 当前时间
        // Divisor for the monthly averages below, taken as the helper's day interval between now
        // and the same moment one month earlier.
        int MonthDayCount = EpointDateUtil.getIntervalDays(new Date(), EpointDateUtil.addMonth(nowDate, -1)); // 每月天数

        // 今日及昨日交换数目
        List<Record> allList = dxpTranscountApi.getTransWeekSuccess(EpointDateUtil.getDateBefore(nowDate, 1), nowDate,
                baseouguid, ouguid, isAdmin);
        // Day keys are yyyyMMdd strings. A row is counted only if its daytime value is equal to
        // one of them under String.equals, so a value that is not a string, or is in another
        // format, is skipped.
        String todayTime = EpointDateUtil.convertDate2String(nowDate, "yyyyMMdd");
        String yesterdayTime = EpointDateUtil.convertDate2String(EpointDateUtil.getDateBefore(nowDate, 1), "yyyyMMdd");
        long storTodaySuccessCount = 0;
        long fileTodaySuccessCount = 0;
        long apiTodaySuccessCount = 0;
        long kafkaTodaySuccessCount = 0;
        long storYestdaySuccessCount = 0;
        long fileYestdaySuccessCount = 0;
        long apiYestdaySuccessCount = 0;
        long kafkaYestdaySuccessCount = 0;
        // Rows for any other day fall through both branches. If two rows share a day and a type,
        // the later one wins, because each match overwrites the variable instead of adding to it.
        for (Record rec : allList) {
            if (todayTime.equals(rec.get("daytime"))) {
                // Type codes map 1 to stor, 2 to file, 3 to api and 4 to kafka; any other code
                // falls to default and is ignored.
                switch (rec.getStr("integrationtype")) {
                    case "1":
                        storTodaySuccessCount = rec.getLong("total");
                        break;
                    case "2":
                        fileTodaySuccessCount = rec.getLong("total");
                        break;
                    case "3":
                        apiTodaySuccessCount = rec.getLong("total");
                        break;
                    case "4":
                        kafkaTodaySuccessCount = rec.getLong("total");
                        break;
                    default:
                        break;
                }
            }
            else if (yesterdayTime.equals(rec.get("daytime"))) {
                switch (rec.getStr("integrationtype")) {
                    case "1":
                        storYestdaySuccessCount = rec.getLong("total");
                        break;
                    case "2":
                        fileYestdaySuccessCount = rec.getLong("total");
                        break;
                    case "3":
                        apiYestdaySuccessCount = rec.getLong("total");
                        break;
                    case "4":
                        kafkaYestdaySuccessCount = rec.getLong("total");
                        break;
                    default:
                        break;
                }
            }
        }
        this.addCallbackParam("stortodaysuccesscount", storTodaySuccessCount);
        this.addCallbackParam("filetodaysuccesscount", fileTodaySuccessCount);
        this.addCallbackParam("apitodaysuccesscount", apiTodaySuccessCount);
        this.addCallbackParam("kafkatodaysuccesscount", kafkaTodaySuccessCount);

        // 与昨日相比
        String storyesCompareStr = "0%";
        // With nothing yesterday, the result is "0%" if today is also zero and "+∞" otherwise,
        // which avoids dividing by zero. Otherwise the change is (today − yesterday) / yesterday,
        // and the "0.00%" pattern multiplies by 100. For example, today 150 against yesterday 100
        // gives 0.5, shown as "50.00%", and today 50 gives "-50.00%".
        if (storYestdaySuccessCount == 0) {
            if (storTodaySuccessCount == 0)
                storyesCompareStr = "0%";
            else
                storyesCompareStr = "+∞";
        }
        else {
            // The float cast makes the division fractional; plain long division of 50 by 100 would
            // give 0 instead of 0.5.
            double storYesCompareNum = (float) (storTodaySuccessCount - storYestdaySuccessCount)
                    / storYestdaySuccessCount;
            storyesCompareStr = df.format(storYesCompareNum);
        }
        // Same zero guard and percentage rule as stor, applied to the file counts.
        String fileYesCompareStr = "0%";
        if (fileYestdaySuccessCount == 0) {
            if (fileTodaySuccessCount == 0)
                fileYesCompareStr = "0%";
            else
                fileYesCompareStr = "+∞";
        }
        else {
            double fileYesCompareNum = (float) (fileTodaySuccessCount - fileYestdaySuccessCount)
                    / fileYestdaySuccessCount;
            fileYesCompareStr = df.format(fileYesCompareNum);
        }
        // Same rule for the api counts.
        String apiYesCompareStr = "0%";
        if (apiYestdaySuccessCount == 0) {
            if (apiTodaySuccessCount == 0)
                apiYesCompareStr = "0%";
            else
                apiYesCompareStr = "+∞";
        }
        else {
            double apiYesCompareNum = (float) (apiTodaySuccessCount - apiYestdaySuccessCount) / apiYestdaySuccessCount;
            apiYesCompareStr = df.format(apiYesCompareNum);
        }
        // Same rule for the kafka counts.
        String kafkaYesCompareStr = "0%";
        if (kafkaYestdaySuccessCount == 0) {
            if (kafkaTodaySuccessCount == 0)
                kafkaYesCompareStr = "0%";
            else
                kafkaYesCompareStr = "+∞";
        }
        else {
            double kafkaYesCompareNum = (float) (kafkaTodaySuccessCount - kafkaYestdaySuccessCount)
                    / kafkaYestdaySuccessCount;
            kafkaYesCompareStr = df.format(kafkaYesCompareNum);
        }
        this.addCallbackParam("storyescomparestr", storyesCompareStr);
        this.addCallbackParam("fileyescomparestr", fileYesCompareStr);
        this.addCallbackParam("apiyescomparestr", apiYesCompareStr);
        this.addCallbackParam("kafkayescomparestr", kafkaYesCompareStr);

        // 本月交换数目
        String cycle = "month";
        // The yyyy-MM key is passed as both start and end, so only the current month is summed.
        // Rows are told apart by type alone, and a later row for the same type overwrites an
        // earlier one.
        String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
        List<Record> monthList = dxpTranscountApi.getYearManagerTransSuccess(cycle, timeStr, timeStr, baseouguid,
                ouguid, isAdmin);
        long storMonthSuccessCount = 0;
        long fileMonthSuccessCount = 0;
        long apiMonthSuccessCount = 0;
        long kafkaMonthSuccessCount = 0;
        for (Record rec : monthList) {
            switch (rec.getStr("integrationtype")) {
                case "1":
                    storMonthSuccessCount = rec.getLong("total");
                    break;
                case "2":
                    fileMonthSuccessCount = rec.getLong("total");
                    break;
                case "3":
                    apiMonthSuccessCount = rec.getLong("total");
                    break;
                case "4":
                    kafkaMonthSuccessCount = rec.getLong("total");
                    break;
                default:
                    break;
            }
        }
        this.addCallbackParam("stormonthsuccesscount", storMonthSuccessCount);
        this.addCallbackParam("filemonthsuccesscount", fileMonthSuccessCount);
        this.addCallbackParam("apimonthsuccesscount", apiMonthSuccessCount);
        this.addCallbackParam("kafkamonthsuccesscount", kafkaMonthSuccessCount);

        // 本月日均交换数目
        long storMonthDayAverageCount = storMonthSuccessCount / MonthDayCount;
        // These averages, like the stor one just above, use integer division and so truncate. For
        // example, 3100 over 31 days gives 100, and 95 over 31 gives 3.
        long fileMonthDayAverageCount = fileMonthSuccessCount / MonthDayCount;
        long apiMonthDayAverageCount = apiMonthSuccessCount / MonthDayCount;
        long kafkaMonthDayAverageCount = kafkaMonthSuccessCount / MonthDayCount;
        this.addCallbackParam("stormonthdayaveragecount", storMonthDayAverageCount);
        this.addCallbackParam("filemonthdayaveragecount", fileMonthDayAverageCount);
        this.addCallbackParam("apimonthdayaveragecount", apiMonthDayAverageCount);
        this.addCallbackParam("kafkamonthdayaveragecount", kafkaMonthDayAverageCount);

        // 库表集成折线图
        Record storRecord = new Record();
        // Each line-chart record holds parallel lists: name for the x labels and value for the
        // counts as strings, plus a type tag. Here both lists hold a single point for today,
        // labelled with the yyyy-MMdd pattern rather than the yyyyMMdd matching key. getLineInfo
        // sends the same four keys with full series.
        List<String> storDatelist = new ArrayList<>();
        List<String> storCountlist = new ArrayList<>();
        storDatelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        storCountlist.add(String.valueOf(storTodaySuccessCount));
        storRecord.set("name", storDatelist);
        storRecord.set("type", "stor");
        storRecord.set("value", storCountlist);
        addCallbackParam("storline", storRecord);

        // 文件集成折线图
        Record fileRecord = new Record();
        List<String> fileDatelist = new ArrayList<>();
        List<String> fileCountlist = new ArrayList<>();
        fileDatelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        fileCountlist.add(String.valueOf(fileTodaySuccessCount));
        fileRecord.set("name", fileDatelist);
        fileRecord.set("type", "file");
        fileRecord.set("value", fileCountlist);
        addCallbackParam("fileline", fileRecord);

        // api集成折线图
        Record apiRecord = new Record();
        List<String> apiDatelist = new ArrayList<>();
        List<String> apiCountlist = new ArrayList<>();
        apiDatelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        apiCountlist.add(String.valueOf(apiTodaySuccessCount));
        apiRecord.set("name", apiDatelist);
        apiRecord.set("type", "api");
        apiRecord.set("value", apiCountlist);
        addCallbackParam("apiline", apiRecord);

        // 消息集成折线图
        Record kafkaRecord = new Record();
        List<String> kafkaDatelist = new ArrayList<>();
        List<String> kafkaCountlist = new ArrayList<>();
        kafkaDatelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        kafkaCountlist.add(String.valueOf(kafkaTodaySuccessCount));
        kafkaRecord.set("name", kafkaDatelist);
        kafkaRecord.set("type", "kafka");
        kafkaRecord.set("value", kafkaCountlist);
        addCallbackParam("kafkaline", kafkaRecord);
    }

    /**
     * 左侧 库表集成管理
     */
    public void getStorageInfo() {

        // Gets stor figures through separate service calls instead of splitting a shared query,
        // then sends the same stor keys getInfo sends, so this panel can be refreshed on its own.
        Date nowDate = new Date(); // 当前时间
        int MonthDayCount = EpointDateUtil.getIntervalDays(new Date(), EpointDateUtil.addMonth(nowDate, -1)); // 每月天数

        // 库表集成
        long storTodaySuccessCount = dxpTranscountApi.getTransTodaySuccess(Integer.parseInt("1"), nowDate, baseouguid,
                ouguid, this.isAdmin).intValue();
        // Type code 1 selects stor. Today and yesterday come from two separate service calls that
        // both take nowDate as their reference.
        this.addCallbackParam("stortodaysuccesscount", storTodaySuccessCount);
        // 昨日交换量数目
        long storYestdaySuccessCount = dxpTranscountApi.getTransYestdaySuccess(Integer.parseInt("1"), nowDate,
                baseouguid, ouguid, isAdmin).intValue();
        String storyesCompareStr = "0%";
        // Same zero guard as getInfo: 0 yesterday with 0 today gives "0%", 0 yesterday with any
        // count today gives "+∞", and otherwise the signed change is shown with two decimals.
        if (storYestdaySuccessCount == 0) {
            if (storTodaySuccessCount == 0)
                storyesCompareStr = "0%";
            else
                storyesCompareStr = "+∞";
        }
        else {
            double storYesCompareNum = (float) (storTodaySuccessCount - storYestdaySuccessCount)
                    / storYestdaySuccessCount;
            storyesCompareStr = df.format(storYesCompareNum);
        }
        this.addCallbackParam("storyescomparestr", storyesCompareStr);

        // 本月交换数目
        String cycle = "month";
        String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
        // Month total for the current yyyy-MM key, asked for type 1 directly instead of being
        // picked out of a list.
        long storMonthSuccessCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("1"), cycle, timeStr,
                baseouguid, ouguid, this.isAdmin).intValue();
        this.addCallbackParam("stormonthsuccesscount", storMonthSuccessCount);
        // 本月日均交换数目
        long storMonthDayAverageCount = storMonthSuccessCount / MonthDayCount;
        // Truncated daily average, e.g. 600 over 30 days gives 20.
        this.addCallbackParam("stormonthdayaveragecount", storMonthDayAverageCount);

        // 库表集成折线图
        Record record = new Record();
        // One-point chart for today, in the same shape getInfo sends under storline.
        List<String> datelist = new ArrayList<>();
        List<String> countlist = new ArrayList<>();
        datelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        countlist.add(String.valueOf(storTodaySuccessCount));
        record.set("name", datelist);
        record.set("type", "stor");
        record.set("value", countlist);
        addCallbackParam("storline", record);
    }

    /**
     * 左侧 文件交换管理
     */
    public void getFileInfo() {
        // Same flow as getStorageInfo, with type code 2 and the file keys.
        Date nowDate = new Date(); // 当前时间
        // The interval is built from two fresh Date objects rather than from nowDate; they differ
        // only by the time between the calls.
        int MonthDayCount = EpointDateUtil.getIntervalDays(new Date(), EpointDateUtil.addMonth(new Date(), -1)); // 每月天数

        // 文件集成
        long fileTodaySuccessCount = dxpTranscountApi.getTransTodaySuccess(Integer.parseInt("2"), nowDate, baseouguid,
                ouguid, this.isAdmin).intValue();
        this.addCallbackParam("filetodaysuccesscount", fileTodaySuccessCount);
        // 昨日交换量数目
        long fileYestdaySuccessCount = dxpTranscountApi.getTransYestdaySuccess(Integer.parseInt("2"), nowDate,
                baseouguid, ouguid, isAdmin).intValue();
        String fileYesCompareStr = "0%";
        // Example: 80 today against 100 yesterday gives -0.2, shown as "-20.00%".
        if (fileYestdaySuccessCount == 0) {
            if (fileTodaySuccessCount == 0)
                fileYesCompareStr = "0%";
            else
                fileYesCompareStr = "+∞";
        }
        else {
            double fileYesCompareNum = (float) (fileTodaySuccessCount - fileYestdaySuccessCount)
                    / fileYestdaySuccessCount;
            fileYesCompareStr = df.format(fileYesCompareNum);
        }
        this.addCallbackParam("fileyescomparestr", fileYesCompareStr);

        // 本月交换数目
        String cycle = "month";
        String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
        long fileMonthSuccessCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("2"), cycle, timeStr,
                baseouguid, ouguid, this.isAdmin).intValue();
        this.addCallbackParam("filemonthsuccesscount", fileMonthSuccessCount);
        // 本月日均交换数目
        long fileMonthDayAverageCount = fileMonthSuccessCount / MonthDayCount;
        // Truncated average of the month total, as in the stor panel.
        this.addCallbackParam("filemonthdayaveragecount", fileMonthDayAverageCount);

        // 文件集成折线图
        Record record = new Record();
        List<String> datelist = new ArrayList<>();
        List<String> countlist = new ArrayList<>();
        datelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        countlist.add(String.valueOf(fileTodaySuccessCount));
        record.set("name", datelist);
        record.set("type", "file");
        record.set("value", countlist);
        addCallbackParam("fileline", record);
    }

    /**
     * 左侧 api集成管理
     */
    public void getApiInfo() {
        // Same flow as getStorageInfo, with type code 3 and the api keys.
        Date nowDate = new Date(); // 当前时间
        int MonthDayCount = EpointDateUtil.getIntervalDays(new Date(), EpointDateUtil.addMonth(new Date(), -1)); // 每月天数

        // api集成
        long apiTodaySuccessCount = dxpTranscountApi.getTransTodaySuccess(Integer.parseInt("3"), nowDate, baseouguid,
                ouguid, this.isAdmin).intValue();
        this.addCallbackParam("apitodaysuccesscount", apiTodaySuccessCount);
        // 昨日交换量数目
        long apiYestdaySuccessCount = dxpTranscountApi.getTransYestdaySuccess(Integer.parseInt("3"), nowDate,
                baseouguid, ouguid, isAdmin).intValue();
        String apiYesCompareStr = "0%";
        if (apiYestdaySuccessCount == 0) {
            if (apiTodaySuccessCount == 0)
                apiYesCompareStr = "0%";
            else
                apiYesCompareStr = "+∞";
        }
        else {
            // Example: 0 today against 40 yesterday gives -1, shown as "-100.00%".
            double apiYesCompareNum = (float) (apiTodaySuccessCount - apiYestdaySuccessCount) / apiYestdaySuccessCount;
            apiYesCompareStr = df.format(apiYesCompareNum);
        }
        this.addCallbackParam("apiyescomparestr", apiYesCompareStr);

        // 本月交换数目
        String cycle = "month";
        String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
        long apiMonthSuccessCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("3"), cycle, timeStr,
                baseouguid, ouguid, this.isAdmin).intValue();
        this.addCallbackParam("apimonthsuccesscount", apiMonthSuccessCount);
        // 本月日均交换数目
        long apiMonthDayAverageCount = apiMonthSuccessCount / MonthDayCount;
        this.addCallbackParam("apimonthdayaveragecount", apiMonthDayAverageCount);

        // api表集成折线图
        Record record = new Record();
        List<String> datelist = new ArrayList<>();
        List<String> countlist = new ArrayList<>();
        datelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        countlist.add(String.valueOf(apiTodaySuccessCount));
        record.set("name", datelist);
        record.set("type", "api");
        record.set("value", countlist);
        addCallbackParam("apiline", record);
    }

    /**
     * 左侧 消息集成管理
     */
    public void getKafkaInfo() {
        // Same flow as getStorageInfo, with type code 4 and the kafka keys.
        Date nowDate = new Date(); // 当前时间
        int MonthDayCount = EpointDateUtil.getIntervalDays(new Date(), EpointDateUtil.addMonth(new Date(), -1)); // 每月天数
        // 消息集成
        long kafkaTodaySuccessCount = dxpTranscountApi.getTransTodaySuccess(Integer.parseInt("4"), nowDate, baseouguid,
                ouguid, this.isAdmin).intValue();
        this.addCallbackParam("kafkatodaysuccesscount", kafkaTodaySuccessCount);
        // 昨日交换量数目
        long kafkaYestdaySuccessCount = dxpTranscountApi.getTransYestdaySuccess(Integer.parseInt("4"), nowDate,
                baseouguid, ouguid, isAdmin).intValue();
        String kafkaYesCompareStr = "0%";
        if (kafkaYestdaySuccessCount == 0) {
            if (kafkaTodaySuccessCount == 0)
                kafkaYesCompareStr = "0%";
            else
                kafkaYesCompareStr = "+∞";
        }
        else {
            // Example: 7 today against 3 yesterday gives 4 / 3, shown as "133.33%".
            double kafkaYesCompareNum = (float) (kafkaTodaySuccessCount - kafkaYestdaySuccessCount)
                    / kafkaYestdaySuccessCount;
            kafkaYesCompareStr = df.format(kafkaYesCompareNum);
        }
        this.addCallbackParam("kafkayescomparestr", kafkaYesCompareStr);

        // 本月交换数目
        String cycle = "month";
        String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
        long kafkaMonthSuccessCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("4"), cycle, timeStr,
                baseouguid, ouguid, this.isAdmin).intValue();
        this.addCallbackParam("kafkamonthsuccesscount", kafkaMonthSuccessCount);
        // 本月日均交换数目
        long kafkaMonthDayAverageCount = kafkaMonthSuccessCount / MonthDayCount;
        // Truncated average, e.g. 100 over 30 days gives 3.
        this.addCallbackParam("kafkamonthdayaveragecount", kafkaMonthDayAverageCount);

        // 消息集成折线图
        Record record = new Record();
        List<String> datelist = new ArrayList<>();
        List<String> countlist = new ArrayList<>();
        datelist.add(EpointDateUtil.convertDate2String(new Date(), "yyyy-MMdd"));
        countlist.add(String.valueOf(kafkaTodaySuccessCount));
        record.set("name", datelist);
        record.set("type", "kafka");
        record.set("value", countlist);
        addCallbackParam("kafkaline", record);
    }

    /**
     * 上半部分饼状图——交换情况总览
     */
    public void getPiePercent() {
        // Reads the session on each call instead of using the pageLoad fields. Here the department
        // comes before the base department in the argument list, unlike the day and month queries.
        long storCount = dxpTranscountApi.getTransAllSuccess(Integer.parseInt("1"), userSession.getOuGuid(),
                userSession.getBaseOUGuid(), userSession.isAdmin()).intValue();
        long fileCount = dxpTranscountApi.getTransAllSuccess(Integer.parseInt("2"), userSession.getOuGuid(),
                userSession.getBaseOUGuid(), userSession.isAdmin()).intValue();
        long apiCount = dxpTranscountApi.getTransAllSuccess(Integer.parseInt("3"), userSession.getOuGuid(),
                userSession.getBaseOUGuid(), userSession.isAdmin()).intValue();
        long kafkaCount = dxpTranscountApi.getTransAllSuccess(Integer.parseInt("4"), userSession.getOuGuid(),
                userSession.getBaseOUGuid(), userSession.isAdmin()).intValue();
        // The total of all four types is sent with every slice so the page can work out shares;
        // counts 10, 20, 30 and 40 give a total of 100 and a stor share of 10 / 100.
        long total = storCount + fileCount + apiCount + kafkaCount;
        // Each slice carries its display label, its own count and the shared total.
        Record record = new Record();
        record.set("name", "库表集成");
        record.set("value", storCount);
        record.set("total", total);
        this.addCallbackParam("storpie", record);

        record = new Record();
        record.set("name", "文件集成");
        record.set("value", fileCount);
        record.set("total", total);
        this.addCallbackParam("filepie", record);

        record = new Record();
        record.set("name", "api集成");
        record.set("value", apiCount);
        record.set("total", total);
        this.addCallbackParam("apipie", record);

        record = new Record();
        record.set("name", "消息集成");
        record.set("value", kafkaCount);
        record.set("total", total);
        this.addCallbackParam("kafkapie", record);
    }

    /**
     * 异步加载折线图
     */
    public void getLineInfo() {
        // Builds daily series for each type over the range given by the startdate and enddate
        // request parameters, both parsed with the yyyy-MM-dd pattern.
        String startDateStr = this.getRequestParameter("startdate");
        String endDateStr = this.getRequestParameter("enddate");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = EpointDateUtil.convertString2Date(startDateStr, "yyyy-MM-dd");
            endDate = EpointDateUtil.convertString2Date(endDateStr, "yyyy-MM-dd");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // One query fetches every row in the range. The loop below then runs dayCount + 1 times so
        // that both end days get a point; an interval of 6 gives seven labels and seven counts per
        // type.
        int dayCount = EpointDateUtil.getIntervalDays(startDate, endDate);
        List<String> datelist = new ArrayList<>();
        List<String> storCountlist = new ArrayList<>();
        List<String> fileCountlist = new ArrayList<>();
        List<String> apiCountlist = new ArrayList<>();
        List<String> kafkaCountlist = new ArrayList<>();
        List<Record> allList = dxpTranscountApi.getTransWeekSuccess(startDate, endDate, baseouguid, ouguid,
                this.isAdmin);
        // Each day scans the whole row list, so the work grows with days × rows. A day with no
        // matching row keeps a count of 0, which keeps every series as long as datelist.
        for (int i = 0; i <= dayCount; i++) {
            // 每天对应的数据
            Date date = EpointDateUtil.getDateAfter(startDate, i);
            // The label uses yyyy-MMdd, while matching uses the yyyyMMdd daytime key built on the
            // next line.
            datelist.add(EpointDateUtil.convertDate2String(date, "yyyy-MMdd"));
            String daytime = EpointDateUtil.convertDate2String(date, "yyyyMMdd");
            long storCount = 0;
            long fileCount = 0;
            long apiCount = 0;
            long kafkaCount = 0;
            for (Record rec : allList) {
                if (daytime.equals(rec.get("daytime"))) {
                    switch (rec.getStr("integrationtype")) {
                        case "1":
                            storCount = rec.getLong("total");
                            break;
                        case "2":
                            fileCount = rec.getLong("total");
                            break;
                        case "3":
                            apiCount = rec.getLong("total");
                            break;
                        case "4":
                            kafkaCount = rec.getLong("total");
                            break;
                        default:
                            break;
                    }
                }
            }
            storCountlist.add(String.valueOf(storCount));
            fileCountlist.add(String.valueOf(fileCount));
            apiCountlist.add(String.valueOf(apiCount));
            kafkaCountlist.add(String.valueOf(kafkaCount));
        }
        // 库表集成
        Record storRecord = new Record();
        // All four records share the same datelist object for their x labels.
        storRecord.set("name", datelist);
        storRecord.set("type", "stor");
        storRecord.set("value", storCountlist);
        this.addCallbackParam("storline", storRecord);
        // 文件集成
        Record fileRecord = new Record();
        fileRecord.set("name", datelist);
        fileRecord.set("type", "file");
        fileRecord.set("value", fileCountlist);
        this.addCallbackParam("fileline", fileRecord);
        // api集成
        Record apiRecord = new Record();
        apiRecord.set("name", datelist);
        apiRecord.set("type", "api");
        apiRecord.set("value", apiCountlist);
        this.addCallbackParam("apiline", apiRecord);
        // 消息集成
        Record kafkaRecord = new Record();
        kafkaRecord.set("name", datelist);
        kafkaRecord.set("type", "kafka");
        kafkaRecord.set("value", kafkaCountlist);
        this.addCallbackParam("kafkaline", kafkaRecord);
    }

    /**
     * 异步加载折线图(本月或本年按月统计)
     */
    public void getLineInfoMY() {
        // activeId picks the view: "04" gives a single point for the current month and "05" gives
        // one point per month of the current year. Any other value leaves every list empty, and
        // four empty series are still sent.
        String activeId = this.getRequestParameter("activeId");
        String cycle = "month";
        List<String> datelist = new ArrayList<>();
        List<String> storCountlist = new ArrayList<>();
        List<String> fileCountlist = new ArrayList<>();
        List<String> apiCountlist = new ArrayList<>();
        List<String> kafkaCountlist = new ArrayList<>();
        if ("04".equals(activeId)) {
            // 时间
            String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
            // Label and query key are the same yyyy-MM string for the current month.
            datelist.add(timeStr);
            // 对应的数据
            long storCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("1"), cycle, timeStr, baseouguid,
                    ouguid, this.isAdmin).intValue();
            // Each type gets its own call with that month key, in the same way as stor above.
            long fileCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("2"), cycle, timeStr, baseouguid,
                    ouguid, this.isAdmin).intValue();
            long apiCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("3"), cycle, timeStr, baseouguid,
                    ouguid, this.isAdmin).intValue();
            long kafkaCount = dxpTranscountApi.getManagerTransSuccess(Integer.parseInt("4"), cycle, timeStr, baseouguid,
                    ouguid, this.isAdmin).intValue();
            storCountlist.add(String.valueOf(storCount));
            fileCountlist.add(String.valueOf(fileCount));
            apiCountlist.add(String.valueOf(apiCount));
            kafkaCountlist.add(String.valueOf(kafkaCount));
        }
        else if ("05".equals(activeId)) {
            // Year view: currentMonth is read through the helper from the current date parsed with
            // the yyyy-MM pattern. The loop then labels months 1 through currentMonth + 1
            // inclusive.
            String timeStr = EpointDateUtil.getCurrentDate("yyyy");
            int currentMonth = EpointDateUtil
                    .getMonthOfDate(EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate(), "yyyy-MM"));
            for (int i = 1; i <= currentMonth + 1; i++) {
                // Labels are zero-padded to match the yyyy-MM mergertime form: i = 3 gives "-03"
                // and i = 11 gives "-11".
                String currentMonthStr = timeStr + "-" + (i < 10 ? "0" + i : i);
                datelist.add(currentMonthStr);
                // The range end is padded the same way and does not depend on i, so every
                // iteration sends the same query; only the mergertime filter below changes from
                // one pass to the next.
                String currentM = (currentMonth + 1 < 10 ? "0" + (currentMonth + 1) : (currentMonth + 1) + "");
                // The start is built as "-0" + 1, which is "-01", so the range always begins at
                // the first month of the year.
                List<Record> allList = dxpTranscountApi.getYearManagerTransSuccess(cycle, (timeStr + "-0" + 1),
                        (timeStr + "-" + currentM), baseouguid, ouguid, isAdmin);
                long storCount = 0;
                long fileCount = 0;
                long apiCount = 0;
                long kafkaCount = 0;
                for (Record rec : allList) {
                    // Rows are matched on mergertime rather than daytime. A month with no matching
                    // row keeps 0, so each series stays aligned with datelist.
                    if (currentMonthStr.equals(rec.get("mergertime"))) {
                        switch (rec.getStr("integrationtype")) {
                            case "1":
                                storCount = rec.getLong("total");
                                break;
                            case "2":
                                fileCount = rec.getLong("total");
                                break;
                            case "3":
                                apiCount = rec.getLong("total");
                                break;
                            case "4":
                                kafkaCount = rec.getLong("total");
                                break;
                            default:
                                break;
                        }
                    }
                }
                storCountlist.add(String.valueOf(storCount));
                fileCountlist.add(String.valueOf(fileCount));
                apiCountlist.add(String.valueOf(apiCount));
                kafkaCountlist.add(String.valueOf(kafkaCount));
            }
        }

        // 库表集成
        Record storRecord = new Record();
        // Output matches getLineInfo's four records under the same keys, so the page's line charts
        // get the same shape from both methods.
        storRecord.set("name", datelist);
        storRecord.set("type", "stor");
        storRecord.set("value", storCountlist);
        this.addCallbackParam("storline", storRecord);
        // 文件集成
        Record fileRecord = new Record();
        fileRecord.set("name", datelist);
        fileRecord.set("type", "file");
        fileRecord.set("value", fileCountlist);
        this.addCallbackParam("fileline", fileRecord);
        // api集成
        Record apiRecord = new Record();
        apiRecord.set("name", datelist);
        apiRecord.set("type", "api");
        apiRecord.set("value", apiCountlist);
        this.addCallbackParam("apiline", apiRecord);
        // 消息集成
        Record kafkaRecord = new Record();
        kafkaRecord.set("name", datelist);
        kafkaRecord.set("type", "kafka");
        kafkaRecord.set("value", kafkaCountlist);
        this.addCallbackParam("kafkaline", kafkaRecord);
    }

}
