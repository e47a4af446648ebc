/*
 * Backs the node return-flow page. pageLoad records the node, data type and range from the request
 * plus the user's organisation values and maps the data type to an integration type; all data then
 * comes through the grid. Each fetch picks a query by range: today, yesterday and the last seven
 * days go to getDayOrWeekFlowSituation with start and end times. This month and this year go to
 * getMonthOrYearFlowSituation with a period kind and a yyyy-MM or yyyy string. The list then has
 * totallength reformatted and is paged in memory.
 */
package com.quaralia.dxp.action.transcount;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.dxp.util.DxpCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 回流情况（节点）页面对应的后台
 * 
 * 
 */
@Scope("request")
@RestController("dxptranscountnodedetailaction")
public class DxpTransCountNodeDetailAction extends DxpTransCountBaseController
{
    /**
     * 节点对应的guid
     */
    private String nodeGuid;

    /**
     * 关键字段（搜索用）
     */
    private String keyword;

    /**
     * Built once per instance by getDataGridData.
     */
    private DataGridModel<Record> nodeDetailDataGrid;

    private String baseouguid;

    private String ouguid;

    private Boolean isAdmin;

    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        dataType = getRequestParameter("dataType");
        dataRange = getRequestParameter("dataRange");
        baseouguid = this.userSession.getBaseOUGuid();
        ouguid = this.userSession.getOuGuid();
        isAdmin = this.userSession.isAdmin();

        // Same mapping as the flow page: codes 01 to 04 become 1 to 4, and any other code leaves
        // integrationType unset.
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
    }

    /**
     * fetchData reads dataRange, nodeGuid, keyword and the session fields when it runs, so a
     * keyword set through setKeyword applies to the next fetch. An unknown range leaves the list
     * empty, giving a row count of 0.
     */
    public DataGridModel<Record> getDataGridData() {
        if (nodeDetailDataGrid == null) {
            nodeDetailDataGrid = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> list = new ArrayList<>();
                    // 周期： 01:当天，02:昨天，03:近一周，04:本月,05:本年
                    // 当天
                    if ("01".equals(dataRange)) {
                        Date startTime = EpointDateUtil.getBeginOfDateStr(EpointDateUtil.getCurrentDate());
                        Date endTime = EpointDateUtil.getEndOfDateStr(EpointDateUtil.getCurrentDate());

                        list = situtaionService.getDayOrWeekFlowSituation(startTime, endTime, nodeGuid, keyword,
                                integrationType, baseouguid, ouguid, isAdmin);
                    }
                    // 昨天
                    else if ("02".equals(dataRange)) {
                        // 以下是获取当前日期的前一天
                        Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
                        Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
                        Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
                        Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);

                        list = situtaionService.getDayOrWeekFlowSituation(startTime, endTime, nodeGuid, keyword,
                                integrationType, baseouguid, ouguid, isAdmin);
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

                        // Same window as the flow page's week grid, 00:00 seven days ago to the
                        // last moment of yesterday, so today is not included.
                        list = situtaionService.getDayOrWeekFlowSituation(sevenDaysAgoDate, dayBeforeTodayDate,
                                nodeGuid, keyword, integrationType, baseouguid, ouguid, isAdmin);
                    }
                    // 本月
                    else if ("04".equals(dataRange)) {
                        // Month and year go to the query as period text rather than a start and
                        // end time, so the bounds are worked out from that string, here the
                        // current yyyy-MM.
                        String monthStr = EpointDateUtil.getCurrentDate("yyyy-MM");
                        list = situtaionService.getMonthOrYearFlowSituation("month", monthStr, nodeGuid, keyword,
                                integrationType, baseouguid, ouguid, isAdmin);
                    }
                    // 本年
                    else if ("05".equals(dataRange)) {
                        String yearStr = EpointDateUtil.getCurrentDate("yyyy");
                        list = situtaionService.getMonthOrYearFlowSituation("year", yearStr, nodeGuid, keyword,
                                integrationType, baseouguid, ouguid, isAdmin);
                    }

                    // Rows with a totallength have it replaced in place by what
                    // DxpCommonUtil.getLength returns; rows where it is null are left as they are.
                    for (Record record : list) {
                        if (null != record.getDouble("totallength")) {
                            record.set("totallength", DxpCommonUtil.getLength(record.getDouble("totallength")));
                        }
                    }

                    // The count covers every row before memoryPage slices out the requested page,
                    // so the pager knows the full total.
                    this.setRowCount(list.size());
                    list = MemoryUtil.memoryPage(list, first, pageSize);
                    return list;
                }
            };
        }
        return nodeDetailDataGrid;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected List<Map<String, Object>> getOverallChartData(Map<String, List<Record>> timeMap) {
        return null;
    }
}
