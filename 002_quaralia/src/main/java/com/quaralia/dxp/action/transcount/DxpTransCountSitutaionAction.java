/*
 * Serves data-transfer statistics for one integration type and one time range as a paged per-node
 * grid, overall totals with a bar chart, and a top-five error-rate list. pageLoad copies the type
 * and range request codes (blank becomes "01") and the session's org guids and admin flag into
 * fields. The grid's fetchData reads those fields later, at fetch time. getSitutaionData and
 * getErrorRate take type and range from the "id" and "range" parameters instead, but they still
 * pass baseouguid, ouguid and isAdmin, which only pageLoad sets. Every path maps the two-digit
 * type code to integrationType, turns the range code into a date window or a cycle plus period
 * string, queries situtaionService and reshapes the rows into maps through the shared helpers.
 */
package com.quaralia.dxp.action.transcount;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.util.DxpCommonUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxptranscountsitutaionaction")
@Scope("request")
public class DxpTransCountSitutaionAction extends DxpTransCountBaseController
{

    /**
     * Built lazily on the first getDataGridData call and then reused, so fetchData sees whatever
     * dataType and dataRange hold when the grid fetches, not when it was created.
     */
    private DataGridModel<Record> nodeDataGrid;

    /**
     * Together with ouguid and isAdmin, passed as the scope arguments to every service query in
     * this class.
     */
    private String baseouguid;

    private String ouguid;

    private Boolean isAdmin;

    /**
     * Must run before any fetch or chart call, because it is the only place the three scope fields
     * are filled.
     */
    public void pageLoad() {
        dataType = this.getRequestParameter("dataType");
        // A missing or blank code falls back to "01", which fetchData maps to integrationType "1"
        // and to the today range.
        dataType = StringUtil.isBlank(dataType) ? "01" : dataType;
        dataRange = this.getRequestParameter("dataRange");
        dataRange = StringUtil.isBlank(dataRange) ? "01" : dataRange;
        baseouguid = userSession.getBaseOUGuid();
        ouguid = userSession.getOuGuid();
        isAdmin = userSession.isAdmin();
    }

    public DataGridModel<Record> getDataGridData() {
        if (nodeDataGrid == null) {
            nodeDataGrid = new DataGridModel<Record>()
            {

                // Loads the whole result for the range, formats it, records the full size as the
                // row count, and only then cuts out the requested page in memory.
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // A type code outside "01" to "04" leaves integrationType at the value the
                    // inherited field already held.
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

                    List<Record> list = new ArrayList<>();
                    // A range code outside "01" to "05" matches no branch, so the list stays empty
                    // and the row count becomes 0.
                    if ("01".equals(dataRange)) {
                        //日:当天
                        Date startTime = EpointDateUtil.getBeginOfDateStr(EpointDateUtil.getCurrentDate());
                        Date endTime = EpointDateUtil.getEndOfDateStr(EpointDateUtil.getCurrentDate());
                        list = situtaionService.getDayOrWeekNodeSituation(startTime, endTime, integrationType, baseouguid,
                                ouguid, isAdmin);

                    }
                    else if ("02".equals(dataRange)) {
                        //昨日
                        Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
                        Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
                        Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
                        Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);
                        list = situtaionService.getDayOrWeekNodeSituation(startTime, endTime, integrationType, baseouguid,
                                ouguid, isAdmin);
                    }
                    else if ("03".equals(dataRange)) {
                        //一周
                        Date currentDate = EpointDateUtil
                                .getEndOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
                        Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -7));
                        list = situtaionService.getDayOrWeekNodeSituation(sevenDaysAgoDate, currentDate, integrationType,
                                baseouguid, ouguid, isAdmin);
                    }
                    else if ("04".equals(dataRange)) {
                        //月
                        String cycle = "month";
                        // Month and year ranges pass a cycle name with the current period as text,
                        // "yyyy-MM" for a month and "yyyy" for a year, instead of a date pair.
                        String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
                        list = situtaionService.getMonthOrYearNodeSituation(cycle, timeStr, integrationType, baseouguid,
                                ouguid, isAdmin);
                    }
                    else if ("05".equals(dataRange)) {
                        //年
                        String cycle = "year";
                        String timeStr = EpointDateUtil.getCurrentDate("yyyy");
                        list = situtaionService.getMonthOrYearNodeSituation(cycle, timeStr, integrationType, baseouguid,
                                ouguid, isAdmin);
                    }

                    // 格式化累计数据量
                    for (Record record : list) {
                        // Replaces the raw double in place with the display form from
                        // DxpCommonUtil.getLength, so the grid gets the formatted value rather
                        // than the number.
                        record.set("totallength", DxpCommonUtil.getLength(record.getDouble("totallength")));
                    }

                    // The count is set before paging so the pager sees the full total; for
                    // example, 45 rows give a row count of 45, while only the slice chosen by
                    // first and pageSize is returned.
                    this.setRowCount(list.size());
                    list = MemoryUtil.memoryPage(list, first, pageSize);

                    return list;
                }

            };

        }
        return nodeDataGrid;
    }

    /**
     * 获取概况数据
     * 
     * @return
     */
    public Map<String, Object> getSitutaionData() {
        // These locals shadow the inherited dataType and dataRange fields, so this call reads its
        // own parameters and leaves the grid's fields alone.
        String dataType = this.getRequestParameter("id");
        String dataRange = this.getRequestParameter("range");

        Map<String, Object> result = new HashMap<>();
        // Uses the same code mapping as fetchData; an unknown code keeps the integrationType left
        // by an earlier call in this request.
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

        if ("01".equals(dataRange)) {
            //日:当天
            Date startTime = EpointDateUtil.getBeginOfDateStr(EpointDateUtil.getCurrentDate());
            Date endTime = EpointDateUtil.getEndOfDateStr(EpointDateUtil.getCurrentDate());

            // The today and yesterday branches differ only in their window; both fill the totals
            // and then pass the chart rows and the range code to the inherited
            // getDayOverallChartData.
            Record record = situtaionService.getDayOrWeekOverallSituation(startTime, endTime, integrationType,
                    baseouguid, ouguid, isAdmin);
            // 拼接概念数据 
            getOverallSituationData(record, result);
            // 图标
            List<Record> list = situtaionService.getDayOverallChart(startTime, endTime, integrationType, baseouguid,
                    ouguid, isAdmin);
            result.put("list", getDayOverallChartData(list, dataRange));

        }
        else if ("02".equals(dataRange)) {
            //昨日
            Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
            Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
            Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
            Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);
            Record record = situtaionService.getDayOrWeekOverallSituation(startTime, endTime, integrationType,
                    baseouguid, ouguid, isAdmin);
            // 拼接概念数据 
            getOverallSituationData(record, result);
            // 图标
            List<Record> list = situtaionService.getDayOverallChart(startTime, endTime, integrationType, baseouguid,
                    ouguid, isAdmin);
            result.put("list", getDayOverallChartData(list, dataRange));

        }
        else if ("03".equals(dataRange)) {
            //一周
            Date currentDate = EpointDateUtil
                    .getEndOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
            Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -7));
            Record record = situtaionService.getDayOrWeekOverallSituation(sevenDaysAgoDate, currentDate, integrationType,
                    baseouguid, ouguid, isAdmin);

            // 拼接概念数据 
            getOverallSituationData(record, result);
            // 图标
            List<Record> list = situtaionService.getWeekOverallChart(sevenDaysAgoDate, currentDate, integrationType,
                    baseouguid, ouguid, isAdmin);
            // The week chart is shaped by the inherited getWeekOverallChartData, which receives
            // the window start along with the rows.
            result.put("list", getWeekOverallChartData(list, sevenDaysAgoDate));

        }
        else if ("04".equals(dataRange)) {
            //月
            String cycle = "month";
            String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
            Record record = situtaionService.getMonthOrYearOverallSituation(cycle, timeStr, integrationType, baseouguid,
                    ouguid, isAdmin);

            // 拼接概念数据 
            getOverallSituationData(record, result);
            // 图标
            List<Record> list = situtaionService.getMonthOrYearOverallChart(cycle, timeStr, integrationType, baseouguid,
                    ouguid, isAdmin);
            List<Map<String, Object>> chart = new ArrayList<>();
            // Adds one to the month the date utility returns, both for the label here and, in the
            // year branch, as the slot count.
            int currentMonth = EpointDateUtil
                    .getMonthOfDate(EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate(), "yyyy-MM")) + 1;
            int currentDay = EpointDateUtil
                    .getDayOfDate(EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate(), "yyyy-MM-dd"));
            // Prefills one zero slot per day up to today; for example, on the 9th with
            // currentMonth 3 the slots are labelled "3-01" to "3-09".
            for (int i = 1; i <= currentDay; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", currentMonth + "-" + (i < 10 ? ("0" + i) : i));
                map.put("fail", 0L);
                map.put("success", 0L);
                chart.add(map);
            }
            // Each service row overwrites its day's slot, so the chart keeps one entry per day in
            // day order. The name comes from mergertime as returned, and the counts stay raw Longs
            // with null read as 0.
            for (Record chartRecord : list) {
                String date = chartRecord.getStr("mergertime");
                Map<String, Object> map = new HashMap<>();
                map.put("name", date);
                map.put("fail",
                        chartRecord == null ? 0L
                                : (chartRecord.getLong("totalerror") == null ? 0L : chartRecord.getLong("totalerror")));
                map.put("success",
                        chartRecord == null ? 0L
                                : (chartRecord.getLong("totalsuccess") == null ? 0L
                                        : chartRecord.getLong("totalsuccess")));
                // mergertime is parsed as "yy-MM-dd", and day d goes to index d-1; removing and
                // then inserting at the same index keeps the list length unchanged.
                int day = EpointDateUtil.getDayOfDate(EpointDateUtil.convertString2Date(date, "yy-MM-dd"));
                chart.remove(day - 1);
                chart.add(day - 1, map);
            }
            result.put("list", chart);
            // 获取折线图所需要的数据
            List<Record> errorRateList = situtaionService.getMonthOrYearErrorRateTop5(cycle, timeStr, integrationType,
                    baseouguid, ouguid, isAdmin);
            // Month and year ranges also return the top-five error-rate line under "line", which
            // the day and week branches leave out.
            result.put("line", getErrorRateData(errorRateList));

        }
        else if ("05".equals(dataRange)) {
            //年
            String cycle = "year";
            String timeStr = EpointDateUtil.getCurrentDate("yyyy");
            Record record = situtaionService.getMonthOrYearOverallSituation(cycle, timeStr, integrationType, baseouguid,
                    ouguid, isAdmin);

            // 拼接概念数据 
            getOverallSituationData(record, result);
            // 图标
            List<Record> list = situtaionService.getMonthOrYearOverallChart(cycle, timeStr, integrationType, baseouguid,
                    ouguid, isAdmin);
            // The slot count is the utility's month value plus one, labelled "yyyy-01" onward; for
            // example, a returned month of 2 gives three slots up to "yyyy-03".
            List<Map<String, Object>> chart = new ArrayList<>();
            String currentYearStr = EpointDateUtil.getCurrentDate("yyyy");
            int currentMonth = EpointDateUtil
                    .getMonthOfDate(EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate(), "yyyy-MM"));
            for (int i = 1; i <= currentMonth + 1; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", currentYearStr + "-" + (i < 10 ? ("0" + i) : i));
                map.put("fail", 0L);
                map.put("success", 0L);
                chart.add(map);
            }
            for (Record chartRecord : list) {
                String date = chartRecord.getStr("mergertime");
                Map<String, Object> map = new HashMap<>();
                map.put("name", date);
                map.put("fail",
                        chartRecord == null ? 0L
                                : (chartRecord.getLong("totalerror") == null ? 0L : chartRecord.getLong("totalerror")));
                map.put("success",
                        chartRecord == null ? 0L
                                : (chartRecord.getLong("totalsuccess") == null ? 0L
                                        : chartRecord.getLong("totalsuccess")));
                // The parsed month is used directly as the list index, matching the plus-one slot
                // count above; for example, a mergertime of "yyyy-03" with a returned month of 2
                // replaces the third slot.
                int month = EpointDateUtil.getMonthOfDate(EpointDateUtil.convertString2Date(date, "yyyy-MM"));
                chart.remove(month);
                chart.add(month, map);
            }
            result.put("list", chart);
            // 获取折线图所需要的数据
            List<Record> errorRateList = situtaionService.getMonthOrYearErrorRateTop5(cycle, timeStr, integrationType,
                    baseouguid, ouguid, isAdmin);
            result.put("line", getErrorRateData(errorRateList));
        }

        return result;
    }

    /**
     * 获取错误率
     * 
     * @return
     */
    public Map<String, Object> getErrorRate() {

        // Returns only the "line" list for day and week ranges; month and year ranges add the four
        // overall totals to the same map.
        String dataType = this.getRequestParameter("id");
        String dataRange = this.getRequestParameter("range");

        Map<String, Object> result = new HashMap<>();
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

        // 获取折线图所需要的数据
        if ("01".equals(dataRange)) {
            //日:当天
            Date startTime = EpointDateUtil.getBeginOfDateStr(EpointDateUtil.getCurrentDate());
            Date endTime = EpointDateUtil.getEndOfDateStr(EpointDateUtil.getCurrentDate());

            // Day and week ranges query the top-five rates by date window, using the same windows
            // that fetchData and getSitutaionData build.
            List<Record> errorRateList = situtaionService.getDayOrWeekErrorRateTop5(startTime, endTime, integrationType,
                    baseouguid, ouguid, isAdmin);
            result.put("line", getErrorRateData(errorRateList));
        }
        else if ("02".equals(dataRange)) {
            //昨日
            Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
            Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
            Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
            Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);
            List<Record> errorRateList = situtaionService.getDayOrWeekErrorRateTop5(startTime, endTime, integrationType,
                    baseouguid, ouguid, isAdmin);
            result.put("line", getErrorRateData(errorRateList));
        }
        else if ("03".equals(dataRange)) {
            //一周
            Date currentDate = EpointDateUtil
                    .getEndOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
            Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -7));
            List<Record> errorRateList = situtaionService.getDayOrWeekErrorRateTop5(sevenDaysAgoDate, currentDate,
                    integrationType, baseouguid, ouguid, isAdmin);
            result.put("line", getErrorRateData(errorRateList));
        }
        else if ("04".equals(dataRange)) {
            //月
            String cycle = "month";
            String timeStr = EpointDateUtil.getCurrentDate("yyyy-MM");
            // Only the month and year branches here merge the overall totals into the result
            // before adding the error-rate line.
            Record record = situtaionService.getMonthOrYearOverallSituation(cycle, timeStr, integrationType, baseouguid,
                    ouguid, isAdmin);

            // 拼接概念数据 
            getOverallSituationData(record, result);

            List<Record> errorRateList = situtaionService.getMonthOrYearErrorRateTop5(cycle, timeStr, integrationType,
                    baseouguid, ouguid, isAdmin);
            result.put("line", getErrorRateData(errorRateList));
        }
        else if ("05".equals(dataRange)) {
            //年
            String cycle = "year";
            String timeStr = EpointDateUtil.getCurrentDate("yyyy");
            Record record = situtaionService.getMonthOrYearOverallSituation(cycle, timeStr, integrationType, baseouguid,
                    ouguid, isAdmin);

            // 拼接概念数据 
            getOverallSituationData(record, result);

            List<Record> errorRateList = situtaionService.getMonthOrYearErrorRateTop5(cycle, timeStr, integrationType,
                    baseouguid, ouguid, isAdmin);
            result.put("line", getErrorRateData(errorRateList));
        }

        return result;
    }

    /**
     * Writes "totalNum", "totalSuccess" and "totalError" through the number formatter and
     * "totalLength" through the length formatter. A null record or a missing column counts as 0,
     * so all four keys are always present.
     */
    private void getOverallSituationData(Record record, Map<String, Object> result) {
        Long totalNum = record == null ? 0L : (record.get("totalnum") == null ? 0L : record.getLong("totalnum"));
        Long totalSuccess = record == null ? 0L
                : (record.get("totalsuccess") == null ? 0L : record.getLong("totalsuccess"));
        Long totalError = record == null ? 0L : (record.get("totalerror") == null ? 0L : record.getLong("totalerror"));

        result.put("totalNum", DxpCommonUtil.getNumFormatter(totalNum));
        result.put("totalSuccess", DxpCommonUtil.getNumFormatter(totalSuccess));
        result.put("totalError", DxpCommonUtil.getNumFormatter(totalError));

        // 统计累计接口数据量
        Double totalLength = record == null ? 0D
                : (record.getDouble("totallength") == null ? 0D : record.getDouble("totallength"));
        result.put("totalLength", DxpCommonUtil.getLength(totalLength));
    }

    /**
     * Builds one chart entry per map key, summing totalerror and totalsuccess across that key's
     * rows, with null rows or values counted as 0. Entries follow the map's iteration order, a
     * null or empty map gives an empty list, and the sums are formatted unlike the raw Longs in
     * the month and year charts.
     */
    @Override
    protected List<Map<String, Object>> getOverallChartData(Map<String, List<Record>> timeMap) {
        List<Map<String, Object>> chart = new ArrayList<>();
        if (timeMap != null && !timeMap.isEmpty()) {
            for (Map.Entry<String, List<Record>> entry : timeMap.entrySet()) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", entry.getKey());
                Long fail = 0L;
                Long success = 0L;
                for (Record chartRecord : entry.getValue()) {
                    fail += chartRecord == null ? 0L
                            : (chartRecord.getLong("totalerror") == null ? 0L : chartRecord.getLong("totalerror"));
                    success += chartRecord == null ? 0L
                            : (chartRecord.getLong("totalsuccess") == null ? 0L : chartRecord.getLong("totalsuccess"));
                }
                map.put("fail", DxpCommonUtil.getNumFormatter(fail));
                map.put("success", DxpCommonUtil.getNumFormatter(success));
                chart.add(map);
            }
        }
        return chart;
    }

    /**
     * Builds one line entry per row in the service's order, carrying rowguid as "id", flowname as
     * "name" and totallength as a Long "count".
     */
    private List<Map<String, Object>> getErrorRateData(List<Record> errorRateList) {
        // 组装线条图所需要的数据
        List<Map<String, Object>> lineList = new ArrayList<>();
        for (Record errorRate : errorRateList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", errorRate.getStr("rowguid"));
            map.put("name", errorRate.getStr("flowname"));
            map.put("count", errorRate.getLong("totallength"));
            Double rate = errorRate.getDouble("errorrate");
            // A percent formatter scales by 100 and, with at least two fraction digits, renders
            // 0.1234 as "12.34%" in the default locale.
            NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMinimumFractionDigits(2);
            map.put("percent", nf.format(rate));
            lineList.add(map);
        }
        return lineList;
    }

}
