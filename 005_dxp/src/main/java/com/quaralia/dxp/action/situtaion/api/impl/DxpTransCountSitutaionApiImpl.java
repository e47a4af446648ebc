/*
 * Serves transfer-count dashboard statistics by creating a new DxpTransCountSitutaionService for
 * each call and passing every argument through unchanged, so this bean holds no state. Methods
 * come in pairs: Day/Week variants take a start and end Date, while Month/Year variants take a
 * cycle string and a time string. Nearly all of them also take the same integration type, base
 * org, org and admin-flag filters and return either one Record or a list of Records.
 */
package com.quaralia.dxp.action.situtaion.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.situtaion.DxpTransCountSitutaionApi;
import com.quaralia.dxp.situtaion.service.DxpTransCountSitutaionService;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpTransCountSitutaionApiImpl implements DxpTransCountSitutaionApi
{

    /**
     * Overall totals for a range given as two Dates; the Month/Year variant below covers the same
     * figures selected by cycle and timeStr.
     */
    @Override
    public Record getDayOrWeekOverallSituation(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getDayOrWeekOverallSituation(startTime, endTime, integrationType,
                baseouguid, ouguid, isAdmin);
    }

    /**
     * The cycle and timeStr strings reach the service untouched; no parsing or checking happens
     * here.
     */
    @Override
    public Record getMonthOrYearOverallSituation(String cycle, String timeStr, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getMonthOrYearOverallSituation(cycle, timeStr, integrationType,
                baseouguid, ouguid, isAdmin);
    }

    /**
     * Day chart data for the Date range; getWeekOverallChart below takes the same arguments and
     * calls the week-level service method.
     */
    @Override
    public List<Record> getDayOverallChart(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getDayOverallChart(startTime, endTime, integrationType, baseouguid,
                ouguid, isAdmin);
    }

    @Override
    public List<Record> getWeekOverallChart(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getWeekOverallChart(startTime, endTime, integrationType, baseouguid,
                ouguid, isAdmin);
    }

    @Override
    public List<Record> getMonthOrYearOverallChart(String cycle, String timeStr, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getMonthOrYearOverallChart(cycle, timeStr, integrationType,
                baseouguid, ouguid, isAdmin);
    }

    /**
     * Error-rate ranking over a Date range; both this and the Month/Year form delegate with
     * identical filter arguments.
     */
    @Override
    public List<Record> getDayOrWeekErrorRateTop5(Date startTime, Date endTime, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getDayOrWeekErrorRateTop5(startTime, endTime, integrationType,
                baseouguid, ouguid, isAdmin);
    }

    @Override
    public List<Record> getMonthOrYearErrorRateTop5(String cycle, String timeStr, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getMonthOrYearErrorRateTop5(cycle, timeStr, integrationType,
                baseouguid, ouguid, isAdmin);
    }

    /**
     * Per-node figures for the Date range, with the same org and admin filters as the overall
     * methods.
     */
    @Override
    public List<Record> getDayOrWeekNodeSituation(Date startTime, Date endTime, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getDayOrWeekNodeSituation(startTime, endTime, integrationType,
                baseouguid, ouguid, isAdmin);
    }

    @Override
    public List<Record> getMonthOrYearNodeSituation(String cycle, String timeStr, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getMonthOrYearNodeSituation(cycle, timeStr, integrationType,
                baseouguid, ouguid, isAdmin);
    }

    /**
     * Per-flow figures; the node guid and node name are passed before the common filters, in the
     * order the service expects.
     */
    @Override
    public List<Record> getDayOrWeekFlowSituation(Date startTime, Date endTime, String nodeGuid, String nodeName,
            String integrationType, String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getDayOrWeekFlowSituation(startTime, endTime, nodeGuid, nodeName,
                integrationType, baseouguid, ouguid, isAdmin);
    }

    @Override
    public List<Record> getMonthOrYearFlowSituation(String cycle, String timeStr, String nodeGuid, String nodeName,
            String integrationType, String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getMonthOrYearFlowSituation(cycle, timeStr, nodeGuid, nodeName,
                integrationType, baseouguid, ouguid, isAdmin);
    }

    /**
     * Transfer counts narrowed to one flow guid within the Date range.
     */
    @Override
    public List<Record> getDayOrWeekTransCount(Date startTime, Date endTime, String flowGuid, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin)
    {
        return new DxpTransCountSitutaionService().getDayOrWeekTransCount(startTime, endTime, flowGuid,
                integrationType, baseouguid, ouguid, isAdmin);
    }

    /**
     * The only method here without the org and admin filters: it looks up a running transfer count
     * by batch number and flow guid alone.
     */
    @Override
    public Record getRunningTransCountByBatchNum(String batchNum, String flowGuid)
    {
        return new DxpTransCountSitutaionService().getRunningTransCountByBatchNum(batchNum, flowGuid);
    }

}
